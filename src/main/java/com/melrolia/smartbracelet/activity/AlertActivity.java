/*
 * Lets the user set an inactivity alert and keeps each value in shared preferences: a duration
 * picked in hours and five-minute steps, a start and end time of day, and the weekdays it repeats.
 * onCreate loads the saved values into the pickers, the labels and the shared weekday array in
 * Constants. Tapping a row reaches onClick, which hides any open panel and slides the matching
 * picker panel up with animToPosition. Picker listeners only update fields; the matching done
 * click formats the labels, writes the preferences, slides the panel back and, when connected with
 * the alert enabled, tells the BLE service. The enable switch is wired in onResume and also seeds
 * missing start and end times with the current time.
 */
package com.melrolia.smartbracelet.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.melrolia.smartbracelet.util.Constants;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.AlertView;
import com.melrolia.smartbracelet.view.InactiveSetView;
import com.jallania.WMe2.R;

import java.util.Calendar;

/**
 * The rows and done buttons get this activity as their click listener; onClick handles them after
 * passing every click to the parent class first.
 */
public class AlertActivity extends ServiceConnectActivity implements CompoundButton.OnCheckedChangeListener,TimePicker.OnTimeChangedListener{
    private AlertView mAlertView;
    private LinearLayout mWeekGroupOne;
    private LinearLayout mWeekGroupTwo;
    private Context mContext;
    private String[] mAlertWeekByDayButtonsString;
    /**
     * Indexed by weekday position 0 to 6, matching the labels in mAlertWeekByDayButtonsString and
     * the shared Constants arrays; positions 0 to 3 sit in mWeekGroupOne and 4 to 6 in
     * mWeekGroupTwo.
     */
    private ToggleButton[] mWeekByDayButtons = new ToggleButton[7];
    /**
     * Values for mCurSelectItem naming the panel last opened; INITIAL_STATE (0) means none yet,
     * which showSelectItem and setAlertTime treat as a special case.
     */
    private int INITIAL_STATE=0;
    private int INACTIVE_TIME=1;
    private int START_TIME=2;
    private int END_TIME=3;
    private int WEEK_SELECT=4;
    private Switch mAlertSwitch;

    private int mCurSelectItem=INITIAL_STATE;
    /**
     * Slide distances in pixels for the panels, set in onCreate from the screen height.
     */
    private int mWeekViewHeight;
    private int mTimeViewHeight;
    private ValueAnimator mSlideAnim;
    private TextView mShowWeek;
    /**
     * mInactiveMin holds minutes as a multiple of five, while the minute picker holds that value
     * divided by five.
     */
    private int mInactiveHour;
    private int mInactiveMin;
    private NumberPicker mHourSpinner;
    private NumberPicker mMinuteSpinner;
    private TextView mInactiveTimeHour;
    private TextView mInactiveTimeMin;
    private String mAlertHourString;
    private String mAlertMinuteString;
    private TextView mStartTimeHour;
    private TextView mStartTimeMinute;
    private TextView mStartTimePeriod;
    private TextView mEndTimeHour;
    private TextView mEndTimePeriod;
    private TextView mEndTimeMinute;
    private TimePicker mAlertTimePicker;
    /**
     * onTimeChanged overwrites both pairs together, so the picker's latest time sits in the start
     * and end fields alike until a done click formats the side matching mCurSelectItem.
     */
    private int mAlertStartTimeCurHour;
    private int mAlertStartTimeCurMin;
    private int mAlertEndTimeCurHour;
    private int mAlertEndTimeCurMin;
    /**
     * Static: the time the TimePicker showed when the activity was created, used as the fallback
     * for start and end preferences that were never saved.
     */
    public static int mInitialTimeHour;
    public static int mInitialTimeMinute;
    public static int mScreenHeight;
    private Boolean isEnableAlert;
    /**
     * Start and end labels built by setAlertStartTime and setAlertEndTime, then joined by
     * setAlertTime into the menu range preference.
     */
    private String mMenuStartTimeString;
    private String mMenuEndTimeString;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		Display display=getWindowManager().getDefaultDisplay(); 
		mScreenHeight = display.getHeight();      
		// Example: a 1920-pixel-tall screen gives a 768-pixel slide for the time and inactive
		// panels and a 640-pixel slide for the week panel.
		mTimeViewHeight = 2*mScreenHeight / 5;
		mWeekViewHeight = mScreenHeight /3;
    
		mLeft.setImageResource(R.drawable.ic_menu_back);
		setContentView(R.layout.alert_activity);
		
        mAlertWeekByDayButtonsString = getResources().getStringArray(R.array.week_button_array);
        mAlertView = (AlertView) findViewById(R.id.alertView);
        
        isEnableAlert = Utility.getSharedPreferenceValue(mContext, "alert_enable", false);
        mAlertSwitch=(Switch)findViewById(R.id.alert_switch);
          
        LinearLayout inactiveItem = (LinearLayout) findViewById(R.id.inactive_time);
        inactiveItem.setBackgroundResource(R.color.alert_item_bg_color);
        LinearLayout startTimeItem = (LinearLayout) findViewById(R.id.start_time);
        ((TextView)startTimeItem.findViewById(R.id.time_type)).setText(R.string.start_time);
        LinearLayout endTimeItem = (LinearLayout) findViewById(R.id.end_time);
        ((TextView)endTimeItem.findViewById(R.id.time_type)).setText(R.string.end_time);
        LinearLayout weekItem = (LinearLayout) findViewById(R.id.week_select);
        TextView weekText=(TextView)weekItem.findViewById(R.id.repeat);
        mShowWeek = (TextView)weekItem.findViewById(R.id.show_week);
        weekText.setText(getString(R.string.repeat_title));
        mShowWeek.setText(Utility.getDayRepeat(mContext, 0));

        inactiveItem.setOnClickListener(this);    
        startTimeItem.setOnClickListener(this);
        endTimeItem.setOnClickListener(this);
        weekItem.setOnClickListener(this);  

        mHourSpinner=(NumberPicker) findViewById(R.id.hourpicker);
        mMinuteSpinner=(NumberPicker) findViewById(R.id.minutepicker);
        mInactiveHour=Utility.getSharedPreferenceValue(mContext, "inactive_time_hour", 0);
        // With nothing saved, these defaults give a five-minute duration.
        mInactiveMin=Utility.getSharedPreferenceValue(mContext, "inactive_time_min", 5);
        mInactiveTimeHour=(TextView)inactiveItem.findViewById(R.id.alert_hour);;
        mInactiveTimeMin=(TextView)inactiveItem.findViewById(R.id.alert_minute);

        mHourSpinner.setOnValueChangedListener(mOnHourChangedListener);
        mMinuteSpinner.setOnValueChangedListener(mOnMinuteChangedListener);
        
        mAlertTimePicker=(TimePicker) findViewById(R.id.time_picker);
        mAlertTimePicker.setOnTimeChangedListener(this);
        
        TextView inactiveSetDone=(TextView)findViewById(R.id.inactive_done);
        inactiveSetDone.setOnClickListener(this);
        
        TextView timePickerDone=(TextView)findViewById(R.id.time_done);
        timePickerDone.setVisibility(View.VISIBLE);
        timePickerDone.setOnClickListener(this);
        
		TextView setWeekDone=(TextView)findViewById(R.id.week_done);
        setWeekDone.setVisibility(View.VISIBLE);
        setWeekDone.setOnClickListener(this);
		
        mStartTimeHour = (TextView) startTimeItem.findViewById(R.id.alert_hour);
        mStartTimeMinute = (TextView) startTimeItem.findViewById(R.id.alert_minute);
        mStartTimePeriod = (TextView) startTimeItem.findViewById(R.id.alert_period);
        
        mEndTimeHour = (TextView) endTimeItem.findViewById(R.id.alert_hour);
        mEndTimeMinute = (TextView) endTimeItem.findViewById(R.id.alert_minute);
        mEndTimePeriod = (TextView) endTimeItem.findViewById(R.id.alert_period);
        
        // Read before the saved values below, so they serve as those values' defaults.
        mInitialTimeHour=mAlertTimePicker.getCurrentHour();
        mInitialTimeMinute=mAlertTimePicker.getCurrentMinute();
        
        mAlertStartTimeCurHour = Utility.getSharedPreferenceValue(mContext, "state_time_picker_hour", mInitialTimeHour);
        mAlertStartTimeCurMin = Utility.getSharedPreferenceValue(mContext,"state_time_picker_minute", mInitialTimeMinute);

        mAlertEndTimeCurHour = Utility.getSharedPreferenceValue(mContext, "end_time_picker_hour", mInitialTimeHour);
        mAlertEndTimeCurMin = Utility.getSharedPreferenceValue(mContext,"end_time_picker_minute", mInitialTimeMinute);
        
      	mWeekGroupOne = (LinearLayout) findViewById(R.id.weekGroupOne);
    	mWeekGroupTwo = (LinearLayout) findViewById(R.id.weekGroupTwo);
    	// the first row shows four days, the remaining three go to the second row
    	int idx = 0;
    	for(int i=0; i<7; i++) {
    		if(i < 4){
        		mWeekByDayButtons[idx] = (ToggleButton) mWeekGroupOne.getChildAt(i);
                mWeekByDayButtons[idx].setTextOff(mAlertWeekByDayButtonsString[idx]);
                mWeekByDayButtons[idx].setTextOn(mAlertWeekByDayButtonsString[idx]);
                // The saved state goes into the shared array as well as the button, so
                // setSeleteWeek later reads these same values; the listener is attached after
                // setChecked, so loading does not fire it.
                Constants.mAlertWeekButtonCheckedState[idx] = Utility.getSharedPreferenceValue(mContext, Constants.mAlertWeekButtonTag[idx], false);
                mWeekByDayButtons[idx].setChecked(Constants.mAlertWeekButtonCheckedState[idx]);
                mWeekByDayButtons[idx].setOnCheckedChangeListener(this);
                ++idx;
                if(idx >= 7)
                	idx = 0;
    		}else{
    			// Children 4 to 6 of the first row are hidden, so this loop needs the row to hold
    			// seven children.
    			mWeekGroupOne.getChildAt(i).setVisibility(View.GONE);
    		}
    	}

    	for(int i=0; i<3; i++) {
    		mWeekByDayButtons[idx] = (ToggleButton) mWeekGroupTwo.getChildAt(i);
            mWeekByDayButtons[idx].setTextOff(mAlertWeekByDayButtonsString[idx]);
            mWeekByDayButtons[idx].setTextOn(mAlertWeekByDayButtonsString[idx]);
            Constants.mAlertWeekButtonCheckedState[idx] = Utility.getSharedPreferenceValue(mContext, Constants.mAlertWeekButtonTag[idx], false);
            mWeekByDayButtons[idx].setChecked(Constants.mAlertWeekButtonCheckedState[idx]);
            mWeekByDayButtons[idx].setOnCheckedChangeListener(this);
            ++idx;
            if(idx >= 7)
            	idx = 0;
        }
    	// Shows the loaded duration and times; with mCurSelectItem still at INITIAL_STATE,
    	// setAlertTime formats both start and end and stores the range string.
    	setInactiveTime();
    	setAlertTime();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen resets the pickers to the stored values; setTimePicker chooses
		// start, end or the creation time from mCurSelectItem.
		setInactiveNumPicker();
		setTimePicker();
		isEnableAlert = Utility.getSharedPreferenceValue(mContext, "alert_enable", false);
		// The listener is attached after setChecked, so on the first resume restoring the saved
		// state does not run it; each later resume replaces it with a new one.
		mAlertSwitch.setChecked(isEnableAlert);
		if(mAlertSwitch!=null){
			mAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Utility.setSharedPreferenceValue(mContext, "alert_enable", isChecked);
					// -1 marks a start or end time that was never saved; such a time is seeded
					// with the current hour and minute before the service is told.
					int startHour=Utility.getSharedPreferenceValue(mContext, "state_time_picker_hour", -1);
					int endHour=Utility.getSharedPreferenceValue(mContext, "end_time_picker_hour", -1);
					Calendar c=Calendar.getInstance();
					int hour=c.get(Calendar.HOUR_OF_DAY);
					int min=c.get(Calendar.MINUTE);
					if(startHour==-1){
						Utility.setSharedPreferenceValue(mContext, "state_time_picker_hour", hour);
						Utility.setSharedPreferenceValue(mContext, "state_time_picker_minute", min);
					}
					if(endHour==-1){
						Utility.setSharedPreferenceValue(mContext, "end_time_picker_hour", hour);
						Utility.setSharedPreferenceValue(mContext, "end_time_picker_minute", min);
					}
					if(isBTConnected()){
						getBLEService().setAlertNotification();
					} 
				}
			});
		}
	}
	
	private NumberPicker.OnValueChangeListener mOnHourChangedListener=new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Zero hours with minute index zero would mean a zero-minute duration, so the minute
			// picker is moved to index 1 and the duration to 5 minutes; otherwise only the hour
			// changes.
			if(mMinuteSpinner.getValue()==0&&newVal==0){
				mMinuteSpinner.setValue(1);
				mInactiveMin=5;
			}
			mInactiveHour=mHourSpinner.getValue();
		}
	};
	
	private NumberPicker.OnValueChangeListener mOnMinuteChangedListener=new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Same zero guard as the hour listener; otherwise the picker index is scaled by five,
			// e.g. index 3 gives 15 minutes.
			if(mHourSpinner.getValue()==0&&newVal==0){
				mMinuteSpinner.setValue(1);
				mInactiveMin=5;
			}else{
				mInactiveMin=mMinuteSpinner.getValue()*5;
			}
		}
	};
	
	private void setInactiveNumPicker(){
		mHourSpinner.setValue(mInactiveHour);
		// Inverse of the minute listener's scaling: 15 minutes shows as index 3.
		mMinuteSpinner.setValue(mInactiveMin/5);
	}
	
	private void setInactiveTime(){
		String hourString=new String();
		String minuteString=new String();
		// Both texts also go, concatenated, into the menu_alert_time preference.
		hourString = getString(R.string.inactive_time_hour, mInactiveHour);
		minuteString = getString(R.string.inactive_time_min, mInactiveMin);
		mInactiveTimeHour.setText(hourString);
		mInactiveTimeMin.setText(minuteString);
		
		String menu_alert_time=new StringBuilder(hourString).append(minuteString).toString();
		Utility.setSharedPreferenceValue(mContext, "menu_alert_time", menu_alert_time);
	}
	
	private void setTimePicker(){
		
		// Falls back to the creation-time value when neither the start nor the end panel is
		// selected, or when nothing is saved.
		int alertTimeHour=mInitialTimeHour;
		int alertTimeMinute=mInitialTimeMinute;
		if(mCurSelectItem==START_TIME){
			alertTimeHour = Utility.getSharedPreferenceValue(mContext, "state_time_picker_hour", mInitialTimeHour);
			alertTimeMinute = Utility.getSharedPreferenceValue(mContext, "state_time_picker_minute", mInitialTimeMinute);
		}else if(mCurSelectItem==END_TIME){
			alertTimeHour=Utility.getSharedPreferenceValue(mContext, "end_time_picker_hour", mInitialTimeHour);
			alertTimeMinute=Utility.getSharedPreferenceValue(mContext, "end_time_picker_minute", mInitialTimeMinute);
		}

		mAlertTimePicker.setCurrentHour(alertTimeHour);
		mAlertTimePicker.setCurrentMinute(alertTimeMinute);
	}
	
	
	
	private void setAlertTime(){
		mAlertHourString = new String();
        mAlertMinuteString = new String();    
		// Nothing opened yet: both labels are formatted, as in onCreate. After the inactive or
		// week panel neither branch runs, and the stored range reuses the last formatted strings.
		if(mCurSelectItem==INITIAL_STATE){
			setAlertStartTime();
			setAlertEndTime();
		}
		if(mCurSelectItem==START_TIME){
			setAlertStartTime();
		}else if(mCurSelectItem==END_TIME){
			setAlertEndTime();
		}
		String menuAlertRangeString=new StringBuilder(String.valueOf(mMenuStartTimeString)).append("-").append(mMenuEndTimeString).toString();
		Utility.setSharedPreferenceValue(mContext, "menu_alert_range_string", menuAlertRangeString);
	}
	
	private void setAlertStartTime(){
		String startStr=new String();
		// Converts 24-hour to 12-hour: 0 shows as 12 AM, 12 as 12 PM, 15 as 3 PM.
		if (mAlertStartTimeCurHour >= 12) {
            if (mAlertStartTimeCurHour == 12) {
                mAlertHourString = getString(R.string.alarm_time_hour, mAlertStartTimeCurHour);
            } else {
                mAlertHourString = getString(R.string.alarm_time_hour, mAlertStartTimeCurHour % 12);
            }
            mStartTimePeriod.setText(R.string.pm);
            startStr=getString(R.string.pm);
        } else {
            if (mAlertStartTimeCurHour == 0) {
                mAlertHourString = getString(R.string.alarm_time_hour, mAlertStartTimeCurHour + 12);
            } else {
                mAlertHourString = getString(R.string.alarm_time_hour, mAlertStartTimeCurHour);
            }
            mStartTimePeriod.setText(R.string.am);
            startStr=getString(R.string.am);
        }
        mAlertMinuteString = getString(R.string.alarm_time_minute, mAlertStartTimeCurMin);
        String startTimeHourString="";
        String startTimeMinString="";
        // True exactly when the 12-hour value is 1 to 9 (hours 1 to 9 and 13 to 21), which get a
        // leading zero; e.g. 15 gives "0" before the formatted 3, while 22 (10) and 0 (12) are
        // left as they are.
        if((mAlertStartTimeCurHour<10&&mAlertStartTimeCurHour>0)||(mAlertStartTimeCurHour>12&&mAlertStartTimeCurHour<22)){
        	mStartTimeHour.setText("0"+mAlertHourString);
        	startTimeHourString="0"+mAlertHourString;
        }else{
        	mStartTimeHour.setText(mAlertHourString);
        	startTimeHourString=mAlertHourString;
        }
        // Minutes below ten get a leading zero the same way, e.g. 7 becomes "0" followed by the
        // formatted 7.
        if (mAlertStartTimeCurMin < 10) {
            mStartTimeMinute.setText("0" + mAlertMinuteString);
            startTimeMinString="0" + mAlertMinuteString;
        } else {
            mStartTimeMinute.setText(mAlertMinuteString);
            startTimeMinString=mAlertMinuteString;
        }
        
		// Hour, minute and AM/PM text joined with no separator; setAlertTime joins the start and
		// end strings with a dash.
		mMenuStartTimeString=new StringBuilder(startTimeHourString).append(startTimeMinString).append(startStr).toString();
	}
	
	private void setAlertEndTime(){
		String endStr=new String();
		// Same 12-hour conversion and zero padding as setAlertStartTime, applied to the end fields
		// and labels.
		if (mAlertEndTimeCurHour >= 12) {
            if (mAlertEndTimeCurHour == 12) {
                mAlertHourString = getString(R.string.alarm_time_hour, mAlertEndTimeCurHour);
            } else {
                mAlertHourString = getString(R.string.alarm_time_hour, mAlertEndTimeCurHour % 12);
            }
            mEndTimePeriod.setText(R.string.pm);
            endStr=getString(R.string.pm);
        } else {
            if (mAlertEndTimeCurHour == 0) {
                mAlertHourString = getString(R.string.alarm_time_hour, mAlertEndTimeCurHour + 12);
            } else {
                mAlertHourString = getString(R.string.alarm_time_hour, mAlertEndTimeCurHour);
            }
            mEndTimePeriod.setText(R.string.am);
            endStr=getString(R.string.am);
        }
        mAlertMinuteString = getString(R.string.alarm_time_minute, mAlertEndTimeCurMin);
        String startTimeHourString="";
        String startTimeMinString="";
        if((mAlertEndTimeCurHour<10&&mAlertEndTimeCurHour>0)||(mAlertEndTimeCurHour>12&&mAlertEndTimeCurHour<22)){
        	mEndTimeHour.setText("0"+mAlertHourString);
        	startTimeHourString="0"+mAlertHourString;
        }else{
        	mEndTimeHour.setText(mAlertHourString);
        	startTimeHourString=mAlertHourString;
        }
        if (mAlertEndTimeCurMin < 10) {
            mEndTimeMinute.setText("0" + mAlertMinuteString);
            startTimeMinString="0" + mAlertMinuteString;
        } else {
            mEndTimeMinute.setText(mAlertMinuteString);
            startTimeMinString=mAlertMinuteString;
        }
        
        
        mMenuEndTimeString=new StringBuilder(startTimeHourString).append(startTimeMinString).append(endStr).toString();
	}
	
	private void setSeleteWeek(){
		String seleteWeekString="", splitStr = ",";
		int arrayLen=0;
		// Each day's state is written to preferences, checked or not, while arrayLen counts the
		// checked ones.
		for (int i = 0; i < 7; i++) {
			if(Constants.mAlertWeekButtonCheckedState[i]){
				++arrayLen;
			}
			Utility.setSharedPreferenceValue(mContext, Constants.mAlertWeekButtonTag[i], Constants.mAlertWeekButtonCheckedState[i].booleanValue());
        }
        // One to six days: names joined with commas, the comma left off after the last checked
        // day, e.g. days 0 and 2 give name0,name2. Seven days use the every-day string and none
        // uses no_title.
        if(arrayLen>0&&arrayLen<7){
        	int count=0;
        	for(int j=0;j<7;j++){
        		if(Constants.mAlertWeekButtonCheckedState[j]){
        			if(count<arrayLen-1){
        				seleteWeekString=new StringBuilder(seleteWeekString).append(mAlertWeekByDayButtonsString[j]).append(splitStr).toString();
        			}else{
        				seleteWeekString=new StringBuilder(seleteWeekString).append(mAlertWeekByDayButtonsString[j]).toString();
        			}
        			++count;
        		}
        	}

        }else if(arrayLen==7){
        	seleteWeekString=getString(R.string.every_day);
        }else{
        	seleteWeekString=getString(R.string.no_title);
        }
        
        // The visible label comes from Utility.getDayRepeat rather than from seleteWeekString,
        // which only goes to preferences.
        mShowWeek.setText(Utility.getDayRepeat(mContext, 0));
		Utility.setSharedPreferenceValue(mContext, "alert_selete_week_string", seleteWeekString);
	}

	private View getChildTimePickerView(){
		 return mAlertView.getChildTimePickerView();
	}
	
	private View getChildWeekSelectView(){
		return mAlertView.getChildWeekSelectView();
	}
	
	private InactiveSetView getChildInactiveSetView(){
		return mAlertView.getChildInactiveSetView();
	}
	
	private void showSelectItem (){
		// Hides the panel left from the previous selection and resets its offset, so only the
		// newly chosen panel slides in; the start and end times share one panel, handled by the
		// last branch.
		if(mCurSelectItem>0){
			if(mCurSelectItem==INACTIVE_TIME){
				getChildInactiveSetView().setVisibility(View.INVISIBLE);
		        getChildInactiveSetView().setTranslationY(0);
			}else if(mCurSelectItem==WEEK_SELECT){
		        getChildWeekSelectView().setVisibility(View.INVISIBLE);
		        getChildWeekSelectView().setTranslationY(0);
		    }else {
				getChildTimePickerView().setVisibility(View.INVISIBLE);
		        getChildTimePickerView().setTranslationY(0);
			}
		}
	}
	
	private void setAlertEnableNotification(){
		// Sends only when connected and the switch preference is on; the switch itself calls
		// setAlertNotification instead.
		if(isBTConnected() && Utility.getSharedPreferenceValue(this, "alert_enable", false)){
			getBLEService().wmeAlertEnableNotification();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.inactive_done:
			setInactiveTime();
			// Slides the panel from its current offset back to 0 over 500 ms; mCurSelectItem stays
			// INACTIVE_TIME, so the next row tap hides this panel.
			animToPosition(getChildInactiveSetView().getTranslationY(), 0, 500L, mCurSelectItem);
			Utility.setSharedPreferenceValue(mContext,"inactive_time_hour",mInactiveHour);
			Utility.setSharedPreferenceValue(mContext,"inactive_time_min",mInactiveMin);
			
			setAlertEnableNotification();
			break;
			
		case R.id.week_done:
			// Writes the weekday states from the shared array to preferences and refreshes the
			// label before the panel closes.
			setSeleteWeek();
			animToPosition(getChildWeekSelectView().getTranslationY(), 0, 500L, mCurSelectItem);
			setAlertEnableNotification();
			break;
			
		case R.id.time_done:
			// setAlertTime formats only the side named by mCurSelectItem, using the fields
			// onTimeChanged last set.
			setAlertTime();
			animToPosition(getChildTimePickerView().getTranslationY(), 0, 500L, mCurSelectItem);
			if(mCurSelectItem==START_TIME){
				Utility.setSharedPreferenceValue(mContext, "state_time_picker_hour", mAlertStartTimeCurHour);
				Utility.setSharedPreferenceValue(mContext, "state_time_picker_minute", mAlertStartTimeCurMin);
			}else if(mCurSelectItem==END_TIME){
				Utility.setSharedPreferenceValue(mContext, "end_time_picker_hour", mAlertStartTimeCurHour);
				Utility.setSharedPreferenceValue(mContext, "end_time_picker_minute", mAlertStartTimeCurMin);
			}
			setAlertEnableNotification();
			break;
			
		case R.id.inactive_time:
			// The pickers are restored from the fields before the panel opens; showSelectItem must
			// run before mCurSelectItem changes, because it reads the old value.
			setInactiveNumPicker();
			showSelectItem();
			mCurSelectItem=INACTIVE_TIME;
			animToPosition(getChildInactiveSetView().getTranslationY(), -mTimeViewHeight, 500L, mCurSelectItem);
			break;
			
		case R.id.start_time:
			showSelectItem();
			// Set before setTimePicker, which reads mCurSelectItem to load the start values into
			// the shared picker.
			mCurSelectItem=START_TIME;
			setTimePicker();
			animToPosition(getChildTimePickerView().getTranslationY(), -mTimeViewHeight, 500L, mCurSelectItem);
			break;
			
		case R.id.end_time:
			showSelectItem();
			// Same panel and picker as start time; only the selection value differs, and with it
			// the preferences loaded.
			mCurSelectItem=END_TIME;
			setTimePicker();
			animToPosition(getChildTimePickerView().getTranslationY(), -mTimeViewHeight, 500L, mCurSelectItem);
			break;
			
		case R.id.week_select:
			showSelectItem();
			mCurSelectItem=WEEK_SELECT;
			// The week panel slides by its own, smaller height.
			animToPosition(getChildWeekSelectView().getTranslationY(), -mWeekViewHeight, 500L, mCurSelectItem);
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Finds the index by identity among the seven day buttons and records the new state in the
		// shared array; nothing reaches preferences until the week done click.
		for(int i=0; i<7; i++) {
			if(buttonView == mWeekByDayButtons[i]) {
				mWeekByDayButtons[i].setChecked(isChecked);
				Constants.mAlertWeekButtonCheckedState[i] = isChecked;
			}
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// One picker serves both times, so each change is copied into the start and end fields
		// alike.
		mAlertStartTimeCurHour=hourOfDay;
        mAlertStartTimeCurMin=minute;
        mAlertEndTimeCurHour=hourOfDay;
        mAlertEndTimeCurMin=minute;
	}
	
	private void animToPosition(float currentX, float targetX, long duration, final int item) {
        // Cancelling any running slide keeps two animations from setting offsets at the same
        // moment.
        if (mSlideAnim != null) {
            mSlideAnim.cancel();
        }
        mSlideAnim = ValueAnimator.ofFloat(currentX, targetX);
        mSlideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // item is captured when the slide starts, so a later change to mCurSelectItem does
                // not redirect it; each frame makes the panel visible and moves it vertically.
                float curValue = (Float) animation.getAnimatedValue();
                
                if(item==INACTIVE_TIME){
                	getChildInactiveSetView().setVisibility(View.VISIBLE);
                    getChildInactiveSetView().setTranslationY(curValue);
                }else if(item==START_TIME){
                	getChildTimePickerView().setVisibility(View.VISIBLE);
                    getChildTimePickerView().setTranslationY(curValue);
                }else if(item==END_TIME){
                	getChildTimePickerView().setVisibility(View.VISIBLE);
                    getChildTimePickerView().setTranslationY(curValue);
                }else if(item==WEEK_SELECT){
                	getChildWeekSelectView().setVisibility(View.VISIBLE);
                    getChildWeekSelectView().setTranslationY(curValue);
                }
            }
        });
        mSlideAnim.setDuration(duration);
        // Linear, so the panel moves at a constant speed over the given duration.
        mSlideAnim.setInterpolator(new LinearInterpolator());
        mSlideAnim.start();
    }
	
}
