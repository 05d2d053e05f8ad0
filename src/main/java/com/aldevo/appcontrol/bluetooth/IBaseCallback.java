package com.aldevo.appcontrol.bluetooth;

/** Listener that BleHelper hands its results and Bluetooth state to. */
public interface IBaseCallback {
    void onDataCallback(CallbackData callbackData);

    void onBleStateChanged(CONNECTION_STATE state);
}
