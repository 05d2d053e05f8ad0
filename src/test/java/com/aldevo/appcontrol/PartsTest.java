/*
 * Exercises several app parts one at a time under Robolectric: the device search dialog, fed
 * through the LE scan callback it registers, and BleHelper's handling of car commands with
 * Bluetooth off and then on. It also covers NetUtils.doPost against a local HTTP server and the
 * text sizes of MyCheckBoxPreference. The Bluetooth tests start from TestSupport.bluetooth, which
 * clears the BleHelper singleton and sets the adapter state, so helper state does not carry over
 * between tests. Main-looper work is flushed with idle before results are read.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevo.appcontrol.bean.BleDevice;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.appcontrol.bluetooth.CONNECTION_STATE;
import com.aldevo.appcontrol.bluetooth.CallbackData;
import com.aldevo.appcontrol.bluetooth.IBaseCallback;
import com.aldevo.appcontrol.util.NetUtils;
import com.aldevo.appcontrol.util.SearchDeviceDialog;
import com.aldevo.appcontrol.view.MyCheckBoxPreference;
import com.aldevo.pickupkey.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.aldevo.appcontrol.TestSupport.bluetooth;
import static com.aldevo.appcontrol.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * Remote devices come from the adapter by address, and the name is set on the shadow. Two
     * calls with one address give devices that compare equal.
     */
    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void searchDeviceDialogListsEachFoundDeviceOnceAndHandsOnTheTappedOne() throws Exception {
        BluetoothAdapter adapter = bluetooth(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<BleDevice> selected = new ArrayList<BleDevice>();
        SearchDeviceDialog dialog = new SearchDeviceDialog(activity, new SearchDeviceDialog.IDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(BleDevice device) {
                selected.add(device);
            }
        });
        dialog.show();
        // Pressing scan must show the progress bar and register an LE scan callback with the
        // shadow adapter, which the test then feeds by hand.
        dialog.findViewById(R.id.button_scan).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pb).getVisibility());
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        // Three reports with the first address repeated at a different RSSI (-40, then -45) must
        // end up as two rows, Car A and then Car B.
        callback.onLeScan(device(adapter, "00:11:22:33:44:55", "Car A"), -40, new byte[0]);
        callback.onLeScan(device(adapter, "66:77:88:99:AA:BB", "Car B"), -50, new byte[0]);
        callback.onLeScan(device(adapter, "00:11:22:33:44:55", "Car A"), -45, new byte[0]);
        // idle(0) runs the main-looper tasks queued so far without moving the clock, so any list
        // updates posted from the callback are applied before counting.
        idle(0);

        ListView list = (ListView) dialog.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // getView(1, null, list) binds row 1 fresh from the adapter, so its name and MAC texts can
        // be read without a layout pass.
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Car B", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("66:77:88:99:AA:BB", ((TextView) second.findViewById(R.id.tv_mac)).getText().toString());
        // Tapping row 1 must close the dialog and hand Car B's address and name to the listener.
        // It must also leave no scan callback registered and hide the progress bar.
        list.performItemClick(second, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals("66:77:88:99:AA:BB", selected.get(0).address);
        assertEquals("Car B", selected.get(0).deviceName);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(View.GONE, dialog.findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void searchDeviceScanStopsByItself() throws Exception {
        BluetoothAdapter adapter = bluetooth(true);
        // A null listener is passed because nothing gets selected in this test.
        SearchDeviceDialog dialog = new SearchDeviceDialog(Robolectric.buildActivity(Activity.class).setup().get(), null);
        dialog.show();
        dialog.findViewById(R.id.button_scan).performClick();
        // With no tap, moving the clock ten seconds must end the scan on its own and hide the
        // progress bar.
        idle(10000);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(View.GONE, dialog.findViewById(R.id.pb).getVisibility());
    }

    @Test
    public void controlCarReportsBluetoothOffAndKeepsTheShakeFlagOnlyForLockAndUnlock() throws Exception {
        // With the adapter off, each command is answered through the listener instead of being
        // sent.
        BluetoothAdapter adapter = bluetooth(false);
        BleHelper helper = BleHelper.getInstance(RuntimeEnvironment.getApplication());
        final List<CallbackData> results = new ArrayList<CallbackData>();
        helper.registListener(new IBaseCallback() {
            @Override
            public void onDataCallback(CallbackData callbackData) {
                results.add(callbackData);
            }

            @Override
            public void onBleStateChanged(CONNECTION_STATE state) {
            }
        });
        // 0x20 is sent with the shake flag, 0x10 and 0x80 without it; each of the three must come
        // back with status 4.
        helper.controlCar((byte) 0x20, true);
        helper.controlCar((byte) 0x10);
        helper.controlCar((byte) 0x80);
        assertEquals(3, results.size());
        // 0x20 must report type 1003 and 0x10 type 1004; the third type is taken from the result
        // itself and only checked below to differ from both.
        int[] types = {1003, 1004, results.get(2).getType()};
        for (int i = 0; i < 3; i++) {
            assertEquals(4, results.get(i).getStatus());
            assertEquals(types[i], results.get(i).getType());
        }
        assertTrue(types[2] != 1003 && types[2] != 1004);
        // The shake flag passed with 0x20 is not kept when the command is refused.
        assertFalse(helper.isFromShake());

        shadowOf(adapter).setEnabled(true);
        // With Bluetooth on, 0x10 with the flag sets isFromShake, while 0x80 with the flag clears
        // it. Neither call reports to the listener, so the count stays at 3.
        helper.controlCar((byte) 0x10, true);
        assertTrue(helper.isFromShake());
        helper.controlCar((byte) 0x80, true);
        assertFalse(helper.isFromShake());
        assertEquals(3, results.size());
    }

    @Test
    public void doPostSendsTheFormAndReturnsTheBody() throws Exception {
        final String[] received = new String[2];
        // Port 0 lets the system choose a free local port. The handler records the method, content
        // type and body, and always returns the same JSON: with 500 when the body contains "fail",
        // otherwise with 200.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/carapp/user", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            received[0] = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type");
            received[1] = body.toString("UTF-8");
            byte[] answer = "{\"result\":0}".getBytes("UTF-8");
            exchange.sendResponseHeaders(received[1].contains("fail") ? 500 : 200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        try {
            // The URL uses the port that the server actually bound.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/carapp/user";
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("action", "editUser");
            // The space and the ampersand test form encoding: "Li Ming&Co" must arrive as
            // Li+Ming%26Co and not split into an extra field.
            args.put("username", "Li Ming&Co");
            assertEquals("{\"result\":0}", NetUtils.doPost(url, args));
            assertTrue(received[0].startsWith("POST application/x-www-form-urlencoded"));
            // Fields are checked for membership because a HashMap gives no fixed order.
            List<String> fields = java.util.Arrays.asList(received[1].split("&"));
            assertTrue(fields.contains("action=editUser"));
            assertTrue(fields.contains("username=Li+Ming%26Co"));

            args.put("action", "fail");
            // A 500 answer makes doPost return null even though a body comes with it.
            assertNull(NetUtils.doPost(url, args));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void myCheckBoxPreferenceTakesItsTextSizesWhenBound() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyCheckBoxPreference preference = new MyCheckBoxPreference(activity);
        preference.setTitle("Title");
        preference.setSummary("Summary");
        // getView with a null convertView inflates and binds the row; binding is the step where
        // the sizes must be applied.
        View row = preference.getView(null, new FrameLayout(activity));
        TextView title = (TextView) row.findViewById(android.R.id.title);
        TextView summary = (TextView) row.findViewById(android.R.id.summary);
        // getTextSize is in pixels, so it is compared with getDimensionPixelSize within 0.01.
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.t1), title.getTextSize(), 0.01);
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.ts_summary), summary.getTextSize(), 0.01);
    }
}
