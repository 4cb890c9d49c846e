/*
 * Base for workout screens: it keeps the screen on and registers a callback handler that tracks
 * BLE connect and disconnect results. A disconnect result clears the connected flag and schedules
 * a reconnect after 5 s. Each attempt calls autoConnect on the service and reposts itself every 10
 * s while that call returns false. Subclasses that override doBLEConnect or doBLEDisConnect must
 * call super, or isBaseBLEConnected stops tracking the link.
 */
package com.melrolia.smartbracelet.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;

public class WorkoutBaseActivity extends FlingActivity {
	private static final String TAG = "WorkoutBaseActivity";
	private static final int MSG_AUTO_CONNECT = 100;
	private static final int DELAY_TIME = 5000;
	private boolean mIsDisconnected = false;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity is no longer live are dropped, which stops
			// the retry loop.
			if (!Utility.isActivityLive(WorkoutBaseActivity.this)) {
				return;
			}
			switch (msg.what) {
			case MSG_AUTO_CONNECT:
				LogApp.Logd(TAG, "MSG_AUTO_CONNECT");
				BLEService mService = getBLEService();
				if (mService != null) {
					// When the service is null, mIsDisconnected keeps its previous value, so
					// retries continue after a disconnect.
					mIsDisconnected = !mService.autoConnect();
				}
				LogApp.Logd(TAG,"mIsDisconnected " + mIsDisconnected);
				// Keep retrying while the bracelet stays disconnected
				if(mIsDisconnected) {
					sendEmptyMessageDelayed(MSG_AUTO_CONNECT,10000);
				}
				
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	private Handler mCBHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!Utility.isActivityLive(WorkoutBaseActivity.this)) {
				return;
			}

			LogApp.Logd(TAG, "msg.what=" + msg.what);

			switch (msg.what) {

			case 4:
				LogApp.Loge(TAG, "MSG_IT_SHUTDOWN");
				break;
			case BLEService.MSG_CONNECT_RESULT:
				LogApp.Logd(TAG, "MSG_CONNECT_RESULT");
				doBLEConnect();
				break;
			case BLEService.MSG_DISCONNECT_RESULT:
				LogApp.Loge(TAG, "MSG_DISCONNECT_RESULT");
				mIsDisconnected = true;
				doBLEDisConnect();
				if(mHandler != null) {
					// Clearing pending attempts first means repeated disconnect results leave a
					// single scheduled attempt, restarting the 5-second wait.
					mHandler.removeMessages(MSG_AUTO_CONNECT);
					mHandler.sendEmptyMessageDelayed(MSG_AUTO_CONNECT,DELAY_TIME);
				}
				break;
			case 100:
				LogApp.Loge(TAG, "MSG_TESTFASTMODE");
				break;
			default:
				// Message codes not listed here go to the default Handler handling.
				super.handleMessage(msg);
				return;
			}// End of switch

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setCallbackHandler(mCBHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCBHandler = null;
		// Pending reconnect attempts are removed before the handler reference is dropped, so none
		// run after destroy.
		mHandler.removeMessages(MSG_AUTO_CONNECT);
		mHandler = null;
		
	}

	private boolean isBLEConnected = false;

	public boolean isBaseBLEConnected() {
		return isBLEConnected;
	}

	public void doBLEConnect() {
		isBLEConnected = true;
	}

	public void doBLEDisConnect() {
		isBLEConnected = false;
	}
}
