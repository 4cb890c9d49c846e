/*
 * Shows the outcome of a simple heart-rate measurement whose rate and ECG samples arrive as intent
 * extras. onCreate hands one ThreadPoolTask to a single-thread pool. The task reads the profile
 * age off the main thread. Then, only if ECG data was passed, it posts a good or fail message to
 * mHandler. mHandler updates the views on the main thread and, for a good result, stores the rate
 * as "default_bpm", the value the rest-heart-rate screen loads on resume.
 */
package com.melrolia.smartbracelet.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melrolia.cwtlib.ECGLibHandler;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleMeasureResultActivity extends FlingActivity{
	private static final int SIMPLE_MEASURE_GOOD = 0;
	private static final int SIMPLE_MEASURE_FAIL = 1;
	private TextView mMeasureResult;
	private TextView mMeasureComplete;
	private TextView mBMPText;
	private int mBMP;
	private int mAge;
	private ECGLibHandler mECGLibHandler = null;
	private ThreadPoolExecutor mProducerPool;
	public static final String SIMPLE_MEASURE_ECG_RAW_DATA_KEY = "simple_measure_ecg_raw_data_key";
	private ArrayList<Integer> mSectionEcgData;


	/**
	 * Created during field initialisation on the main thread, so its messages run on the main
	 * looper, where view updates are allowed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
				case SIMPLE_MEASURE_GOOD:
					getMeasureResult(SIMPLE_MEASURE_GOOD);
					break;
				case SIMPLE_MEASURE_FAIL:
					getMeasureResult(SIMPLE_MEASURE_FAIL);
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_measure_result);
		mLeft.setImageResource(R.drawable.ic_menu_back);
		mRight.setVisibility(View.GONE);
		Intent simpleIntent = getIntent();
		
		mBMPText = (TextView) findViewById(R.id.simple_measure_result_bpm);
		mMeasureResult = (TextView) findViewById(R.id.measure_result);
		mMeasureComplete = (TextView) findViewById(R.id.measure_complete);
		// Falls back to 80 when the extra is missing.
		mBMP = simpleIntent.getIntExtra(
				"SimpleMeasureHeartRate", 80);
		mSectionEcgData = simpleIntent.getIntegerArrayListExtra(SIMPLE_MEASURE_ECG_RAW_DATA_KEY);
		
		mECGLibHandler = new ECGLibHandler();
		// Uses one worker, a queue of three, and drops the oldest queued task when the queue is
		// full. Only one task is ever submitted, so these limits are never reached.
		mProducerPool = new ThreadPoolExecutor(1, 1, 0L,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3),
				new ThreadPoolExecutor.DiscardOldestPolicy());
		mProducerPool.execute(new ThreadPoolTask());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown only stops new tasks from being accepted; it does not interrupt a task that is
		// already running.
		mProducerPool.shutdown();
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);

		switch (v.getId()) {
		case R.id.left:
			onClickLeft();
			break;

		case R.id.continue_button:
                        finish();
			break;

		default:
			break;

		}
	}
	
    private void getInfo() {

		final String WME_PROJECTION[] = new String[] {
				"name", // 0
				"gender",// 1
				"birthday"
		};

		Cursor profileCursor = getApplicationContext().getContentResolver()
				.query(BraceletInfo.Profile.CONTENT_URI, WME_PROJECTION, null,
						null, null);

		if (profileCursor != null && profileCursor.getCount() > 0) {
			for (int i = 0; i < profileCursor.getCount(); i++) {
				profileCursor.moveToPosition(i);
				// With several profile rows, the loop keeps the age from the last row. Negative
				// ages from Utility.getAge are clamped to 0.
				mAge = Math.max(
						Utility.getAge(profileCursor.getString(2)), 0);

			}
		}
		if (profileCursor != null) {
			profileCursor.close();
		}

	}

	private void getMeasureResult(int result){
		if(result == SIMPLE_MEASURE_GOOD){
			mMeasureResult.setText(R.string.simple_measure_result_good);
			mMeasureComplete.setText(R.string.simple_measure_complete);
			mBMPText.setText(String.valueOf(mBMP));
			Utility.setSharedPreferenceValue(mContext,
					"default_bpm", mBMP);
		}else{
			mMeasureResult.setText(R.string.simple_measure_result_fail);
			mMeasureComplete.setText(R.string.simple_measure_complete_fail);
			// On failure, the stored default rate is left unchanged.
			mBMPText.setText("--");
		}
	}
	
	public class ThreadPoolTask implements Runnable,Serializable{

		@Override
		public void run() {
		    getInfo();
			if(null != mSectionEcgData){
				// Utility.isMeasureFailed decides the outcome, not the passed samples. The samples
				// only decide whether any result is shown; without them the views keep their
				// layout text.
				if(Utility.isMeasureFailed()){
					mHandler.sendEmptyMessage(SIMPLE_MEASURE_FAIL);
				}else{
					mHandler.sendEmptyMessage(SIMPLE_MEASURE_GOOD);
				}
			}
		}
	}
}
