package com.aldevo.appcontrol.bluetooth;

import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.PhoneUtil;

/** The types of the results that a command gives its listeners. */
public class CallbackType {
    public static final int LOCK = 1003;
    public static final int UNLOCK = 1004;
    public static final int CONTROL = 1005;

    /** The type of a command: lock or unlock for their configured codes, else CONTROL. */
    public static Integer getControlMethod(byte command) {
        if (command == PhoneUtil.getCmd(Constant.KEY_LOCK_CODE)) {
            return LOCK;
        } else if (command == PhoneUtil.getCmd(Constant.KEY_UNLOCK_CODE)) {
            return UNLOCK;
        }
        return CONTROL;
    }
}
