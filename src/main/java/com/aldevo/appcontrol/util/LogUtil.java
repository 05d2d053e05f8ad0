/*
 * This is the single log entry point for the app: messages go to Log.d under the tag "appcontrol",
 * gated by the build's DEBUG flag.
 */
package com.aldevo.appcontrol.util;

import android.util.Log;

import com.aldevo.pickupkey.BuildConfig;

public class LogUtil {
    private static final String TAG = "appcontrol";

    /** Logs only in debug builds. */
    public static void log(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
