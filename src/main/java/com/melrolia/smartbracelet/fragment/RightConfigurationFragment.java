/*
 * Drives the right-hand settings panel of the home screen: it shows the profile name and photo,
 * alarm and idle-alert summaries, battery level, last sync time and a swipeable list of today's
 * events. Two loaders feed it. One reads the Profile table for the name and photo, and one reads
 * the Event table to rebuild the event list. On attach it hands its Handler to HomeActivity, so
 * battery and step-count messages arrive through handleMessage. A battery message refreshes the
 * display and then queues a message that reloads events and the sync time. onResume rebuilds the
 * alarm, alert and battery rows from shared preferences and queues the same event reload, while
 * onDestroyView drops pending messages and disables further posting.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.activity.AlarmActivity;
import com.melrolia.smartbracelet.activity.AlarmSetActivity;
import com.melrolia.smartbracelet.activity.AlertActivity;
import com.melrolia.smartbracelet.activity.HomeActivity;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.slidingmenu.CustomViewAbove;
import com.melrolia.smartbracelet.swipelistview.SwipeListView;
import com.melrolia.smartbracelet.swipelistview.SwipeListViewAdapter;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

public class RightConfigurationFragment extends CommonFragment implements View.OnClickListener{
    private static String TAG = RightConfigurationFragment.class.getSimpleName(); 
    private View mView;
    private HomeActivity mHomeActivity;
    private Context mContext;

    private TextView mAlarmTime;
    private TextView mAlarmRange;

    private TextView mSyncTime;
    private TextView mBatteryLevel;
    private TextView mAlertTime;
    private TextView mAlertRange;
    private ImageView mPhoto;
    private TextView mUserName;
    public String mImagePath;
    public String mWMEUserName;
    public String mWMEName = "'s W/Me2";

    private TextView mSync;
    private ImageView mBatteryIcon;
    private static final int REFRESH_BATTERY_EVENT = 1;

    private static int REQUEST_CODE = 1;
    private ArrayList<EventInfo> mEventList = null;
    private TextView onEventTitle;
    private SwipeListView listView;
    private SwipeListViewAdapter mAdapter;
    private static int SET_TIME_TEXT_SIZE = 18;
    private static int TIME_RANGE_TEXT_SIZE = 12;
    private static final int EVENT_TABLE_LOADER = 1;
    private static final int MSG_EVENT_NOTIFY_LOADER = 1;
    private boolean mIsFirstLoad = true;

    /**
     * Event type names already shown while CustomViewAbove.isRightConfig() is true; it only grows
     * in this code, and as a set it keeps each type once however many loads add it.
     */
    private HashSet<String> mAlreadyNotifyEvent = new HashSet<String>();

    /**
     * Runs before onCreateView and uses the already-built mHandler field, so HomeActivity can post
     * BLE updates to this fragment; the activity must be a HomeActivity or the cast throws.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HomeActivity)activity).setHandler(mHandler);
        ((HomeActivity)activity).setRightFrag(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstance) {
        mHomeActivity = (HomeActivity)getActivity();
        mContext = mHomeActivity;

        mView = inflater.inflate(R.layout.right_configuration, null);

        mBatteryLevel = (TextView)mView.findViewById(R.id.battery_level);
        mSync = (TextView)mView.findViewById(R.id.snyc_title);
        mSync.setOnClickListener(this);
        mSyncTime = (TextView)mView.findViewById(R.id.sync_time);

        mPhoto = (ImageView)mView.findViewById(R.id.icon_photo_default);
        mUserName = (TextView)mView.findViewById(R.id.right_username);

        LinearLayout mAlarm = (LinearLayout)mView
                .findViewById(R.id.menu_alarm_item);
        ImageView alarm = (ImageView) mAlarm
                .findViewById(R.id.item_imageview);
        alarm.setImageResource(R.drawable.health_setting_alarm);
        mAlarmTime = (TextView) mAlarm
                .findViewById(R.id.item_first_title);
        mAlarmTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SET_TIME_TEXT_SIZE);

        mAlarmRange = (TextView) mAlarm
                .findViewById(R.id.item_second_title);
        mAlarmRange.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TIME_RANGE_TEXT_SIZE);
        mAlarmRange.setTextColor(getResources().getColor(R.color.menu_sub_title_color));

        // When the idle alert is on but its start or end hour was never saved (read back as -1),
        // both the hour and the minute are seeded with the current time, so that opening at 14:05
        // stores 14 and 5. Later reads in onResume then show a real range instead of the
        // AlertActivity defaults.
        boolean isAlertEnabled = Utility.getSharedPreferenceValue(getActivity(), "alert_enable", false);
        if(isAlertEnabled){
            // Initialize unset alert start/end times with the current time
            int initialTimeHour = Utility.getSharedPreferenceValue(mContext, "state_time_picker_hour", -1);
            int endTimeHour = Utility.getSharedPreferenceValue(mContext, "end_time_picker_hour", -1);
            Calendar c = Calendar.getInstance();
            int initialMinute = c.get(Calendar.MINUTE);
            int initialHour = c.get(Calendar.HOUR_OF_DAY);

            if(initialTimeHour == -1){
                Utility.setSharedPreferenceValue(mContext, "state_time_picker_hour", initialHour);
                Utility.setSharedPreferenceValue(mContext, "state_time_picker_minute", initialMinute);
            }
            if(endTimeHour == -1){
                Utility.setSharedPreferenceValue(mContext, "end_time_picker_hour", initialHour);
                Utility.setSharedPreferenceValue(mContext, "end_time_picker_minute", initialMinute);
            }
        }
        LinearLayout mAlert = (LinearLayout)mView
                .findViewById(R.id.menu_alert_item);
        ImageView alert = (ImageView) mAlert
                .findViewById(R.id.item_imageview);
        alert.setImageResource(R.drawable.health_setting_idle_alert);
        mAlertTime = (TextView) mAlert
                .findViewById(R.id.item_first_title);
        mAlertTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, SET_TIME_TEXT_SIZE);

        mAlertRange = (TextView) mAlert
                .findViewById(R.id.item_second_title);
        mAlertRange.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TIME_RANGE_TEXT_SIZE);
        mAlertRange.setTextColor(getResources().getColor(R.color.menu_sub_title_color));

        // The stored value is either a millisecond timestamp written as digits or display text;
        // only the all-digit form is reformatted as a date.
        String mSyncTimeDate = Utility.getSharedPreferenceValue(mContext,"sync_time",mContext.getResources().getString(R.string.sync_defult_time));

        if (isNumber(mSyncTimeDate)) {
            mSyncTime.setText(getSyncTime(mSyncTimeDate));
        } else {
            mSyncTime.setText(mSyncTimeDate);
        }

        mAlarm.setOnClickListener(this);
        mAlert.setOnClickListener(this);

        // Loader id 0 serves the profile callbacks and id 1 serves events; keeping the ids
        // distinct matters, because initLoader with an id already in use would reuse that loader
        // and its callbacks.
        getLoaderManager().initLoader(0, null, mRightConfig);
        return mView;
    }

    /**
     * Event-table loader; each finished load is rebuilt into mEventList by EventNotify.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mEventUpdate = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = BraceletInfo.Event.CONTENT_URI;
            return new CursorLoader(getActivity().getApplicationContext(), uri, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Pointing the cursor's notification URI at the Event table lets content changes
            // posted for that URI reach the cursor's observers, which is how a CursorLoader learns
            // to reload.
            cursor.setNotificationUri(getActivity().getContentResolver(),
                BraceletInfo.Event.CONTENT_URI);
            EventNotify(mContext, cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Profile loader; only the first row is read, for the display name and the photo path.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mRightConfig = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = BraceletInfo.Profile.CONTENT_URI;
            return new CursorLoader(getActivity().getApplicationContext(), uri, null, null, null,  null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // An empty result or a null cursor leaves the name and photo as they are.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }

            try{
                // display_name wins when it is non-empty; otherwise name is used, and if both are
                // empty the label keeps its previous text. Either way the shown text is the chosen
                // name with the "'s W/Me2" suffix appended.
                mWMEUserName = cursor.getString(cursor.getColumnIndex("display_name"));
                if(TextUtils.isEmpty(mWMEUserName)){
                    mWMEUserName = cursor.getString(cursor.getColumnIndex("name"));
                    if(!TextUtils.isEmpty(mWMEUserName)){
                        String mWMEUserNameAll = mWMEUserName + mWMEName;
                        mUserName.setText(mWMEUserNameAll);
                    }
                }else{
                    String mWMEUserNameAll = mWMEUserName + mWMEName;
                    mUserName.setText(mWMEUserNameAll);
                }

                mImagePath = cursor.getString(cursor.getColumnIndex("image"));
                Log.i(TAG, "mImagePath=" + mImagePath);
                // The photo changes only when the path is set and decodes to a bitmap; a missing
                // or unreadable file keeps the current background, and any exception in this block
                // is printed and swallowed.
                if (mImagePath != null && !mImagePath.isEmpty()) {
                    Bitmap bmpout = BitmapFactory.decodeFile(mImagePath);
                    Log.i(TAG, "bmpout =" + bmpout);
                    if (bmpout != null) {
                        BitmapDrawable drawable2 = new BitmapDrawable(bmpout);
                        mPhoto.setBackground(drawable2);
                    }
                }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };


    /**
     * Receives messages queued by this fragment and by whoever HomeActivity passes it to. Battery
     * updates default to 100 when the bundle lacks the value, and step counts default to 0. Case
     * labels must be distinct constants, so BLEService.MSG_BATTERY_LEVEL cannot equal
     * MSG_EVENT_NOTIFY_LOADER here.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case MSG_EVENT_NOTIFY_LOADER:
                    EventNotifyLoader();
                    break;
                case BLEService.MSG_BATTERY_LEVEL:
                    int batteryValue = msg.getData().getInt("battery_level_value",100);
                    refreshBatteryValue(batteryValue);
                    if(mHomeActivity!=null){
                        mHomeActivity.setBatteryRemind();
                    }
                    // After a battery change the event list is reloaded through the queue, not by
                    // a direct call, so the reload runs after this message finishes.
                    send2TargetRight(MSG_EVENT_NOTIFY_LOADER,null);
                    break;
                case BLEService.MSG_STEP_COUNT:
                    Bundle sportRecordBd = msg.getData();
                    int stepCount = sportRecordBd.getInt(BLEService.STEP_COUNT_VALUE,0);
                    if(mHomeActivity!=null){
                        mHomeActivity.refreshSportRecord(stepCount);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * The first call creates the event loader and later calls restart it, which forces a fresh
     * query even when the loader already holds data. When detached, getLoaderManager would fail,
     * so the loader step is skipped and only logged. The sync-time label is still refreshed, and
     * that relies on mContext and mSyncTime set in onCreateView.
     */
    public void EventNotifyLoader(){
        if (getActivity() != null) {
            if (mIsFirstLoad) {
                getLoaderManager().initLoader(EVENT_TABLE_LOADER, null, mEventUpdate);
                mIsFirstLoad = false;
            } else {
                getLoaderManager().restartLoader(EVENT_TABLE_LOADER, null, mEventUpdate);
            }
        } else {
            Log.d(TAG, "IllegalStateException(Fragment " + this + " not attached to Activity)");
        }

        String mSyncTimeDate = Utility.getSharedPreferenceValue(mContext,"sync_time",mContext.getResources().getString(R.string.sync_defult_time));

        if (isNumber(mSyncTimeDate)) {
            mSyncTime.setText(getSyncTime(mSyncTimeDate));
        } else {
            mSyncTime.setText(mSyncTimeDate);
        }
    }

    /**
     * Parses the digit string as epoch milliseconds and formats it with the pattern from the
     * time_string_format resource; a value too large for a long makes Long.valueOf throw.
     */
    public String getSyncTime(String source) {
        Long fileTime = Long.valueOf(source);
        SimpleDateFormat sdf = new SimpleDateFormat(
                getString(R.string.time_string_format));
        String time = sdf.format(fileTime);
        return time;
    }

    /**
     * Returns true only when every character is a digit, for example "1700" yes and "17:00" no; an
     * empty string also returns true because the loop never runs.
     */
    public boolean isNumber(String str){
        boolean flag = true;
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Alarm row: the hour and minute come from preferences, with the AlarmSetActivity initial
        // values as fallback, and the repeat days come from Utility.getDayRepeat.
        boolean mHasAlarm = Utility.getSharedPreferenceValue(getActivity(),"alarm_enable",false);
        String local = getResources().getConfiguration().locale.getCountry();
        if (mHasAlarm) {
            int hour = Utility.getSharedPreferenceValue(getActivity(), "time_picker_hour",
                    AlarmSetActivity.mTimePickerInitHour);
            int minute = Utility.getSharedPreferenceValue(getActivity(),"time_picker_minute",
                    AlarmSetActivity.mTimePickerInitMinute);
            String mAlarmTimeStr = Utility.addZeroBeforeString(String.valueOf(hour)) + ":"
                    + Utility.addZeroBeforeString(String.valueOf(minute));
            // Countries other than FR, DE and ES show a 12-hour clock with am/pm
            if(!local.equals("FR")&&!local.equals("DE")&&!local.equals("ES")){
                   // 12-hour mapping: hour 13 becomes 1 with the pm string, 12 stays 12 with pm, 0
                   // is shown as 12 with am and 1 to 11 keep their value with am. FR, DE and ES
                   // keep the 24-hour string built above.
                   if(hour>12){
                    hour = hour - 12;
                    mAlarmTimeStr = Utility.addZeroBeforeString(String.valueOf(hour)) + ":"
                            + Utility.addZeroBeforeString(String.valueOf(minute)) + getString(R.string.pm);
                }else{
                    if(hour==12){
                        mAlarmTimeStr = Utility.addZeroBeforeString(String.valueOf(hour)) + ":"
                                + Utility.addZeroBeforeString(String.valueOf(minute)) + getString(R.string.pm);

                    }else{
                        if(hour==0){
                             mAlarmTimeStr =Utility.addZeroBeforeString(String.valueOf(12)) + ":"
                                             + Utility.addZeroBeforeString(String.valueOf(minute)) + getString(R.string.am);
                         }else{
                             mAlarmTimeStr = Utility.addZeroBeforeString(String.valueOf(hour)) + ":"
                                             + Utility.addZeroBeforeString(String.valueOf(minute)) + getString(R.string.am);
                         }
                    }
                }
            }
            mAlarmTime.setText(mAlarmTimeStr);
            mAlarmRange.setText(Utility.getDayRepeat(mContext, 1));
        } else {
            mAlarmTime.setText(R.string.no_title);
            mAlarmRange.setText(R.string.no_title);
        }

        // The same flag variable is reused for the idle-alert row, whose start and end times are
        // formatted separately with the same 12-hour rules as the alarm.
        mHasAlarm = Utility.getSharedPreferenceValue(getActivity(),"alert_enable",false);
        if(mHasAlarm){
            int hour_state = Utility.getSharedPreferenceValue(getActivity(), "state_time_picker_hour",
                    AlertActivity.mInitialTimeHour);
            int minute_state = Utility.getSharedPreferenceValue(getActivity(),"state_time_picker_minute",
                    AlertActivity.mInitialTimeMinute);
            int hour_end = Utility.getSharedPreferenceValue(getActivity(), "end_time_picker_hour",
                    AlertActivity.mInitialTimeHour);
            int minute_end = Utility.getSharedPreferenceValue(getActivity(), "end_time_picker_minute",
                    AlertActivity.mInitialTimeMinute);
            String mAlertStartTimeStr= Utility.addZeroBeforeString(String.valueOf(hour_state)) + ":"
                    + Utility.addZeroBeforeString(String.valueOf(minute_state));
            String mAlertEndTimeStr =Utility.addZeroBeforeString(String.valueOf(hour_end)) + ":"
                    + Utility.addZeroBeforeString(String.valueOf(minute_end));
            if(!local.equals("FR")&&!local.equals("DE")&&!local.equals("ES")){
                if(hour_state>12){
                    hour_state = hour_state - 12;
                    mAlertStartTimeStr = Utility.addZeroBeforeString(String.valueOf(hour_state))
                            + ":" + Utility.addZeroBeforeString(String.valueOf(minute_state)) + getString(R.string.pm);
            } else if(hour_state==12){
                     mAlertStartTimeStr = Utility.addZeroBeforeString(String.valueOf(hour_state))
                              + ":" + Utility.addZeroBeforeString(String.valueOf(minute_state)) + getString(R.string.pm);

                 } else if(hour_state==0){
                           mAlertStartTimeStr = Utility.addZeroBeforeString(String.valueOf(12))
                                   + ":" + Utility.addZeroBeforeString(String.valueOf(minute_state)) + getString(R.string.am);

                     } else {
                             mAlertStartTimeStr = Utility.addZeroBeforeString(String.valueOf(hour_state))
                                     + ":" + Utility.addZeroBeforeString(String.valueOf(minute_state)) + getString(R.string.am);
                 }
                   if(hour_end>12){
                    hour_end = hour_end - 12;
                     mAlertEndTimeStr = Utility.addZeroBeforeString(String.valueOf(hour_end))
                             + ":" + Utility.addZeroBeforeString(String.valueOf(minute_end)) + getString(R.string.pm);
                 } else if(hour_end==12){
                           mAlertEndTimeStr = Utility.addZeroBeforeString(String.valueOf(hour_end))
                                   + ":" + Utility.addZeroBeforeString(String.valueOf(minute_end)) + getString(R.string.pm);

                       } else if(hour_end==0){
                               mAlertEndTimeStr = Utility.addZeroBeforeString(String.valueOf(12))
                                       + ":" + Utility.addZeroBeforeString(String.valueOf(minute_end)) + getString(R.string.am);

                         } else {
                                 mAlertEndTimeStr = Utility.addZeroBeforeString(String.valueOf(hour_end))
                                         + ":" + Utility.addZeroBeforeString(String.valueOf(minute_end)) + getString(R.string.am);
                     }
            }
            // The first line shows the stored menu_alert_time text, or "NO" when none is saved;
            // the second joins start and end with a dash, as in 09:00am-05:00pm when the helpers
            // pad to two digits.
            mAlertTime.setText(Utility.getSharedPreferenceValue(getActivity(), "menu_alert_time", "NO"));
            mAlertRange.setText(new StringBuilder(String.valueOf(mAlertStartTimeStr))
                                         .append("-").append(mAlertEndTimeStr).toString());
        } else {
            mAlertTime.setText(R.string.no_title);
            mAlertRange.setText(R.string.no_title);
        }

        // The stored battery percent defaults to 100; dividing by 10 gives the icon's drawable
        // level, so 75 maps to 7 and 100 to 10.
        int batteryValue = Utility.getSharedPreferenceValue(getActivity(),"battery_level", 100);
        mBatteryLevel.setText(String.valueOf(batteryValue) + "%");
        // mBatteryIcon is looked up only here, so refreshBatteryValue works only after onResume
        // has run at least once.
        mBatteryIcon = (ImageView)mView.findViewById(R.id.battery_icon);
        mBatteryIcon.getDrawable().setLevel(batteryValue / 10);

        // Each resume queues an event reload, which also refreshes the sync-time label.
        send2TargetRight(MSG_EVENT_NOTIFY_LOADER,null);
    }

    /**
     * Updates the percent text and icon level with the same divide-by-10 rule as onResume;
     * mBatteryIcon must already be set.
     */
    private void refreshBatteryValue(int batteryValue){
        mBatteryLevel.setText(String.valueOf(batteryValue) + "%");
        mBatteryIcon.getDrawable().setLevel(batteryValue / 10);
    }
    /**
     * Shows a single low-battery entry when the level is 20 or below and
     * Utility.getDeleteEventInfo reports 0 for BatteryLowEvent, so 20 qualifies and 21 does not.
     * The entry carries only its remind time, and its type and other fields stay at their
     * defaults. The views are looked up here so the show and hide helpers have targets even before
     * any event load.
     */
    public void lowBatteryRemind(int batteryValue){
        onEventTitle = (TextView)mView.findViewById(R.id.no_event);
        listView = (SwipeListView) mView.findViewById(R.id.event_list);
            if(batteryValue<=20){
                if(Utility.getDeleteEventInfo(mContext, "BatteryLowEvent") == 0){
                    showEventList();
                    if (mEventList != null) {
                        mEventList.clear();
                    }
                    mEventList = new ArrayList<EventInfo>();
                    EventInfo eventInfo = new EventInfo();
                    
                    eventInfo.EventRemindTime = Utility.getEventRemindTime(mContext, "BatteryLowEvent");
                    mEventList.add(eventInfo);

                    // A new adapter is built on each call, replacing whatever list the event
                    // loader last showed.
                    mAdapter = new SwipeListViewAdapter(getActivity(), this, mEventList, listView);
                    listView.setAdapter(mAdapter);
                }else{
                    showNoEventTitle();
                }
            }else{
                showNoEventTitle();
            }
    }
    /**
     * Rebuilds mEventList from the Event cursor and swaps between the list and the "no event"
     * label. Each row becomes an EventInfo, and only rows that are not deleted and fall in the
     * one-day window are kept. Rows whose type is switched off in preferences are dropped as well.
     */
    private void EventNotify(Context context,Cursor cursor) {
        onEventTitle = (TextView)mView.findViewById(R.id.no_event);
        listView = (SwipeListView)mView.findViewById(R.id.event_list);
        if(cursor.getCount() != 0){
            if (mEventList != null) {
                mEventList.clear();
            }

            mEventList = new ArrayList<EventInfo>();
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String _event_time_str = cursor.getString(cursor
                            .getColumnIndex("time"));
                    // The time column must hold a decimal millisecond count, or parseLong throws
                    // out of the loader callback.
                    long _event_time = Long.parseLong(_event_time_str);
                    long current_time = System.currentTimeMillis();
                    // Remind time is the whole seconds elapsed since the event; an event stamped
                    // 90,500 ms ago gives 90, and a future timestamp gives a negative number.
                    int event_remind_time = (int) ((current_time - _event_time) / 1000L);

                    // Only events within one day after the reference date count as today's events
                    boolean isTodayEvent = false;
                    // The offset is measured from the value Utility.dateToMillisecond returns for
                    // now. It must lie strictly between 0 and 86,400,000 ms (24 hours), so an
                    // offset of exactly 0 or of a full day is excluded.
                    long difftime = _event_time-Utility.dateToMillisecond(new Date());
                    if(difftime > 0 && difftime < 86400000){
                        isTodayEvent=true;
                    }else {
                        isTodayEvent=false;
                    }
                    
                    int event_type_id = cursor.getInt(cursor.getColumnIndex("type"));
                    String event_type = Utility.getEventTypeName(mContext, event_type_id);

                    int isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted"));

                    EventInfo eventInfo = new EventInfo();
                    eventInfo.EventTypeInfo = event_type;
                    eventInfo.EventRemindTime = event_remind_time;
                    
                    eventInfo.EventUserName = cursor.getString(cursor.getColumnIndex("name"));
                    eventInfo.EventStep = cursor.getInt(cursor.getColumnIndex("step"));
                    eventInfo.EventBedTime = cursor.getInt(cursor.getColumnIndex("bedtime"));
                    eventInfo.EventAge = cursor.getInt(cursor.getColumnIndex("age"));
                    eventInfo.EventAgeFloat = cursor.getFloat(cursor.getColumnIndex("age_float"));
                    eventInfo.EventLf = cursor.getInt(cursor.getColumnIndex("lf"));
                    eventInfo.EventHf = cursor.getInt(cursor.getColumnIndex("hf"));

                    // Low-battery events need key_batter_level_bracelet and goal events need
                    // key_goal_accomplishment_bracelet, both defaulting to true; every other type
                    // is always kept.
                    if(isDeleted!=1&&isTodayEvent){
                    if ("BatteryLowEvent".equals(event_type)) {
                            if(Utility.getSharedPreferenceValue(mContext, "key_batter_level_bracelet", true)){
                                mEventList.add(eventInfo);
                            }
                        }else{
                            if(Utility.isGoalEvent(event_type)){
                                if(Utility.getSharedPreferenceValue(mContext, "key_goal_accomplishment_bracelet", true)){
                                    mEventList.add(eventInfo);
                                }
                            }else{
                                mEventList.add(eventInfo);
                            }
                        }              
                        
                        // While CustomViewAbove.isRightConfig() is true, each type collected so
                        // far is recorded as notified, both here and in the application-wide
                        // BraceletApplication.mAlreadyNotifyEventApp set. This runs once per kept
                        // row, so earlier entries are re-added, which the sets collapse.
                        if(CustomViewAbove.isRightConfig()){
                            for (EventInfo info : mEventList) { 
                                mAlreadyNotifyEvent.add(info.EventTypeInfo);
                            } 
                            HashSet<String> hastTmp = new HashSet<String>(mAlreadyNotifyEvent);
                            BraceletApplication.mAlreadyNotifyEventApp.addAll(hastTmp);
                            Log.d(TAG, "AlreadyNotifyEvent=" + BraceletApplication.mAlreadyNotifyEventApp);
                        }
                    }

                    cursor.moveToNext();
                }
            }

            // An empty result, for example when every row is deleted or filtered out, shows the
            // "no event" label; otherwise a fresh adapter is attached to the list.
            if (mEventList.size() == 0) {
                showNoEventTitle();
            } else {
                showEventList();
                mAdapter = new SwipeListViewAdapter(getActivity(), this, mEventList, listView);
                listView.setAdapter(mAdapter);
            }
        }else {
            showNoEventTitle();
        }
    }


    /**
     * Sync taps go to HomeActivity.startSync. The alarm and alert rows open their activities with
     * REQUEST_CODE and a custom slide transition, and the transition is applied after
     * startActivityForResult.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.snyc_title:
                if(mHomeActivity!=null){
                    mHomeActivity.startSync(mContext);
                }
                break;
            case R.id.menu_alarm_item:
                    Intent intent = new Intent();
                    intent.setClass(mContext, AlarmActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                    getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
            case R.id.menu_alert_item:
                    Intent intent2 = new Intent();
                    intent2.setClass(mContext, AlertActivity.class);
                    startActivityForResult(intent2, REQUEST_CODE);
                    getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
                break;
        }
    }

    /**
     * Posts to this fragment's own handler so the work runs later on the handler's thread; once
     * onDestroyView has cleared mHandler, calls are silently dropped.
     */
    private void send2TargetRight(int what, Bundle bundle) {
        if(mHandler!=null){
            Message msg = Message.obtain(mHandler, what);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Row model handed to SwipeListViewAdapter. As a non-static inner class, each instance holds a
     * reference to this fragment.
     */
    public class EventInfo {
        public String EventTypeInfo;
        public String EventUserName;
        public int EventRemindTime;
        public int EventStep;
        public int EventBedTime;
        public int EventAge;
        public float EventAgeFloat;
        public int EventLf;
        public int EventHf;
    }
    
    /**
     * Both toggles do nothing until lowBatteryRemind or EventNotify has looked up the list and the
     * label.
     */
    private void showEventList() {
        if ((listView != null) && (onEventTitle != null)) {
            onEventTitle.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    public void showNoEventTitle() {
        if ((listView != null) && (onEventTitle != null)) {
            listView.setVisibility(View.GONE);
            onEventTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pending battery, step and reload messages are removed before the handler is cleared, so none
     * of them runs against a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mHandler!=null){
            mHandler.removeMessages(BLEService.MSG_BATTERY_LEVEL);
            mHandler.removeMessages(BLEService.MSG_STEP_COUNT);
            mHandler.removeMessages(MSG_EVENT_NOTIFY_LOADER);
            mHandler =null;
        }
    }
}
