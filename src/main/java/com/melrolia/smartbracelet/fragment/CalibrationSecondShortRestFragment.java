/*
 * Runs a 15-second rest countdown before the Next button is enabled. A daemon Timer ticks once a
 * second after a one-second delay, and each tick posts a message to mHandle so the count and views
 * change on the handler's thread; once the count reaches zero, the next tick cancels the timer.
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

public class CalibrationSecondShortRestFragment extends CommonFragment{

	private Button mNextBt;
	private TextView mCountText;
	private int mCount = 15;
	private Timer mTimer;
	
	private Handler mHandle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is a tick: starting from 15, the fifteenth tick shows 0 and enables Next,
			// about 15 seconds after onCreateView.
			if(msg.what == 0){
				mCount--;
				mCountText.setText(String.valueOf(mCount));
				if(mCount == 0){
					mNextBt.setEnabled(true);
				}
			}else if(msg.what == 1){
				cancelTask();
			}
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.calibration_secondshortrest_layout, null);
		mNextBt = (Button)view.findViewById(R.id.calibration_second_short_rest_next_btn);
		mCountText = (TextView)view.findViewById(R.id.calibration_second_short_rest_countdown_text);
		mCountText.setText(String.valueOf(mCount));
		mNextBt.setEnabled(false);
		mNextBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PWVCalibrationActivity)getActivity()).goToNextFragment();
			}
		});
		mTimer = new Timer(true);
		mTimer.schedule(mTask, 1000,1000);
		return view;
	}
	
	 TimerTask mTask = new TimerTask(){
	        public void run() {
	        	if(mCount > 0){
	        		mHandle.sendEmptyMessage(0);
	        	}else{
	        		mHandle.sendEmptyMessage(1);
	        	}
	        }                                   
	    };
	    
	    private void cancelTask(){
	    	if(mTimer != null){
	    		mTimer.cancel();
	    	}
	    	if(mTask != null){
	    		mTask.cancel();
	    	}
	    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here stops further ticks when the user leaves before the countdown finishes.
		cancelTask();
	}
}
