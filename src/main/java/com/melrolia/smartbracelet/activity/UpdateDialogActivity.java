/*
 * Presents an app update prompt built from intent extras for the version and change log. The
 * user's choice goes back to UpdateService by starting it with a "BUTTON" extra: 11 for the left
 * button and 22 for the right. The ret extra sets the left button's label and decides whether back
 * is allowed. With ret 2, back counts as the left choice; otherwise it is swallowed.
 */
package com.melrolia.smartbracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.smartbracelet.upgrade.UpdateService;
import com.jallania.WMe2.R;

public class UpdateDialogActivity extends Activity implements
		View.OnClickListener {
	public static final String KEY_RET = "ret";
	public static final String KEY_VERSION_CODE = "version";
	public static final String KEY_LOG = "log";
	private static final int NOTIFICATION_REF = 1001;

	/**
	 * Public and static so other code can tell whether a prompt is already up. Set in onCreate and
	 * cleared in onDestroy.
	 */
	public static boolean isShowing;
	private String log;
	private int ret;
	private String versionCode;

	private TextView txtLog;
	private TextView txtVersion;
	private Button btnLeft;
	private Button btnRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_dialog_layout);
		log = getIntent().getStringExtra(KEY_LOG);
		ret = getIntent().getIntExtra(KEY_RET, 0);
		versionCode = getIntent().getStringExtra(KEY_VERSION_CODE);

		txtLog = (TextView) findViewById(R.id.txt_log);
		btnLeft = (Button) findViewById(R.id.btn_left);
		btnRight = (Button) findViewById(R.id.btn_right);
		txtVersion = (TextView) findViewById(R.id.txt_version);

		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		if (versionCode != null)
			txtVersion.setText(getString(R.string.newest_version_str,
					versionCode));

		if (log != null) {
			// The change-log heading string is joined directly to the log text, with no separator
			// added.
			txtLog.setText(getString(R.string.change_log_str) + log);
		}

		setBtnStr();
		// 点击窗口外 不会隐藏
		setFinishOnTouchOutside(false);
		isShowing = true;
	}

	private void setBtnStr() {
		// ret 1 labels the left button as quit and ret 2 as cancel. Any other value keeps the
		// label from the layout.
		if (ret == 1)
			btnLeft.setText(getString(R.string.quit_str));

		else if (ret == 2) {
			btnLeft.setText(android.R.string.cancel);
		}
		btnRight.setText(getString(R.string.update_str));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			setBackValue(11);
			finish();
		} else if (v.getId() == R.id.btn_right) {
			setBackValue(22);
			finish();
		}
	}

	private void setBackValue(int var) {
		Intent i = new Intent(this, UpdateService.class);
		i.putExtra("BUTTON", var);
		startService(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed unless ret is 2, in which case it behaves like the left button.
			// Other keys return false without calling super.
			if (ret != 2) {
				return true;
			} else {
				setBackValue(11);
				finish();
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isShowing = false;
	}

}
