/*
 * Drives SettingActivity through its preference rows as a user would and checks what each row
 * stores, shows, sends to AppService or advertises. The @Before step resets Bluetooth, sets up a
 * ControlActivity and then the settings screen, and drains the service intents already started, so
 * later checks see only the test's own. Dialog input goes through answer. The admin rows are
 * reached through unlockCodeMenu: four taps on the version row open a password dialog, and the
 * right password shows those rows until the activity pauses.
 */
package com.aldevo.appcontrol;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevo.appcontrol.util.Constant;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.pickupkey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.aldevo.appcontrol.TestSupport.advertised;
import static com.aldevo.appcontrol.TestSupport.advertisements;
import static com.aldevo.appcontrol.TestSupport.bluetooth;
import static com.aldevo.appcontrol.TestSupport.click;
import static com.aldevo.appcontrol.TestSupport.dialog;
import static com.aldevo.appcontrol.TestSupport.idle;
import static com.aldevo.appcontrol.TestSupport.payload;
import static com.aldevo.appcontrol.TestSupport.row;
import static com.aldevo.appcontrol.TestSupport.serviceIntents;
import static com.aldevo.appcontrol.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * The application's default shared preferences, where the settings screen stores the values
     * checked here.
     */
    private SharedPreferences prefs;
    /**
     * Kept so that tests can pause and resume the screen.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity settings;

    @Before
    public void openSettings() throws Exception {
        bluetooth(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // the control screen comes first and readies the advertiser
        Robolectric.buildActivity(ControlActivity.class).setup();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        settings = controller.get();
        // Draining the intents started during setup leaves the list empty for each test.
        serviceIntents(settings);
    }

    private static String text(int id, Object... args) {
        // Formats a string resource with arguments, matching the app's toast and title texts.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Types into the dialog's text field and presses OK. */
    private static void answer(String input) {
        AlertDialog dialog = dialog();
        View view = shadowOf(dialog).getView();
        // The dialog's view is either the EditText itself or a LinearLayout with the field as its
        // second child.
        EditText et = view instanceof EditText ? (EditText) view : (EditText) ((LinearLayout) view).getChildAt(1);
        et.setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Intent lastServiceIntent() {
        List<Intent> sent = serviceIntents(settings);
        // Needs at least one service start since the last drain; on an empty list get throws.
        return sent.get(sent.size() - 1);
    }

    /**
     * After down and up, exactly one advertisement must still be running with slot 1's payload for
     * cmd, and 300 ms later it must be gone.
     */
    private static void hold(View view, int cmd) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        assertArrayEquals(payload(1, cmd), advertised());
        assertEquals(1, advertisements());
        idle(300);
        assertEquals(0, advertisements());
    }

    private void unlockCodeMenu(String password) {
        // Four taps in a row on the version row open the password dialog.
        for (int i = 0; i < 4; i++) {
            click(settings, "app_ver");
        }
        assertEquals(text(R.string.admin_dialog_title), shadowOf(dialog()).getTitle().toString());
        answer(password);
    }

    @Test
    public void autoUnlockAsksForTheInterval() {
        ((CheckBoxPreference) settings.findPreference("shake_lock")).setChecked(true);
        // Discards any intent the check above sent, so the last intent below comes from the auto
        // unlock dialog.
        serviceIntents(settings);
        click(settings, "auto_unlock");
        // An empty interval is refused with a toast, and the dialog stays open for another try.
        answer("");
        assertEquals(text(R.string.send_cmd_interval_err), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        // 7 is accepted: it is stored as send_cmd_interval, shake_lock is turned off, and the last
        // intent asks the service for auto lock with auto_unlock true.
        answer("7");
        assertFalse(dialog().isShowing());
        assertEquals(7, prefs.getInt("send_cmd_interval", 0));
        assertFalse(prefs.getBoolean("shake_lock", true));
        Intent last = lastServiceIntent();
        assertEquals("action_auto_lock", last.getAction());
        assertTrue(last.getBooleanExtra("auto_unlock", false));
    }

    @Test
    public void autoUnlockCancelledUnchecksAndTellsTheService() {
        click(settings, "auto_unlock");
        // Cancelling must leave the box unchecked, and the first intent sent must carry
        // auto_unlock false.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(((CheckBoxPreference) settings.findPreference("auto_unlock")).isChecked());
        Intent sent = serviceIntents(settings).get(0);
        assertEquals("action_auto_lock", sent.getAction());
        assertFalse(sent.getBooleanExtra("auto_unlock", true));
    }

    @Test
    public void shakeLockStoresTheChosenLevel() {
        // Auto unlock is turned on first, so the test can check that choosing a shake level turns
        // it off.
        click(settings, "auto_unlock");
        answer("3");
        click(settings, "shake_lock");
        assertEquals(3, shadowOf(dialog()).getItems().length);
        // Picking the third of the three levels stores index 2.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(2, prefs.getInt("shake_level_index", 0));
        assertFalse(((CheckBoxPreference) settings.findPreference("auto_unlock")).isChecked());
        Intent last = lastServiceIntent();
        assertEquals("action_shake_lock", last.getAction());
        assertTrue(last.getBooleanExtra("shake_lock", false));
    }

    @Test
    public void studyCodeIsSentWhileHeld() {
        // Holding the study code row must send 0x17.
        hold(row(settings, "study_code"), 0x17);
    }

    @Test
    public void phoneIdentityIsEditedOnAShortPress() {
        View row = row(settings, "phone_identity");
        // Down followed at once by up counts as a short press and opens the edit dialog.
        touch(row, MotionEvent.ACTION_DOWN);
        touch(row, MotionEvent.ACTION_UP);
        assertEquals(text(R.string.hint_phone_identity), shadowOf(dialog()).getTitle().toString());
        answer("");
        assertEquals(text(R.string.tips_code_empty, text(R.string.phone_identity)), ShadowToast.getTextOfLatestToast());
        // Four parts are refused with a toast; five two-digit hex parts are accepted and stored
        // exactly as typed.
        answer("aa,bb,cc,dd");
        assertEquals(text(R.string.tips_phone_identity_err), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        answer("aa,bb,cc,dd,0e");
        assertFalse(dialog().isShowing());
        assertEquals("aa,bb,cc,dd,0e", prefs.getString("phone_identity1", null));
        // A second later the latest dialog must still be the edit dialog, so the short press must
        // not also bring up the QR dialog.
        idle(1000);
        assertEquals(text(R.string.hint_phone_identity), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void changeItemNameButtonsSendTheirCodes() {
        click(settings, "change_item_name");
        View view = shadowOf(dialog()).getView();
        String[] names = settings.getResources().getStringArray(R.array.current_level);
        // The expected bytes are written as signed ints: 80, 96 and 112 are 0x50, 0x60 and 0x70,
        // and -112 is 0x90 as a byte (144 - 256).
        int[] codes = {80, 96, 112, -112};
        for (int i = 0; i < 4; i++) {
            // btn1 to btn4 are found by resource name and must carry the current_level entries in
            // order.
            Button button = (Button) view.findViewById(settings.getResources().getIdentifier("btn" + (i + 1), "id", settings.getPackageName()));
            assertEquals(names[i], button.getText().toString());
            hold(button, codes[i]);
        }
    }

    @Test
    public void versionTapsWithThePasswordShowTheCodeMenuUntilPause() {
        // The version summary is "1.0", a space, then the app_ver_beat text.
        assertEquals("1.0 " + text(R.string.app_ver_beat), settings.findPreference("app_ver").getSummary().toString());
        for (int i = 0; i < 4; i++) {
            click(settings, "app_ver");
        }
        // leaving with the password dialog still open
        controller.pause().resume();
        // The dialog outlives the pause and resume; a wrong password shows the error toast and
        // reveals no admin row.
        answer("111111");
        assertEquals(text(R.string.tips_pwd_err), ShadowToast.getTextOfLatestToast());
        assertNull(settings.findPreference("send_code_duration"));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The right password adds all nine admin rows, and each of them binds a summary view.
        unlockCodeMenu(Constant.ADMIN_PWD);
        for (String key : new String[]{"send_code_duration", "up_code", "down_code", "lock_code", "unlock_code", "freq_code", "auto_code", "shake_code", "brand_logo"}) {
            assertNotNull(key, settings.findPreference(key));
            assertNotNull(key, row(settings, key).findViewById(android.R.id.summary));
        }
        // Pausing removes the admin rows again.
        controller.pause();
        assertNull(settings.findPreference("up_code"));
    }

    @Test
    public void sendDurationTakesFiftyToAThousand() {
        unlockCodeMenu(Constant.ADMIN_PWD);
        click(settings, "send_code_duration");
        // 20 is below the lower bound of 50 and is refused; 500 is then stored and read back
        // through Constant.
        answer("20");
        assertEquals(text(R.string.send_code_duration_err), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        answer("500");
        assertEquals(500, Constant.getSendCodeDuration(settings));
    }

    @Test
    public void codeEditedAsHexIsWhatTheControlScreenSends() {
        unlockCodeMenu(Constant.ADMIN_PWD);
        click(settings, "up_code");
        answer("");
        assertEquals(text(R.string.tips_code_empty, text(R.string.up_code)), ShadowToast.getTextOfLatestToast());
        // The code is typed as hex, so 3a is stored as byte 0x3A, which a control screen built
        // afterwards sends on the up button.
        answer("3a");
        assertEquals((byte) 0x3A, PhoneUtil.getCmd("up_code"));
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        touch(control.findViewById(R.id.iv_up), MotionEvent.ACTION_DOWN);
        assertArrayEquals(payload(1, 0x3A), advertised());
    }

    @Test
    public void frequencyCodeIsSentOnEachTapAndEditedOnTheFourth() {
        unlockCodeMenu(Constant.ADMIN_PWD);
        for (int i = 0; i < 3; i++) {
            // Each of the first three taps sends 0x14 like any held code.
            hold(row(settings, "freq_code"), 0x14);
        }
        // The fourth down sends nothing and opens the edit dialog for the frequency code.
        touch(row(settings, "freq_code"), MotionEvent.ACTION_DOWN);
        assertEquals(0, advertisements());
        assertEquals(text(R.string.hint_code_, text(R.string.freq_code)), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void brandNameBecomesTheControlScreensTitle() {
        unlockCodeMenu(Constant.ADMIN_PWD);
        click(settings, "brand_logo");
        answer("");
        assertEquals(text(R.string.tips_code_empty, text(R.string.brand_logo)), ShadowToast.getTextOfLatestToast());
        // The name entered here must become the title of a control screen created afterwards.
        answer("My Car");
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        assertEquals("My Car", ((TextView) control.findViewById(R.id.tv_title)).getText().toString());
    }
}
