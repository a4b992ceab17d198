package com.jalrabex.android.core;

import android.bluetooth.BluetoothDevice;
import com.jalrabex.android.core.IBABTServiceCallback;

/** The interface that BABTService hands its bound clients. */
interface IBABTService {
    void registerCallback(IBABTServiceCallback cb);
    void unregisterCallback(IBABTServiceCallback cb);
    boolean performVoiceConfirmation();
    BluetoothDevice getConnectedJalraBexDevice();
    boolean isJalraBexConnected();
    boolean startVoiceRecognition();
    boolean stopVoiceRecognition();
}
