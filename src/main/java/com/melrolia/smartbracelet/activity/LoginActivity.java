/*
 * Signs a user in to a cloud account and also sends password-reset requests, both from one screen.
 * A login click checks the typed name and password and the network, then shows a modal progress
 * dialog. A background thread runs KiiCloudUtils.login and fetches the profile, then posts the
 * result to mHandler on the main thread. On success, saveProfileInfo replaces the local profile
 * row through a content-provider batch, and ProfileLoginActivity starts with the profile fields as
 * extras. mWaitingDialog is shared by the login and reset paths, so each handler case and
 * onDestroy dismiss it and set it to null.
 */
package com.melrolia.smartbracelet.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.kiicloud.KiiCloudUserProfile;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class LoginActivity extends CustomActionBarActivity {
    private static final String TAG = "WME@LoginActivity";
    private EditText mUsernameET;
    private EditText mPasswordET;
    private String mName;
    private String mPassword;
    private Button mButtonLogIn;
    private int mGender;
    private int mHeightCashValue;
    private int mWeightCashValue;
    private int mWeightCashUnit;
    private int mHeightCashUnit;
    private ProgressDialog mWaitingDialog = null;
    /**
     * Gender written by the fallback branch of saveProfileInfo; 1 matches the value stored for a
     * profile whose gender is exactly "Male".
     */
    private int mGenderCash = 1;
    private int mHeightValue = 1;
    /**
     * Set by the login thread just before it posts MSG_LOGIN_SUCESS, then read on the main thread
     * by the handler and saveProfileInfo; null or an empty mUserName selects their fallback
     * branches.
     */
    KiiCloudUserProfile mProfile = null;
    /**
     * Filled at startup by the profile loader and overwritten by each login click; the login
     * thread, saveProfileInfo and the success intent all read these two fields.
     */
    private String mProfileName;
    private String mPasswordText;
	public byte[] mImageCash;
	public Activity mActivity;
	/**
	 * Values of Message.what passed from the worker threads to mHandler; both failure codes carry
	 * the KiiCloudUtils error code in arg1.
	 */
	private static final int MSG_LOGIN_SUCESS = 1;
    private static final int MSG_LOGIN_FAIL =2;
    private static final int MSG_RESET_SUCESS =3;
    private static final int MSG_RESET_FAIL =4;
    Context mContext;
    boolean mFromWelcome;
    TextView mForgetPwdText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * load the UI
         */
        setContentView(R.layout.login_activity);
        mContext = this;
        /*
         * setup UI elements
         */
        mUsernameET = (EditText) findViewById(R.id.username_entry);
        mPasswordET = (EditText) findViewById(R.id.password_entry);
        // Queries the stored profile row asynchronously; the callback pre-fills mProfileName and
        // mPasswordText, which a later click replaces with the text field contents.
        getLoaderManager().initLoader(0, null, userInfoCursor);
		mButtonLogIn = (Button) findViewById(R.id.button_log_in);
		mButtonLogIn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
		        hideIME();
		        mProfileName = mUsernameET.getText().toString();
		        mPasswordText = mPasswordET.getText().toString();
		        
		        if(mProfileName != null && mPasswordText != null){
		        }else{
		        	  Toast.makeText(LoginActivity.this,
		        		       R.string.login_error, Toast.LENGTH_SHORT).show();
		        	  return;
		        }
		        
		        // An empty name skips this format check and is caught by the blank check below,
		        // which shows a dialog rather than a toast.
		        if(!mProfileName.isEmpty() && !Utility.validateInput(mProfileName)){
		               Toast.makeText(LoginActivity.this,
		        		       R.string.username_unusable, Toast.LENGTH_SHORT).show();
		        		return;
		        }
		        
		        // Whitespace-only input counts as blank, e.g. a password of three spaces trims to
		        // "" and opens the dialog, so no request is sent.
		        if(mProfileName == null || "".equals(mProfileName.trim()) || mPasswordText == null || "".equals(mPasswordText.trim())){
		        	new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
		        	.setTitle(getResources().getString(R.string.login_error_text))
		        	.setMessage(getString(R.string.login_empty_desc))
		        	.setPositiveButton(getResources().getString(R.string.login_ok_text), new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        		}
		        	})
		        	.show();
		            return;
		        }
		        
		        //Check network
		        if(!Utility.isNetworkAvailable(LoginActivity.this)){
		        	Toast.makeText(LoginActivity.this,
		     		       R.string.network_not_available, Toast.LENGTH_SHORT).show();
		     		return;
		        }
		        // Not cancelable, so the user cannot act again until mHandler dismisses it on
		        // success or failure.
		        mWaitingDialog = new ProgressDialog(LoginActivity.this);
		        mWaitingDialog.setCancelable(false);
		        String msgTitle = getResources().getString(R.string.kiicloud_wait);
		        mWaitingDialog.setMessage(msgTitle);
		        mWaitingDialog.show();
		        // The network call runs off the main thread; every UI change is sent to mHandler,
		        // because only the main thread may touch views.
		        new Thread("KiiCloudLoginThread"){
		            @Override
		            public void run(){
		                int errorCode = KiiCloudUtils.login(mProfileName, mPasswordText);
		                Log.i(TAG, "Login user:" + errorCode);
		                if(errorCode == KiiCloudUtils.RESULT_OK){
                            // The profile is fetched before the message is sent on this same
                            // thread, so mProfile is already set when the handler reads it.
                            mProfile = KiiCloudUtils.getUserProfileFromKiiCloud(LoginActivity.this, KiiCloudUtils.getKiiUser());
		                    mHandler.sendEmptyMessage(MSG_LOGIN_SUCESS);
		                } else {
		                    // The error code travels in arg1 so the handler can pick a matching
		                    // message.
		                    Message msg = mHandler.obtainMessage();
		                    msg.arg1 = errorCode;
                            msg.what = MSG_LOGIN_FAIL;
		                    mHandler.sendMessage(msg);
		                }
		            }
		        }.start();
		        
		}});
		
		mForgetPwdText=(TextView)findViewById(R.id.forget_pwd);
		mForgetPwdText.setOnClickListener(new View.OnClickListener() {       
	        @Override
	        public void onClick(View v) {
	            // Inflates the e-mail entry view shown in the forgot-password dialog.
	            View view = LayoutInflater.from(mContext).inflate(R.layout.forgot_password, null);
	            final EditText dialogEditText = (EditText)view.findViewById(R.id.edit_text);
	            new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT)
	            .setTitle(getResources().getString(R.string.forget_pwd_dialog_title))
	            .setView(view)
	            .setPositiveButton(getResources().getString(R.string.forgot_ok_text),
                        new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(dialogEditText != null){ //input e-mail address
                            	if(!Utility.isNetworkAvailable(LoginActivity.this)){
                                	Toast.makeText(LoginActivity.this,
                             		       R.string.network_not_available, Toast.LENGTH_SHORT).show();
                             		return;
                                }
                                // The progress dialog appears before the address is validated, so
                                // the invalid-address branch below has to dismiss it itself.
                                mWaitingDialog = new ProgressDialog(LoginActivity.this);
                                mWaitingDialog.setCancelable(false);
                                String msgTitle = getResources().getString(R.string.kiicloud_wait);
                                mWaitingDialog.setMessage(msgTitle);
                                mWaitingDialog.show();
                                final String inputEmail = dialogEditText.getText().toString();
                                if(Utility.validateEmailAddress(inputEmail)){
                                	 new Thread("KiiCloudResetPasswordThread"){
 	                                    @Override
 	                                    public void run(){
 	                                        int errorCode = KiiCloudUtils.resetPassword(inputEmail);
 	                                        if(errorCode == KiiCloudUtils.RESULT_OK){
 	                                            mHandler.sendEmptyMessage(MSG_RESET_SUCESS);
 	                                        } else {
 	                                            // obtainMessage(what, arg1, arg2) puts the error
 	                                            // code in arg1, the same slot the login failure path
 	                                            // uses.
 	                                            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESET_FAIL, errorCode, 0));
 	                                        }
 	                                    }
 	                                }.start();
                                }else{
                                	if(mWaitingDialog!=null){
	        				        	mWaitingDialog.dismiss();
	        				        	mWaitingDialog=null;
	                                }
	    				        	Toast.makeText(LoginActivity.this,R.string.email_invalid,Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.forgot_cancel_text),
                    		new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	
                        }
                    })
                    .show();
	            }    
	    });
    }
	
	/**
	 * Created at field initialisation on the main thread, so handleMessage runs on the UI thread;
	 * each case first dismisses the shared progress dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_SUCESS:
				if (mWaitingDialog != null) {
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
				}
				Intent intent = new Intent();
				// Both branches save the profile and pass the name and password. Only the else
				// branch adds gender, birthday, height and weight, so a missing or nameless
				// profile reaches ProfileLoginActivity without them.
				if (mProfile == null
						|| TextUtils.isEmpty(mProfile.mUserName)) {
					saveProfileInfo();
					intent.putExtra("profilename", mProfileName);
					intent.putExtra("password", mPasswordText);
					intent.setClass(LoginActivity.this,
							ProfileLoginActivity.class);
				} else {
					// Runs before the extras are built and writes mProfile.mHeight back without
					// spaces, so the unit and height read below use the stripped string.
					saveProfileInfo();
					intent.putExtra("profilename", mProfileName);
					intent.putExtra("password", mPasswordText);
					// The photo extra is added only for a non-empty path; with no extra, the
					// receiver gets no "photo" key at all.
					if(mProfile.mImagePath!=null&&!mProfile.mImagePath.isEmpty()){
						intent.putExtra("photo", mProfile.mImagePath);
					}
					// Only the exact string "Male" maps to 1; "male" or "Female" gives 0, the same
					// mapping saveProfileInfo uses.
					int gender = 0;
					if (mProfile.mGender.equals("Male")) {
						gender = 1;
					}
					// One unit, derived from the height string, is used for height, weight and the
					// "unitsset" preference, so weight never gets a unit of its own.
					int unit = Utility.getUnitFromProfile(mProfile.mHeight);
					intent.putExtra("gender",gender );
					String birthday = mProfile.mBirthday;
					birthday = Utility.formatBirthdayString(birthday);
					intent.putExtra("birthday", birthday);
					intent.putExtra("height", Utility.getHeightFromProfile(
							mProfile.mHeight, unit));
					intent.putExtra("height_unit", unit);
					intent.putExtra("weight", Utility.getWeightFromProfile(
							mProfile.mWeight, unit));
					intent.putExtra("weight_unit", unit);
					Utility.setSharedPreferenceValue(getApplicationContext(),
							"unitsset", unit);
					intent.setClass(LoginActivity.this,
							ProfileLoginActivity.class);
				}
				// finishAffinity then finishes this activity together with the activities below it
				// in the task that share its affinity.
				startActivityForResult(intent, 0x1);
				finishAffinity();
				break;
			case MSG_LOGIN_FAIL:
				if (mWaitingDialog != null) {
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
				}
				// Unmapped error codes keep the generic login_fail_prompt message.
				int msgId = R.string.login_fail_prompt;
				// map the KiiCloud error code to a message
				if(msg.arg1 == KiiCloudUtils.RESULT_INVALID_USER){
					msgId = R.string.kiicloud_error_invalid_username_password;
				}else if (msg.arg1 == KiiCloudUtils.RESULT_TIMEOUT) {
					msgId = R.string.kiicloud_error_network_timeout;
				} else if (msg.arg1 == KiiCloudUtils.RESULT_FAIL) {
					msgId = R.string.login_fail_prompt;
				} 
				Toast.makeText(LoginActivity.this, msgId, Toast.LENGTH_SHORT).show();
				break;
			case MSG_RESET_SUCESS:
				if (mWaitingDialog != null) {
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
				}
		        // The flag is stored before ChangePasswordActivity starts, so that screen can read
		        // it when it opens.
		        Utility.setSharedPreferenceValue(getApplicationContext(), "show_send_email_dialog", true);
				Intent resetPwIntent = new Intent();
				resetPwIntent.setClass(mContext, ChangePasswordActivity.class);
				startActivity(resetPwIntent);
				break;
			case MSG_RESET_FAIL:
				if (mWaitingDialog != null) {
					mWaitingDialog.dismiss();
					mWaitingDialog = null;
				}
				// Any code other than the ones checked below shows the user-not-found message.
				int resId = R.string.kiicloud_error_user_not_found;
				if (msg.arg1 == KiiCloudUtils.RESULT_USER_NOT_FOUND) {
					resId = R.string.kiicloud_error_user_not_found;
				} else if (msg.arg1 == KiiCloudUtils.RESULT_TIMEOUT) {
					resId = R.string.kiicloud_error_network_timeout;
				} else if (msg.arg1 == KiiCloudUtils.RESULT_FAIL) {
					resId = R.string.reset_password_fail;
				}
				Toast.makeText(LoginActivity.this, resId, Toast.LENGTH_SHORT).show();
			break;
			default:
				break;
			}
		}
	};	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is passed on to this activity's caller and closes the screen; other
		// results leave it open.
		if (Activity.RESULT_OK == resultCode) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	/**
	 * Reads the local profile table so any saved credentials are in the fields before the first
	 * click.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> userInfoCursor = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Uri uri = BraceletInfo.Profile.CONTENT_URI;
			return new CursorLoader(getApplicationContext(), uri, null, null,
					null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// On an empty table moveToFirst returns false and both fields keep their values; only
			// the first row is read.
			if (cursor != null && cursor.moveToFirst()) {
				mProfileName = cursor.getString(cursor.getColumnIndex("name"));
				mPasswordText = cursor.getString(cursor.getColumnIndex("password"));
			
			}
		}
	 @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Each field takes focus in turn and its window token is used to hide the keyboard; focus ends
     * on the password field.
     */
    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mUsernameET.requestFocus();
        imm.hideSoftInputFromWindow(mUsernameET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mPasswordET.requestFocus();
        imm.hideSoftInputFromWindow(mPasswordET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Builds one profile row and replaces the table contents with it: the batch deletes at the
     * content URI and then inserts cv. Values come from the cloud profile when it has a user name.
     * Otherwise they come from this activity's cached fields, with a fixed birthday and isUploaded
     * 0. Every call also resets the goal preferences.
     */
    public void saveProfileInfo() {
        int gender = 0;
        Uri uri = BraceletInfo.Profile.CONTENT_URI;
        ContentValues cv = new ContentValues();
         // mProfile.mGender and mProfile.mHeight are dereferenced below without null checks, so
         // this branch expects the fetched profile to include them.
         if (mProfile != null && !TextUtils.isEmpty(mProfile.mUserName)) {
            cv.put("name", mProfileName);
            if (mProfile.mGender.equals("Male")) {
                gender = 1;
            } 
            cv.put("gender", gender);
            if(mProfile.mDisplayName!=null){
                cv.put("display_name", mProfile.mDisplayName);
                }
            Log.i(TAG,"mProfile.mHeight= "+mProfile.mHeight);
            // strip spaces before parsing the height
            mProfile.mHeight = mProfile.mHeight.replace(" ", "");
            int unit = Utility.getUnitFromProfile(mProfile.mHeight);
            cv.put("height", Utility.getHeightFromProfile(mProfile.mHeight, unit));
            cv.put("height_unit", unit);
            cv.put("weight", Utility.getWeightFromProfile(mProfile.mWeight, unit));
            cv.put("weight_unit", unit);
            String birthday = mProfile.mBirthday;
            birthday = Utility.formatBirthdayString(birthday);
            cv.put("birthday", birthday);
            // 1 marks the row as matching the cloud copy; the fallback branch stores 0.
            cv.put("isUploaded", 1);
            // The image path and its MD5 are stored together; the fallback branch writes neither
            // column.
            cv.put("image", mProfile.mImagePath);
        	cv.put("image_md5", mProfile.mImageMD5);
        } else {
            Log.e(TAG, "saveProfileInfo mProfile is null or mProfile.mUserName is null. mProfile:" + mProfile);
            cv.put("name", mProfileName);
            cv.put("gender", mGenderCash);
            cv.put("height", mHeightCashValue);
            cv.put("height_unit", mHeightCashUnit);
            cv.put("weight", mWeightCashValue);
            cv.put("weight_unit", mWeightCashUnit);
            cv.put("birthday", "1970/01/01");
            cv.put("isUploaded", 0);
        }
        // default goals
        Utility.setSharedPreferenceValue(getApplicationContext(), "walk", 5000);
        Utility.setSharedPreferenceValue(getApplicationContext(), "sleep", 360);
        Utility.setSharedPreferenceValue(getApplicationContext(), "measure", 2);
        Utility.setSharedPreferenceValue(getApplicationContext(), "workout", 120);
        // The password is stored in both branches, so the loader finds it on the next launch.
        cv.put("password", mPasswordText);
        ContentResolver cr = getApplicationContext().getContentResolver();
        ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
        // The delete has no selection and comes first, so the inserted row replaces whatever was
        // stored; applyBatch runs the operations in list order.
        oprList.add(ContentProviderOperation.newDelete(uri).build());
        oprList.add(ContentProviderOperation.newInsert(uri).withValues(cv).build());
        try {
            // The authority must match the provider behind BraceletInfo.Profile.CONTENT_URI. Batch
            // exceptions are caught and ignored, so the handler still builds the intent and starts
            // the next screen.
            cr.applyBatch("com.jallania.WMe2.provider", oprList);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }finally{
            // Runs whether or not the batch succeeded, emptying the local operation list.
            oprList.clear();
        }
    }

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity if it is destroyed
		// while a request is still running.
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
			mWaitingDialog = null;
		}
		super.onDestroy();
	}

}
