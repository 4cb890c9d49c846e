/*
 * Lets the user enter a resting heart rate in beats per minute, range-check it against 40–110, and
 * save it as the "default_bpm" shared preference when the done control is pressed. onResume
 * refills the edit box from that preference each time it runs, so it overwrites the "default_bpm"
 * extra that onCreate writes. The measure-now control opens a simple measurement screen. When the
 * bound BLE service reports no connection, it first opens a pairing screen. mNeedCheck is set once
 * the user touches or clicks the box and is cleared when measurement starts. Done runs the range
 * check only while it is set.
 */
package com.melrolia.smartbracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

public class RestHeartRateActivity extends CustomActionBarActivity {
	private final static int DIALOG_INVALID_BPM = 1;
	EditText mBpmEditText;
	private final static int BPM_DEFAULT_VALUE = 80;
	public final static int BPM_MIN_VALUE = 40;
	public final static int BPM_MAX_VALUE = 110;
	/**
	 * Set by a touch or click on the edit box and cleared by enterMeasure. While it is false, done
	 * saves the parsed value without a range check.
	 */
	boolean mNeedCheck = false;
	private BLEService mBluetoothLeService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_heart_rate);
		mBpmEditText = (EditText) findViewById(R.id.bpm);
		mBpmEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean result = true;
						// Action id 6 is the IME "done" action. Only an out-of-range or
						// unparseable value consumes the event and shows the dialog; otherwise
						// false leaves the editor's default handling in place.
						if (actionId == 6 && !isBPMValid()) {
							showDialog(DIALOG_INVALID_BPM);
						} else {
							result = false;
						}
						return result;
					}
				});
		mBpmEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNeedCheck = true;
			}
		});
		mBpmEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mNeedCheck = true;
				// Returning false passes the touch on to the edit box, so focus and cursor
				// placement still work.
				return false;
			}
		});

		float scale = getResources().getDisplayMetrics().density;
		mTitle.setText(getString(R.string.reset_heart_rate_title));
		float demin = getResources().getDimensionPixelSize(
				R.dimen.reset_bpm_title_size);
		// The dimension comes back in pixels, but setTextSize takes scaled pixels, so it is
		// divided by density. For example, 48 px at density 2.0 gives a size of 24.
		mTitle.setTextSize(demin / scale);
		mLeft.setImageResource(R.drawable.ic_menu_back);

		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				String bpm = b.getString("default_bpm");
				mBpmEditText.setText(bpm);
			}
		}
		bindService();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.done:
			// Without a prior touch, done saves whatever getBpmValue parses, e.g. 200 is stored
			// unchanged. Empty text passes isBPMValid, which also refills the box with 80.
			if (!mNeedCheck || isBPMValid()) {
				int bpm = getBpmValue();
				Utility.setSharedPreferenceValue(getApplication(),
						"default_bpm", bpm);
				finish();
			} else
				showDialog(DIALOG_INVALID_BPM);
			break;
		case R.id.measure_now:
			// A service that is not bound yet (null) lets measurement start directly. Otherwise a
			// connected device is required; without one the pairing screen opens, and its result
			// returns through onActivityResult.
			if (null == mBluetoothLeService
					|| mBluetoothLeService.isBTConnected())
				enterMeasure();
			else
				Utility.startPairedForResult(this, true);
			break;
		default:
			break;
		}
	}

	public void enterMeasure() {
		mNeedCheck = false;
		Bundle b = new Bundle();
		b.putBoolean("need_show_pwv_measure_button", false);
		b.putString("key_practice_measure_type",
				"simple_measure");
		Intent i = new Intent(this, PracticeMeasurePrepareActivity.class);
		i.putExtras(b);
		// onActivityResult does not handle request code 0. The field is refreshed from the
		// preference in onResume when this screen comes back.
		this.startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// returned from the pairing screen
		case 101:
			// Any result other than OK leaves the user on this screen.
			if (resultCode == Activity.RESULT_OK)
				enterMeasure();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_INVALID_BPM:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.wrong)
					.setMessage(R.string.bpm_wrong_hint)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								// The empty handler only lets the button dismiss the dialog.
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private void bindService() {
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, BLEService.BIND_AUTO_CREATE);

		// Besides binding, the service is started with a command action, so it keeps running after
		// onDestroy unbinds.
		Intent iStart = new Intent("com.melrolia.smartbracelet.COMMAND_START");
		iStart.setClass(this, BLEService.class);
		this.startService(iStart);
	}

	@Override
	protected void onResume() {
		mBpmEditText.setText(String.valueOf(Utility.getSharedPreferenceValue(
				getApplication(), "default_bpm", BPM_DEFAULT_VALUE)));
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}

	};

	/**
	 * Empty text counts as valid and is replaced with 80. Otherwise the text must parse as an int
	 * within 40–110 inclusive: "39" fails, "abc" fails because it is parsed as -1, and "110"
	 * passes.
	 */
	private boolean isBPMValid() {
		boolean result = true;
		if (TextUtils.isEmpty(mBpmEditText.getText())) {
			mBpmEditText.setText(String.valueOf(BPM_DEFAULT_VALUE));
		} else {
			int bpm = -1;
			try {
				bpm = Integer.valueOf(mBpmEditText.getText().toString());
			} catch (NumberFormatException nfe) {
				bpm = -1;
			}
			result = bpm >= BPM_MIN_VALUE && bpm <= BPM_MAX_VALUE;
		}

		return result;

	}

	/**
	 * Parses the same way as isBPMValid but with no range check. Empty or unparseable text yields
	 * 80.
	 */
	private int getBpmValue() {
		int bpm = BPM_DEFAULT_VALUE;
		if (TextUtils.isEmpty(mBpmEditText.getText())) {
			bpm = BPM_DEFAULT_VALUE;
		} else {
			try {
				bpm = Integer.valueOf(mBpmEditText.getText().toString());
			} catch (NumberFormatException nfe) {
				bpm = BPM_DEFAULT_VALUE;
			}
		}
		return bpm;

	}
}
