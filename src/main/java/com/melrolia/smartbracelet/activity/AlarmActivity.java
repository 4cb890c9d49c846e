/*
 * Hosts the alarm screen, putting either an add-alarm or show-alarm fragment into the alarm
 * container on each resume according to a stored preference, and lets callers swap in a fresh
 * add-alarm fragment.
 */
package com.melrolia.smartbracelet.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.melrolia.smartbracelet.fragment.AddAlarmFragment;
import com.melrolia.smartbracelet.fragment.ShowAlarmFragment;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

public class AlarmActivity extends ServiceConnectActivity{

	private AddAlarmFragment addAlarmFragment;
	private ShowAlarmFragment showAlarmFragment; 
	private Boolean isShowAlarmItem;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_activity);
	    mLeft.setImageResource(R.drawable.ic_menu_back);	    
	}
	
	protected void onResume(){
		super.onResume();
		// Read on every resume, defaulting to false when unset, so a preference changed elsewhere
		// applies when the screen returns.
		isShowAlarmItem = Utility.getSharedPreferenceValue(this, "need_to_add_alarm", false);
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Replace removes whichever fragment the container held before.
		if(!isShowAlarmItem) {
			addAlarmFragment = new AddAlarmFragment();
			ft.replace(R.id.alarm, addAlarmFragment);
			ft.commit();
		} else {
			showAlarmFragment = new ShowAlarmFragment();
			ft.replace(R.id.alarm, showAlarmFragment);
			ft.commit();
		}
	}

	/**
	 * Expects showAlarmFragment to have been created by onResume's true branch.
	 */
	public void changeFragment(){
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(showAlarmFragment);
		addAlarmFragment = new AddAlarmFragment();
		ft.add(R.id.alarm, addAlarmFragment).commit();
		
	}
}
