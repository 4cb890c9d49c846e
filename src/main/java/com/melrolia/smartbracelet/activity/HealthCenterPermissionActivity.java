/*
 * Shows the contract text from the CONTRACT extra and returns the user's choice as
 * PERMISSION_RESULT. Either button finishes with RESULT_OK, and only ok_btn returns true. The back
 * key is consumed, so the screen closes only through a button.
 */
package com.melrolia.smartbracelet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.view.OTAAnimationView;
import com.jallania.WMe2.R;

public class HealthCenterPermissionActivity extends BaseActivity
		implements
			View.OnClickListener {
	private static final String TAG = "HealthCenterPermissionActivity";
	PowerManager.WakeLock mWakeLock;
	OTAAnimationView upgradeView = null;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_center_permission_dialog);

		Button cancelbtn = (Button) findViewById(R.id.cancel_btn);
		Button okbtn = (Button) findViewById(R.id.ok_btn);
		cancelbtn.setOnClickListener(this);
		okbtn.setOnClickListener(this);
		TextView textview = (TextView)findViewById(R.id.textview);
		String text = getIntent().getStringExtra("CONTRACT");
		textview.setText(text);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.cancel_btn :
				intent.putExtra("PERMISSION_RESULT", false);
				break;
			case R.id.ok_btn :
				intent.putExtra("PERMISSION_RESULT", true);
				break;
			default :
				intent.putExtra("PERMISSION_RESULT", false);
				break;
		}
		// RESULT_OK is returned for both buttons, so the caller must read PERMISSION_RESULT;
		// HealthCenterDetailActivity checks only that extra.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the user must pick a button; other keys go to
		// the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(
				keyCode, event);
	}
}
