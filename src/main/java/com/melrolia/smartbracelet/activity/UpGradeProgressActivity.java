/*
 * Shows the progress of an over-the-air firmware update, driven by broadcasts with the action
 * "intent.action.ota.update.progress" whose float extra holds a percentage. The receiver is
 * registered in onCreate and unregistered in onDestroy. mIsUpgradeRegReceiver guards unregistering
 * so it happens at most once. A screen-dim wake lock is taken on resume and released only on
 * destroy, and the back key is swallowed. Together these keep the screen lit and open until a
 * broadcast reports completion or failure.
 */
package com.melrolia.smartbracelet.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.OTAAnimationView;
import com.jallania.WMe2.R;

public class UpGradeProgressActivity extends BaseActivity {
	private static final String TAG = "WME&UpGradeProgressActivity";
	private ImageView image = null;
	private TextView tip = null;
	private ProgressBar progressBar = null;
	private TextView progressNum = null;
	private boolean mIsUpgradeRegReceiver = false;
	OTAAnimationView upgradeView = null;
	private Context mContext;
	PowerManager.WakeLock mWakeLock;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.dialog_ota_update_progress);
		this.image = (ImageView) findViewById(R.id.ota_image);
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ota_screen);
		Matrix matrix = new Matrix();
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Scales the image to a fifth in each dimension, so 1000×500 px becomes 200×100. Filtering
		// is enabled for a smoother result.
		matrix.postScale(0.2f, 0.2f); // Adjust size
		Bitmap newbmp = Bitmap.createBitmap(bm, 0, 0, width, height,matrix, true);
		image.setImageBitmap(newbmp);
		
		upgradeView = (OTAAnimationView)findViewById(R.id.ota_upgrade_view);
		this.tip = (TextView) findViewById(R.id.ota_tip);
		this.progressBar = (ProgressBar) findViewById(R.id.ota_progress);
		this.progressNum = (TextView) findViewById(R.id.progress_num);

		regUpgradeReveiver();
	}

	/** Reveiver for OTA Update **/
	private void regUpgradeReveiver() {
		IntentFilter filter = new IntentFilter(
				"intent.action.ota.update.progress");
		registerReceiver(mUpgradeReveiver, filter);
		mIsUpgradeRegReceiver = true;
	}

	private void unRegUpgradeReveiver() {
		if (mIsUpgradeRegReceiver) {
			unregisterReceiver(mUpgradeReveiver);
			mIsUpgradeRegReceiver = false;
		}
	}

	private BroadcastReceiver mUpgradeReveiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			float percentRead = intent.getFloatExtra("bundle_ota_upgrade_progress", 0);
			// -1 counts as failure and anything at or above 100 as done; both close the screen. A
			// broadcast without the extra reads as 0 and just updates the progress.
			if (percentRead == -1 || percentRead >= 100) {
				finish();
			} else {
				// The bar gets the truncated integer, so 42.7 shows as 42, while the label formats
				// the full float with Utility.formatString1.
				progressBar.setProgress((int)percentRead);
				progressNum.setText(Utility.formatString1(percentRead)+"%");
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		accquireWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		releaseWakeLock();
		unRegUpgradeReveiver();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Because back is consumed, the screen can close only through a progress broadcast.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
    public void accquireWakeLock() {
        if(mWakeLock == null)
        {
            PowerManager pm = (PowerManager) BraceletApplication.getInstance().getSystemService(Context.POWER_SERVICE); 
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        }
        // Wake locks are reference-counted by default. Checking isHeld stops repeated resumes from
        // stacking acquisitions, so at most one hold is taken.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }
    
    public void releaseWakeLock() {
        if(mWakeLock == null)
        {
            PowerManager pm = (PowerManager) BraceletApplication.getInstance().getSystemService(Context.POWER_SERVICE); 
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        }
        // Creates the lock here too if it was never created. The single release matches the single
        // hold that accquireWakeLock allows.
        mWakeLock.release();
    }

}
