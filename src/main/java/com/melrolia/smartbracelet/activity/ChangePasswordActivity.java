/*
 * Lets a user change a password by entering a user name, the password from the reset field and a
 * new password. ChangePassword validates the fields and the network, shows a non-cancellable
 * progress dialog and starts a worker thread that calls KiiCloud. The thread reports its result
 * code to mHandler, which dismisses the dialog. On success the handler finishes with a toast; on
 * failure it shows an error toast chosen from the code. A shared-preference flag makes onCreate
 * show a reset-email notice, and onDestroy clears that flag.
 */
package com.melrolia.smartbracelet.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

	private static final int MSG_CHANGE_SUCESS = 0;
	private static final int MSG_CHANGE_FAIL = 1;
	private Button mChangePasswordBtn;
	private EditText mUserNameEdit, mSystemPwdEdit, mNewPwdEdit;
	private String mUserName, mSystemPwd, mNewPwd;
	private ProgressDialog mWaitingDialog = null;
	/**
	 * Created during activity construction without an explicit Looper, so it uses the UI thread's
	 * looper. Messages from the worker thread are therefore handled where the dialog and toasts
	 * can be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CHANGE_SUCESS:
				// Finish and the success toast run only while a waiting dialog exists.
				if (mWaitingDialog != null) {
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
					finish();
					Toast.makeText(ChangePasswordActivity.this, R.string.change_password_success, Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_CHANGE_FAIL:
				if (mWaitingDialog != null) {
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
				}
				// arg1 picks the toast text. An invalid user and a timeout have their own strings, and any other
				// value keeps the generic failure text.
				int errId = R.string.change_password_fail;
				if (msg.arg1 == KiiCloudUtils.RESULT_INVALID_USER) {
					errId = R.string.kiicloud_error_invalid_username_password;
				} else if (msg.arg1 == KiiCloudUtils.RESULT_TIMEOUT) {
					errId = R.string.kiicloud_error_network_timeout;
				} else if (msg.arg1 == KiiCloudUtils.RESULT_FAIL) {
					errId = R.string.change_password_fail;
				}
				Toast.makeText(ChangePasswordActivity.this, errId, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		mUserNameEdit = (EditText) findViewById(R.id.user_name);
		mSystemPwdEdit = (EditText) findViewById(R.id.reset_password);
		mNewPwdEdit = (EditText) findViewById(R.id.new_password);
		mChangePasswordBtn = (Button) findViewById(R.id.button_ensure);
		mChangePasswordBtn.setOnClickListener(this);

		// The notice appears when show_send_email_dialog was set before this screen opened.
		boolean showSendEmailDialog = Utility.getSharedPreferenceValue(getApplicationContext(), "show_send_email_dialog", false);
		if (showSendEmailDialog) {
			String title = getResources().getString(R.string.reset_message);
			String message = getResources().getString(R.string.reset_pwd_send);
			changePwdAlertDialog(title, message);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ensure:
			ChangePassword();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks run in order. A non-empty user name that fails Utility.validateInput is reported
	 * first, even when the passwords are empty. After that, any field that is blank after trimming
	 * gets the please_write_info dialog.
	 */
	private void ChangePassword() {
		mUserName = mUserNameEdit.getText().toString();
		mSystemPwd = mSystemPwdEdit.getText().toString();
		mNewPwd = mNewPwdEdit.getText().toString();
		if (mUserName == null || mSystemPwd == null || mNewPwd == null) {
			Toast.makeText(this, R.string.change_password_fail, Toast.LENGTH_SHORT).show();
		} else if ((!mUserName.isEmpty() && !Utility.validateInput(mUserName))) {
			String message = getResources().getString(R.string.username_unusable);
			changePwdAlertDialog(null, message);
		} else if (mUserName == null || "".equals(mUserName.trim())
				|| mSystemPwd == null || "".equals(mSystemPwd.trim())
				|| mNewPwd == null || "".equals(mNewPwd.trim())) {
			String message = getResources().getString(R.string.please_write_info);
			changePwdAlertDialog(null, message);
		} else {
			if (!Utility.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
			} else {
				mWaitingDialog = new ProgressDialog(this);
				// Non-cancellable, so it stays up while the thread runs, and only mHandler
				// dismisses it.
				mWaitingDialog.setCancelable(false);
				mWaitingDialog.setMessage(getResources().getString(R.string.kiicloud_wait));
				mWaitingDialog.show();
				new Thread("KiiCloudChangePasswordThread") {
					@Override
					public void run() {
						// Runs off the UI thread. A non-OK code travels in arg1 so the handler can
						// pick the toast text.
						int ret = KiiCloudUtils.changePassword(mUserName, mSystemPwd, mNewPwd);
						if (ret == KiiCloudUtils.RESULT_OK) {
							mHandler.sendEmptyMessage(MSG_CHANGE_SUCESS);
						} else {
							mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_FAIL, ret, 0));
						}
					}
				}.start();
			}
		}
	}
	
	private void changePwdAlertDialog(String title, String message) {
		// The title is optional. The OK listener is empty, so the button only closes the dialog.
		AlertDialog.Builder builder =new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.change_password_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag means the reset-email notice appears only for the launch that set it.
		Utility.setSharedPreferenceValue(getApplicationContext(), "show_send_email_dialog", false);
	}

}
