/*
 * Builds a settings screen from an XML preference resource and turns some items into
 * press-and-hold transmitters. Their touch listeners start a Bluetooth send through BleHelper on
 * press and stop it on release, but never before the configured send duration has passed; all of
 * them use one UI-thread Handler and the shared stopSendTask. Changes to the auto-unlock and
 * shake-lock checkboxes arrive through onSharedPreferenceChanged, which asks for a parameter,
 * keeps the two options from both being on and passes the new state to AppService. Four quick taps
 * on the version item open a password dialog that appends a hidden code menu, which onPause
 * removes again. Other clicked items open an InputDialog keyed by the preference key.
 */
package com.aldevo.appcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.util.ActivityUtil;
import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.InputDialog;
import com.aldevo.appcontrol.util.LogUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.appcontrol.view.MyCheckBoxPreference;
import com.aldevo.appcontrol.view.MyPreference;
import com.aldevo.pickupkey.R;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private final static String TAG = SettingActivity.class.getSimpleName();
    private CheckBoxPreference autoUnlockPre;
    private CheckBoxPreference shakePre;
    private MyPreference prefSendCodeDuration;
    private MyPreference prefUp;
    private MyPreference prefDown;
    private MyPreference prefLock;
    private MyPreference prefUnlock;
    private MyPreference prefFreq;
    private MyPreference prefAutoCode;
    private MyPreference prefShakeCode;
    private MyPreference prefBrandLogo;
    /**
     * Becomes true as soon as the password dialog opens and stays true only after a correct
     * password; it stops the version item from opening a second prompt and gates removeCodeMenu.
     */
    private boolean showCodeMenu;// 密码菜单显示标志位
    /**
     * Created while the activity is constructed on the UI thread, so every posted task (stop
     * sending, reset counters, show QR code) runs on that thread and can touch views and fields
     * directly.
     */
    private Handler handler = new Handler();
    /**
     * Tap counters for the version item and the frequency item; both are zeroed by the same
     * clearCounterTask, so a pending reset scheduled by either item clears the other counter too.
     */
    private int appVerClickCount = 0;
    private int freqCodeClickCount = 0;
    private BleHelper bleHelper;
    private MyPreference preChangeItemName;
    /**
     * Holds the most recently opened input dialog; each new dialog replaces the reference.
     */
    private InputDialog inputDialog;
    /**
     * Press start time of the study-code item, compared on release to decide how much longer
     * sending must last.
     */
    private long studyCodeStartTouchTime = 0;
    private View.OnTouchListener studyCodeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true below consumes the whole gesture, so the view's own click handling
            // never runs and this item works only by touch.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.drawable.list_item_press);
                    studyCodeStartTouchTime = System.currentTimeMillis();
                    // Cancels a stop still pending from the previous release; otherwise it would
                    // cut this new transmission short.
                    handler.removeCallbacks(stopSendTask);
                    byte cmd = PhoneUtil.getCmd("study_code");
                    // The light number defaults to 1 when none has been saved.
                    int lightNum = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).getInt("lightNum", 1);
                    LogUtil.log(TAG + " studyCode down----------" + "cmd:" + cmd + ",lightNum:" + lightNum);
                    bleHelper.startSend(lightNum, cmd, true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    LogUtil.log(TAG + " studyCode up--------");
                    v.setBackgroundResource(R.drawable.transparent);
                    // The duration is read again on every release, so a changed setting applies
                    // from the next press on.
                    long defaultDuration = Constant.getSendCodeDuration(SettingActivity.this);
                    // Example: with a configured duration of 2000 ms and a release after 500 ms,
                    // the stop is posted 1500 ms later; a release after 2500 ms stops sending at
                    // once.
                    long duration = System.currentTimeMillis() - studyCodeStartTouchTime;
                    // keep sending for at least the configured duration
                    if (duration < defaultDuration) {
                        handler.postDelayed(stopSendTask, defaultDuration - duration);
                    } else {
                        bleHelper.stopSend();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    private long identityCodeStartTouchTime = 0;
    /**
     * Remembers the pressed view so showQRCodeTask can reset its pressed background when it fires.
     */
    private View identityCodeItemView = null;
    private View.OnTouchListener identityCodeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.log(TAG + " indentityCode down----------");
                    v.setBackgroundResource(R.drawable.list_item_press);
                    identityCodeStartTouchTime = System.currentTimeMillis();
                    identityCodeItemView = v;
                    handler.removeCallbacks(showQRCodeTask);
                    // The QR task fires 1000 ms after the press unless an early release removes
                    // it.
                    handler.postDelayed(showQRCodeTask, 1000L);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundResource(R.drawable.transparent);
                    // Trace: a release at 500 ms removes the task and opens the input dialog; a
                    // release at 950 ms does neither, so the QR code still appears at 1000 ms; a
                    // later release only resets the background.
                    long duration = System.currentTimeMillis() - identityCodeStartTouchTime;
                    // short press opens the input dialog, long press shows the QR code
                    if (duration < 900L) {
                        handler.removeCallbacks(showQRCodeTask);
                        inputDialog = new InputDialog(SettingActivity.this, "phone_identity");
                        inputDialog.showDialog();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Builds a square QR code from the identity string for the current light number and shows it
     * in a dialog whose only button is cancel.
     */
    private Runnable showQRCodeTask = new Runnable() {
        @Override
        public void run() {
            if (identityCodeItemView != null) {
                identityCodeItemView.setBackgroundResource(R.drawable.transparent);
            }
            int lightNum = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).getInt("lightNum", 1);
            // Full-width commas are turned into ASCII commas first, so the split sees every
            // separator.
            String phoneIdentity = PhoneUtil.getPhoneIdentityStr(lightNum).replace("，", ",");
            String[] ss = phoneIdentity.split(",");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ss.length; i++) {
                // Each part loses its "0x" prefix and is upper-cased, so for instance "0x1a,0x2b"
                // becomes "1A,2B".
                sb.append(ss[i].replace("0x", "").toUpperCase());
                if (i != ss.length - 1) {
                    sb.append(",");
                }
            }
            LogUtil.log(TAG + " indentityCode long press phoneIdentity:" + phoneIdentity + ",res:" + sb.toString());
            int dialogMargin = PhoneUtil.dp2px(45);
            // The bitmap is as wide as the screen minus a 45 dp margin on each side, and equally
            // tall.
            int width = PhoneUtil.getScreenWidth() - dialogMargin * 2;
            Bitmap map = PhoneUtil.createQRCodeBitmap(sb.toString(), width, width, "UTF-8", null, 1, Color.BLACK, Color.WHITE);
            ImageView ivImg = new ImageView(SettingActivity.this);
            ivImg.setImageBitmap(map);
            ivImg.setPadding(0, 0, 0, PhoneUtil.dp2px(20));
            AlertDialog alertDialog = new AlertDialog.Builder(SettingActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.qrcode).setView(ivImg).setNegativeButton(android.R.string.cancel, null).create();
            alertDialog.show();
        }
    };
    private long freqCodeStartTouchTime = 0;
    private View.OnTouchListener freqCodeOnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    LogUtil.log(TAG + " freqCode down----------");
                    v.setBackgroundResource(R.drawable.list_item_press);
                    freqCodeStartTouchTime = System.currentTimeMillis();
                    handler.removeCallbacks(stopSendTask);
                    // Both tasks are removed, so neither a stale stop nor a counter reset from an
                    // earlier tap interferes with this press.
                    handler.removeCallbacks(clearCounterTask);
                    // Taps are counted on press, and each press re-posts the reset 1000 ms later.
                    // Four presses, each within a second of the one before, are therefore needed,
                    // for example at 0, 400, 800 and 1200 ms.
                    freqCodeClickCount++;
                    // several quick taps open the input dialog instead of sending
                    if (freqCodeClickCount >= 4) {
                        // On the fourth press nothing is sent and the count restarts; the release
                        // still schedules or runs stopSend as usual.
                        freqCodeClickCount = 0;
                        inputDialog = new InputDialog(SettingActivity.this, "freq_code");
                        inputDialog.showDialog();
                    } else {
                        byte freqCmd = PhoneUtil.getCmd("freq_code");
                        int lightNum = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).getInt("lightNum", 1);
                        bleHelper.startSend(lightNum, freqCmd, true);
                    }
                    handler.postDelayed(clearCounterTask, 1000L);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    LogUtil.log(TAG + " freqCode up--------");
                    v.setBackgroundResource(R.drawable.transparent);
                    long defaultDuration = Constant.getSendCodeDuration(SettingActivity.this);
                    long duration = System.currentTimeMillis() - freqCodeStartTouchTime;
                    // Same minimum-duration rule as for the study-code item.
                    if (duration < defaultDuration) {
                        handler.postDelayed(stopSendTask, defaultDuration - duration);
                    } else {
                        bleHelper.stopSend();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Press start time shared by every button of the change-item-name dialog; each press
     * overwrites it.
     */
    private long startTouchTime = 0;
    /**
     * One runnable instance serves every item, so removeCallbacks on it cancels a pending stop no
     * matter which item scheduled it.
     */
    private Runnable stopSendTask = new Runnable() {
        @Override
        public void run() {
            bleHelper.stopSend();
        }
    };
    private Runnable clearCounterTask = new Runnable() {
        @Override
        public void run() {
            appVerClickCount = 0;
            freqCodeClickCount = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper obtained here performs every start and stop of sending on this screen.
        bleHelper = BleHelper.getInstance(this);
        // The findPreference casts below need these keys to exist in the resource with matching
        // types. autoUnlockPre and shakePre must be set before any preference change reaches
        // onSharedPreferenceChanged.
        addPreferencesFromResource(R.layout.activity_setting);
        PreferenceScreen pScreen = getPreferenceScreen();
        // Registered here and unregistered in onDestroy, so the listener stays active for the
        // activity's whole life, including while it is paused.
        pScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        autoUnlockPre = (CheckBoxPreference) findPreference("auto_unlock");
        shakePre = (CheckBoxPreference) findPreference("shake_lock");
        MyPreference prefStudy = (MyPreference) findPreference("study_code");
        // The study and identity items are driven by touch listeners rather than click listeners.
        prefStudy.setOnTouchListener(studyCodeOnTouch);
        prefStudy.setTitleColor(Color.RED);
        MyPreference prefIdentity = (MyPreference) findPreference("phone_identity");
        prefIdentity.setOnTouchListener(identityCodeOnTouch);
        preChangeItemName = (MyPreference) findPreference("change_item_name");
        preChangeItemName.setOnPreferenceClickListener(this);
        Preference prefAppver = findPreference("app_ver");
        // The summary shows the version name followed by a beta or release label, chosen by
        // Constant.isTestVersion.
        prefAppver.setSummary(PhoneUtil.getAppVersionName(this) + " " + (Constant.isTestVersion ? getString(R.string.app_ver_beat) : getString(R.string.app_ver_release)));
        prefAppver.setOnPreferenceClickListener(this);
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.divider_height);
        // Divider colour and height, applied to the list together with its background.
        Drawable divider = getResources().getDrawable(R.color.white_30);
        getListView().setBackgroundResource(R.drawable.setting_bg);// 设置整个listview背景
        getListView().setDivider(divider);
        getListView().setDividerHeight(dividerHeight);
        LogUtil.log(TAG + " onCreate----------" + "pScreen:" + pScreen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log(TAG + " onResume----------");
    }

    @SuppressWarnings("deprecation")
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        // Inline preferences
        PreferenceCategory prefCate = new PreferenceCategory(this);
        prefCate.setTitle(R.string.setting);
        root.addPreference(prefCate);
        autoUnlockPre = new MyCheckBoxPreference(this);
        autoUnlockPre.setKey("auto_unlock");
        autoUnlockPre.setTitle(R.string.title_auto_unlock);
        autoUnlockPre.setSummary(R.string.summ_auto_unlock);
        prefCate.addPreference(autoUnlockPre);
        shakePre = new MyCheckBoxPreference(this);
        shakePre.setKey("shake_lock");
        shakePre.setTitle(R.string.title_shake);
        shakePre.setSummary(R.string.summ_shake);
        prefCate.addPreference(shakePre);

        MyPreference preChangeName = new MyPreference(this);
        preChangeName.setKey("unlock_code");
        preChangeName.setTitle(R.string.title_change_name);
        preChangeName.setSummary(R.string.summ_change_name);
        preChangeName.setOnPreferenceClickListener(this);
        prefCate.addPreference(preChangeName);

        MyPreference preChangePwd = new MyPreference(this);
        preChangePwd.setKey("mute_code");
        preChangePwd.setTitle(R.string.title_change_pwd);
        preChangePwd.setSummary(R.string.summ_change_pwd);
        preChangePwd.setOnPreferenceClickListener(this);
        prefCate.addPreference(preChangePwd);

        MyPreference preCarNum = new MyPreference(this);
        preCarNum.setKey("up_code");
        preCarNum.setTitle(R.string.title_car_num);
        preCarNum.setSummary(R.string.summ_car_num);
        preCarNum.setOnPreferenceClickListener(this);
        prefCate.addPreference(preCarNum);

        MyPreference preVer = new MyPreference(this);
        preVer.setKey("app_ver");
        preVer.setTitle(R.string.title_app_ver);
        preVer.setSummary(PhoneUtil.getAppVersionName(this) + " " + (Constant.isTestVersion ? getString(R.string.app_ver_beat) : getString(R.string.app_ver_release)));
        prefCate.addPreference(preVer);
        return root;
    }

    // 添加密码菜单
    private void addCodeMenu() {
        // Appends nine items to the end of the root screen, all using layout_pre_pre. All but the
        // frequency item reach onPreferenceClick and open an InputDialog; the frequency item is
        // driven by freqCodeOnTouch. Each call creates a fresh set of items.
        PreferenceScreen pScreen = getPreferenceScreen();
        prefSendCodeDuration = new MyPreference(this);
        prefSendCodeDuration.setKey("send_code_duration");
        prefSendCodeDuration.setTitle(R.string.send_code_duration);
        prefSendCodeDuration.setSummary(R.string.send_code_duration_desc);
        prefSendCodeDuration.setOnPreferenceClickListener(this);
        prefSendCodeDuration.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefSendCodeDuration);

        prefUp = new MyPreference(this);
        prefUp.setKey("up_code");
        prefUp.setTitle(R.string.up_code);
        // Each code summary fills the click_set_code_ format string with that item's own title.
        String upCodeSumm = getString(R.string.click_set_code_, getString(R.string.up_code));
        prefUp.setSummary(upCodeSumm);
        prefUp.setOnPreferenceClickListener(this);
        prefUp.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefUp);

        prefDown = new MyPreference(this);
        prefDown.setKey("down_code");
        prefDown.setTitle(R.string.down_code);
        String downCodeSumm = getString(R.string.click_set_code_, getString(R.string.down_code));
        prefDown.setSummary(downCodeSumm);
        prefDown.setOnPreferenceClickListener(this);
        prefDown.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefDown);

        prefLock = new MyPreference(this);
        prefLock.setKey("lock_code");
        prefLock.setTitle(R.string.lock_code);
        String closeCodeSumm = getString(R.string.click_set_code_, getString(R.string.lock_code));
        prefLock.setSummary(closeCodeSumm);
        prefLock.setOnPreferenceClickListener(this);
        prefLock.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefLock);

        prefUnlock = new MyPreference(this);
        prefUnlock.setKey("unlock_code");
        prefUnlock.setTitle(R.string.unlock_code);
        String openCodeSumm = getString(R.string.click_set_code_, getString(R.string.unlock_code));
        prefUnlock.setSummary(openCodeSumm);
        prefUnlock.setOnPreferenceClickListener(this);
        prefUnlock.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefUnlock);

        prefFreq = new MyPreference(this);
        prefFreq.setKey("freq_code");
        prefFreq.setTitle(R.string.freq_code);
        prefFreq.setSummary(R.string.freq_code_desc);
        prefFreq.setOnTouchListener(freqCodeOnTouch);
        prefFreq.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefFreq);

        prefAutoCode = new MyPreference(this);
        prefAutoCode.setKey("auto_code");
        prefAutoCode.setTitle(R.string.auto_code);
        prefAutoCode.setSummary(R.string.auto_code_desc);
        prefAutoCode.setOnPreferenceClickListener(this);
        prefAutoCode.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefAutoCode);

        prefShakeCode = new MyPreference(this);
        prefShakeCode.setKey("shake_code");
        prefShakeCode.setTitle(R.string.shake_code);
        prefShakeCode.setSummary(R.string.shake_code_desc);
        prefShakeCode.setOnPreferenceClickListener(this);
        prefShakeCode.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefShakeCode);

        prefBrandLogo = new MyPreference(this);
        prefBrandLogo.setKey("brand_logo");
        prefBrandLogo.setTitle(R.string.brand_logo);
        prefBrandLogo.setSummary(R.string.summ_brand_logo);
        prefBrandLogo.setOnPreferenceClickListener(this);
        prefBrandLogo.setLayoutResource(R.layout.layout_pre_pre);
        pScreen.addPreference(prefBrandLogo);
    }

    /**
     * Runs only while showCodeMenu is set and the menu has been added, and clears the flag. The
     * menu therefore has to be unlocked again after every pause.
     */
    private void removeCodeMenu() {
        // The flag turns true as soon as the password dialog opens, before any item exists; the
        // null check keeps a pause during the first password dialog from removing items that were
        // never created.
        if (showCodeMenu && prefSendCodeDuration != null) {
            showCodeMenu = false;
            PreferenceScreen pScreen = getPreferenceScreen();
            pScreen.removePreference(prefSendCodeDuration);
            pScreen.removePreference(prefUp);
            pScreen.removePreference(prefDown);
            pScreen.removePreference(prefLock);
            pScreen.removePreference(prefUnlock);
            pScreen.removePreference(prefFreq);
            pScreen.removePreference(prefAutoCode);
            pScreen.removePreference(prefShakeCode);
            pScreen.removePreference(prefBrandLogo);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences pref, final String key) {
        LogUtil.log(TAG + " onSharedPreferenceChanged param:" + key);
        // Enabling auto unlock first asks for the send interval before telling the service;
        // disabling informs the service at once.
        if ("auto_unlock".equals(key)) {
            final boolean autoLock = pref.getBoolean(key, false);
            LogUtil.log(TAG + " onSharedPreferenceChanged autoLock:" + autoLock + ",param:" + key);
            // Keeps the checkbox in step with the stored value.
            autoUnlockPre.setChecked(autoLock);
            if (autoLock) {
                // The dialog is shown only while the activity is alive; otherwise the service is
                // not told about the switch to on.
                if (ActivityUtil.isActivityAlive(this)) {
                    int interval = PreferenceManager.getDefaultSharedPreferences(this).getInt("send_cmd_interval", Constant.DEF_SEND_CMD_INTERVAL);
                    final EditText et = new EditText(this);
                    et.setText(String.valueOf(interval));
                    et.setMaxLines(1);
                    et.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Numeric input of at most two characters, so the parsed value stays between 0
                    // and 99 and cannot overflow.
                    et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    et.setSelection(et.length());
                    final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.summ_auto_unlock).setIcon(android.R.drawable.ic_dialog_info).setView(et).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
                    // Not cancelable by back or outside touch, so only the two buttons below can
                    // close it.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // The button listeners are replaced after show(), because getButton returns
                    // the buttons only once the dialog is shown. This also skips the default
                    // auto-dismiss, so an empty entry keeps the dialog open and shows a toast.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String inputVal = et.getText().toString();
                            if (!TextUtils.isEmpty(inputVal)) {
                                dialog.dismiss();
                                // Unchecking shake lock persists false, which re-enters this
                                // listener for "shake_lock" and sends the shake-off action to the
                                // service.
                                shakePre.setChecked(false);
                                int val = Integer.valueOf(inputVal);
                                // commit writes the interval synchronously before the service is
                                // started.
                                PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit().putInt("send_cmd_interval", val).commit();
                                Intent service = new Intent(SettingActivity.this, AppService.class);
                                service.setAction("action_auto_lock");
                                service.putExtra("auto_unlock", autoUnlockPre.isChecked());
                                startService(service);
                            } else {
                                Toast.makeText(SettingActivity.this, getString(R.string.send_cmd_interval_err), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Unchecking persists false, which re-enters this listener and takes
                            // the else branch, so the service is told auto unlock is off.
                            autoUnlockPre.setChecked(false);
                        }
                    });
                }
            } else {
                Intent service = new Intent(SettingActivity.this, AppService.class);
                service.setAction("action_auto_lock");
                service.putExtra("auto_unlock", autoUnlockPre.isChecked());
                startService(service);
            }
        } else if ("shake_lock".equals(key)) {
            boolean shakeLock = pref.getBoolean(key, false);
            if (shakeLock) {
                // Turning shake lock on clears auto unlock; that write re-enters this listener and
                // sends the auto-lock-off action.
                autoUnlockPre.setChecked(false);
                if (ActivityUtil.isActivityAlive(this)) {
                    // The preselected choice is the stored level index, or the constant default
                    // when none is stored.
                    int defPos = pref.getInt("shake_level_index", Constant.DEF_SHAKE_LEVEL_INDEX);
                    final String[] items = getResources().getStringArray(R.array.shake_level);

                    AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.title_shake_dialog).setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(items, defPos, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing a level stores its index, closes the dialog and starts the
                            // service with the shake state. The dialog has no buttons and is not
                            // cancelable, so a choice is the only way out.
                            pref.edit().putInt("shake_level_index", which).commit();
                            dialog.dismiss();
                            Intent service = new Intent(SettingActivity.this, AppService.class);
                            service.setAction("action_shake_lock");
                            service.putExtra("shake_lock", shakePre.isChecked());
                            startService(service);
                        }
                    }).create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            } else {
                Intent service = new Intent(SettingActivity.this, AppService.class);
                service.setAction("action_shake_lock");
                service.putExtra("shake_lock", shakePre.isChecked());
                startService(service);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        LogUtil.log(TAG + " onPreferenceClick key:" + key);
        if ("app_ver".equals(key)) {
            // The reset is removed on each tap and re-posted 3000 ms later below, so four taps,
            // each within 3 s of the one before, reach the password prompt.
            handler.removeCallbacks(clearCounterTask);
            appVerClickCount++;
            LogUtil.log(TAG + " onPreferenceClick appver count:" + appVerClickCount + ",showCodeMenu:" + showCodeMenu);
            // several quick taps on the version item ask for the admin password
            if (appVerClickCount >= 4 && !showCodeMenu) {
                // Set before any password is entered, which blocks further prompts; it falls back
                // to false on a wrong password or on cancel.
                showCodeMenu = true;
                appVerClickCount = 0;
                final EditText et = new EditText(SettingActivity.this);
                et.setText("");
                et.setHint(R.string.hint_pwd);
                et.setMaxLines(1);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                et.setTransformationMethod(new PasswordTransformationMethod());
                // Password entry limited to six characters.
                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                et.setSelection(et.length());
                final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.admin_dialog_title).setIcon(android.R.drawable.ic_dialog_info).setView(et).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pwd = et.getText().toString();
                        // A match with Constant.ADMIN_PWD closes the dialog and appends the code
                        // menu.
                        if (Constant.ADMIN_PWD.equals(pwd)) {
                            showCodeMenu = true;
                            dialog.dismiss();
                            addCodeMenu();
                        } else {
                            // On a mismatch the dialog stays open, since this listener replaced
                            // the default dismiss, so another attempt can be typed.
                            showCodeMenu = false;
                            Toast.makeText(SettingActivity.this, getString(R.string.tips_pwd_err), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showCodeMenu = false;
                    }
                });
            }
            handler.postDelayed(clearCounterTask, 3000L);
            return true;
        } else if ("change_item_name".equals(key)) {
            if (ActivityUtil.isActivityAlive(this)) {
                // One button per entry of current_level, looked up by the ids btn1, btn2 and so
                // on; the dialog layout needs a matching button for each entry.
                String[] items = getResources().getStringArray(R.array.current_level);
                View view = getLayoutInflater().inflate(R.layout.dialog_light_setting, null);
                for (int i = 0; i < items.length; i++) {
                    int btnId = getResources().getIdentifier("btn" + (i + 1), "id", getPackageName());
                    Button btn = (Button) view.findViewById(btnId);
                    btn.setText(items[i]);
                    final int pos = i;
                    btn.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent motionEvent) {
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    int lightNum = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).getInt("lightNum", 1);
                                    LogUtil.log(TAG + " onTouch down------" + "pos:" + pos + ",lightNum:" + lightNum);
                                    byte cmd;
                                    startTouchTime = System.currentTimeMillis();
                                    handler.removeCallbacks(stopSendTask);
                                    // A pending delayed stop is removed and any running
                                    // transmission is stopped before the new one starts.
                                    bleHelper.stopSend();
                                    // Positions 0 to 3 each send their own fixed command byte; any
                                    // other position sends nothing on press.
                                    if (pos == 0) {
                                        cmd = 80;
                                        bleHelper.startSend(lightNum, cmd, true);
                                    } else if (pos == 1) {
                                        cmd = 96;
                                        bleHelper.startSend(lightNum, cmd, true);
                                    } else if (pos == 2) {
                                        cmd = 112;
                                        bleHelper.startSend(lightNum, cmd, true);
                                    } else if (pos == 3) {
                                        cmd = -112;
                                        bleHelper.startSend(lightNum, cmd, true);
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    LogUtil.log(TAG + " onTouch up------" + "pos:" + pos);
                                    long defaultDuration = Constant.getSendCodeDuration(SettingActivity.this);
                                    long duration = System.currentTimeMillis() - startTouchTime;
                                    if (duration < defaultDuration) {
                                        handler.postDelayed(stopSendTask, defaultDuration - duration);
                                    } else {
                                        bleHelper.stopSend();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Returning false leaves the button's own touch handling in place, so
                            // it still shows its pressed state.
                            return false;
                        }
                    });
                }
                // Only the cancel button closes this dialog, since back and outside touches are
                // disabled.
                AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.change_item_name).setIcon(android.R.drawable.ic_dialog_info).setView(view).setNegativeButton(android.R.string.cancel, null).create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            return true;
        } else if (key.equals("phone_identity")) {
            return true;
        }
        // Every other key, including those of the code menu, opens an InputDialog for that key.
        inputDialog = new InputDialog(this, key);
        inputDialog.showDialog();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log(TAG + " onPause----------");
        // The code menu is hidden on each pause, so it must be unlocked again after returning.
        removeCodeMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.log(TAG + " onDestroy----------");
        // Pairs with the registration in onCreate.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
