/*
 * Entry screen for finding a bracelet. The search button asks Utility to enable Bluetooth and,
 * when the adapter exists and is already on, opens PairListActivity for a result. A successful
 * pick leads to RenameDeviceActivity and records has_connect_wme_once in shared preferences.
 */
package com.melrolia.smartbracelet.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

public class ConnectSearchActivity extends CustomActionBarActivity {

	Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private static final int REQUEST_OPEN_BLUETOOTH_CODE = 102;
	private static final int REQ_CODE = 100;
	private Button mButtonNext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLeft.setImageResource(R.drawable.ic_menu_back);
		setContentView(R.layout.connect_search);
		mContext = this;
		Utility.showAlertDialog(this, 5, null);
		mButtonNext = (Button) findViewById(R.id.search_button);
		mButtonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				initBTAdapter();
				// If Bluetooth was off, only the toast shows, and the user must tap search again
				// once it is on. onActivityResult does not act on the enable request's code.
				if (mBluetoothAdapter == null
						|| !mBluetoothAdapter.isEnabled()) {
					Toast.makeText(ConnectSearchActivity.this,
							getString(R.string.open_bluetooth_toast),
							Toast.LENGTH_SHORT).show();
				} else {
					startSearchDialog();
				}

			}
		});
	}

	/**
	 * Fetches the default adapter again on every tap. The adapter is null on devices without
	 * Bluetooth.
	 */
	private void initBTAdapter() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Utility.startBTEnable(ConnectSearchActivity.this, mBluetoothAdapter,
				REQUEST_OPEN_BLUETOOTH_CODE);
	}

	private void startSearchDialog() {
		Intent intent = new Intent(ConnectSearchActivity.this,
				PairListActivity.class);
		startActivityForResult(intent, REQ_CODE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the pair-list result is acted on, and only RESULT_OK moves on. The flag is written
		// after the rename screen is started.
		if (requestCode == REQ_CODE) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.setClass(ConnectSearchActivity.this, RenameDeviceActivity.class);
				startActivity(intent);
				Utility.setSharedPreferenceValue(this, "has_connect_wme_once", true);
			}
		}

	}

}
