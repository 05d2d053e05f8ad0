/*
 * Screen for a Bluetooth LE remote. Pressing a command button makes BleHelper send a command byte
 * tagged with the stored lightNum. Releasing it stops the send once a minimum send time has
 * passed. The up and down buttons also animate a box view. onCreate starts AppService and wires
 * the views. onResume checks that Bluetooth is on, then registers the BLE callback and a broadcast
 * receiver, and onPause unregisters both, so results and broadcasts reach this screen only while
 * it is in the foreground. A scanned code that passes validation is saved to default preferences
 * under a key that includes lightNum.
 */
package com.aldevo.appcontrol;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zbar.lib.CaptureActivity;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.CallbackType;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.util.StringUtil;
import com.aldevo.pickupkey.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ControlActivity extends Activity{
	private static final String TAG = ControlActivity.class.getSimpleName();
	private SharedPreferences mSetting;
	private BleHelper bleHelper;
	private TextView tvTitle;
	private ImageView ivSignal;
	private ImageView ivBtState;
	private ImageView ivInfo;
	private ImageView ivLight;
	private ImageView ivScan;
	private ImageView ivSetting;
	private ImageView ivCarBox;
	private TextView tvLog;
	private ImageView ivUp;
	private ImageView ivDown;
	private ImageView ivLock;
	private ImageView ivUnlock;
	public static final int REQUEST_CODE_PERMISSION=1;
	private static final int REQUEST_CODE_SCAN = 2019;
	public static final String ACTION_SCAN_CODE="action_scan_code";
	//当前光圈
	private int lightNum;
	
	/**
	 * Registered in onResume and unregistered in onPause. Bluetooth state changes and the send
	 * start and stop broadcasts only update the screen while it is resumed. An EXTRA_STATE missing
	 * from the intent reads as 0, which matches neither case and is ignored.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver(){

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// 蓝牙状态改变才会调用
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				switch (blueState) {
				
				case BluetoothAdapter.STATE_OFF:
					// 关闭蓝牙图标
					initBtState(false);
					// Releases the helper when Bluetooth goes off; the STATE_ON branch below
					// restarts advertising, matching what onResume does when Bluetooth is already
					// on.
					bleHelper.release();
					LogUtil.log(TAG + " onReceive bluetooth off-------------");
					break;
				case BluetoothAdapter.STATE_ON:
					// 打开蓝牙按钮
					initBtState(true);
					bleHelper.initBleAdvertise();
					LogUtil.log(TAG + " onReceive bluetooth on---------------");
					break;
				}
			}else if("action_start_send".equals(action)){
				// Switches the signal icon to full strength while a send is running;
				// action_stop_send switches it back to the empty icon.
				initSignalView(R.drawable.icon_net_signal_5,R.drawable.indicator_light_r);
				byte cmd=intent.getByteExtra("cmd", (byte) 0);
				byte[] data=intent.getByteArrayExtra("data");
				if(data!=null){
					// The label comes from getCmd, so a cmd matching none of the four configured
					// codes gives an empty label and the log line starts with a colon. The text is
					// appended even though tvLog is hidden in onCreate.
					String str=getCmd(cmd);
					tvLog.append(str+":" + Arrays.toString(data)
						+ "\n");
				}
			}else if("action_stop_send".equals(action)){
				initSignalView(R.drawable.icon_net_signal_0, R.drawable.indicator_light_w);
			}else if(ACTION_SCAN_CODE.equals(action)){
				goScan();
			}
		}
		
	};

	/**
	 * BLE result listener, registered in onResume and removed in onPause. Results are dropped if
	 * the activity is no longer alive, and otherwise handled on the UI thread.
	 */
	private IBaseCallback callback =new IBaseCallback(){

		@Override
		public void onDataCallback(final CallbackData callbackData) {
			if (!ActivityUtil.isActivityAlive(ControlActivity.this))
				return;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Results with status 3 are ignored before logging or dispatch.
					if(callbackData.getStatus()==3)return;
					LogUtil.log(TAG + " callback type:"+ callbackData.getType() + ",fromShake:"+ bleHelper.isFromShake() + ",cb:"+ callback);
					// LOCK and UNLOCK act only on success. Type 1006 calls hideEngineStatus
					// whatever its outcome, and type 1007 on success marks the lock state and
					// calls startAnim.
					if(callbackData.getType()==CallbackType.LOCK){
						if (callbackData.isSuccess()) {
							initLockStatus(true);
						}
					}else if(callbackData.getType()==CallbackType.UNLOCK){
						if (callbackData.isSuccess()) {
							hideEngineStatus();
							initLockStatus(false);
						}
					}else if(callbackData.getType()==1006){
						hideEngineStatus();
					}else if(callbackData.getType()==1007){
						if (callbackData.isSuccess()) {
							initLockStatus(true);
							startAnim();
						}
					}
				}
			});
		}

		@Override
		public void onBleStateChanged(final CONNECTION_STATE state) {
			LogUtil.log(TAG + " onBleStateChanged state:"+ state + ",isActive:"+ ActivityUtil.isActivityAlive(ControlActivity.this));
			if (!ActivityUtil.isActivityAlive(ControlActivity.this))
				return;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control);
		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		bleHelper=BleHelper.getInstance(this);
		Intent service=new Intent(this,AppService.class);
		startService(service);
		tvTitle=(TextView)findViewById(R.id.tv_title);
		ivSignal=(ImageView)findViewById(R.id.iv_signal);
		ivScan=(ImageView)findViewById(R.id.iv_scan);
		ivBtState=(ImageView)findViewById(R.id.iv_bt);
		ivInfo=(ImageView)findViewById(R.id.iv_help);
		ivLight =(ImageView)findViewById(R.id.iv_light);
		ivSetting=(ImageView)findViewById(R.id.iv_setting);
		ivCarBox =(ImageView)findViewById(R.id.iv_carbox);
		tvLog = (TextView) findViewById(R.id.tv_log);
		tvLog.setMovementMethod(ScrollingMovementMethod.getInstance());
		tvLog.setVisibility(View.GONE);
		
		ivUp=(ImageView)findViewById(R.id.iv_up);
		ivDown=(ImageView)findViewById(R.id.iv_down);
		ivLock=(ImageView)findViewById(R.id.iv_lock);
		ivUnlock=(ImageView)findViewById(R.id.iv_unlock);
		ivScan.setOnClickListener(onClickListener);
		ivUp.setOnClickListener(onClickListener);
		ivDown.setOnClickListener(onClickListener);
		ivLock.setOnClickListener(onClickListener);
		ivUnlock.setOnClickListener(onClickListener);
		ivInfo.setOnClickListener(onClickListener);
		ivLight.setOnClickListener(onClickListener);
		ivSetting.setOnClickListener(onClickListener);
		
		ivUp.setOnTouchListener(touchListener);
		ivDown.setOnTouchListener(touchListener);
		ivLock.setOnTouchListener(touchListener);
		ivUnlock.setOnTouchListener(touchListener);
		ivLight.setOnTouchListener(touchListener);
		
		LogUtil.log(TAG + " onCreate----------");
	}
	
	/**
	 * Below API 23 the device info is logged at once. Otherwise the storage permission is
	 * requested and the answer arrives in onRequestPermissionsResult, which logs the device info
	 * on a grant.
	 */
	private boolean checkPermission(){
		boolean grant=false;
		//6.0之前无需运行时申请权限
		if(Build.VERSION.SDK_INT<23){
			phoneInfo();
			LogUtil.log(TAG + " checkPermission low system-------------");
		}else{
			//读写的权限
			int writePermission=ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(writePermission!=PackageManager.PERMISSION_GRANTED){
				grant=false;
				LogUtil.log(TAG + " checkPermission not grant-------------");
				ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSION);
				if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					LogUtil.log(TAG + " checkPermission tips-------------");
				}
			}else{
				phoneInfo();
				LogUtil.log(TAG + " checkPermission ok-------------");
			}
		}
		return grant;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LogUtil.log(TAG + " onRequestPermissionsResult permissions:"+ Arrays.toString(permissions) + ",grantResults:"+ Arrays.toString(grantResults));
		if(requestCode==REQUEST_CODE_PERMISSION){
			int len=permissions==null?0:permissions.length;
			if(len>0){
				for(int i=0;i<len;i++){
					if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						if(grantResults[i]==PackageManager.PERMISSION_GRANTED){
							phoneInfo();
						}
					}else if(permissions[i].equals(Manifest.permission.CAMERA)){
						if(grantResults[i]==PackageManager.PERMISSION_GRANTED){
							goScan();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds one log line with brand, model, SDK level, app version and screen metrics.
	 */
	private void phoneInfo(){
		DisplayMetrics dm=getResources().getDisplayMetrics();
		StringBuffer sb=new StringBuffer();
		sb.append(TAG).append(" brand:").append(Build.BRAND).append(",model:").append(Build.MODEL)
		.append(",sdkLevel:").append(Build.VERSION.SDK_INT).append(",release:").append(Build.VERSION.RELEASE)
		.append(",appVerCode:").append(PhoneUtil.getAppVersionCode(this)).append(",appVerName:").append(PhoneUtil.getAppVersionName(this))
		.append(",width:").append(dm.widthPixels).append(",height:").append(dm.heightPixels)
		.append(",density:").append(dm.density).append(",dpi:").append(dm.densityDpi);
		LogUtil.log(sb.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!bleHelper.isBluetoothOpen()) {
			initBtState(false);
			// 打开蓝牙
			Intent mBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(mBluetoothIntent, BleHelper.REQCODE_OPEN_BT);
		}else{
			initBtState(true);
			bleHelper.initBleAdvertise();
		}
		
		String appName=PhoneUtil.getAppName();
		tvTitle.setText(appName);
		// Re-read on every resume, so a value written to preferences while another screen was in
		// front takes effect for the next send.
		lightNum=mSetting.getInt("lightNum", 1);
		
		// 注册ble回调
		boolean res = bleHelper.registListener(callback);
		LogUtil.log(TAG + " onResume regist ble listener:" + res + ",cb:" + callback);
		IntentFilter filter=new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("action_start_send");
		filter.addAction("action_stop_send");
		filter.addAction(ACTION_SCAN_CODE);
		registerReceiver(receiver, filter);
		
	}
	
	/**
	 * Compares cmd with each configured code in turn and returns the first match's name, or an
	 * empty string when nothing matches.
	 */
	private String getCmd(byte cmd){
		String str="";
		if(cmd==PhoneUtil.getCmd("up_code")){
			str="UP";
		}else if(cmd==PhoneUtil.getCmd("down_code")){
			str="DOWN";
		}else if(cmd==PhoneUtil.getCmd("lock_code")){
			str="LOCK";
		}else if(cmd==PhoneUtil.getCmd("unlock_code")){
			str="UNLOCK";
		}
		return str;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==BleHelper.REQCODE_OPEN_BT){
			if(PhoneUtil.isSamsungNote3()&&resultCode ==Activity.RESULT_CANCELED){
				
			}else if(resultCode != Activity.RESULT_OK){
				finish();
			}
		}else if(requestCode == REQUEST_CODE_SCAN){
			if(resultCode == Activity.RESULT_OK){
				// A valid code is stored under "phone_identity" plus the stored lightNum, read
				// fresh with default 1; for example, lightNum 2 gives the key phone_identity2.
				// commit writes it synchronously.
				String content=data.getStringExtra("code");
				LogUtil.log(TAG + " onActivityResult content:"+content);
				// 扫码内容须为14个字符且逗号分隔为5段
				if(!TextUtils.isEmpty(content)){
					if(StringUtil.checkPhoneIdentity(content)){
						SharedPreferences spf= PreferenceManager.getDefaultSharedPreferences(this);
						int lightNum = spf.getInt("lightNum", 1);
						spf.edit().putString("phone_identity"+lightNum, content).commit();
					}
				}
			}
		}
	}
	
	
	private void initLockStatus(boolean update) {
	}
	
	private void startAnim(){
		
	}

	/**
	 * Animates a value from 0 to the car_box height over 3000 ms. Height shrinks by the value
	 * while the bottom margin grows by it, so margin plus height stays constant. For example, with
	 * height 100 at value 40, the height is 60 and the margin is base plus 40.
	 */
	private void upAnim() {
		final int height=getResources().getDimensionPixelSize(R.dimen.car_box);
		ValueAnimator valueAnimator = ValueAnimator.ofInt(0, height);
		valueAnimator.setInterpolator(new LinearInterpolator());
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				int margin_bottom=getResources().getDimensionPixelSize(R.dimen.car_box_margin_bottom);
				RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) ivCarBox.getLayoutParams();
				params.height=height-value;
				params.bottomMargin=margin_bottom+value;
				ivCarBox.setLayoutParams(params);
			}
		});
		valueAnimator.setDuration(3000);
		valueAnimator.start();
	}
	
	/**
	 * Mirror of upAnim: height grows from 0 to full while the bottom margin falls from base plus
	 * height to base. With height 100 at value 40, the height is 40 and the margin is base plus
	 * 60, so the sum again stays base plus height.
	 */
	private void downAnim(){
		final int height=getResources().getDimensionPixelSize(R.dimen.car_box);
		final int margin_bottom=getResources().getDimensionPixelSize(R.dimen.car_box_margin_bottom);
		ValueAnimator valueAnimator = ValueAnimator.ofInt(0, height);
		valueAnimator.setInterpolator(new LinearInterpolator());
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) ivCarBox.getLayoutParams();
				params.height=value;
				params.bottomMargin=margin_bottom+height-value;
				ivCarBox.setLayoutParams(params);
			}
		});
		valueAnimator.setDuration(3000);
		valueAnimator.start();
	}

	/**
	 * Set on ACTION_DOWN and read on release to measure how long the button was held.
	 */
	private long startTouchTime=0l;
	
	private View.OnTouchListener touchListener=new View.OnTouchListener() {
		
		// On press, AppService is told pause_down_auto_lock. Any pending delayed stop is removed
		// first, so an earlier short press cannot cut off this new send. The current send is then
		// stopped before the pressed view's code is sent with lightNum, and the light button sends
		// the fixed byte 48.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				Intent service=new Intent(ControlActivity.this,AppService.class);
				service.setAction("pause_down_auto_lock");
				startService(service);
				startTouchTime = System.currentTimeMillis();
				handler.removeCallbacks(stopSendTask);
				bleHelper.stopSend();
				if(v==ivUp){
					byte cmd=PhoneUtil.getCmd("up_code");
					bleHelper.startSend(lightNum, cmd, true);
					upAnim();
				}else if(v==ivDown){
					byte cmd=PhoneUtil.getCmd("down_code");
					bleHelper.startSend(lightNum, cmd, true);
					downAnim();
				}else if(v==ivLock){
					byte cmd=PhoneUtil.getCmd("lock_code");
					bleHelper.startSend(lightNum, cmd, true);
				}else if(v==ivUnlock){
					byte cmd=PhoneUtil.getCmd("unlock_code");
					bleHelper.startSend(lightNum, cmd, true);
				}else if(v==ivLight){
					byte cmd=48;
					bleHelper.startSend(lightNum, cmd, true);
				}
				break;
			// Release and cancel are treated alike. A send is kept alive for at least the
			// configured duration: with a duration of 1000 ms and a 300 ms press, stopSendTask is
			// posted after 700 ms, while a press of 1000 ms or more stops at once.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				LogUtil.log(TAG + " onTouch up------");
				Intent service1=new Intent(ControlActivity.this,AppService.class);
				service1.setAction("pause_up_auto_lock");
				startService(service1);
				long code_duration = Constant.getSendCodeDuration(ControlActivity.this);
				long unpress_time = System.currentTimeMillis() - startTouchTime;
				if (unpress_time < code_duration) {
					handler.postDelayed(stopSendTask, code_duration - unpress_time);
				}else{
					bleHelper.stopSend();
				}
				break;
			}
			// Returning false leaves the event unconsumed so the click listener still runs.
			return false;
		}
	};
	
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Below API 23 or with camera permission granted, scanning starts at once. Otherwise a
			// permission request is made, and a grant resumes scanning in
			// onRequestPermissionsResult.
			if(v==ivScan){
				if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(ControlActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					LogUtil.log(TAG + " start scan----------");
					goScan();
				} else {
					LogUtil.log(TAG + " request camera permission----------");
					ActivityCompat.requestPermissions(ControlActivity.this, new String[]{ Manifest.permission.CAMERA }, REQUEST_CODE_PERMISSION);
				}
			}else if(v==ivSetting){
				Intent intent=new Intent(ControlActivity.this,SettingActivity.class);
				startActivity(intent);
			}
		}
	};
	
	private void initBtState(boolean open){
		if(open){
			ivBtState.setImageResource(R.drawable.ble_on_car8);
		}else{
			ivBtState.setImageResource(R.drawable.ble_off_car8);
		}
	}
	
	
	/**
	 * The scanner's result returns through REQUEST_CODE_SCAN to onActivityResult, which reads the
	 * "code" extra.
	 */
	private void goScan(){
		Intent intent = new Intent(ControlActivity.this,CaptureActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCAN);
	}
	
	
	private void initSignalView(int iconSignal,int iconPoint){
		ivSignal.setImageResource(iconSignal);
	}
	
	private void hideEngineStatus(){
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		boolean res = bleHelper.unRegistListener(callback);
		unregisterReceiver(receiver);
		LogUtil.log(TAG + " onPause-----------unregist ble listener:" + res + ",cb:" + callback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(TAG + " onDestroy-----------");
	}
	
	/**
	 * Splits seconds into minutes and seconds, each padded to two digits. For example, 125 gives
	 * "02:05", and minutes are not capped, so 6000 gives "100:00".
	 */
	private String formatTime(final int time){
		int mins=time/60;
		int sec=time%60;
		return String.format("%1$02d:%2$02d", mins,sec);
	}
	
	private void updateTime(int time){
	}

	/**
	 * Created during construction on the main thread, so it binds to that looper. It is used to
	 * delay and cancel stopSendTask.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Posted on release when the press was shorter than the send duration, and removed on the next
	 * press before a new send starts.
	 */
	private Runnable stopSendTask=new Runnable() {
		
		@Override
		public void run() {
			bleHelper.stopSend();
		}
	};
	
	private Runnable playWeiXiangSoundTask=new Runnable() {
		
		@Override
		public void run() {

		}
	};
	
	private ArrayList<Integer> cacheSound=new ArrayList<Integer>();

}
