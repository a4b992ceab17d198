package com.jalrabex.android.core;

/** Tells a bound client that BABTService completed an action. */
interface IBABTServiceCallback {
    void actionCompleted(String action, int id);
}
