package com.aldevo.appcontrol.bluetooth;

/**
 * A result handed to the listeners: type is the command's CallbackType, status 0 a success, 3 a
 * result to drop and 4 Bluetooth off.
 */
public class CallbackData {
    private int type;
    private int status;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSuccess() {
        return status == 0;
    }

    @Override
    public String toString() {
        return "CallbackData{type=" + type + ",status=" + status + "}";
    }
}
