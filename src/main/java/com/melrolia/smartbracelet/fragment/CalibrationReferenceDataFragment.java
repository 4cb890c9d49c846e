/*
 * Shows the reference-data screen of the PWV calibration flow; its start button only hands control
 * back to the hosting PWVCalibrationActivity to advance to the next step.
 */
package com.melrolia.smartbracelet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrolia.smartbracelet.activity.PWVCalibrationActivity;
import com.jallania.WMe2.R;

public class CalibrationReferenceDataFragment extends CommonFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.reference_data_layout, null);
		Button nextBt = (Button)view.findViewById(R.id.calibration_reference_data_start_btn);
		// The host must be a PWVCalibrationActivity, since the click handler casts getActivity()
		// to it and any other host throws ClassCastException.
		nextBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PWVCalibrationActivity)getActivity()).goToNextFragment();
			}
		});
		return view;

	}
	
	

}
