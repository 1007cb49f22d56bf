/*
 * Lets the user pick a Bluetooth device. onCreate wires the list and the scan button, registers
 * mDiscoveryReceiver, and then either starts a scan or asks for the permissions; the answer to
 * that request starts the scan too. startDiscovery rebuilds mDevices from the paired devices, and
 * the receiver merges each found device into the same list through addDevice, keyed by MAC.
 * mDevices is the one list read by the adapter and the click handler and written by startDiscovery
 * and the receiver.
 */
package com.cymevo.visitor.print;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * @ScreenName :- Bluetooth discovery Screen
 * Lists the paired Bluetooth devices and the ones found by a discovery scan. The chosen device
 * goes back to the caller as String extras NAME, MAC, COD, RSSI, DEVICE_TYPE and BOND (BOND is
 * actDiscovery_bond_bonded or actDiscovery_bond_nothing). Back gives RESULT_CANCELED.
 */
public class Act_BTDiscovery extends Activity {

	public static final String TAG = "BTDiscovery";
	private static final int REQUEST_BT_PERMISSIONS = 0x02;

	/**
	 * Null when the device has no Bluetooth; onCreate then finishes before registering the
	 * receiver.
	 */
	private BluetoothAdapter mBT = BluetoothAdapter.getDefaultAdapter();
	/**
	 * One Hashtable per listed device, in display order; a row's position is its index in this
	 * list.
	 */
	private ArrayList<Hashtable<String, String>> mDevices = new ArrayList<Hashtable<String, String>>();
	private DeviceAdapter mAdapter;
	/**
	 * Set only once the receiver is registered, so onDestroy after the early finish skips
	 * unregisterReceiver, which throws for a receiver that was never registered.
	 */
	private boolean mbReceiverRegistered = false;

	ListView device_list;
	ProgressBar discovery_progress;
	Button btn_scan_devices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bt_discovery);
		setTitle(R.string.gp_select_printer_label);

		device_list = (ListView) findViewById(R.id.device_list);
		discovery_progress = (ProgressBar) findViewById(R.id.discovery_progress);
		btn_scan_devices = (Button) findViewById(R.id.btn_scan_devices);

		mAdapter = new DeviceAdapter();
		device_list.setAdapter(mAdapter);
		device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Hashtable<String, String> device = mDevices.get(position);
				// Stops the scan before leaving, so it does not keep running after the result is
				// returned.
				cancelDiscovery();
				Intent result = new Intent();
				for (String key : device.keySet()) {
					result.putExtra(key, device.get(key));
				}
				setResult(RESULT_OK, result);
				finish();
			}
		});

		btn_scan_devices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDiscovery();
			}
		});

		// startDiscovery calls mBT without a null check, so this check must come before any path
		// that reaches it; the listeners set above only fire after onCreate returns.
		if (mBT == null) {
			finish();
			return;
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before the first scan starts, so none of its ACTION_FOUND broadcasts are
		// missed.
		registerReceiver(mDiscoveryReceiver, filter);
		mbReceiverRegistered = true;

		// Scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12, fine location before.
		String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
				: new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		// Every listed permission must already be granted; a single missing one sends the whole
		// set to the request dialog.
		boolean granted = true;
		for (String permission : permissions) {
			granted = granted && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			startDiscovery();
		} else {
			ActivityCompat.requestPermissions(this, permissions, REQUEST_BT_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults are not checked here; startDiscovery catches the SecurityException a
		// refused permission can cause.
		if (requestCode == REQUEST_BT_PERMISSIONS) {
			// Paired devices are listed even when the scan permission is refused.
			startDiscovery();
		}
	}

	/**
	 * Lists the paired devices, then scans for the others; found devices are added as they come.
	 */
	private void startDiscovery() {
		// Each scan starts from an empty list, so a device from an earlier scan that is not found
		// again disappears unless it is paired.
		mDevices.clear();
		try {
			for (BluetoothDevice device : mBT.getBondedDevices()) {
				addDevice(device, null);
			}
			// A scan already running is cancelled first. The progress bar and the disabled button
			// are shown only when startDiscovery reports that the new scan began.
			cancelDiscovery();
			if (mBT.startDiscovery()) {
				discovery_progress.setVisibility(View.VISIBLE);
				btn_scan_devices.setEnabled(false);
			}
		} catch (SecurityException e) {
			Log.d(TAG, "Bluetooth permission missing", e);
		}
		// Runs outside the try, so the list shows whatever was added before a SecurityException.
		mAdapter.notifyDataSetChanged();
	}

	private void cancelDiscovery() {
		try {
			if (mBT != null && mBT.isDiscovering()) {
				mBT.cancelDiscovery();
			}
		} catch (SecurityException e) {
			Log.d(TAG, "Bluetooth permission missing", e);
		}
	}

	/**
	 * Adds the device, or updates its entry when it is already listed (a paired device seen by
	 * the scan gets its RSSI).
	 */
	private void addDevice(BluetoothDevice device, Short rssi) {
		Hashtable<String, String> info = null;
		for (Hashtable<String, String> listed : mDevices) {
			// Every entry has a MAC, because addDevice always puts one, so get("MAC") is never
			// null here.
			if (listed.get("MAC").equals(device.getAddress())) {
				info = listed;
			}
		}
		if (info == null) {
			info = new Hashtable<String, String>();
			mDevices.add(info);
		}
		String name = device.getName();
		BluetoothClass btClass = device.getBluetoothClass();
		// A device with no name is listed under its MAC, so a row never shows null as its name.
		info.put("NAME", name == null ? device.getAddress() : name);
		info.put("MAC", device.getAddress());
		// COD is the numeric device class, or empty when the device reports no class.
		info.put("COD", btClass == null ? "" : String.valueOf(btClass.getDeviceClass()));
		// A call without rssi never clears a value already stored; it sets empty only on a new
		// entry. For example, a paired device first gets "", and if the scan then finds it at -60
		// it gets "-60".
		if (rssi != null || !info.containsKey("RSSI")) {
			info.put("RSSI", rssi == null ? "" : String.valueOf(rssi));
		}
		info.put("DEVICE_TYPE", String.valueOf(device.getType()));
		info.put("BOND", getString(device.getBondState() == BluetoothDevice.BOND_BONDED
				? R.string.actDiscovery_bond_bonded : R.string.actDiscovery_bond_nothing));
	}

	private BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					// getShortExtra never returns null, so a scan result always carries an RSSI.
					// When the extra is missing, the value is Short.MIN_VALUE, stored as "-32768".
					addDevice(device, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
					mAdapter.notifyDataSetChanged();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				// Undoes what startDiscovery showed when the scan began, so another scan can be
				// started.
				discovery_progress.setVisibility(View.GONE);
				btn_scan_devices.setEnabled(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a scan still running, which would otherwise go on after the screen is gone.
		cancelDiscovery();
		if (mbReceiverRegistered) {
			unregisterReceiver(mDiscoveryReceiver);
		}
	}

	/**
	 * Two-line rows: name, then MAC.
	 */
	private class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Hashtable<String, String> getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one, and inflates the two-line platform
			// layout only otherwise.
			if (convertView == null) {
				convertView = LayoutInflater.from(Act_BTDiscovery.this)
						.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			Hashtable<String, String> device = mDevices.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(device.get("NAME"));
			((TextView) convertView.findViewById(android.R.id.text2)).setText(device.get("MAC"));
			return convertView;
		}
	}
}
