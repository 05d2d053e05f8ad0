/*
 * Checks the QR round trip of a phone identity. The settings screen shows the stored identity as a
 * QR bitmap, and the test saves that bitmap as a PNG. The control screen's scan button starts
 * CaptureActivity, which receives the file through a simulated content pick and returns the
 * decoded text. Each test starts with a fresh BleHelper, Bluetooth on and the camera granted, and
 * a ControlActivity already set up. Results are checked in the phone_identity1 preference and in
 * the advertised payload.
 */
package com.aldevo.appcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aldevo.appcontrol.util.BLEUtil;
import com.aldevo.appcontrol.util.PhoneUtil;
import com.aldevo.pickupkey.R;
import com.zbar.lib.CaptureActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static com.aldevo.appcontrol.TestSupport.CAR;
import static com.aldevo.appcontrol.TestSupport.advertised;
import static com.aldevo.appcontrol.TestSupport.bluetooth;
import static com.aldevo.appcontrol.TestSupport.dialog;
import static com.aldevo.appcontrol.TestSupport.idle;
import static com.aldevo.appcontrol.TestSupport.row;
import static com.aldevo.appcontrol.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone identity copied by QR code: drawn by the settings screen, scanned by the control screen. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Each test gets its own folder, so the fixed name qr.png can be created once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ControlActivity control;

    @Before
    public void startControlScreen() throws Exception {
        // The helper is reset before the control screen is built, so that screen starts with a
        // fresh one.
        bluetooth(true);
        // The camera is granted up front, so the scan button goes straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        control = Robolectric.buildActivity(ControlActivity.class).setup().get();
    }

    private File png(Bitmap bitmap) throws Exception {
        File file = folder.newFile("qr.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Scan button, then the scanner answered with the picture, as a gallery would; the code read. */
    private String scan(File picture) {
        control.findViewById(R.id.iv_scan).performClick();
        // The control screen must start CaptureActivity for a result; the shadow only records the
        // request.
        ShadowActivity.IntentForResult scan = shadowOf(control).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is built with the intent that the control screen sent, and it must at once
        // ask for content to pick.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answering the pick with a file URI gives the scanner the picture to decode, after which
        // it must finish with RESULT_OK.
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The scanner's result goes back to the control screen together with the original request,
        // which calls its onActivityResult.
        shadowOf(control).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        return shadowOf(capture).getResultIntent().getStringExtra("code");
    }

    @Test
    public void identityDrawnBySettingsIsScannedStoredAndSent() throws Exception {
        // Five comma-separated parts are stored first, so the settings screen has an identity to
        // draw.
        PreferenceManager.getDefaultSharedPreferences(control).edit().putString("phone_identity1", "AA,BB,CC,DD,EE").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View identity = row(settings, "phone_identity");
        // A down with no up, held for a second, must bring up the QR dialog.
        touch(identity, MotionEvent.ACTION_DOWN);
        idle(1000);
        assertEquals(settings.getString(R.string.qrcode), shadowOf(dialog()).getTitle().toString());
        // The dialog's view is an ImageView holding the QR code as a BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) ((ImageView) shadowOf(dialog()).getView()).getDrawable()).getBitmap();
        File picture = png(qr);
        // Preferences are cleared after drawing, so a stored identity afterwards can only have
        // come from the scan.
        PreferenceManager.getDefaultSharedPreferences(control).edit().clear().commit();

        assertEquals("AA,BB,CC,DD,EE", scan(picture));
        assertEquals("AA,BB,CC,DD,EE", PreferenceManager.getDefaultSharedPreferences(control).getString("phone_identity1", null));
        touch(control.findViewById(R.id.iv_up), MotionEvent.ACTION_DOWN);
        byte[] expected = new byte[16];
        // The expected 16 bytes wrap the scanned bytes AA BB CC DD EE and command 0x80, which the
        // up button sends by default, with the car address CAR, the same way TestSupport.payload
        // builds them.
        BLEUtil.getRfPayload(CAR, 5, new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0x80}, 6, expected);
        assertArrayEquals(expected, advertised());
    }

    @Test
    public void codeOfFourPartsIsNotStored() throws Exception {
        // Four parts decode as text but are not stored as an identity.
        assertEquals("AAA,BBB,CCC,DD", scan(png(PhoneUtil.createQRCodeBitmap("AAA,BBB,CCC,DD", 200, 200, "UTF-8", null, 1, Color.BLACK, Color.WHITE))));
        assertNull(PreferenceManager.getDefaultSharedPreferences(control).getString("phone_identity1", null));
    }

    @Test
    public void scanWithoutCameraPermissionAsksForItFirst() throws Exception {
        // Denying the camera overrides the grant made in the @Before step.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        control.findViewById(R.id.iv_scan).performClick();
        // The shadow records the permission request as an activity started with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(control).getNextStartedActivityForResult().intent.getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(control).getLastRequestedPermission().requestedPermissions[0]);
        // Delivering a granted result for the same request code must lead on to starting the
        // scanner.
        control.onRequestPermissionsResult(ControlActivity.REQUEST_CODE_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(), shadowOf(control).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
