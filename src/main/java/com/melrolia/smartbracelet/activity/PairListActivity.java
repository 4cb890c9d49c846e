/*
 * Scans for bracelets through the bound BLEService and connects the one the user picks. A scan
 * starts once the service is bound and again on each press of the scan button, and each scan
 * empties the list first. The service's messages reach mHandler, which adds each device found,
 * hides the scan spinner when the scan ends, and closes the screen on a connect result.
 * mConnectingAddress is shared between the handler and the row adapter: the matching row shows a
 * spinner instead of Connect, and a disconnect result clears it.
 */
package com.melrolia.smartbracelet.activity;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.smartbracelet.service.BLEService;
import com.jallania.WMe2.R;

/**
 * Lists the bracelets found nearby. The one whose Connect button is pressed is connected, and the
 * screen closes with RESULT_OK once it is.
 */
public class PairListActivity extends ServiceConnectActivity {

	private DeviceAdapter mDeviceAdapter;
	private View mScanProgress;
	private String mConnectingAddress;

	/**
	 * Created during construction on the main thread, so the service's messages are handled there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BLEService.MSG_DEVICE_FOUND:
				// msg.obj carries the BluetoothDevice; the adapter appends it, so rows appear in
				// the order the devices are reported.
				mDeviceAdapter.add((BluetoothDevice) msg.obj);
				break;
			case BLEService.MSG_SCAN_FINISHED:
				mScanProgress.setVisibility(View.GONE);
				break;
			case BLEService.MSG_CONNECT_RESULT:
				// The message's contents are not read; any connect result returns RESULT_OK to the
				// caller.
				setResult(RESULT_OK);
				finish();
				break;
			case BLEService.MSG_DISCONNECT_RESULT:
				// Clearing the address and redrawing puts the Connect button back on the row that
				// showed a spinner.
				mConnectingAddress = null;
				mDeviceAdapter.notifyDataSetChanged();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_list_activity);
		setTitle(R.string.pair_select_title);
		mScanProgress = findViewById(R.id.progress_scan);
		mDeviceAdapter = new DeviceAdapter();
		((ListView) findViewById(R.id.connect_pair_nameslist)).setAdapter(mDeviceAdapter);
		findViewById(R.id.scanButton).setOnClickListener(this);
		// Set in onCreate so that the scan started from onServiceConnected already reports to this
		// handler.
		setCallbackHandler(mHandler);
	}

	@Override
	public void onServiceConnected() {
		// The first scan has to wait for the binding, because startScan does nothing while
		// getBLEService() is null.
		startScan();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.scanButton) {
			startScan();
		}
	}

	private void startScan() {
		if (getBLEService() != null) {
			// Without this, devices from an earlier scan would stay in the list and could appear
			// twice.
			mDeviceAdapter.clear();
			mScanProgress.setVisibility(View.VISIBLE);
			getBLEService().scanLeDevice(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy(), while the base still holds the bound service.
		if (getBLEService() != null) {
			getBLEService().scanLeDevice(false);
		}
		super.onDestroy();
	}

	/** One row a bracelet: its name, and Connect, or a spinner while it connects. */
	private class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {
		DeviceAdapter() {
			super(PairListActivity.this, R.layout.pair_list_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.pair_list_item, parent, false);
			final BluetoothDevice device = getItem(position);
			// A null mConnectingAddress never equals an address, so no row spins while nothing is
			// connecting.
			boolean connecting = device.getAddress().equals(mConnectingAddress);
			((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
			View connect = view.findViewById(R.id.connect_button);
			connect.setVisibility(connecting ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.progress_connecting).setVisibility(connecting ? View.VISIBLE : View.GONE);
			// A new listener is set on each bind, because a recycled row still holds the previous
			// device's listener.
			connect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Storing the address and redrawing first swaps this row's button for a
					// spinner; scanning then stops before the connect request is sent.
					mConnectingAddress = device.getAddress();
					notifyDataSetChanged();
					getBLEService().scanLeDevice(false);
					getBLEService().connect(mConnectingAddress);
				}
			});
			return view;
		}
	}
}
