/*
 * Collects the third systolic and diastolic pair in the PWV calibration flow, with the same checks
 * as the second-measure screen. A valid pair is saved under the third-measure keys, the host's
 * calcAVEAndSave is called, and only then does the flow advance; an invalid pair shows the host's
 * alert and keeps the screen.
 */
package com.melrolia.smartbracelet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.melrolia.smartbracelet.activity.PWVCalibrationActivity;
import com.jallania.WMe2.R;

public class CalibrationThirdMeasureFragment extends CommonFragment{

	/**
	 * Hold the last accepted pair, written only when both range checks pass.
	 */
	private int mSp = 0;
	private int mDp = 0;
	private EditText mSpEdit;
	private EditText mDpEdit;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calibration_thirdmeasure_layout, null);
		Button nextBt = (Button)view.findViewById(R.id.calibration_thirdmeasure_next_btn);
		mSpEdit = (EditText)view.findViewById(R.id.calibration_thirdmeasure_sp_text);
		mDpEdit = (EditText)view.findViewById(R.id.calibration_thirdmeasure_dp_text);
		nextBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(checkSpAndDp()){
					((PWVCalibrationActivity)getActivity()).
					saveSpAnDp("perference_pwv_third_measure_sp", "perference_pwv_third_measure_dp", mSp, mDp);
					((PWVCalibrationActivity)getActivity()).calcAVEAndSave();
					((PWVCalibrationActivity)getActivity()).goToNextFragment();
				}else{
					((PWVCalibrationActivity)getActivity()).showAlertDialog(getString(R.string.PWV_calibration_measure_dialog_message_text));
				}
				
			}
		});
		return view;

	}
	
	// Accepts systolic 80-220 and diastolic 40-150.
	private boolean checkSpAndDp(){
		// Both values must parse and lie inside the inclusive ranges; empty or non-numeric text
		// throws inside Integer.valueOf, is caught, and yields false, e.g. 221/90 fails while
		// 220/90 passes.
		boolean ret = false;
		if(mSpEdit != null && mDpEdit != null){
			try {
				int sp = Integer.valueOf(mSpEdit.getText().toString());
				int dp = Integer.valueOf(mDpEdit.getText().toString());
				if(sp <= 220 && sp >= 80 && dp <= 150 && dp >= 40){
					mSp = sp;
					mDp = dp;
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	

}
