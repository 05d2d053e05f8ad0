/*
 * Shows an edit dialog for one setting, chosen by the preference key passed as type, and writes
 * accepted input back to the default SharedPreferences. showDialog builds the field and title for
 * that key and shows the dialog. It then replaces the OK button handler, so invalid input shows a
 * toast and keeps the dialog open. The trimmed text of the last OK press is kept for getInputVal.
 * A nested AsyncTask posts user details as form fields through NetUtils on a background thread and
 * only logs the reply.
 */
package com.aldevo.appcontrol.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.pickupkey.R;

import java.util.HashMap;

public class InputDialog {
    private static final String TAG = InputDialog.class.getSimpleName();
    /**
     * Preference key that selects the dialog layout, the validation rule and the storage key.
     */
    private String type;

    private int changePwdStep;
    private String inputVal;

    private Context context;
    private BleHelper bleHelper;

    public InputDialog(Context context, String type) {
        this.context = context;
        this.type = type;
        bleHelper =  BleHelper.getInstance(context);
    }

    /**
     * Each branch sets the prefilled text, input type, length limit and title. showView is the
     * bare EditText except for the phone identity, which wraps it in a layout with a label.
     */
    public void showDialog() {
        final EditText et = new EditText(context);
        et.setMaxLines(1);
        String hint = "";
        String itemName = "";
        View showView = et;
        // Prefilled with the current app name; up to 32 characters.
        if (type.equals(Constant.KEY_BRAND_LOGO)) {
            itemName = PhoneUtil.getAppName();
            et.setText(itemName);
            et.setHint(R.string.hint_brand_logo);
            et.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
            et.setSelection(et.length());
            hint = context.getString(R.string.brand_logo);
        }else if (type.equals(Constant.KEY_CAR_NUM)) {
            // Prefilled with the stored value or empty text; up to 7 characters, uppercased only
            // when saved.
            itemName = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.KEY_CAR_NUM,"");
            et.setText(itemName);
            et.setHint(R.string.hint_car_num);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
            et.setSelection(et.length());
            hint = context.getString(R.string.hint_car_num);
        }else if (type.equals(Constant.KEY_PHONE_IDENTITY)){
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.VERTICAL);
            // lightNum, defaulting to 1, selects which stored identity is shown and edited; the
            // saved value goes under phone_identity followed by this number.
            int lightNum = PreferenceManager.getDefaultSharedPreferences(context).getInt("lightNum",1);
            String curPhoneIdentity = StringUtil.formatPhoneIdentity(PhoneUtil.getIdentifyId(lightNum));
            TextView tv = new TextView(context);
            tv.setText(context.getString(R.string.cur_phone_identity,curPhoneIdentity));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int padding = ActivityUtil.dip2px(context, 10);
            tv.setPadding(padding, padding, padding, padding);
            ll.addView(tv);

            String phoneIdentity = PhoneUtil.getPhoneIdentityStr(lightNum);
            LogUtil.log(TAG +" phoneIdentity:"+phoneIdentity);
            itemName = phoneIdentity;
            et.setText(itemName);
            et.setSelection(et.length());
            hint = context.getString(R.string.hint_phone_identity);
            // At most 14 characters, limited to hex digits in either case and commas; the full
            // format check happens on OK via checkPhoneIdentity.
            et.setFilters(new  InputFilter[]{new InputFilter.LengthFilter(14)});
            et.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefABCDEF,"));
            ll.addView(et);
            showView = ll;
        } else if (type.equals(Constant.KEY_SEND_CODE_DURATION)){
            // The title string resource is looked up by the key's own name. getIdentifier returns
            // 0 when none exists and getString then throws, so every key reaching this branch or
            // the last one needs a string resource of that name.
            int nameId = context.getResources().getIdentifier(type, "string", context.getPackageName());
            String codeName = context.getString(nameId);
            String defCode = Constant.DEFAULT_CODE.get(type);
            String code = PreferenceManager.getDefaultSharedPreferences(context).getString(type, defCode);
            itemName = code;
            et.setText(itemName);
            // Number keyboard and a 4-character limit; the range check happens on OK.
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            et.setSelection(et.length());
            hint = context.getString(R.string.hint_, codeName);
        } else {
            int nameId = context.getResources().getIdentifier(type, "string", context.getPackageName());
            String codeName = context.getString(nameId);
            // Shows the stored code or its DEFAULT_CODE entry, such as 0x20 for lock_code, which
            // exactly fills the 4-character limit.
            String defCode = Constant.DEFAULT_CODE.get(type);
            String code = PreferenceManager.getDefaultSharedPreferences(context).getString(type, defCode);
            itemName = code;
            et.setText(itemName);
            et.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            et.setSelection(et.length());
            hint = context.getString(R.string.hint_code_, codeName);
        }
        // A null listener is set here only so the button exists. After show, its click handler is
        // replaced, which also stops the automatic dismiss, so every accepting branch must call
        // dismiss itself.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(hint)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(showView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Must come before getButton, which returns null until the dialog has been shown.
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored even when validation then fails, so getInputVal can return rejected text.
                inputVal = et.getText().toString().trim();
                if (!TextUtils.isEmpty(inputVal)) {
                    if (type.equals(Constant.KEY_CAR_NUM)){
                        dialog.dismiss();

                        // Saved uppercased with no further check; commit writes synchronously.
                        String carNum = inputVal.toUpperCase();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constant.KEY_CAR_NUM, carNum).commit();
                    }  else {
                        if (type.equals(Constant.KEY_SEND_CODE_DURATION)){
                            int sendCodeDuration = Integer.valueOf(inputVal);
                            // Accepts 50 to 1000 inclusive: 49 or 1001 shows an error toast and
                            // the dialog stays open, while 300 is saved as typed.
                            if(sendCodeDuration < 50 || sendCodeDuration > 1000){
                                Toast.makeText(context,context.getString(R.string.send_code_duration_err),Toast.LENGTH_SHORT).show();
                                return;
                            }
                            dialog.dismiss();
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constant.KEY_SEND_CODE_DURATION, inputVal).commit();
                        }else if (type.equals(Constant.KEY_BRAND_LOGO)) {
                            // checkAppName decides; on failure the dialog stays open with an error
                            // toast.
                            if (StringUtil.checkAppName(inputVal)) {
                                dialog.dismiss();
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Constant.KEY_BRAND_LOGO, inputVal).commit();
                            } else {
                                Toast.makeText(context, context.getString(R.string.brand_logo_err), Toast.LENGTH_SHORT).show();
                            }
                        } else if(type.equals(Constant.KEY_PHONE_IDENTITY)){
                            if(!StringUtil.checkPhoneIdentity(inputVal)){//自定义身份编号
                                Toast.makeText(context,R.string.tips_phone_identity_err,Toast.LENGTH_SHORT).show();
                                return;
                            }
                            dialog.dismiss();
                            int lightNum = PreferenceManager.getDefaultSharedPreferences(context).getInt("lightNum", 1);
                            // Saved per light number, for example under phone_identity1 for the
                            // default lightNum 1.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(type+lightNum, inputVal).commit();
                        } else {
                            dialog.dismiss();
                            // Any other key stores the text as typed, with no format check beyond
                            // the 4-character limit.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(type, inputVal).commit();
                        }
                    }
                } else {
                    // Empty or whitespace-only input keeps the dialog open and names the empty
                    // field in a toast; the last branch again needs a string resource named after
                    // the key.
                    if (type.equals(Constant.KEY_CAR_NUM)){
                        Toast.makeText(context, context.getString(R.string.tips_code_empty, context.getString(R.string.car_num)), Toast.LENGTH_SHORT).
                                show();
                    } else if (type.equals(Constant.KEY_PHONE_IDENTITY)){
                        Toast.makeText(context, context.getString(R.string.tips_code_empty, context.getString(R.string.phone_identity)), Toast.LENGTH_SHORT).
                                show();
                    } else if(type.equals(Constant.KEY_BRAND_LOGO)){
                        Toast.makeText(context, context.getString(R.string.tips_code_empty, context.getString(R.string.brand_logo)), Toast.LENGTH_SHORT).
                                show();
                    } else {
                        int nameId = context.getResources().getIdentifier(type, "string", context.getPackageName());
                        String codeName = context.getString(nameId);
                        Toast.makeText(context, context.getString(R.string.tips_code_empty, codeName), Toast.LENGTH_SHORT).
                                show();
                    }
                }
            }
        });
    }

    /**
     * Set inside the click handler, so it is null until OK is pressed; showDialog returns before
     * the user answers.
     */
    public String getInputVal() {
        return inputVal;
    }

    /**
     * Carries the four user fields into doInBackground, which runs off the main thread.
     */
    class EditTask extends AsyncTask<Void, Void, Void> {

        String username;
        String phone;
        String imei;
        String carnum;

        EditTask(String username,String phone,String imei,String carnum){
            this.username = username;
            this.phone = phone;
            this.imei = imei;
            this.carnum = carnum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... strings) {
            // Sends action=editUser with the four fields through NetUtils.doPost; the reply is
            // only logged and nothing is returned to the UI.
            HashMap<String, Object> args = new HashMap<>();
            args.put("action", "editUser");
            args.put("username", username);
            args.put("phone", phone);
            args.put("imei", imei);
            args.put("carnum", carnum);
            String res = NetUtils.doPost("http://203.0.113.10/carapp/user", args);
            LogUtil.log(TAG+" edit user args:"+args+",res:"+res);
            return null;
        }
    }
}
