/*
 * Calibration step in which the user types a systolic and a diastolic pressure reading. Pressing
 * next runs validation. If it passes, the values are saved through the host under the
 * first-measure preference keys and the host moves to its next step; if it fails, the host shows
 * an alert. Every host call casts getActivity(), so the host must be a PWVCalibrationActivity.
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

public class CalibrationFirstMeasureFragment extends CommonFragment{
	private EditText mSpEdit;
	private EditText mDpEdit;
	/**
	 * These hold the last values that passed validation. checkSpAndDp is the only place that
	 * updates them.
	 */
	private int mSp = 0;
	private int mDp = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calibration_firstmeasure_layout, null);
		Button nextBt = (Button)view.findViewById(R.id.calibration_firstmeasure_next_btn);
		mSpEdit = (EditText) view.findViewById(R.id.calibration_firstmeasure_sp_text);
		mDpEdit = (EditText) view.findViewById(R.id.calibration_firstmeasure_dp_text);
		nextBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Validation has to run before the save, because it is what copies the typed
				// numbers into mSp and mDp.
				if (checkSpAndDp()) {
					((PWVCalibrationActivity)getActivity()).saveSpAnDp("perference_pwv_first_measure_sp", 
							"perference_pwv_first_measure_dp", mSp, mDp);
					((PWVCalibrationActivity)getActivity()).goToNextFragment();
				} else {
					((PWVCalibrationActivity)getActivity()).showAlertDialog(
							getString(R.string.PWV_calibration_measure_dialog_message_text));
				}
			}
		});
		return view;
	}
	
	// Accepts systolic 80..220 and diastolic 40..150
	private boolean checkSpAndDp() {
		boolean isValid = false;
		if (mSpEdit != null && mDpEdit != null) {
			// Empty or non-numeric text makes Integer.valueOf throw. The exception is caught and
			// the method returns false. For example, sp 120 with dp 80 passes, while sp 230 or dp
			// 35 fails.
			try {
				int sp = Integer.valueOf(mSpEdit.getText().toString());
				int dp = Integer.valueOf(mDpEdit.getText().toString());
				// The bounds are inclusive, so 80 and 220 are accepted for sp and 40 and 150 for
				// dp.
				if (sp > 220 || sp < 80 || dp > 150 || dp < 40) {
					
				} else {
					isValid = true;
					mSp = sp;
					mDp = dp;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isValid;
	}
}
