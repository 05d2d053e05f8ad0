/*
 * Robolectric tests of ControlActivity, checked through its views, its started intents and the BLE
 * advertising that TestSupport records. Bluetooth is switched through TestSupport before each
 * screen is built, and enable requests are answered through the shadow activity. Time is advanced
 * with idle() to follow a send across its duration. Broadcasts sent by hand stand for changes of
 * the adapter state. Several tests compare an advertised payload for a given slot and code with
 * the one that TestSupport builds.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevo.pickupkey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.aldevo.appcontrol.TestSupport.advertised;
import static com.aldevo.appcontrol.TestSupport.advertisements;
import static com.aldevo.appcontrol.TestSupport.bluetooth;
import static com.aldevo.appcontrol.TestSupport.idle;
import static com.aldevo.appcontrol.TestSupport.payload;
import static com.aldevo.appcontrol.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    /**
     * Returns the resource id the view's drawable was created from, so the tests compare icons by
     * resource and not by pixels.
     */
    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsWithTitleBluetoothIconAndService() throws Exception {
        bluetooth(true);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertEquals("PickupKey", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(R.drawable.ble_on_car8, icon(activity, R.id.iv_bt));
        // The screen starts AppService on creation, and it asks for no enabling while Bluetooth is
        // already on.
        assertEquals(AppService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void bluetoothOffAsksToEnableAndClosesWhenRefused() throws Exception {
        bluetooth(false);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertEquals(R.drawable.ble_off_car8, icon(activity, R.id.iv_bt));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing the enable request closes the screen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothEnabledOnRequestKeepsScreen() throws Exception {
        bluetooth(false);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void holdUpSendsPayloadUntilSendDurationHasPassed() throws Exception {
        bluetooth(true);
        // The send duration is saved as text, in milliseconds. The advertisement and the signal
        // icon of this press last that long.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("send_code_duration", "1000").commit();
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        touch(activity.findViewById(R.id.iv_up), MotionEvent.ACTION_DOWN);
        // The release comes right after the press, yet the send runs its whole duration: the
        // signal icon is still at level 5 at 500 ms and is at level 0 with no advertising at 1000
        // ms.
        touch(activity.findViewById(R.id.iv_up), MotionEvent.ACTION_UP);
        idle(0);
        assertArrayEquals(payload(1, 0x80), advertised());
        assertEquals(1, advertisements());
        assertEquals(R.drawable.icon_net_signal_5, icon(activity, R.id.iv_signal));
        // The log line starts with the button's name.
        assertTrue(((TextView) activity.findViewById(R.id.tv_log)).getText().toString().startsWith("UP:["));
        idle(500);
        assertEquals(R.drawable.icon_net_signal_5, icon(activity, R.id.iv_signal));
        idle(500);
        assertEquals(R.drawable.icon_net_signal_0, icon(activity, R.id.iv_signal));
        assertEquals(0, advertisements());
    }

    @Test
    public void sendsAgainAfterBluetoothOffAndOn() throws Exception {
        BluetoothAdapter adapter = bluetooth(true);
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class).setup();
        ControlActivity activity = controller.get();
        // The adapter is turned off and the state-change broadcast is sent by hand; idle(0)
        // delivers it to the screen.
        shadowOf(adapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertEquals(R.drawable.ble_off_car8, icon(activity, R.id.iv_bt));
        touch(activity.findViewById(R.id.iv_lock), MotionEvent.ACTION_DOWN);
        touch(activity.findViewById(R.id.iv_lock), MotionEvent.ACTION_UP);
        idle(300);
        // While Bluetooth is off, a lock press advertises nothing.
        assertEquals(0, advertisements());

        shadowOf(adapter).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertEquals(R.drawable.ble_on_car8, icon(activity, R.id.iv_bt));
        touch(activity.findViewById(R.id.iv_lock), MotionEvent.ACTION_DOWN);
        // Only DOWN is sent here, so the send starts on the press itself.
        idle(0);
        assertArrayEquals(payload(1, 0x20), advertised());
        assertEquals(1, advertisements());
    }

    @Test
    public void lightSendsItsCodeForTheSavedSlot() throws Exception {
        bluetooth(true);
        // The saved slot 2 must appear in the light's payload.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("lightNum", 2).commit();
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        touch(activity.findViewById(R.id.iv_light), MotionEvent.ACTION_DOWN);
        idle(0);
        assertArrayEquals(payload(2, 48), advertised());
        // For the light, the text before the first colon of the log is empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_log)).getText().toString().split(":")[0]);
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        bluetooth(true);
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        activity.findViewById(R.id.iv_setting).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        for (String key : new String[]{"auto_unlock", "shake_lock", "study_code", "phone_identity", "change_item_name", "app_ver"}) {
            // The key is passed as the assertion message, so a failure names the missing
            // preference.
            assertTrue(key, settings.findPreference(key) != null);
        }
    }
}
