/*
 * Shows a dialog that scans for Bluetooth LE devices on request and lets the user pick one.
 * Pressing the scan button clears the list, starts a scan through the shared BleHelper's adapter
 * and schedules it to end after SCAN_PERIOD. Each reported device is added on the UI thread unless
 * its address is already listed. Tapping a row dismisses the dialog and hands the chosen BleDevice
 * to the listener given at construction. Views are looked up in onCreate, so the listeners and
 * stopScan rely on it having run.
 */
package com.aldevo.appcontrol.util;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevo.appcontrol.bean.BleDevice;
import com.aldevo.appcontrol.bluetooth.BleHelper;
import com.aldevo.pickupkey.R;

import java.util.ArrayList;
import java.util.List;

public class SearchDeviceDialog extends Dialog {

	/**
	 * Receives the device the user tapped, called after the dialog has already been dismissed.
	 */
	public interface IDeviceSelectedListener {
		public void onDeviceSelected(BleDevice device);
	}

	private Activity context;
	private LayoutInflater inflater;
	private BleHelper bleHelper;
	private IDeviceSelectedListener deviceSelectedListener;

	private Button btnScan;
	private TextView tvTitle;
	private ProgressBar pb;
	private ListView listView;
	private BleAdapter adapter;
	private Handler handler = new Handler();
	// A scan stops by itself after this many milliseconds.
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Private, so every instance gets the searchDeviceDialog style through the public constructor.
	 */
	private SearchDeviceDialog(Activity context, int defStyle) {
		super(context, defStyle);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public SearchDeviceDialog(Activity context,
			IDeviceSelectedListener deviceSelectedListener) {
		this(context, R.style.searchDeviceDialog);
		this.deviceSelectedListener = deviceSelectedListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		// The helper supplies the BluetoothAdapter used both to start and to stop scans.
		bleHelper = BleHelper.getInstance(context);
		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		pb = (ProgressBar) this.findViewById(R.id.pb);
		btnScan = (Button) this.findViewById(R.id.button_scan);
		listView = (ListView) this.findViewById(R.id.list);
		adapter = new BleAdapter();
		listView.setAdapter(adapter);

		// device list item click
		listView.setOnItemClickListener(onItemClickListener);

		btnScan.setOnClickListener(onClickListener);
		setCanceledOnTouchOutside(false);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A new scan starts over with an empty list.
			stopScan();
			adapter.clearData();
			adapter.notifyDataSetChanged();
			pb.setVisibility(View.VISIBLE);
			bleHelper.getBluetoothAdapter().startLeScan(leScanCallback);
			// stopScan has just removed any earlier timer, so this is the only pending stop and
			// the scan ends 10000 ms after the latest click.
			handler.postDelayed(stopScanTask, SCAN_PERIOD);
		}
	};

	/**
	 * Found devices may be reported off the main thread, so the list is changed on it.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BleDevice bleDevice = new BleDevice();
					bleDevice.deviceName = device.getName();
					bleDevice.address = device.getAddress();
					// addBleDevice returns false for an address already listed, so repeated
					// reports of one device neither add a second row nor redraw the list.
					if (adapter.addBleDevice(bleDevice)) {
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	private Runnable stopScanTask = new Runnable() {

		@Override
		public void run() {
			stopScan();
		}
	};

	private void stopScan() {
		// Removing the timer lets a scan be stopped early, by a new click or onStop, without a
		// stale task firing later.
		handler.removeCallbacks(stopScanTask);
		bleHelper.getBluetoothAdapter().stopLeScan(leScanCallback);
		pb.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends any running scan so it does not outlive the dialog.
		stopScan();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, final View view,
				final int position, long id) {
			// Dismissing first leaves the list data in place, so the item at this position can
			// still be read below.
			SearchDeviceDialog.this.dismiss();
			BleDevice appDevice = (BleDevice) adapter
					.getItemAtPosition(position);
			if (deviceSelectedListener != null) {
				deviceSelectedListener.onDeviceSelected(appDevice);
			}
		}
	};

	/**
	 * Holds found devices in the order they were reported. Each change must be followed by
	 * notifyDataSetChanged, which the dialog does on the UI thread.
	 */
	class BleAdapter extends BaseAdapter {
		private List<BleDevice> list = new ArrayList<BleDevice>();

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public BleDevice getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a view is inflated only when none is offered, and its ViewHolder
			// is kept in the tag to skip later lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_device_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tvMac = (TextView) convertView.findViewById(R.id.tv_mac);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BleDevice device = getItem(position);
			holder.tvName.setText(device.deviceName);
			holder.tvMac.setText(device.address);
			return convertView;
		}

		/**
		 * Compares addresses one by one. With [A, B] listed, adding B returns false and leaves the
		 * list unchanged, while adding C appends it and returns true.
		 */
		public boolean addBleDevice(BleDevice device) {
			boolean isExist = false;
			for (BleDevice ble : list) {
				if (ble.address.equals(device.address)) {
					isExist = true;
					break;
				}
			}
			if (isExist) {
				return false;
			} else {
				list.add(device);
				return true;
			}
		}

		public List<BleDevice> getData() {
			return list;
		}

		public void clearData() {
			list.clear();
		}

		class ViewHolder {
			TextView tvName;
			TextView tvMac;
		}
	}

}
