/*
 * Keeps one shared Bluetooth helper per process. It turns a control command into a BLE
 * advertisement and reports Bluetooth state to registered listeners. Callers get it with
 * getInstance and call initBleAdvertise to fetch the advertiser and build settings. startSend then
 * packs a 5-byte id, the phone identity and the command into manufacturer data, starts advertising
 * and announces it with an app broadcast; stopSend ends it, and release also drops the advertiser.
 * The advertising flag, lockStatus, the shake flag and the auto-open flag are shared state that
 * controlCar and disconnect update, and a closed adapter is reported to listeners through
 * dataCallback.
 */
package com.aldevo.appcontrol.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.aldevo.appcontrol.AppService;
import com.aldevo.appcontrol.util.BLEUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class BleHelper{
    private static final String TAG = BleHelper.class.getSimpleName();
    //打开蓝牙请求码
    public static final int REQCODE_OPEN_BT = 0x100;

    private static BleHelper instance;
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private SharedPreferences mSetting;

    //发送广播信息相关
    private BluetoothLeAdvertiser myAdvertiser;
    private AdvertiseSettings myAdvertiseSettings;
    private AdvertiseData myAdvertiseData;
    private boolean advertising;

    private byte lockStatus = -1;//锁车状态

    private boolean fromUser;

    /**
     * Listeners notified by dataCallback; registListener keeps this list free of duplicates, and
     * null entries are pruned during dispatch.
     */
    private ArrayList<IBaseCallback> mListeners = new ArrayList<IBaseCallback>();

    /**
     * Guards both singleton creation in getInstance and the shake flag update in controlCar.
     */
    private static final byte[] mLock = new byte[0];//线程锁

    /**
     * Private, so getInstance is the only way to build it; the adapter comes from the system
     * BluetoothManager and the settings from the default SharedPreferences.
     */
    private BleHelper(Context context) {
        this.mContext = context;
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mSetting = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public byte getLockStatus(){
        return lockStatus;
    }

    /**
     * Returns false without adding when the listener is already registered, so each listener is
     * notified at most once per callback.
     */
    public boolean registListener(IBaseCallback listener) {
        return mListeners.contains(listener) ? false : mListeners.add(listener);
    }

    public boolean unRegistListener(IBaseCallback listener) {
        return mListeners.remove(listener);
    }

    /**
     * 初始化ble广告
     */
    public void initBleAdvertise() {
        LogUtil.log(TAG + " initBleAdvertise myAdvertiser:" + myAdvertiser);
        // Only the first call, or the first after release, fetches the advertiser. The platform
        // returns null when Bluetooth is off or LE advertising is unsupported, and startSend then
        // does nothing until a later call succeeds.
        if (myAdvertiser == null) {
            myAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            // Low latency, connectable, timeout 0 (no time limit) and high power, so the
            // advertisement runs until stopSend.
            myAdvertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
        }
    }

    public void startSend(int lightNum,byte cmd, boolean fromUser) {
        // Refuses to start a second advertisement while one is running; stopSend must clear
        // advertising before a new command can go out.
        if (myAdvertiser == null || myAdvertiseSettings == null || advertising) {
            return;
        }
        advertising = true;
        this.fromUser = fromUser;
        // Spaces are stripped and each pair of hex characters becomes one byte, so these 10
        // characters give carNumBytes a length of 5.
        String carNum = "c0 c1 c2 c3 c4";
        String str = carNum.replace(" ", "").toLowerCase();
        byte[] carNumBytes = new byte[str.length() / 2];
        for (int i = 0, len = carNumBytes.length; i < len; i++) {
            String subStr = str.substring(i * 2, (i + 1) * 2);
            carNumBytes[i] = StringUtil.str2Byte(subStr);
        }

        byte[] phoneIdentity = PhoneUtil.getPhoneIdentity(lightNum);
        // The identity is copied to the front of a 6-byte buffer and the last byte is then set to
        // cmd. The identity must therefore be at most 6 bytes long, and a 6-byte identity loses
        // its final byte.
        byte[] needChange = new byte[6];
        System.arraycopy(phoneIdentity,0,needChange,0,phoneIdentity.length);
        needChange[needChange.length-1] = cmd;
        // Sized as both inputs plus 5 extra bytes for BLEUtil.getRfPayload to fill: 5 + 6 + 5 = 16
        // bytes here.
        byte[] rfPayload = new byte[carNumBytes.length + needChange.length + 5];
        BLEUtil.getRfPayload(carNumBytes, carNumBytes.length, needChange, needChange.length, rfPayload);
        LogUtil.log(TAG + " startSend PhoneIdentity len:"+phoneIdentity.length+",cmd:" + cmd + ",data:" + Arrays.toString(rfPayload));
        myAdvertiseData = new AdvertiseData.Builder()
                .addManufacturerData(0xFFF0, rfPayload)
                .build();
        // The outcome arrives asynchronously in myAdvertiseCallback, which only logs success or
        // the error code.
        myAdvertiser.startAdvertising(myAdvertiseSettings, myAdvertiseData, myAdvertiseCallback);

        // Limited to this app's package, so only its own receivers get the command and payload.
        Intent intent = new Intent("action_start_send");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("cmd", cmd);
        intent.putExtra("data", rfPayload);
        mContext.sendBroadcast(intent);

        // For user-triggered sends, AppService is also started with the opt_from_user action.
        if(fromUser){
            Intent intent2 = new Intent(mContext, AppService.class);
            intent2.setAction("opt_from_user");
            mContext.startService(intent2);
        }
    }

    public void stopSend() {
        // Does nothing when no advertisement is running, so repeated calls broadcast
        // action_stop_send only once.
        if (advertising && myAdvertiser != null) {
            advertising = false;
            myAdvertiser.stopAdvertising(myAdvertiseCallback);

            Intent intent = new Intent("action_stop_send");
            mContext.sendBroadcast(intent);
        }
    }

    private AdvertiseCallback myAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            LogUtil.log(TAG + " Advertise start succeeds: " + settingsInEffect.toString());
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            LogUtil.log(TAG + " Advertise start failed: " + errorCode);
        }
    };

    /**
     * Synchronized so two dispatches never run at once. Iterating with an explicit Iterator lets
     * null listeners be removed mid-loop without a ConcurrentModificationException.
     */
    protected synchronized void dataCallback(CallbackData cd) {
        LogUtil.log(TAG + " dataCallback:" + cd);
        if (mListeners.size() > 0) {
            Iterator<IBaseCallback> iterator = mListeners.iterator();
            while (iterator.hasNext()) {
                IBaseCallback listener = iterator.next();
                if (listener == null) {
                    iterator.remove();
                } else {
                    listener.onDataCallback(cd);
                }
            }
        }
    }

    public static BleHelper getInstance(Context context) {
        // Double-checked creation under mLock: the outer check skips locking once the instance
        // exists, and the inner one stops a second thread from building another. The context
        // passed first is the one kept.
        if (instance == null) {
            synchronized (mLock) {
                if (instance == null) {
                    instance = new BleHelper(context);
                }
            }
        }
        return instance;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isBluetoothOpen() {
        // False when the device has no adapter as well as when it is switched off.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public boolean isSupportBle() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    //===蓝牙连接,发送命令 开始===

    public synchronized void disconnect(boolean needCallback, boolean needReconnect) {
        boolean autoLock = mSetting.getBoolean(Constant.KEY_AUTO_UNLOCK, false);
        boolean shakeLock = mSetting.getBoolean(Constant.KEY_SHAKE_LOCK, false);
        LogUtil.log(TAG +" disconnect needCallback:"+needCallback+",needReconnect:"+needReconnect+",autoLock:"+autoLock+",shakeLock:"+shakeLock+",mBluetoothAdapter:"+(mBluetoothAdapter==null));
        // Resets the lock state to its initial -1 and restores the shake and auto-open flags to
        // their defaults.
        lockStatus = -1;
        setFromShake(false);
        setAutoOpenLockValid(true);
    }

    public void release() {
        LogUtil.log(TAG + " release------------");
        // Stops any running advertisement first, then clears the advertiser so the next
        // initBleAdvertise fetches a fresh one.
        stopSend();
        myAdvertiser = null;
    }

    //摇一摇上锁相关
    private boolean isFromShake;//是否来自摇一摇

    public void setFromShake(boolean isFromShake) {
        this.isFromShake = isFromShake;
    }

    public boolean isFromShake() {
        return isFromShake;
    }

    //自动开锁标志
    private boolean autoOpenLockValid = true;

    public void setAutoOpenLockValid(boolean valid) {
        this.autoOpenLockValid = valid;
    }

    public boolean isAutoOpenLockValid(){
        return autoOpenLockValid;
    }

    public void controlCar(byte command) {
        controlCar(command, false);
    }

    public void controlCar(byte command, boolean isFromShake) {
        // The command is mapped to a method code, used both for the Bluetooth-off report and for
        // deciding whether the shake flag is kept.
        Integer controlMethod = CallbackType.getControlMethod(command);
        // With Bluetooth off, listeners get a status 4 callback for this method and nothing else
        // happens.
        if (!checkBluetoothState(controlMethod)) {
            return;
        }
        synchronized (mLock){
            LogUtil.log(TAG + " controlCar command:" + command+",isFromShake:"+isFromShake);
            // 只有锁车/开锁命令保留摇一摇标志
            if (controlMethod == CallbackType.LOCK || controlMethod == CallbackType.UNLOCK) {
                setFromShake(isFromShake);
            } else {
                setFromShake(false);
            }
        }
    }

    private boolean checkBluetoothState(int method) {
        if (!checkBluetoothOpen(method)) {
            return false;
        }
        return true;
    }

    private boolean checkBluetoothOpen(int method) {
        if (!isBluetoothOpen()) {
            // Builds the report that dataCallback fans out: type is the method code from
            // controlCar, and status is fixed at 4.
            CallbackData cd = new CallbackData();
            cd.setType(method);
            cd.setStatus(4);
            dataCallback(cd);
            return false;
        }
        return true;
    }
    //===蓝牙连接,发送命令 结束===

}
