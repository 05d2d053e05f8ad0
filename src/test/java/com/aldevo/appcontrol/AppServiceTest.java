/*
 * Robolectric tests that use the settings and control screens as a user would. They forward the
 * service intents those screens start into a real AppService, then check the sends through the
 * action_start_send broadcasts and the advertisement count. Each test saves the auto unlock and
 * shake lock states and a 2 s interval, builds both activities, then alternates UI actions with
 * forward() and with idle(), which advances time. Shakes are injected as accelerometer events
 * along z.
 */
package com.aldevo.appcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import com.aldevo.pickupkey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import static com.aldevo.appcontrol.TestSupport.advertisements;
import static com.aldevo.appcontrol.TestSupport.bluetooth;
import static com.aldevo.appcontrol.TestSupport.click;
import static com.aldevo.appcontrol.TestSupport.dialog;
import static com.aldevo.appcontrol.TestSupport.idle;
import static com.aldevo.appcontrol.TestSupport.payload;
import static com.aldevo.appcontrol.TestSupport.serviceIntents;
import static com.aldevo.appcontrol.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intents that the screens send, handed to the real service. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    private ControlActivity control;
    private SettingActivity settings;
    private ServiceController<AppService> service;
    private Sensor accelerometer;

    @Before
    public void bluetoothOn() throws Exception {
        bluetooth(true);
    }

    /**
     * commit() writes synchronously, so the values are there before the activities read them
     * during setup.
     */
    private void startScreens(boolean autoUnlockAndShakeLockSaved) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto_unlock", autoUnlockAndShakeLockSaved).putBoolean("shake_lock", autoUnlockAndShakeLockSaved)
                .putInt("send_cmd_interval", 2).commit();
        control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Hands the service every intent that the app started it with since the last call. */
    private void forward() {
        for (Intent intent : serviceIntents(control)) {
            if (service == null) {
                // The service is built on the first forwarded intent. The accelerometer is added
                // before any startCommand, so setShakeLock finds a default sensor.
                service = Robolectric.buildService(AppService.class, intent).create();
                accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
                shadowOf(sensorManager()).addSensor(accelerometer);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private SensorManager sensorManager() {
        return (SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE);
    }

    private void shake(float g) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, g * SensorManager.GRAVITY_EARTH}).build());
    }

    /** The data of every send that the app started, oldest first. */
    private List<byte[]> sends() {
        List<byte[]> sends = new ArrayList<byte[]>();
        // This looks at every broadcast since the app started, so sends() is cumulative and is not
        // reset between checks.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action_start_send".equals(intent.getAction())) {
                sends.add(intent.getByteArrayExtra("data"));
            }
        }
        return sends;
    }

    private void autoUnlockOn(String seconds) {
        click(settings, "auto_unlock");
        // The typed seconds become send_cmd_interval.
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(seconds);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        forward();
    }

    /**
     * level is the item index in the dialog, the same index the service uses into its g
     * thresholds.
     */
    private void shakeLockOn(int level) {
        click(settings, "shake_lock");
        shadowOf(dialog()).clickOnItem(level);
        forward();
    }

    @Test
    public void autoUnlockSendsTheAutoCodeEachInterval() {
        startScreens(false);
        autoUnlockOn("2");
        // With a 2 s interval there is nothing at 1999 ms and the first send comes at exactly 2000
        // ms.
        idle(1999);
        assertEquals(0, sends().size());
        idle(1);
        assertEquals(1, sends().size());
        assertArrayEquals(payload(1, 0xE0), sends().get(0));
        assertEquals(1, advertisements());
        idle(300);
        // Within 300 ms the auto send's stop task has ended the advertisement.
        assertEquals(0, advertisements());
        idle(1700);
        // The second send comes at 4000 ms.
        assertEquals(2, sends().size());
    }

    @Test
    public void aHeldPressPausesTheAutoSendUntilAnIntervalAfterRelease() {
        startScreens(false);
        autoUnlockOn("2");
        idle(1000);
        // The press comes at 1000 ms. pause_down cancels the auto send due at 2000 ms, so for 4500
        // ms only the press's own send exists.
        touch(control.findViewById(R.id.iv_down), MotionEvent.ACTION_DOWN);
        forward();
        idle(4500);
        assertEquals(1, sends().size());
        assertEquals(1, advertisements());
        touch(control.findViewById(R.id.iv_down), MotionEvent.ACTION_UP);
        forward();
        // Timing restarts at the release: no auto send at 1999 ms, then one at 2000 ms.
        idle(1999);
        assertEquals(1, sends().size());
        assertArrayEquals(payload(1, 0x40), sends().get(0));
        idle(1);
        assertEquals(2, sends().size());
        assertArrayEquals(payload(1, 0xE0), sends().get(1));
    }

    @Test
    public void autoUnlockOffStopsSending() {
        startScreens(false);
        autoUnlockOn("1");
        click(settings, "auto_unlock");
        // No time passes between on and off, so the 1 s send is cancelled before it ever fires.
        forward();
        idle(5000);
        assertEquals(0, sends().size());
    }

    @Test
    public void shakeOfTheChosenLevelSendsTheShakeCode() {
        startScreens(false);
        shakeLockOn(0);
        // 1.2 g is below level 0's 1.5 g threshold.
        shake(1.2f);
        assertEquals(0, sends().size());
        shake(2f);
        // The second 2 g shake arrives while the first send runs, so it is ignored.
        shake(2f);
        assertEquals(1, sends().size());
        assertArrayEquals(payload(1, 0xD0), sends().get(0));
        idle(300);
        assertEquals(0, advertisements());
        // Once the send has stopped, a new shake sends again.
        shake(2f);
        assertEquals(2, sends().size());
    }

    @Test
    public void shakeLockOffStopsListening() {
        startScreens(false);
        shakeLockOn(2);
        click(settings, "shake_lock");
        forward();
        // Level 2 needs 3.0 g. After switching off, the listener is gone, so even 4 g sends
        // nothing.
        assertFalse(shadowOf(sensorManager()).hasListener(service.get()));
        shake(4f);
        assertEquals(0, sends().size());
    }

    @Test
    public void plainStartResumesWhatTheSettingsHaveOn() {
        startScreens(true);
        // This forwards the service's start intent from ControlActivity. With both features saved
        // on, the listener is registered and the first auto send comes at 2000 ms.
        forward();
        assertTrue(shadowOf(sensorManager()).hasListener(service.get()));
        idle(2000);
        assertEquals(1, sends().size());
        assertArrayEquals(payload(1, 0xE0), sends().get(0));
    }
}
