/*
 * Runs a calibration wizard that shows a fixed sequence of fragments, one at a time, in a single
 * container and then hands off to PracticeMeasurePrepareActivity. mCurrentPage records which page
 * is shown, and goToNextFragment moves forward one page. Each step is committed through the same
 * container, reusing a tagged fragment if one exists. Three sp/dp readings stored with saveSpAnDp
 * are averaged by calcAVEAndSave into guest or own preference keys, chosen by the isGuest flag
 * read from the launching intent. A boolean in the "weiwenzhen" preferences file decides which
 * extras the hand-off carries and what the back button launches.
 */
package com.melrolia.smartbracelet.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melrolia.smartbracelet.entity.UserInfo;
import com.melrolia.smartbracelet.fragment.CalibrationFirstMeasureFragment;
import com.melrolia.smartbracelet.fragment.CalibrationFirstShortRestFragment;
import com.melrolia.smartbracelet.fragment.CalibrationPrepareFragment;
import com.melrolia.smartbracelet.fragment.CalibrationReferenceDataFragment;
import com.melrolia.smartbracelet.fragment.CalibrationSecondMeasureFragment;
import com.melrolia.smartbracelet.fragment.CalibrationSecondShortRestFragment;
import com.melrolia.smartbracelet.fragment.CalibrationThirdMeasureFragment;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

public class PWVCalibrationActivity extends CustomActionBarActivity {
	
	/**
	 * goToNextFragment adds one to this index, so the page constants below must stay consecutive
	 * from PREPARE_PAGE to START_MEASURE for each step to be reached in order.
	 */
	private int mCurrentPage = 0;
	private final int PREPARE_PAGE = 0;
	private final int REFERENCE_DATA_PAGE = 1;
	private final int FIRST_MEASURE_PAGE = 2;
	private final int FIRST_SHORT_REST = 3;
	private final int SECOND_MEASURE_PAGE = 4;
	private final int SECOND_SHORT_REST = 5;
	private final int THIRD_MEASURE_PAGE = 6;
	/**
	 * No fragment belongs to this index; reaching it leaves the wizard for another activity.
	 */
	private final int START_MEASURE = 7;
	/**
	 * Kept so that showAlertDialog can tell whether a dialog is still on screen.
	 */
	private AlertDialog mDialog = null;
	/**
	 * Read from the launching intent; it picks the extras forwarded in startMeasurePrepareActivity
	 * and the keys written in calcAVEAndSave.
	 */
	private boolean isGuest = false;
	/**
	 * Stays null unless the intent's "isGuest" extra is true.
	 */
	private UserInfo mGuestInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout supplies R.id.single_fragment, the container that every show method
		// replaces.
		setContentView(R.layout.fragment_stack);
		
		Intent intent = getIntent();
		if(intent != null){
			isGuest = intent.getBooleanExtra("isGuest", false);
			if(isGuest){
				mGuestInfo = (UserInfo) intent.getParcelableExtra("userInfo");
			}
		}
		Log.i("dev_user", "isGuest : " + isGuest);
		
		
		// mLeft, mRight and mTitle come from CustomActionBarActivity; onClickLeft routes the left
		// button to onBackPressed.
		mLeft.setImageResource(R.drawable.ic_menu_back);
		mRight.setVisibility(View.GONE);
		mTitle.setText(R.string.PWV_calibration_title_name);
		
		showPrepareFragment();
	}
	
	/**
	 * Worked example: with mCurrentPage at FIRST_SHORT_REST (3), nextPage is 4 and the second
	 * measure fragment is shown. From THIRD_MEASURE_PAGE (6), nextPage is 7 and the wizard leaves
	 * for the prepare activity.
	 */
	public void goToNextFragment(){
		// each show method updates mCurrentPage itself
		int nextPage = mCurrentPage + 1;
		switch(nextPage){
		case PREPARE_PAGE:
			showPrepareFragment();
			break;
		case REFERENCE_DATA_PAGE:
			showReferenceDataFragment();
			break;
		case FIRST_MEASURE_PAGE:
			showFirstMeasureFragment();
			break;
		case FIRST_SHORT_REST:
			showFirstShortRestFragment();
			break;
		case SECOND_MEASURE_PAGE:
			showSecondMeasureFragment();
			break;
		case SECOND_SHORT_REST:
			showSecondShortRestFragment();
			break;
		case THIRD_MEASURE_PAGE:
			showThirdMeasureFragment();
			break;
		case START_MEASURE:
			// When the flag is set, the stored age is used, with -1 if it is missing. A new guest
			// UserInfo is built from it, and mGuestInfo is not used.
			SharedPreferences sharedata = this.getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
			boolean isweiwenzhenmeasure = sharedata.getBoolean("isweiwenzhenmeasure", false);
			if(isweiwenzhenmeasure){
				enterCalibrationMeasure(sharedata.getInt("age", -1));
			}else{
				startMeasurePrepareActivity();
			}
			break;
		}
	}
	
	private void showPrepareFragment(){
		// A fragment found under the tag is reused; otherwise a new one is made. The same tag is
		// passed to replace so that later lookups find it. Every show method follows this pattern
		// with its own tag.
		Fragment newFragment = getFragmentManager().findFragmentByTag("CalibrationPrepareFragment");
		if(newFragment == null){
			newFragment = new CalibrationPrepareFragment();
		}
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.single_fragment,
				newFragment,
				"CalibrationPrepareFragment")
		.commit();
		
		// commit() runs the transaction later, so the page index changes before the fragment is
		// actually displayed.
		mCurrentPage = PREPARE_PAGE;
	}
	
	private void showReferenceDataFragment(){
		Fragment newFragment = getFragmentManager().findFragmentByTag("CalibrationReferenceDataFragment");
		if(newFragment == null){
			newFragment = new CalibrationReferenceDataFragment();
		}
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.single_fragment,
				newFragment,
				"CalibrationReferenceDataFragment")
		.commit();
		
		mCurrentPage = REFERENCE_DATA_PAGE;
	}
	
	private void showFirstMeasureFragment(){
		Fragment newFragment = getFragmentManager().findFragmentByTag("CalibrationFirstMeasureFragment");
		if(newFragment == null){
			newFragment = new CalibrationFirstMeasureFragment();
		}
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.single_fragment,
				newFragment,
				"CalibrationFirstMeasureFragment")
		.commit();
		
		mCurrentPage = FIRST_MEASURE_PAGE;
	}
	
	private void showFirstShortRestFragment(){
		Fragment newFragment = getFragmentManager().findFragmentByTag("CalibrationFirstShortRestFragment");
		if(newFragment == null){
			newFragment = new CalibrationFirstShortRestFragment();
		}
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.single_fragment,
				newFragment,
				"CalibrationFirstShortRestFragment")
		.commit();
		
		mCurrentPage = FIRST_SHORT_REST;
	}
	
	private void showSecondMeasureFragment(){
		Fragment newFragment = getFragmentManager().findFragmentByTag("CalibrationSecondMeasureFragment");
		if(newFragment == null){
			newFragment = new CalibrationSecondMeasureFragment();
		}
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.single_fragment,
				newFragment,
				"CalibrationSecondMeasureFragment")
		.commit();
		
		mCurrentPage = SECOND_MEASURE_PAGE;
	}
	
	private void showSecondShortRestFragment(){
		Fragment newFragment = getFragmentManager().findFragmentByTag("CalibrationSecondShortRestFragment");
		if(newFragment == null){
			newFragment = new CalibrationSecondShortRestFragment();
		}
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.single_fragment,
				newFragment,
				"CalibrationSecondShortRestFragment")
		.commit();
		
		mCurrentPage = SECOND_SHORT_REST;
	}
	
	private void showThirdMeasureFragment(){
		Fragment newFragment = getFragmentManager().findFragmentByTag("CalibrationThirdMeasureFragment");
		if(newFragment == null){
			newFragment = new CalibrationThirdMeasureFragment();
		}
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.single_fragment,
				newFragment,
				"CalibrationThirdMeasureFragment")
		.commit();
		
		mCurrentPage = THIRD_MEASURE_PAGE;
	}
	
	private void startMeasurePrepareActivity(){
		Bundle bundle = new Bundle();
		
		// The three extras below are also set in enterCalibrationMeasure, so both hand-offs from
		// the last page open the activity in the same mode.
		bundle.putBoolean("isPWVToMeasure", true);
		bundle.putBoolean("need_show_pwv_measure_button", false);
		bundle.putString("key_practice_measure_type", "measure");
		
		// Guest data is forwarded only for a guest session; otherwise the next activity gets no
		// "userInfo" extra.
		if(isGuest){
			bundle.putBoolean("isGuest", true);
			bundle.putParcelable("userInfo", mGuestInfo);
		}
		
		Intent intent = new Intent(this, PracticeMeasurePrepareActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
		// Finishing removes the wizard, so going back from the next activity does not return here.
		finish();
	}
	
	public void showAlertDialog(String message){
		// A new dialog is built only when none exists or the last one has closed; a call made
		// while a dialog is visible drops its message.
		if(mDialog == null || !mDialog.isShowing()){
			View messageView = LayoutInflater.from(this).inflate(R.layout.calibration_measure_result_dialog_message_layout, null);
			TextView messageText = (TextView)messageView.findViewById(R.id.calibration_measure_result_dialog_message_text);
			messageText.setText(message);
			
			// Because setCancelable(false) is set, only the button can close this dialog.
			mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
			.setView(messageView)
			.setNegativeButton(getResources().getString(R.string.PWV_calibration_measure_dialog_bt_text),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mDialog.cancel();
						}
					})
			.setCancelable(false)
			.show();
		}
	}
	
	/**
	 * Callers must use the first/second/third measure key names, because calcAVEAndSave reads only
	 * those six keys.
	 */
	public void saveSpAnDp(String spKey, String dpKey, int spValue, int dpValue){
		Utility.setSharedPreferenceValue(this, spKey, spValue);
		Utility.setSharedPreferenceValue(this, dpKey, dpValue);
	}
	
	public void calcAVEAndSave(){
		int firstSp = Utility.getSharedPreferenceValue(this, "perference_pwv_first_measure_sp", 0);
		int secondSp = Utility.getSharedPreferenceValue(this, "perference_pwv_second_measure_sp", 0);
		int thirdSp = Utility.getSharedPreferenceValue(this, "perference_pwv_third_measure_sp", 0);
		// Integer division truncates: readings 120, 121 and 121 sum to 362, and 362 / 3 gives 120.
		// A reading that was never saved counts as 0 and lowers the average.
		int spAVE = (int)((firstSp + secondSp + thirdSp) / 3);
		
		int firstDp = Utility.getSharedPreferenceValue(this, "perference_pwv_first_measure_dp", 0);
		int secondDp = Utility.getSharedPreferenceValue(this, "perference_pwv_second_measure_dp", 0);
		int thirdDp = Utility.getSharedPreferenceValue(this, "perference_pwv_third_measure_dp", 0);
		int dpAVE = (int)((firstDp + secondDp + thirdDp) / 3);
		
		// Guest and own averages go to separate keys, so a guest calibration leaves the account's
		// stored averages unchanged.
		if(isGuest){
			Utility.setSharedPreferenceValue(this, "perference_pwv_guest_measure_sp_ave", spAVE);
			Utility.setSharedPreferenceValue(this, "perference_pwv_guest_measure_dp_ave", dpAVE);
		}else{
			Utility.setSharedPreferenceValue(this, "perference_pwv_measure_sp_ave", spAVE);
			Utility.setSharedPreferenceValue(this, "perference_pwv_measure_dp_ave", dpAVE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// With the flag set, back launches the measurement for a guest built from the stored age;
		// in either case the activity then finishes.
		SharedPreferences sharedata = this.getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
		boolean isweiwenzhenmeasure = sharedata.getBoolean("isweiwenzhenmeasure", false);
		if(isweiwenzhenmeasure){
			enterMeasure(sharedata.getInt("age", -1));
		}
		finish();
	}
	
	@Override
	public void onClickLeft() {
		onBackPressed();
	}
	
	/**
	 * Unlike enterCalibrationMeasure, this method omits "isPWVToMeasure" and
	 * "need_show_pwv_measure_button" and does not finish; onBackPressed finishes after calling it.
	 * Gender is always set to 1.
	 */
	private void enterMeasure(int age) {

		Log.i("BaseActivity", "enterMeasure");
		Intent intent = new Intent(PWVCalibrationActivity.this, PracticeMeasurePrepareActivity.class);
		UserInfo mGuestPersonInfo = new UserInfo();
		mGuestPersonInfo.setAge(age);
		mGuestPersonInfo.setGender(1);
		Bundle newbundle = new Bundle();
		newbundle.putBoolean("isGuest", true);
		newbundle.putParcelable("userInfo", mGuestPersonInfo);
		newbundle.putString("key_practice_measure_type", "measure");
		
		intent.putExtras(newbundle);
		startActivity(intent);

	}
	/**
	 * Builds a guest UserInfo from the given age with gender fixed at 1. Unlike
	 * startMeasurePrepareActivity, it always marks the session as a guest, whatever isGuest holds.
	 */
	private void enterCalibrationMeasure(int age) {

		Log.i("BaseActivity", "enterMeasure");
		Intent intent = new Intent(PWVCalibrationActivity.this, PracticeMeasurePrepareActivity.class);
		UserInfo mGuestPersonInfo = new UserInfo();
		mGuestPersonInfo.setAge(age);
		mGuestPersonInfo.setGender(1);
		Bundle newbundle = new Bundle();
		newbundle.putBoolean("isPWVToMeasure", true);
		newbundle.putBoolean("need_show_pwv_measure_button", false);
		newbundle.putBoolean("isGuest", true);
		newbundle.putParcelable("userInfo", mGuestPersonInfo);
		newbundle.putString("key_practice_measure_type", "measure");
		
		intent.putExtras(newbundle);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Lets other code read the guest flag taken from the launching intent.
	 */
	public boolean getIsGuestMeasure(){
		return isGuest;
	}

}
