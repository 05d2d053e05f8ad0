/*
 * Holds app-wide constants: SharedPreferences keys, default command codes kept as hexadecimal
 * text, numeric defaults and the download folder path. The static block fills DEFAULT_CODE,
 * mapping each code key to its default text. InputDialog and getSendCodeDuration read that map
 * when a preference is unset. DIR_DOWNLOAD is computed once when the class loads, from the
 * external storage directory.
 */
package com.aldevo.appcontrol.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Constant {
    public static boolean isTestVersion = true;

    /**
     * Default send duration; it is stored in DEFAULT_CODE as text because the preference itself is
     * a string.
     */
    private static final int MIN_DURATION_OF_SEND_CMD = 300;
    public static final String ADMIN_PWD = "112233";
    public static final int DEF_SHAKE_LEVEL_INDEX= 1;
    public static final int DEF_AUTO_DISTANCE_INDEX = 2;
    public static final int DEF_SEND_CMD_INTERVAL = 3;

    /**
     * Each default code is four characters of text with a 0x prefix, which exactly fills the
     * four-character limit of the code edit dialog.
     */
    public static final String STUDY_CODE = "0x17";
    public static final String DEFAULT_LOCK_CODE = "0x20";
    public static final String DEFAULT_UNLOCK_CODE = "0x10";
    public static final String DEFAULT_MUTE_CODE = "0xf0";
    public static final String DEFAULT_UP_CODE = "0x80";
    public static final String DEFAULT_DOWN_CODE = "0x40";
    public static final String DEFAULT_FREQ_CODE = "0x14";
    public static final String DEFAULT_AUTO_CODE = "0xE0";
    public static final String DEFAULT_SHAKE_CODE = "0xD0";

    public static final String KEY_PHONE_IDENTITY = "phone_identity";
    public static final String KEY_APP_SPLASH = "app_splash";
    public static final String KEY_APP_VIBRATE = "app_viberate";

    // 存储的key值
    public static final String KEY_AUTO_UNLOCK = "auto_unlock";
    public static final String KEY_AUTO_CODE = "auto_code";
    public static final String KEY_CHANGE_ITEM_NAME = "change_item_name";
    public static final String KEY_AUTO_INDEX = "auto_index";
    public static final String KEY_MUTE_CODE = "mute_code";
    public static final String KEY_UP_CODE = "up_code";
    public static final String KEY_DOWN_CODE = "down_code";
    public static final String KEY_LOCK_CODE = "lock_code";

    public static final String KEY_CAR_NUM = "car_num";

    public static final String KEY_UNLOCK_CODE = "unlock_code";
    public static final String KEY_STUDY_CODE = "study_code";
    public static final String KEY_BRAND_LOGO = "brand_logo";
    public static final String KEY_APP_VER = "app_ver";
    public static final String KEY_FREQ_CODE = "freq_code";
    public static final String KEY_SEND_CODE_DURATION = "send_code_duration";

    public static final String KEY_SHAKE_LEVEL_INDEX = "shake_level_index";
    public static final String KEY_SEND_CMD_INTERVAL = "send_cmd_interval";
    public static final String KEY_SHAKE_CODE = "shake_code";
    public static final String KEY_SHAKE_LOCK = "shake_lock";

    /**
     * Keyed by preference key names, so a key without an entry yields null as its default.
     */
    public static final HashMap<String, String> DEFAULT_CODE = new HashMap<String, String>();

    static {
        DEFAULT_CODE.put(KEY_LOCK_CODE, DEFAULT_LOCK_CODE);
        DEFAULT_CODE.put(KEY_UNLOCK_CODE, DEFAULT_UNLOCK_CODE);
        DEFAULT_CODE.put(KEY_MUTE_CODE, DEFAULT_MUTE_CODE);
        DEFAULT_CODE.put(KEY_UP_CODE, DEFAULT_UP_CODE);
        DEFAULT_CODE.put(KEY_DOWN_CODE, DEFAULT_DOWN_CODE);
        DEFAULT_CODE.put(KEY_FREQ_CODE, DEFAULT_FREQ_CODE);
        DEFAULT_CODE.put(KEY_STUDY_CODE, STUDY_CODE);
        DEFAULT_CODE.put(KEY_AUTO_CODE, DEFAULT_AUTO_CODE);
        DEFAULT_CODE.put(KEY_SHAKE_CODE, DEFAULT_SHAKE_CODE);
        // Converted to "300" so it can be passed straight to getString as a default.
        DEFAULT_CODE.put(KEY_SEND_CODE_DURATION, String.valueOf(MIN_DURATION_OF_SEND_CMD));
    }

    /**
     * Reads the string preference, falling back to "300" when unset, and parses it: an unset value
     * gives 300, and a stored "120" gives 120. Integer.valueOf throws NumberFormatException on
     * non-numeric text; InputDialog parses the value before storing it.
     */
    public static int getSendCodeDuration(Context context){
        String defCode = DEFAULT_CODE.get(KEY_SEND_CODE_DURATION);
        String code = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SEND_CODE_DURATION, defCode);
        return Integer.valueOf(code);
    }

    //app下载目录
    public static final String DIR_DOWNLOAD = Environment.getExternalStorageDirectory() + "/PickupKey/download";
}
