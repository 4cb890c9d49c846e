/*
 * Success step after a PWV calibration whose single button starts the next measurement and closes
 * the host. If the isweiwenzhenmeasure flag in the "weiwenzhen" preferences is set, it starts a
 * guest measurement with the saved age and gender 1. Otherwise, if the host reports a guest
 * measurement, it passes on the host's guest info; if neither applies, nothing is started. In
 * every case the host activity is finished.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrolia.smartbracelet.activity.PWVCalibrationResultActivity;
import com.melrolia.smartbracelet.activity.PracticeMeasurePrepareActivity;
import com.melrolia.smartbracelet.entity.UserInfo;
import com.jallania.WMe2.R;

public class CalibrationMeasureResultSuccess extends CommonFragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calibration_measure_result_success_layout, null);
		Button nextBt = (Button)view.findViewById(R.id.calibration_result_success_start_btn);
		nextBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host must be an attached PWVCalibrationResultActivity, because it is cast
				// and then used directly.
				PWVCalibrationResultActivity activity = (PWVCalibrationResultActivity) getActivity();
				SharedPreferences sharedata = 
						activity.getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
				boolean isweiwenzhenmeasure = sharedata.getBoolean("isweiwenzhenmeasure", false);
				if (isweiwenzhenmeasure) {
					// Age arrives as -1 when no age is stored.
					startMeasurePrepareActivity(sharedata.getInt("age", -1));
				} else if (activity.getIsGuestMeasure()) {
					startGuestMeasurePrepareActivity();
				}
				activity.finish();
			}
		});
		return view;
	}
	private void startMeasurePrepareActivity(int age) {
		// Builds a guest UserInfo with the saved age and gender 1 and starts the preparation
		// screen in measure mode. It does nothing if the fragment has no activity.
		Activity activity = getActivity();
		if (activity != null) {
			Bundle bundle = new Bundle();
			UserInfo info = new UserInfo();
			info.setAge(age);
			info.setGender(1);
			bundle.putBoolean("isGuest", true);
			bundle.putParcelable("userInfo", info);
			bundle.putString("key_practice_measure_type", "measure");
			Intent intent = new Intent(getActivity(), PracticeMeasurePrepareActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	private void startGuestMeasurePrepareActivity() {
		// Passes the host's guest info unchanged, with measure mode and isGuest set to true.
		// Unlike the try-again path on the failure screen, it sets no PWV flags.
		PWVCalibrationResultActivity activity = (PWVCalibrationResultActivity) getActivity();
		if (activity != null) {
			Bundle bundle = new Bundle();
			bundle.putString("key_practice_measure_type", "measure");
			bundle.putBoolean("isGuest", true);
			bundle.putParcelable("userInfo", activity.getGuestInfo());
			Intent intent = new Intent(activity,PracticeMeasurePrepareActivity.class);  
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
}
