/*
 * Runs two background senders for the car's BLE broadcaster, auto unlock and shake lock, both
 * timed through one Handler and both configured from the default SharedPreferences. Auto unlock is
 * a cycle: autoSendTask starts a send of the auto code, posts autoStopTask after the send
 * duration, and posts itself again one interval later. The pause and user-command intents cancel
 * that cycle or push it back. Shake lock registers the service as an accelerometer listener and
 * starts one send of the shake code each time the threshold is crossed. The flags autoSending and
 * shakeSending show whether a send is running, so that switching off or destroying the service can
 * stop it.
 */
package com.aldevo.appcontrol;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;

/**
 * Background sending: auto unlock sends the auto code every send_cmd_interval seconds, shake lock
 * sends the shake code when the phone is shaken. Everything runs on the main thread.
 */
public class AppService extends Service implements SensorEventListener {
    private static final String TAG = AppService.class.getSimpleName();
    /** Acceleration, in g, that each entry of R.array.shake_level asks for, in the same order. */
    private static final float[] SHAKE_LEVELS_G = {1.5f, 2.2f, 3.0f};

    /**
     * Every timer goes through this single handler, so onDestroy can drop all pending send and
     * stop tasks with one call.
     */
    private final Handler handler = new Handler();
    private SharedPreferences mSetting;
    private BleHelper bleHelper;
    private SensorManager sensorManager;
    private boolean autoUnlock;
    /**
     * True from the start of an auto send until autoStopTask runs or a user command takes over the
     * broadcaster.
     */
    private boolean autoSending;
    /**
     * Set while the user holds a button, between pause_down and pause_up; it keeps
     * postponeAutoSend from scheduling anything.
     */
    private boolean paused;
    private boolean shakeListening;
    /**
     * True while a shake send runs; onSensorChanged ignores events until shakeStopTask clears it,
     * so one shake gives one send.
     */
    private boolean shakeSending;

    @Override
    public void onCreate() {
        super.onCreate();
        mSetting = PreferenceManager.getDefaultSharedPreferences(this);
        bleHelper = BleHelper.getInstance(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent; that case
        // falls through to the action == null branch below.
        String action = intent == null ? null : intent.getAction();
        LogUtil.log(TAG + " onStartCommand action:" + action);
        if ("action_auto_lock".equals(action)) {
            setAutoUnlock(intent.getBooleanExtra(Constant.KEY_AUTO_UNLOCK, false));
        } else if ("action_shake_lock".equals(action)) {
            setShakeLock(intent.getBooleanExtra(Constant.KEY_SHAKE_LOCK, false));
        } else if ("pause_down_auto_lock".equals(action)) {
            // the user's command takes over: nothing of the auto send may cut into it
            handler.removeCallbacks(autoSendTask);
            handler.removeCallbacks(autoStopTask);
            autoSending = false;
            // Without this flag, the postponeAutoSend call from any later user command would
            // reschedule the auto send while the button is still held.
            paused = true;
        } else if ("pause_up_auto_lock".equals(action)) {
            paused = false;
            // The count starts again from the release, so the next auto send comes one full
            // interval after the button is let go.
            postponeAutoSend();
        } else if ("opt_from_user".equals(action)) {
            handler.removeCallbacks(autoStopTask);
            // Dropping the pending stop and clearing the flag hand the broadcaster to the user's
            // send; the next auto send is then a full interval away.
            autoSending = false;
            postponeAutoSend();
        } else if (action == null) {
            // A start without an action restores both features from their saved settings.
            setAutoUnlock(mSetting.getBoolean(Constant.KEY_AUTO_UNLOCK, false));
            setShakeLock(mSetting.getBoolean(Constant.KEY_SHAKE_LOCK, false));
        }
        return START_STICKY;
    }

    /**
     * The slot under "lightNum", 1 when none is saved; every auto and shake send goes to this
     * slot.
     */
    private int slot() {
        return mSetting.getInt("lightNum", 1);
    }

    /**
     * Turning this off during a running auto send runs the stop at once instead of waiting for its
     * timer. postponeAutoSend schedules only when on is true.
     */
    private void setAutoUnlock(boolean on) {
        autoUnlock = on;
        handler.removeCallbacks(autoSendTask);
        if (!on && autoSending) {
            handler.removeCallbacks(autoStopTask);
            autoStopTask.run();
        }
        postponeAutoSend();
    }

    /** While auto unlock is on and no press holds it paused, the next auto send comes one interval from now. */
    private void postponeAutoSend() {
        if (autoUnlock && !paused) {
            // Removing first keeps at most one auto send pending, however often this is called.
            handler.removeCallbacks(autoSendTask);
            // The interval is saved in seconds; multiplying by 1000L is done in long arithmetic.
            // For example, 2 gives 2000 ms.
            long interval = mSetting.getInt(Constant.KEY_SEND_CMD_INTERVAL, Constant.DEF_SEND_CMD_INTERVAL) * 1000L;
            handler.postDelayed(autoSendTask, interval);
        }
    }

    /**
     * With a 2 s interval the sends start at 2000 ms, 4000 ms and so on, each stopped by
     * autoStopTask after the send duration.
     */
    private final Runnable autoSendTask = new Runnable() {
        @Override
        public void run() {
            autoSending = true;
            bleHelper.startSend(slot(), PhoneUtil.getCmd(Constant.KEY_AUTO_CODE), false);
            handler.postDelayed(autoStopTask, Constant.getSendCodeDuration(AppService.this));
            postponeAutoSend();
        }
    };

    private final Runnable autoStopTask = new Runnable() {
        @Override
        public void run() {
            autoSending = false;
            bleHelper.stopSend();
        }
    };

    /**
     * It registers only when turning on, when not already listening and when an accelerometer
     * exists. shakeListening takes the return value of registerListener, so a failed registration
     * leaves it false. Turning off while not listening does nothing.
     */
    private void setShakeLock(boolean on) {
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (on && !shakeListening && accelerometer != null) {
            shakeListening = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else if (!on && shakeListening) {
            sensorManager.unregisterListener(this);
            shakeListening = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (shakeSending) {
            return;
        }
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // This is the magnitude of the whole acceleration in g, including gravity. For values (0,
        // 0, 2 × GRAVITY_EARTH), g is 2.0, which meets level 0's 1.5 but not level 1's 2.2.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        // The saved index must be 0 to 2 to address SHAKE_LEVELS_G.
        int level = mSetting.getInt(Constant.KEY_SHAKE_LEVEL_INDEX, Constant.DEF_SHAKE_LEVEL_INDEX);
        if (g >= SHAKE_LEVELS_G[level]) {
            LogUtil.log(TAG + " shake g:" + g + ",level:" + level);
            shakeSending = true;
            bleHelper.startSend(slot(), PhoneUtil.getCmd(Constant.KEY_SHAKE_CODE), false);
            // shakeStopTask ends the send and lets the next shake through.
            handler.postDelayed(shakeStopTask, Constant.getSendCodeDuration(this));
        }
    }

    private final Runnable shakeStopTask = new Runnable() {
        @Override
        public void run() {
            shakeSending = false;
            bleHelper.stopSend();
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This also drops any pending stop task, so a running send is stopped directly below.
        handler.removeCallbacksAndMessages(null);
        if (shakeListening) {
            sensorManager.unregisterListener(this);
        }
        if (autoSending || shakeSending) {
            bleHelper.stopSend();
        }
    }
}
