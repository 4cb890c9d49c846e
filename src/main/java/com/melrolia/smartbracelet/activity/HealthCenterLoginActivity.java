/*
 * Collects an account, a password and an ID for a health center and registers that account with
 * the vendor given by the VENDORID extra. A login click checks that all three fields are filled,
 * shows a wait dialog and, on a worker thread, posts the account, password and stored login name
 * as JSON to the vendor's register endpoint. The status code returns to mHandler on the UI thread.
 * On 200, mHandler stores the ID under HEALTH_CENTER_ID, returns ISINSERVICE true and ACCOUNT to
 * the caller and finishes; other codes show a failure toast.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.smartbracelet.entity.UserProfile;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HealthCenterLoginActivity extends CustomActionBarActivity
{
	private EditText Username_EditText;
	private EditText Password_EditText;
	private EditText ID_EditText;
	private Button btn_Login;
	private String TAG = "HealthCenterLoginActivity";
	/**
	 * Read from the VENDORID extra. If the extra is absent the value is null, and string
	 * concatenation puts "null" into the request path.
	 */
	private String vendorId;
	private String account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_center_login_activity_layout);
		
		mLeft.setImageResource(R.drawable.ic_menu_back);
		initView();
	}
	
	private void initView()
	{
		initLoaderWaitDlg();
		
		Username_EditText = (EditText)findViewById(R.id.Username_EditText);
		Password_EditText = (EditText)findViewById(R.id.Password_EditText);
		ID_EditText = (EditText)findViewById(R.id.ID_EditText);
		btn_Login = (Button)findViewById(R.id.btn_Login);
		btn_Login.setOnClickListener(this);
		
		vendorId = getIntent().getStringExtra("VENDORID");
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_Login://login
				// All three fields must be non-empty. The ID is not sent to the server; it is only
				// stored after a 200 response.
				if(!TextUtils.isEmpty(Username_EditText.getText())&&!TextUtils.isEmpty(Password_EditText.getText())
						&&!TextUtils.isEmpty(ID_EditText.getText())){
					showLoaderWaitDlg();
				Thread mRegisteredAccountsThread = new Thread(
						"QueryUserThread") {
					public void run() {
						registeredAccount(vendorId,
								Username_EditText.getText().toString(),
								Password_EditText.getText().toString(),
								getLoginName());
					}
				};
				mRegisteredAccountsThread.start();
			}else{
				Toast.makeText(this, R.string.Health_Center_Login_Toast, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	// register thread
	private void registeredAccount(String mId, String username, String password,String loginname) {
		Log.d(TAG, "registeredAccounts vendorId="+mId + ",account="+username+",loginName="+loginname);
		// Starts at -1, so an exception before the status is read reports a failure to mHandler.
		int code = -1;
		HttpClient httpclient = new DefaultHttpClient();
		try {
			String token = KiiCloudUtils.queryBearerToken();
	        HttpPost httppost = new HttpPost(HealthCenterActivity.apiUrl("https://api.healthband.example/api/v1/health-center/vendors/"+mId+"/accounts/register"));

			httppost.addHeader("Authorization", "Bearer " + token);
			httppost.addHeader("Content-Type", "application/json;charset=utf-8");
			JSONObject obj = new JSONObject();
			obj.put("account", username);
			obj.put("password", password);
			obj.put("loginName", loginname);
			// The body is encoded in UTF-8 to match the charset declared in the Content-Type
			// header.
			httppost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			// GET http status code
            code = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The client is created before the try block, so it is never null here and its
			// connections are always released.
			httpclient.getConnectionManager().shutdown();
		}
		// send login result message into UI thread
		Message msg = new Message();
		// The message is sent after the finally block, so each call posts exactly one result,
		// whether the request succeeded or threw.
		msg.obj = code; 
		if(mHandler != null){
			mHandler.sendMessage(msg);
		}
	}
	
	public String getLoginName() {
		UserProfile profile = Utility.getUserProfile(this);
		String loginName = profile.getLoginName();
		Log.d(TAG, "getLoginName loginName" + loginName);
		return loginName;
	}
	/**
	 * Runs on the UI thread, where the activity was created. msg.obj holds the HTTP status, or -1
	 * when no status was read.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int code = (Integer) msg.obj;
			Log.d(TAG, "Login code: "+code);
			if(code == 200){
				// The typed ID is saved only on success; HealthCenterDetailActivity clears the
				// same key after unlinking.
				Utility.setSharedPreferenceValue(HealthCenterLoginActivity.this, "HEALTH_CENTER_ID", ID_EditText.getText().toString());
				boolean isInsevice = true;
				Intent mIntent = new Intent();
				mIntent.putExtra("ISINSERVICE", isInsevice);
				mIntent.putExtra("ACCOUNT", Username_EditText.getText().toString());
				HealthCenterLoginActivity.this.setResult(RESULT_OK,mIntent);
				HealthCenterLoginActivity.this.finish();
			}else{
				Toast.makeText(HealthCenterLoginActivity.this, R.string.Health_Center_Login_Fail, Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed even on success, because finish only schedules the
			// activity's teardown.
			dismissLoaderWaitDlg();
		}
	};
	private ProgressDialog mLoaderPrgDialog = null;
	/**
	 * Only outside touches are blocked, so the back key can still cancel the dialog; the cancel
	 * listener does nothing.
	 */
	private void initLoaderWaitDlg() {
		mLoaderPrgDialog = new ProgressDialog(this);
		mLoaderPrgDialog.setMessage(getString(R.string.health_center_wait));
		mLoaderPrgDialog.setCanceledOnTouchOutside(false);
		mLoaderPrgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
	}
    public void showLoaderWaitDlg() {
        try {
            if (mLoaderPrgDialog != null && !mLoaderPrgDialog.isShowing()) {
                mLoaderPrgDialog.show();
            }
        } catch (WindowManager.BadTokenException bte) { // the Activity has been terminated by the system
            bte.printStackTrace();
        }
    }
	public void dismissLoaderWaitDlg() {
		if (mLoaderPrgDialog != null && mLoaderPrgDialog.isShowing()) {
		    try {
                mLoaderPrgDialog.dismiss();
            } catch (Exception e) { // the Activity has been terminated by the system
                e.printStackTrace();
            }
		}
	}
}
