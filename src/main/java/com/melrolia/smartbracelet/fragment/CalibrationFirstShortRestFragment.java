/*
 * Calibration rest step that counts down from 15 and enables the next button when the count
 * reaches zero. A daemon Timer runs once a second on its own thread and only posts messages. The
 * Handler updates the count and the text, and it stops the timer once the timer reports the count
 * is used up. onDestroy also stops the timer when the fragment is destroyed.
 */
package com.melrolia.smartbracelet.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.smartbracelet.activity.PWVCalibrationActivity;
import com.jallania.WMe2.R;

import java.util.Timer;
import java.util.TimerTask;

public class CalibrationFirstShortRestFragment extends CommonFragment{
	private int mCount = 15;
	private TextView mCountText;
	private Button mNextBt;
	private Timer mTimer;
	private Handler mHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A message with what 0 is one tick. A message with what 1 means the timer has seen
			// the count at zero.
			if (msg.what == 0) {
				mCount--;
				mCountText.setText(String.valueOf(mCount));
				if (mCount == 0) {
					mNextBt.setEnabled(true);
				}
			} else if (msg.what == 1) {
				cancelTask();
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calibration_firstshortrest_layout, null);
		mNextBt = (Button)view.findViewById(R.id.calibration_first_short_rest_next_btn);
		mCountText = (TextView) view.findViewById(R.id.calibration_first_short_rest_countdown_text);
		mCountText.setText(String.valueOf(mCount));
		mNextBt.setEnabled(false);
		mNextBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((PWVCalibrationActivity)getActivity()).goToNextFragment();
			}
		});
		mTimer = new Timer(true);
		// The first run comes after one second and then one each second. With mCount at 15, the
		// button is enabled on the fifteenth tick, and the sixteenth run posts the stop message.
		mTimer.schedule(mTask, 1000, 1000);
		return view;
	}
	
	/**
	 * mTask is created as a field initializer, so it exists before onCreateView schedules it. A
	 * TimerTask can be scheduled only once.
	 */
	TimerTask mTask = new TimerTask(){

		@Override
		public void run() {
			if (mCount > 0) 
				mHandle.sendEmptyMessage(0);
			else
				mHandle.sendEmptyMessage(1);
		}
	};
	
	/**
	 * Cancels both the timer and the task. The null check on mTimer allows this to be called even
	 * if onCreateView never ran.
	 */
	private void cancelTask() {
		if (mTimer != null) 
			mTimer.cancel();
		if (mTask != null) 
			mTask.cancel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTask();
	}
}
