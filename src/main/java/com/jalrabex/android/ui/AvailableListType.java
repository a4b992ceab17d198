/*
 * List kinds for CommonList, sent by ordinal in an intent extra, so their order matters.
 */
package com.jalrabex.android.ui;

enum AvailableListType {
    Unknown, StartupRegistaration
}
