/*
 * Binds alarm entries to rows of a swipeable list, shows each alarm's hour and minute in 12-hour
 * form with an AM/PM label, and wires each row's switch, delete button and front area. Every row's
 * switch reads and writes the one shared preference "alarm_enable", so all rows show the same
 * state. When the Bluetooth link is up, toggling the switch calls setAlarmNotification on the
 * activity's BLE service. Each bind also writes the formatted time to "menu_alarm_time", so the
 * row bound last sets the stored value. Deleting the last entry resets the alarm preferences and
 * calls changeFragment on the activity.
 */
package com.melrolia.smartbracelet.swipelistview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.melrolia.smartbracelet.activity.AlarmActivity;
import com.melrolia.smartbracelet.activity.AlarmSetActivity;
import com.melrolia.smartbracelet.fragment.ShowAlarmFragment;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;

public class AlarmSwipeAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private TextView mDeleteBtn;
    private int mDeleteBtnWidth;
    /**
     * Held by reference, so removals made by the delete button change the caller's list too.
     */
    private ArrayList<ShowAlarmFragment.AlarmInfo> mAlarmInfoList = null;
    private SwipeListView mListView;
    private AlarmActivity mAlarmActivity;
    private View frontView;
    public AlarmSwipeAdapter(Context context, ArrayList<ShowAlarmFragment.AlarmInfo> alarmList,
            SwipeListView listview) {
        mContext = context;
        // The context must be an AlarmActivity; any other context makes this cast throw
        // ClassCastException during construction.
        mAlarmActivity = (AlarmActivity)mContext;
        mInflater = LayoutInflater.from(mContext);
        mAlarmInfoList = alarmList;
        mListView = listview;
    }

    @Override
    public int getCount() {
        return mAlarmInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlarmInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so the IDs of later rows shift down by one after a
        // deletion.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, which is why every listener below is set again on
        // each bind rather than only at inflation.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.show_alarm_info, null);
        }
        TextView alarmHour = (TextView) convertView
                .findViewById(R.id.alarm_hour);
        TextView alarmMinute = (TextView) convertView
                .findViewById(R.id.alarm_minute);
        TextView alarmPeriod = (TextView) convertView
                .findViewById(R.id.alarm_period);
        TextView alarmWeekSeleteView = (TextView) convertView
                .findViewById(R.id.alarm_week_selete);
        // This is read from a single preference rather than from the alarm entry, so every row's
        // switch gets the same checked state.
        boolean isOpenAlarm = Utility.getSharedPreferenceValue(mContext, "alarm_enable",
                false);
        Switch mAlarmSwitch = (Switch) convertView
                .findViewById(R.id.alarm_switch);
        mAlarmSwitch.setChecked(isOpenAlarm);
        if (mAlarmSwitch != null) {
            mAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            Utility.setSharedPreferenceValue(mContext, "alarm_enable",
                                    isChecked);
                           if (mAlarmActivity.isBTConnected()) {
                               mAlarmActivity.getBLEService().setAlarmNotification(); 
                            }
                        }
                    });
        }

        ShowAlarmFragment.AlarmInfo alarmInfo = mAlarmInfoList.get(position);
        int alarmTimeHour = alarmInfo.menuAlarmStartHour;
        int alarmTimeMinute = alarmInfo.menuAlarmStartMinute;
        String alarmWeekSelete = alarmInfo.alarmWeekSelete;
        String alarmHourString, alarmMinuteString, menuAlarmStartPeriod, menuAlarmStartHour, menuAlarmStartMinute, menuAlarmTime;
        // Converts the 24-hour value to 12-hour form: 0 shows as 12 AM, 9 as 9 AM, 12 as 12 PM and
        // 13 as 1 PM, with the number formatted through the alarm_time_hour string resource.
        if (alarmTimeHour >= 12) {
            if (alarmTimeHour == 12) {
                alarmHourString = mContext.getString(R.string.alarm_time_hour,
                        alarmTimeHour);
            } else {
                alarmHourString = mContext.getString(R.string.alarm_time_hour,
                        alarmTimeHour % 12);
            }
            alarmPeriod.setText(R.string.pm);
            menuAlarmStartPeriod = mContext.getString(R.string.pm);
        } else {
            if (alarmTimeHour == 0) {
                alarmHourString = mContext.getString(R.string.alarm_time_hour,
                        (alarmTimeHour + 12));
            } else {
                alarmHourString = mContext.getString(R.string.alarm_time_hour,
                        alarmTimeHour);
            }
            alarmPeriod.setText(R.string.am);
            menuAlarmStartPeriod = mContext.getString(R.string.am);
        }
        alarmMinuteString = mContext.getString(R.string.alarm_time_minute,
                alarmTimeMinute);
        // Padding applies to hours 1 to 9 and 13 to 21, whose shown values are 1 to 9; for example
        // 14 shows as "02". Hours 0, 10, 11, 12, 22 and 23 already show as 12, 10, 11, 12, 10 and
        // 11.
        if ((alarmTimeHour < 10 && alarmTimeHour > 0)
                || (alarmTimeHour > 12 && alarmTimeHour < 22)) {
            alarmHour.setText("0" + alarmHourString);
            menuAlarmStartHour = "0" + alarmHourString;
        } else {
            alarmHour.setText(alarmHourString);
            menuAlarmStartHour = alarmHourString;
        }
        // Minutes below 10 get a leading zero, so 5 becomes "05".
        if (alarmTimeMinute < 10) {
            alarmMinute.setText("0" + alarmMinuteString);
            menuAlarmStartMinute = "0" + alarmMinuteString;
        } else {
            alarmMinute.setText(alarmMinuteString);
            menuAlarmStartMinute = alarmMinuteString;
        }

        // For hour 14 and minute 5 this joins the padded hour text for 2, the padded minute text
        // for 5 and the PM string, in that order.
        menuAlarmTime = menuAlarmStartHour + menuAlarmStartMinute + menuAlarmStartPeriod;
        Utility.setSharedPreferenceValue(mContext, "menu_alarm_time", menuAlarmTime);
        TextView weekSeleteText = (TextView) convertView
                .findViewById(R.id.alarm_week_selete);

        weekSeleteText.setText(Utility.getDayRepeat(mContext, 1));
        // This runs on every bind while the link is up and alarms are enabled, so scrolling or
        // refreshing the list calls wmeAlarmEnableNotification once for each row bound.
        if (((AlarmActivity)mContext).isBTConnected() && Utility.getSharedPreferenceValue(mContext, "alarm_enable", false)) {
            ((AlarmActivity)mContext).getBLEService().wmeAlarmEnableNotification();
        }
        mDeleteBtn = (TextView) convertView.findViewById(R.id.delete_btn);
        ViewGroup.LayoutParams para = mDeleteBtn.getLayoutParams();
        Display display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
        int mScreenWidth = display.getWidth();
        // The delete button takes a quarter of the display width; a 1080-pixel-wide display gives
        // 270.
        mDeleteBtnWidth = mScreenWidth / 4;
        para.width = mDeleteBtnWidth;
        
        mDeleteBtn.setLayoutParams(para);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured at bind time; notifyDataSetChanged rebinds the
                // rows so that the remaining buttons capture their new positions.
                mAlarmInfoList.remove(position);
                notifyDataSetChanged();
                
                if (mListView != null) {
                    mListView.closeOpenedItems();
                    
                    // This reset only happens when a list view was supplied; with a null list
                    // view, the entry is removed but the preferences are not reset.
                    if (mAlarmInfoList.size() == 0) {
                        // Remove all alarm info
                        Utility.setSharedPreferenceValue(mContext, "need_to_add_alarm", false);
                        mAlarmActivity.changeFragment();
                        Utility.setSharedPreferenceValue(mContext, "alarm_enable", false);
                        Utility.setSharedPreferenceValue(mContext, "time_picker_hour", -1);
                        Utility.setSharedPreferenceValue(mContext, "time_picker_minute", -1);
                        if (mAlarmActivity.isBTConnected()) {
                            mAlarmActivity.getBLEService().setAlarmNotification();
                        }
                    }
                }
            }
        });
        frontView = convertView.findViewById(R.id.front_layout);
        // Tapping the row's front opens AlarmSetActivity with a custom transition; the intent
        // carries no extras, so the row's position is not passed on.
        frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mAlarmActivity, AlarmSetActivity.class);
                mAlarmActivity.startActivity(intent);
                mAlarmActivity.overridePendingTransition(R.anim.activity_in,
                        R.anim.activity_out);
            }
        });
        return convertView;
    }
}
