package com.aldevo.appcontrol.bean;

/** A BLE device found by a scan. */
public class BleDevice {
    public String deviceName;
    public String address;
}
