/*
 * Lets the user pick an alarm time and the weekdays it repeats on, and saves both to shared
 * preferences when Save is tapped. onCreate builds the custom action bar and wires seven day
 * toggles, loading each toggle's saved state into the shared
 * Constants.mAlarmWeekButtonCheckedState array. onCheckedChanged keeps that array current as
 * toggles change. onResume restores the saved hour and minute into the time picker, and
 * onTimeChanged tracks later edits in the current-time fields. Save writes the time, the day flags
 * and a readable day summary, while Back leaves without writing anything.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.Toolbar;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.util.Constants;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

public class AlarmSetActivity extends BaseActivity implements
		TimePicker.OnTimeChangedListener, CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	public static TimePicker mAlarmTimePicker = null;
	private Context mContext;
	private LinearLayout mWeekGroupOne;
	private LinearLayout mWeekGroupTwo;

	private static final int mAlarmWeekByDayButtonCount = 7;
	/**
	 * Index 0 to 6 lines up with the week_button_array labels, the Constants.mAlarmWeekButtonTag
	 * keys and the shared checked-state array.
	 */
	private ToggleButton[] mAlarmWeekByDayButtons = new ToggleButton[mAlarmWeekByDayButtonCount];
	private String[] mAlarmWeekByDayButtonsString;

	/**
	 * This is the time the Save button writes. onResume seeds it, and after that only
	 * onTimeChanged updates it.
	 */
	public int mTimePickerCurHour;
	public int mTimePickerCurMinute;

	public static int mTimePickerInitHour;
	public static int mTimePickerInitMinute;
	public static int mScreenHeight;

	public ImageView mLeft;
	public TextView mTitle, mRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();

		mScreenHeight = display.getHeight();
		setContentView(R.layout.alarm_set_layout);
		View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_custom_level, null);
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// On API 21 and later, when the custom view's parent is a framework Toolbar, its content
		// insets are zeroed so the custom bar spans the full width. Any exception, such as a
		// parent of another type, is ignored and the default insets stay.
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				Toolbar toolbar = (Toolbar)mCustomView.getParent();
				toolbar.setContentInsetsAbsolute(0, 0);
			} catch (Exception e) {
			
			}
		}
		mLeft = (ImageView) mCustomView.findViewById(R.id.left);
		mTitle = (TextView) mCustomView.findViewById(R.id.middle);
		mRight = (TextView) mCustomView.findViewById(R.id.right);
		mLeft.setImageResource(R.drawable.ic_menu_back);
        mTitle.setText(R.string.alarm);
		mRight.setText(R.string.custom_level_save);
		
		if (mLeft != null) {
			mLeft.setOnClickListener(this);
		}
		if (mRight != null) {
			mRight.setOnClickListener(this);
		}
		
		mAlarmWeekByDayButtonsString = getResources().getStringArray(R.array.week_button_array);
		TextView setWeekRepeat = (TextView) findViewById(R.id.week_repeat);
		setWeekRepeat.setVisibility(View.VISIBLE);
		int weekButtonStringCount = 0;
		mWeekGroupOne = (LinearLayout) findViewById(R.id.weekGroupOne);
		mWeekGroupTwo = (LinearLayout) findViewById(R.id.weekGroupTwo);
		// Group one must hold at least seven children. Its first four become buttons 0 to 3, and
		// children 4 to 6 are hidden.
		for(int index = 0; index < mAlarmWeekByDayButtonCount; index++){
			if (index >= 4) {
				mWeekGroupOne.getChildAt(index).setVisibility(View.GONE);
			} else {
				mAlarmWeekByDayButtons[weekButtonStringCount] = (ToggleButton) mWeekGroupOne.getChildAt(index);
				mAlarmWeekByDayButtons[weekButtonStringCount].setTextOff(mAlarmWeekByDayButtonsString[weekButtonStringCount]);   
				mAlarmWeekByDayButtons[weekButtonStringCount].setTextOn(mAlarmWeekByDayButtonsString[weekButtonStringCount]);  
				// Each day starts from its saved preference, with false as the default. The value
				// lands in the shared array that setSeleteWeek later writes back.
				Constants.mAlarmWeekButtonCheckedState[weekButtonStringCount] = Utility.getSharedPreferenceValue(mContext, Constants.mAlarmWeekButtonTag[weekButtonStringCount], false);
				mAlarmWeekByDayButtons[weekButtonStringCount].setChecked(Constants.mAlarmWeekButtonCheckedState[weekButtonStringCount]);
				mAlarmWeekByDayButtons[weekButtonStringCount].setOnCheckedChangeListener(this);
				weekButtonStringCount++;
				// The wrap to 0 only triggers after the seventh button. In this loop the counter
				// ends at 4, so group two carries on from index 4.
				if (weekButtonStringCount >= mAlarmWeekByDayButtonCount) {
					weekButtonStringCount = 0;
				}
			}
		}
		// The first three children of group two become buttons 4, 5 and 6, which completes the
		// seven.
		for(int index = 0; index < 3; index++){
			mAlarmWeekByDayButtons[weekButtonStringCount] = (ToggleButton) mWeekGroupTwo.getChildAt(index);
			mAlarmWeekByDayButtons[weekButtonStringCount].setTextOff(mAlarmWeekByDayButtonsString[weekButtonStringCount]);   
			mAlarmWeekByDayButtons[weekButtonStringCount].setTextOn(mAlarmWeekByDayButtonsString[weekButtonStringCount]);  
			Constants.mAlarmWeekButtonCheckedState[weekButtonStringCount] = Utility.getSharedPreferenceValue(mContext, Constants.mAlarmWeekButtonTag[weekButtonStringCount], false);
			mAlarmWeekByDayButtons[weekButtonStringCount].setChecked(Constants.mAlarmWeekButtonCheckedState[weekButtonStringCount]);
			mAlarmWeekByDayButtons[weekButtonStringCount].setOnCheckedChangeListener(this);
			weekButtonStringCount++;
			if (weekButtonStringCount >= mAlarmWeekByDayButtonCount) {
				weekButtonStringCount = 0;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAlarmTimePicker = (TimePicker) findViewById(R.id.time_picker);
		mAlarmTimePicker.setIs24HourView(false);
		mTimePickerInitHour = mAlarmTimePicker.getCurrentHour();
		mTimePickerInitMinute = mAlarmTimePicker.getCurrentMinute();
		mTimePickerCurHour = mTimePickerInitHour;
		mTimePickerCurMinute = mTimePickerInitMinute;
		// The picker's own current time is passed as the default. A stored -1 in either value also
		// falls back to that time.
		int alarmTimePickerHour = Utility.getSharedPreferenceValue(mContext, "time_picker_hour", mTimePickerCurHour);
		int alarmTimePickerMinute = Utility.getSharedPreferenceValue(mContext, "time_picker_minute", mTimePickerCurMinute);
		if (alarmTimePickerHour == -1 || alarmTimePickerMinute == -1) {
			alarmTimePickerHour = mTimePickerCurHour;
			alarmTimePickerMinute = mTimePickerCurMinute;
		}
		mAlarmTimePicker.setCurrentHour(alarmTimePickerHour);
		mAlarmTimePicker.setCurrentMinute(alarmTimePickerMinute);
		mTimePickerCurHour = alarmTimePickerHour;
		mTimePickerCurMinute = alarmTimePickerMinute;
		// The listener is registered only after the programmatic setCurrentHour and
		// setCurrentMinute calls. That is why the current fields are copied by hand just above.
		mAlarmTimePicker.setOnTimeChangedListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back closes without saving. Toggle changes remain in the shared Constants array but are
		// never written to preferences.
		case R.id.left:
			finish();
			break;
		case R.id.right:
			// The need_to_add_alarm flag and the time are written before setSeleteWeek stores the
			// days and the summary.
			Utility.setSharedPreferenceValue(mContext, "need_to_add_alarm", true);
			Utility.setSharedPreferenceValue(mContext, "time_picker_hour", mTimePickerCurHour);
			Utility.setSharedPreferenceValue(mContext, "time_picker_minute", mTimePickerCurMinute);
			setSeleteWeek();
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Writes each day's state under its tag and stores a summary under alarm_selete_week_string.
	 * For one to six days the summary is the checked labels in week order, joined by commas; seven
	 * days give every_day and none gives no_title. For example, with only days 1 and 3 checked the
	 * count is 2. Day 1 has settedLength 0, which is below 1, so its label gets a trailing comma.
	 * Day 3 has settedLength 1, so it is appended bare, giving "label1,label3".
	 */
	private void setSeleteWeek() {
		String mAlarmDateOfWeekString = "";
		int mAlarmSettedDateCount = 0;
		for (int index = 0; index < 7; index++) {
			if(Constants.mAlarmWeekButtonCheckedState[index]){
				mAlarmSettedDateCount++;
			}
			Utility.setSharedPreferenceValue(mContext,
					Constants.mAlarmWeekButtonTag[index],
					Constants.mAlarmWeekButtonCheckedState[index].booleanValue());
		}
		if (mAlarmSettedDateCount > 0 && mAlarmSettedDateCount < 7) {
			int settedLength = 0;
			for (int index = 0; index < 7; index++) {
				if (Constants.mAlarmWeekButtonCheckedState[index]) {
					if (settedLength < mAlarmSettedDateCount - 1) {
						mAlarmDateOfWeekString += mAlarmWeekByDayButtonsString[index] + ",";
					} else {
						mAlarmDateOfWeekString += mAlarmWeekByDayButtonsString[index];
					}
					settedLength++;
				}
			}
		} else if (mAlarmSettedDateCount == 7) {
			mAlarmDateOfWeekString = getString(R.string.every_day);
		} else {
			mAlarmDateOfWeekString = getString(R.string.no_title);
		}
		Utility.setSharedPreferenceValue(mContext, "alarm_selete_week_string", mAlarmDateOfWeekString);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		mTimePickerCurHour = hourOfDay;
		mTimePickerCurMinute = minute;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		for (int index = 0; index < 7; index++) {
			if (buttonView == mAlarmWeekByDayButtons[index]) {
				mAlarmWeekByDayButtons[index].setChecked(isChecked);
				Constants.mAlarmWeekButtonCheckedState[index] = isChecked;
			}
		}
	}

}
