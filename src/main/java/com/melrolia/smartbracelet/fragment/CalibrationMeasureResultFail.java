/*
 * Failure step shown after a PWV calibration, with a try-again button and a cancel button. Both
 * read the "weiwenzhen" preferences, and when the isweiwenzhenmeasure flag is set they start a
 * guest measurement with the stored age and gender 1. Try again always opens
 * PracticeMeasurePrepareActivity in measure mode; if the flag is unset, it reuses the host's guest
 * info when the host reports a guest measurement. Cancel opens that activity only when the flag is
 * set. Both buttons end by finishing the host activity.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrolia.smartbracelet.activity.PWVCalibrationResultActivity;
import com.melrolia.smartbracelet.activity.PracticeMeasurePrepareActivity;
import com.melrolia.smartbracelet.entity.UserInfo;
import com.jallania.WMe2.R;

public class CalibrationMeasureResultFail extends CommonFragment{

	private final String TAG = "CalibrationMeasureResultFail";    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calibration_measure_result_fail_layout, null);
		Button tryAgain = (Button) view.findViewById(R.id.calibration_result_fail_tryagain_btn);
		tryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tryAgainEnterMeasure();
			}
		});
		Button cancel = (Button) view.findViewById(R.id.calibration_result_fail_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity() can return null once the fragment is detached, so the cancel path
				// checks before using it.
				Activity activity = getActivity();
				if (activity != null) {
					SharedPreferences sharedata = 
							activity.getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
					boolean isweiwenzhenmeasure = sharedata.getBoolean("isweiwenzhenmeasure", false);
					if (isweiwenzhenmeasure) {
						// Age falls back to -1 when no age was saved, and that value is passed on
						// unchanged.
						startMeasurePrepareActivity(sharedata.getInt("age", -1));
					}
					activity.finish();
				}
			}
		});
		return view;
	}
	
	private void startMeasurePrepareActivity(int age) {
		// Builds a guest UserInfo with the given age and gender fixed at 1, then starts the
		// preparation screen in measure mode. It does nothing if the fragment has no activity.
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
	
	private void tryAgainEnterMeasure() {
		Log.i(TAG, "enterMeasure");
		// The host must be an attached PWVCalibrationResultActivity, because it is cast and then
		// used directly.
		PWVCalibrationResultActivity activity = (PWVCalibrationResultActivity) getActivity();
		Intent intent = new Intent(activity, PracticeMeasurePrepareActivity.class);
		Bundle newbundle = new Bundle();
		// These two flags are set on every try-again, whichever guest branch follows.
		newbundle.putBoolean("isPWVToMeasure", true);
		newbundle.putBoolean("need_show_pwv_measure_button", false);
		newbundle.putString("key_practice_measure_type", "measure");
		SharedPreferences sharedata = activity.getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
		boolean isweiwenzhenmeasure = sharedata.getBoolean("isweiwenzhenmeasure", false);
		// The saved preference is checked first, and only when it is unset is the host's guest
		// state consulted. If neither applies, no isGuest or userInfo extra is sent.
		if (isweiwenzhenmeasure) {
			int age = sharedata.getInt("age", -1);
			UserInfo info = new UserInfo();
			info.setAge(age);
			info.setGender(1);
			newbundle.putBoolean("isGuest", true);
			newbundle.putParcelable("userInfo", info);
		} else if (activity.getIsGuestMeasure()) {
			newbundle.putBoolean("isGuest", true);
			newbundle.putParcelable("userInfo", activity.getGuestInfo());
		}
		intent.putExtras(newbundle);
		startActivity(intent);
		// Finishing after startActivity removes this result screen, so going back does not return
		// to it.
		activity.finish();
	}
	
}
