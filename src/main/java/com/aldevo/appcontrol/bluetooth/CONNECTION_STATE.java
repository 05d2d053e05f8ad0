/*
 * States passed to IBaseCallback.onBleStateChanged: disconnected, connecting, connected.
 */
package com.aldevo.appcontrol.bluetooth;

public enum CONNECTION_STATE {
    DISCONNECTED, CONNECTING, CONNECTED
}
