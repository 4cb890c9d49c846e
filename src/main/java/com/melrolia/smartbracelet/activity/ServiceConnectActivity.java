package com.melrolia.smartbracelet.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.melrolia.smartbracelet.service.BLEService;

/**
 * Base of the screens that talk to the bracelet. It keeps BLEService bound while the screen lives,
 * gives the service this screen's callback handler (again on every resume, since the service
 * keeps only the last one), and tells the screen when the service comes and goes.
 */
public class ServiceConnectActivity extends CustomActionBarActivity {

	/** What a screen hears about the binding; the base calls both methods below. */
	public interface OnServiceConnectedChangeListener {
		void onServiceConnected();

		void onServiceDisconnected();
	}

	private BLEService mBLEService;
	private Handler mCallbackHandler;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBLEService = ((BLEService.LocalBinder) service).getService();
			if (mCallbackHandler != null) {
				mBLEService.setCallbackHandler(mCallbackHandler);
			}
			ServiceConnectActivity.this.onServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			ServiceConnectActivity.this.onServiceDisconnected();
			mBLEService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBLEService != null && mCallbackHandler != null) {
			mBLEService.setCallbackHandler(mCallbackHandler);
		}
	}

	/**
	 * The service stays reachable after this: subclasses stop the ECG after super.onDestroy().
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
	}

	/** The bound service, or null before binding. */
	public BLEService getBLEService() {
		return mBLEService;
	}

	public boolean isBTConnected() {
		return mBLEService != null && mBLEService.isBTConnected();
	}

	/** May be called before the service is bound; it is handed over once it is. */
	public void setCallbackHandler(Handler handler) {
		mCallbackHandler = handler;
		if (mBLEService != null) {
			mBLEService.setCallbackHandler(handler);
		}
	}

	public void onServiceConnected() {
	}

	public void onServiceDisconnected() {
	}
}
