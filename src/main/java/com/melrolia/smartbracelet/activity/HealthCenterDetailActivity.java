/*
 * Shows one health center's details, passed in as a parceled extra, and lets the user link or
 * unlink an account with it. Linking is a chain of results: the Login button opens
 * HealthCenterPermissionActivity with the contract text, and a true PERMISSION_RESULT opens
 * HealthCenterLoginActivity, whose ISINSERVICE result updates isInShare, account and agreement.
 * Unlinking sends an HTTP DELETE on a worker thread, and mHandler receives its status code on the
 * UI thread. On 200, mHandler clears the stored health center id and removes this center's
 * agreement from the stored set. isRotateButton keeps the indicator, status text and login label
 * in step with isInShare, and mResultCode tells the caller whether the link state changed.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.entity.HealthCenterInfo;
import com.melrolia.smartbracelet.entity.UserProfile;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;

public class HealthCenterDetailActivity extends CustomActionBarActivity {

	private Button Btn_Rotate,Btn_About,Btn_Login;

	private TextView title_textview,subtitle_textview,toast_textview;

	private ImageView title_imageView;
	
	public TextView mTitle;
	
	private HealthCenterInfo info;

	/**
	 * True while an account is linked; it picks what the Login button does and how isRotateButton
	 * draws the status.
	 */
	private boolean isInShare;
	
	/**
	 * Set only from the login screen's result and handed back to the caller by the left-button
	 * branch of onClick.
	 */
	private String agreement;
	
	private int width = 0;
	private int height = 0;
	
	private String TAG = "HealthCenterDetailActivity";
	
	/**
	 * Starts as info's username and is replaced by the login result's ACCOUNT; the DELETE URL is
	 * built from it.
	 */
	private String account = "";
	
	/**
	 * Request code for HealthCenterLoginActivity; onActivityResult reads ISINSERVICE under it.
	 */
	private static final int HEALTHCENTER_DETAIL_LOGIN_CODE = 2;
 
	/**
	 * Request code for HealthCenterPermissionActivity; onActivityResult reads PERMISSION_RESULT
	 * under it.
	 */
	private static final int HEALTHCENTER_DETAIL_LOGIN_PERMISSION = 3;
	
	/**
	 * Stays RESULT_CANCELED until a login result or a successful unlink sets RESULT_OK;
	 * onClickLeft returns it.
	 */
	int mResultCode =RESULT_CANCELED;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_center_detail_activity_layout);
		mLeft.setImageResource(R.drawable.ic_menu_back);
		initView();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Returns RESULT_OK with the agreement from the last login result; getStringExtra gives
		// null for an absent extra, so agreement is null if no login result arrived.
		case R.id.left:
			Intent mIntent = new Intent();
			mIntent.putExtra("HEALTH_CENTER_AGREEMENT", agreement);
			Log.d(TAG, "left... agreement"+agreement);
			setResult(RESULT_OK,mIntent);
			finish();
			break;
		case R.id.Btn_About://about
			Uri uri = Uri.parse(info.getUri()); 
			Intent it  = new Intent(Intent.ACTION_VIEW,uri);
			// Starting an intent that no app can handle throws ActivityNotFoundException, so the
			// link is only opened when something resolves it.
			if (it.resolveActivity(this.getPackageManager()) != null){
				this.startActivity(it);
			} else {
				Log.w(TAG, "Can not find application to view about web link: " + uri);
			}
			break;
		case R.id.Btn_Login://login in
			// When not linked, this starts the permission-then-login chain. When linked, it
			// unlinks on a background thread so the HTTP call stays off the UI thread.
			if(!isInShare){
				Intent intent = new Intent(this, HealthCenterPermissionActivity.class);
				intent.putExtra("CONTRACT", info.getContract());
				startActivityForResult(intent, HEALTHCENTER_DETAIL_LOGIN_PERMISSION);
			}else{
				// The dialog shown here is dismissed by mHandler once the worker's message
				// arrives.
				showLoaderWaitDlg();
				Thread mDeleteRegisteredAccountsThread = new Thread(
						"QueryUserThread") {
					public void run() {
						deleteRegisteredAccounts(info.getmId(),
								account,getLoginName());
					}
				};
				mDeleteRegisteredAccountsThread.start();
			}
			break;
		}
	}
	/**
	 * Reads the login name from the stored user profile; the unlink path calls it from the worker
	 * thread.
	 */
	public String getLoginName() {
		UserProfile profile = Utility.getUserProfile(this);
		String loginName = profile.getLoginName();
		Log.d(TAG, "getLoginName loginName" + loginName);
		return loginName;
	}
	/**
	 * Created on the UI thread with the activity, so handleMessage runs there. msg.obj is the HTTP
	 * status from deleteRegisteredAccounts, or -1 when that call threw.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int code = (Integer) msg.obj;
			Log.d(TAG, "Logout code: "+code);
			if(code == 200){
				isInShare = false;
				Utility.setSharedPreferenceValue(HealthCenterDetailActivity.this, "HEALTH_CENTER_ID", "");
				String healthCenterAgreement = Utility.getSharedPreferenceValue(HealthCenterDetailActivity.this, "HEALTH_CENTER_AGREEMENT", "");
				HashSet<String> agreements = Utility.getHealthCenterAgreement(healthCenterAgreement);
				//delete info.getAgreement from agreements
				String agreement = info.getAgreement();
				// The agreement is removed only when it is non-empty and present. A null set is
				// stored as an empty string.
				if(!TextUtils.isEmpty(agreement) && (agreements!= null && agreements.contains(agreement))){
					agreements.remove(agreement);
				}
				//Save to shared preferences
				String agreementsNew = "";
				if(agreements != null){
					agreementsNew = Utility.getHealthCenterAgreementString(agreements);
				}
				Utility.setSharedPreferenceValue(HealthCenterDetailActivity.this, "HEALTH_CENTER_AGREEMENT",agreementsNew);
				LogApp.Logi(TAG,"agreementsNew "+agreementsNew);
				Btn_Login.setText(getResources().getString(R.string.Health_Center_Loginin));
				isRotateButton(Btn_Rotate,isInShare);
				// Lets onClickLeft report to the caller that the link state changed.
				mResultCode =RESULT_OK;
			}else{
				Toast.makeText(HealthCenterDetailActivity.this, R.string.Health_Center_Logout_Fail, Toast.LENGTH_SHORT).show();
			}
			dismissLoaderWaitDlg();
		}
	};
	/**
	 * Fetches a bearer token, URI-encodes account and loginName into the vendor path, and passes
	 * the URL through HealthCenterActivity.apiUrl. Each call posts exactly one message to
	 * mHandler, from either the success path or the catch block.
	 */
	private void deleteRegisteredAccounts(String vendorId, String account, String loginName){
		Log.d(TAG, "deleteRegisteredAccounts vendorId="+vendorId + ",account="+account+",loginName="+loginName);
		HttpClient httpclient = null;
		try {
			String token = KiiCloudUtils.queryBearerToken();
			HttpDelete httpdelete = new HttpDelete(HealthCenterActivity.apiUrl("https://api.healthband.example/api/v1/health-center/vendors/"+vendorId+"/accounts/"+Uri.encode(account)+"/linked-users/"+Uri.encode(loginName)));
			httpclient = new DefaultHttpClient();

            httpdelete.addHeader("Authorization", "Bearer "+token);
            HttpResponse response = httpclient.execute(httpdelete);	
            // Every status is forwarded; mHandler counts only 200 as success.
            int code = response.getStatusLine().getStatusCode();//200OK
            Log.d(TAG, "deleteRegisteredAccounts code="+code);
            Message msg = new Message();
			msg.obj = code; 
            if(mHandler != null){
    			mHandler.sendMessage(msg);
            }
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			// -1 stands for a failure with no HTTP status; mHandler handles it like any non-200
			// code.
			msg.obj = -1;
			if(mHandler != null){
				mHandler.sendMessage(msg);
			}
		} finally {
			// httpclient is still null if the token query or URL building threw, so shutdown only
			// runs for a created client.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}
	private ProgressDialog mLoaderPrgDialog = null;
	/**
	 * Only outside touches are blocked, so the back key can still cancel the dialog; the cancel
	 * listener then does nothing.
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
            // The isShowing check makes repeated calls show the dialog only once.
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
	
	private void initView() {
		initLoaderWaitDlg();
		mTitle = (TextView) findViewById(R.id.middle);
		// setTextSize(float) reads its value as sp, so the pixel dimension is divided by density;
		// for example, 48 px at density 3.0 gives 16.
		float scale = getResources().getDisplayMetrics().density;
		float demin = getResources().getDimensionPixelSize(
						R.dimen.healthcenter_title_size);
		mTitle.setText(getString(R.string.health_center_title));
		mTitle.setTextSize(demin/scale);
		
		title_imageView = (ImageView) findViewById(R.id.title_image);
		title_textview = (TextView) findViewById(R.id.title_textview);
		subtitle_textview = (TextView) findViewById(R.id.subtitle_textview);

		Btn_About = (Button) findViewById(R.id.Btn_About);
		Btn_Login = (Button) findViewById(R.id.Btn_Login);
		Btn_About.setOnClickListener(this);
		Btn_Login.setOnClickListener(this);
		// Every later step reads info without a null check, so the starting intent must carry this
		// extra.
		info = getIntent().getParcelableExtra("health_center_info");
		account = info.getUsername();
		Log.d("HealthCenterActivity", "info.getmId(0)=="+info.getmId()+"|||account="+account);
		title_textview.setText(info.getTitle());
		subtitle_textview.setText(info.getDescription());
		Btn_About.setText(R.string.health_center_about);
		
		// A missing logo file leaves the image view unchanged. A file that BitmapFactory cannot
		// decode gives null and is skipped too.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(info.getLogoPath());
			Bitmap bm = BitmapFactory.decodeStream(fis);
			if (bm != null) {
				title_imageView.setImageBitmap(scaleBitMap(bm));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		Btn_Rotate = (Button) findViewById(R.id.Btn_Rotate);
		toast_textview = (TextView) findViewById(R.id.toast_textview);
		
		// Set login button and in-service flag
		if (TextUtils.isEmpty(info.getInShare())) {
			Btn_Login.setText(R.string.Health_Center_Loginin);
			isInShare = false;
		} else {
			Btn_Login.setText(R.string.Health_Center_Loginout);
			isInShare = true;
		}
		
		isRotateButton(Btn_Rotate,isInShare);
		
		// Measuring with UNSPECIFIED gives the button's natural height before layout, and
		// toast_textview then takes that height so it lines up with the indicator.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		Btn_Rotate.measure(w, h);
		int height =Btn_Rotate.getMeasuredHeight(); 
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)toast_textview.getLayoutParams();
		lp.width = android.widget.LinearLayout.LayoutParams.MATCH_PARENT;
		lp.height=height;
		toast_textview.setLayoutParams(lp);
	}
	//zoom bitmap
	private Bitmap scaleBitMap(Bitmap bm){
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Matrix matrix = new Matrix(); 
		int w = bm.getWidth();
		int h = bm.getHeight();
		// i fits the logo to the screen width and j to a third of the screen height. The smaller
		// factor is used on both axes, which keeps the aspect ratio. For example, a 400x400 logo
		// on a 1080x1920 screen gives i = 2.7 and j = 1.6, so the logo becomes 640x640.
		float i = ((float)displayMetrics.widthPixels) / ((float)bm.getWidth());
		float j = (((float)displayMetrics.heightPixels) / ((float)bm.getHeight()))/3.0f;
        if (i < j) {
       		j = i;
       	}
       	matrix.postScale(j, j);
       	
       	// recreate new bitmap
       	Bitmap newbmp = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
        return newbmp;		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    // Acts only when ISINSERVICE is present. isRotateButton also sets the Login button's
	    // label, so the button follows the new state.
	    case HEALTHCENTER_DETAIL_LOGIN_CODE:
	    	if(data != null && data.hasExtra("ISINSERVICE")){
	    		isInShare = data.getBooleanExtra("ISINSERVICE",false);
	    		agreement = data.getStringExtra("HEALTH_CENTER_AGREEMENT");
	    		account = data.getStringExtra("ACCOUNT");
	    		isRotateButton(Btn_Rotate, isInShare);
	    		mResultCode =RESULT_OK;
	    	}
	    	break;
	    // Only a true PERMISSION_RESULT opens the login screen, passing this center's vendor id
	    // and agreement. A false or missing result leaves the state unchanged.
	    case HEALTHCENTER_DETAIL_LOGIN_PERMISSION:
	    	 if(data != null && data.hasExtra("PERMISSION_RESULT")){
	    		 boolean permissionresult = data.getBooleanExtra("PERMISSION_RESULT",false);
	    		 if(permissionresult){
	    			 	Intent intent = new Intent(HealthCenterDetailActivity.this, HealthCenterLoginActivity.class);
	    			 	intent.putExtra("VENDORID", info.getmId());
						Log.d("HealthCenterActivity", "info.getmId(1)=="+info.getmId());
	    			 	intent.putExtra("HEALTH_CENTER_AGREEMENT", info.getAgreement());
	    			 	startActivityForResult(intent, HEALTHCENTER_DETAIL_LOGIN_CODE);
	    		 }
	    	 }
	    	break;
	    }
	}
	//for not in-service rotate button:false,in-service rotate button:true;
	private void isRotateButton(Button Btn_Rotate, boolean b) {
		
		// The animation is a full turn about the button's centre, repeated without end at a
		// constant speed, one turn every 2 seconds.
		RotateAnimation animation =new RotateAnimation(0f, 359f,RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setFillAfter(true);
		LinearInterpolator lir = new LinearInterpolator(); 
		animation.setInterpolator(lir);
    	
		if(b){
			Btn_Rotate.setBackgroundResource(R.drawable.premiumservice_connected);
			Btn_Rotate.startAnimation(animation);
			toast_textview.setText(getResources().getString(R.string.Health_Center_Login_In_Service));
			Btn_Login.setText(getResources().getString(R.string.Health_Center_Loginout));
		}else{
			Btn_Rotate.setBackgroundResource(R.drawable.premiumservice_disconnect);
			toast_textview.setText(getResources().getString(R.string.Health_Center_Login_No_Service));
			float scale = getResources().getDisplayMetrics().density;
			float demin = getResources().getDimensionPixelSize(
							R.dimen.healthcenterdetail_no_service);
			// The text size changes only in this branch and is not reset when the state later
			// switches to in-service.
			toast_textview.setTextSize(demin/scale);
			Btn_Login.setText(getResources().getString(R.string.Health_Center_Loginin));
			// Stops the spin started in the in-service branch.
			Btn_Rotate.clearAnimation(); 
		}
	}

	// click back
	@Override
		public void onClickLeft() {
		// Unlike the left-button branch of onClick, this returns no data intent, only mResultCode.
		setResult(mResultCode);
		finish();
	}
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed runs, so the caller receives mResultCode.
		onClickLeft();
		super.onBackPressed();
	}
}
