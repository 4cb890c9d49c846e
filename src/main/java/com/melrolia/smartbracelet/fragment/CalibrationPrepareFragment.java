/*
 * Shows the preparation screen of the PWV calibration flow, whose single button asks the hosting
 * PWVCalibrationActivity to move to the next step.
 */
package com.melrolia.smartbracelet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrolia.smartbracelet.activity.PWVCalibrationActivity;
import com.jallania.WMe2.R;

public class CalibrationPrepareFragment extends CommonFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout parameters are left for the fragment
		// container to supply.
		View view = inflater.inflate(R.layout.calibration_prepare_layout, null);
		Button nextBt = (Button)view.findViewById(R.id.calibration_prepare_next_btn);
		nextBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PWVCalibrationActivity)getActivity()).goToNextFragment();
			}
		});
		return view;

	}
	
	

}
