package com.aldevo.appcontrol.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.aldevo.appcontrol.MyApplication;
import com.aldevo.pickupkey.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/** Phone, app and setting values that the screens and the service share. */
public class PhoneUtil {
    private static final String TAG = PhoneUtil.class.getSimpleName();
    private static final int IDENTITY_LENGTH = 5;

    private static Context context() {
        return MyApplication.getContext();
    }

    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return packageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(TAG + " getAppVersionCode:" + e);
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return packageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.log(TAG + " getAppVersionName:" + e);
            return "";
        }
    }

    /** The brand name set in the code menu, else the app's name. */
    public static String getAppName() {
        Context context = context();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.KEY_BRAND_LOGO, context.getString(R.string.app_name));
    }

    /** The code stored as hex text under key, else its default in Constant.DEFAULT_CODE. */
    public static byte getCmd(String key) {
        String code = PreferenceManager.getDefaultSharedPreferences(context()).getString(key, Constant.DEFAULT_CODE.get(key));
        return StringUtil.str2Byte(code);
    }

    /** This phone's own identity for a slot: 5 bytes derived from its ANDROID_ID and the slot. */
    public static byte[] getIdentifyId(int slot) {
        String androidId = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((androidId + ":" + slot).getBytes());
            byte[] identity = new byte[IDENTITY_LENGTH];
            System.arraycopy(digest, 0, identity, 0, IDENTITY_LENGTH);
            return identity;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The identity stored for a slot, else this phone's own, as comma-separated hex groups. */
    public static String getPhoneIdentityStr(int slot) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context()).getString(Constant.KEY_PHONE_IDENTITY + slot, null);
        return TextUtils.isEmpty(stored) ? StringUtil.formatPhoneIdentity(getIdentifyId(slot)) : stored;
    }

    public static byte[] getPhoneIdentity(int slot) {
        String[] groups = getPhoneIdentityStr(slot).split(",");
        byte[] identity = new byte[groups.length];
        for (int i = 0; i < groups.length; i++) {
            identity[i] = StringUtil.str2Byte(groups[i].trim());
        }
        return identity;
    }

    /** Whether this phone is a Galaxy Note 3 (models SM-N900...). */
    public static boolean isSamsungNote3() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("SM-N900");
    }

    public static int dp2px(int dp) {
        return ActivityUtil.dip2px(context(), dp);
    }

    public static int getScreenWidth() {
        return context().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Draws content as a QR code. errorCorrection is a level name (L, M, Q, H), or null for
     * zxing's default; margin is the quiet zone in modules.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset, String errorCorrection, int margin, int black, int white) {
        HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        hints.put(EncodeHintType.MARGIN, margin);
        if (errorCorrection != null) {
            hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? black : white;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            LogUtil.log(TAG + " createQRCodeBitmap:" + e);
            return null;
        }
    }
}
