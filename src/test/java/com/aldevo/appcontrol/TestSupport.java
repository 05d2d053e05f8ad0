package com.aldevo.appcontrol;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.BLEUtil;
import com.aldevo.appcontrol.util.PhoneUtil;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: Bluetooth, touches, rows of the settings list and the sent payloads. */
final class TestSupport {
    static final byte[] CAR = {(byte) 0xC0, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4};

    /**
     * A fresh BleHelper for this test's application, and Bluetooth set on or off. Animations end
     * at once, so that running the car box's 3 s animation does not move the clock.
     */
    static BluetoothAdapter bluetooth(boolean on) throws Exception {
        ValueAnimator.setDurationScale(0);
        Field instance = BleHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the app advertises last, or null. */
    static byte[] advertised() {
        android.bluetooth.le.AdvertiseData data = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        return data == null ? null : data.getManufacturerSpecificData().get(0xFFF0);
    }

    /** How many advertisements run now. */
    static int advertisements() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    /** The payload of cmd for a slot, as the app builds it: car address, identity, command. */
    static byte[] payload(int slot, int cmd) {
        byte[] identity = PhoneUtil.getPhoneIdentity(slot);
        byte[] data = new byte[6];
        System.arraycopy(identity, 0, data, 0, 5);
        data[5] = (byte) cmd;
        byte[] out = new byte[16];
        BLEUtil.getRfPayload(CAR, 5, data, 6, out);
        return out;
    }

    /** Where the settings list shows a preference, once the list has caught up. */
    private static int position(PreferenceActivity activity, String key) {
        idle(0);
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** The row that the settings list shows for a preference, bound by the list's own adapter. */
    static View row(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        return list.getAdapter().getView(position(activity, key), null, list);
    }

    /** A tap on a settings row, as the list hands it on. */
    static void click(PreferenceActivity activity, String key) {
        int position = position(activity, key);
        ListView list = activity.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The intents that the app started AppService with, oldest first, and forgets them. */
    static java.util.List<Intent> serviceIntents(Activity activity) {
        java.util.List<Intent> intents = new java.util.ArrayList<Intent>();
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            intents.add(i);
        }
        return intents;
    }
}
