package com.melrolia.smartbracelet.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melrolia.smartbracelet.service.BLEService;
import com.jallania.WMe2.R;

/**
 * Pairing on demand: connects the stored bracelet, or else the first one found. The result is
 * RESULT_OK once connected, RESULT_TIMEOUT when none has answered in PAIR_TIMEOUT, and
 * RESULT_NO_BLUETOOTH when Bluetooth is off. With "auto_finish" the screen closes on connecting;
 * without it, it says so and stays until Back.
 */
public class PairActivity extends ServiceConnectActivity {
	public static final int RESULT_TIMEOUT = 200;
	public static final int RESULT_NO_BLUETOOTH = 201;
	private static final long PAIR_TIMEOUT = 20 * 1000;

	private boolean mAutoFinish;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BLEService service = getBLEService();
			switch (msg.what) {
			case BLEService.MSG_DEVICE_FOUND:
				if (service != null && !isFinishing()) {
					service.scanLeDevice(false);
					service.connect(((BluetoothDevice) msg.obj).getAddress());
				}
				break;
			case BLEService.MSG_CONNECT_RESULT:
				removeCallbacks(mTimeout);
				setResult(RESULT_OK);
				if (mAutoFinish) {
					finish();
				} else {
					findViewById(R.id.progress_connecting).setVisibility(View.GONE);
					setTitle(R.string.device_connect);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			BLEService service = getBLEService();
			if (service != null) {
				service.scanLeDevice(false);
				// drops a connection attempt still under way
				service.disconnect();
			}
			setResult(RESULT_TIMEOUT);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair_activity);
		setTitle(R.string.pair_title);
		mAutoFinish = getIntent().getBooleanExtra("auto_finish", false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			setResult(RESULT_NO_BLUETOOTH);
			finish();
			return;
		}
		setCallbackHandler(mHandler);
		mHandler.postDelayed(mTimeout, PAIR_TIMEOUT);
	}

	@Override
	public void onServiceConnected() {
		BLEService service = getBLEService();
		if (isFinishing()) {
			return;
		}
		if (service.isBTConnected()) {
			mHandler.sendEmptyMessage(BLEService.MSG_CONNECT_RESULT);
		} else if (!service.autoConnect()) {
			service.scanLeDevice(true);
		}
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mTimeout);
		mHandler.removeCallbacksAndMessages(null);
		BLEService service = getBLEService();
		if (service != null) {
			service.scanLeDevice(false);
		}
		super.onDestroy();
	}
}
