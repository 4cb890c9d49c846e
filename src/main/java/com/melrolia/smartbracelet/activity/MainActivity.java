/*
 * Launch screen that decides where the app opens. onCreate binds to BLEService, whose connection
 * callback asks it to auto-connect, starts the update service and starts a cursor loader on the
 * profile table. When the loader returns, the first profile row and two shared-preference flags
 * pick the next screen: walkthrough, profile login, device search or home. The stored login is
 * sent to KiiCloud on a background thread, and the chosen Intent is posted to the handler after a
 * short delay. The handler's goTo starts that screen and finishes this one, while onDestroy drops
 * any pending post and unbinds.
 */
package com.melrolia.smartbracelet.activity;

import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.upgrade.UpdateService;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

/**
 * This is a first page of application.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "WME@MainActivity";
    
    private boolean mIsBindService = false;
    private static final int MSG_GO_TO = 200;
    /**
     * Runs on the main thread; MSG_GO_TO carries the destination Intent in msg.obj, set in
     * onLoadFinished, and hands it to goTo, while other codes are ignored.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_GO_TO: {
                Intent intent = (Intent) msg.obj;
                goTo(intent);
            }
                break;
            default:
                break;
            }
        }
    };
    
    private final static int REQUEST_OPEN_BLUETOOTH_CODE = 102;
    private BluetoothAdapter mBluetoothAdapter;
    // KiiCloud
    private String mUserName;
    private String mPassword;
    
    private BLEService mBluetoothLeService;
    /**
     * Once bound, the service is asked to reconnect on its own; the boolean result is only logged
     * and has no effect on which screen opens next.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
            boolean result = false;
            if (mBluetoothLeService != null) {
            	result = mBluetoothLeService.autoConnect();
            }
            LogApp.Logi(TAG, "Auto Connect result: " + result);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    
    private LoaderManager.LoaderCallbacks<Cursor> mUserInfoCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = BraceletInfo.Profile.CONTENT_URI;
            return new CursorLoader(getApplicationContext(), uri, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // check sharepreference
            Intent intent = new Intent();
            
            // A null cursor or an empty table means no profile exists yet, so the else branch
            // sends the user to the walkthrough; with rows present, only the first row's name and
            // password are kept in fields for the login thread.
            if (data != null && data.moveToFirst()) {
            	mUserName = data.getString(data.getColumnIndex("name"));
            	mPassword = data.getString(data.getColumnIndex("password"));
            	autoLoginKiiCloud();
	            // Both flags read as false when never written. A complete profile with a device
	            // connected before leads to home, a complete profile never connected leads to the
	            // device search, and an incomplete profile reopens profile entry prefilled from
	            // the stored row.
	            if (Utility.getSharedPreferenceValue(MainActivity.this, "has_set_profile_complete", false)) {
	                // enter HomeActivity
	            	if (Utility.getSharedPreferenceValue(MainActivity.this, "has_connect_wme_once", false)) {
	            		intent.setClass(MainActivity.this, HomeActivity.class);
	            	} else {
	            		intent.setClass(MainActivity.this, ConnectSearchActivity.class);
	            	}
	            } else {
	                // enter ProfileLoginActivity
	            	String photo = data.getString(data.getColumnIndex("image"));
	            	int gender = data.getInt(data.getColumnIndex("gender"));
	            	String birthday = data.getString(data.getColumnIndex("birthday"));
	            	int height = data.getInt(data.getColumnIndex("height"));
	            	int heightUnit = data.getInt(data.getColumnIndex("height_unit"));
	            	int weight = data.getInt(data.getColumnIndex("weight"));
	            	int weightUnit = data.getInt(data.getColumnIndex("weight_unit"));
	                // The row's values travel as extras under these keys, so a key renamed here
	                // must also be renamed wherever ProfileLoginActivity reads it.
	                intent.putExtra("profilename", mUserName);
	                intent.putExtra("password", mPassword);
	                intent.putExtra("photo", photo);
	                intent.putExtra("gender", gender);
	                intent.putExtra("birthday", birthday);
	                intent.putExtra("height", height);
	                intent.putExtra("height_unit", heightUnit);
	                intent.putExtra("weight", weight);
	                intent.putExtra("weight_unit", weightUnit);
	                intent.setClass(MainActivity.this, ProfileLoginActivity.class);
	            }
            } else {
            	intent.setClass(MainActivity.this, WalkThroughActivity.class);
            }

            long currTime = System.currentTimeMillis();
            long spanTime = currTime - mStartTime;
            // mStartTime is set just before initLoader, so spanTime is roughly how long the query
            // took. The delay is 2000 - 1800 = 200 ms minus that time, floored at zero: a 50 ms
            // query waits 150 ms, and a 300 ms query gives -100, which is clamped to 0 so the
            // message goes out at once.
            long timeDelay = Math.max(2000 - 1800 - spanTime, 0);
            LogApp.Logi(TAG, "timeDelay " + timeDelay);
            Message msg = Message.obtain();
            msg.what = MSG_GO_TO;
            msg.obj = intent;
            mHandler.sendMessageDelayed(msg, timeDelay);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Milliseconds at which the profile loader was started in onCreate; onLoadFinished subtracts
     * it to size the navigation delay.
     */
    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.firstpage);
        
        // When this launch only brings an existing task to the front, this instance finishes at
        // once and skips all startup work, leaving mIsBindService false.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
          finish();
        } else {
            Intent gattServiceIntent = new Intent(this, BLEService.class);
            gattServiceIntent.setPackage(getPackageName());
            // The flag lets onDestroy unbind only after a bind, since unbinding a connection that
            // was never bound throws IllegalArgumentException.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            mIsBindService = true;
            
            mStartTime = System.currentTimeMillis();
            getLoaderManager().initLoader(0, null, mUserInfoCursorLoader);
            BraceletApplication.getInstance().startUpdateService();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not return from onResume, so the push and preference steps below still run
        // on this pass.
        if (UpdateService.isMustUpgrade()) {
            finish();
        }
        
        // Call this method to set what activity is resumed
        JPushInterface.onResume(this);
        
        // A launch whose resource extra equals the fixed caller identifier stores that identifier
        // plus the caller's age, tokenid and time (-1 or null when absent) and sets the measure
        // flag true. Any other launch writes only the flag as false, leaving earlier values in the
        // file. commit() writes synchronously on the main thread.
        String resource=getIntent().getStringExtra("resource");
        if(!TextUtils.isEmpty(resource) && "com.cdfortis.gophar".equals(resource)){
        	SharedPreferences share=getSharedPreferences("weiwenzhen", MODE_PRIVATE);
        	SharedPreferences.Editor sharedata=share.edit();
        	sharedata.putString("resource", resource);
        	sharedata.putBoolean("isweiwenzhenmeasure", true);
        	sharedata.putInt("age",getIntent().getIntExtra("age",-1));
        	sharedata.putInt("tokenid",getIntent().getIntExtra("tokenid",-1));
        	sharedata.putString("time",getIntent().getStringExtra("time"));
        	sharedata.commit();
        }else{
        	SharedPreferences share=getSharedPreferences("weiwenzhen", MODE_PRIVATE);
        	SharedPreferences.Editor sharedata=share.edit();
        	sharedata.putBoolean("isweiwenzhenmeasure", false);
        	sharedata.commit();
        }
    }
    
    @Override
    protected void onPause() {
        // Call this method to set what activity is paused
        JPushInterface.onPause(this);
        super.onPause();
    }
    
    private void initBTAdapter() {
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	Utility.startBTEnable(this, mBluetoothAdapter, REQUEST_OPEN_BLUETOOTH_CODE);
    }

    @Override
    protected void onDestroy() {
        if (mIsBindService) {
            unbindService(mServiceConnection);
        }
        if (mHandler != null) {
            // Removing the pending MSG_GO_TO keeps a delayed post from starting the next screen
            // after this one is destroyed.
            mHandler.removeMessages(MSG_GO_TO);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Called from the handler with the Intent built in onLoadFinished; finishing removes this
     * launch screen so Back does not return to it.
     */
    public void goTo(Intent intent) {
        startActivity(intent);
        finish();
    }
    
    public void autoLoginKiiCloud() {
    	// With no network the login is skipped and not retried.
    	if (!Utility.isNetworkAvailable(this)) {
    		return;
    	}
    	// The thread reads mUserName and mPassword when it runs, after onLoadFinished has set
    	// them; the login result code is only logged and nothing waits on it.
    	new Thread("KiiCloudAutoLoginThread") {
			@Override
			public void run() {
				int result = KiiCloudUtils.login(mUserName, mPassword);
				LogApp.Logi(TAG, "Login kiiCloud result:" + result);
			}
		}.start();
    }
}
