/*
 * Binds event records to rows of a swipeable list and picks one of two layouts for each event
 * type. It fills the icon, title and text from resources and shows the remind time in seconds,
 * minutes or hours. The five goal and low-battery types use the event layout, and every other
 * non-null type uses the notification layout. Deleting a row removes it from the shared list,
 * refreshes the list and closes open swipes. It also records the deleted type through
 * Utility.saveDeleteEventInfo and, once the list is empty, asks the fragment to show its no-event
 * title. The delete button's width comes from HomeActivity's static menu width.
 */
package com.melrolia.smartbracelet.swipelistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.activity.HomeActivity;
import com.melrolia.smartbracelet.fragment.RightConfigurationFragment;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;

public class SwipeListViewAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private TextView mDeleteBtn;
    private int mDeleteBtnWidth;
    /**
     * Held by reference, so deletions here also shrink the list the fragment passed in.
     */
    private ArrayList<RightConfigurationFragment.EventInfo> mEventData = null;
    private SwipeListView mListView;
    private RightConfigurationFragment mRightConfigFrag;

    public SwipeListViewAdapter(Context context, RightConfigurationFragment rightConfigurationFragment, ArrayList<RightConfigurationFragment.EventInfo> mEventList,
        SwipeListView listview) {
        mContext = context;
        mRightConfigFrag = rightConfigurationFragment;
        mInflater = LayoutInflater.from(mContext);
        mEventData = mEventList;
        mListView = listview;
    }

    @Override
    public int getCount() {
        return mEventData.size();
    }

    @Override
    public Object getItem(int position) {
        return mEventData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so IDs change after a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.event_notify, null);
        }
        LinearLayout eventNotifyLayout = (LinearLayout) convertView.findViewById(R.id.event_notify_layout);
        ImageView eventImage = (ImageView) convertView.findViewById(R.id.image);
        TextView eventTitle = (TextView) convertView.findViewById(R.id.event_title);
        TextView eventContent = (TextView) convertView.findViewById(R.id.event_content);
        LinearLayout notificationLayout = (LinearLayout) convertView.findViewById(R.id.notification_layout);
        TextView notificationContent = (TextView) convertView.findViewById(R.id.notification_content);
        TextView remindTime = (TextView) convertView.findViewById(R.id.remind_time);
        final RightConfigurationFragment.EventInfo eventInfo = mEventData.get(position);
        // When the type is null, visibility, icon and texts keep whatever the recycled view last
        // showed; only the remind time and the delete button are set.
        if (eventInfo.EventTypeInfo != null) {
            if (eventInfo.EventTypeInfo.equals("BatteryLowEvent") || eventInfo.EventTypeInfo.equals("StepGoalReachedEvent")
                || eventInfo.EventTypeInfo.equals("SleepGoalReachedEvent") || eventInfo.EventTypeInfo.equals("MeasureGoalReachedEvent")
                || eventInfo.EventTypeInfo.equals("WorkoutGoalReachedEvent")) {
                eventNotifyLayout.setVisibility(View.VISIBLE);
                notificationLayout.setVisibility(View.GONE);
            } else {
                eventNotifyLayout.setVisibility(View.GONE);
                notificationLayout.setVisibility(View.VISIBLE);
            }
            // The trophy icon and goal title are set first as defaults, and the battery case below
            // overrides both.
            eventImage.setImageResource(R.drawable.icon_trophy);
            eventTitle.setText(R.string.event_notify_goal_title);
            if (eventInfo.EventTypeInfo.equals("BatteryLowEvent")) {
                eventImage.setImageResource(R.drawable.battery_level2);
                eventTitle.setText(R.string.event_notify_low_battery_title);
                eventContent.setText(R.string.event_notify_low_battery_content);
            } else if (eventInfo.EventTypeInfo.equals("StepGoalReachedEvent")) {
                eventContent.setText(R.string.event_notify_goal_step);
            } else if (eventInfo.EventTypeInfo.equals("SleepGoalReachedEvent")) {
                eventContent.setText(R.string.event_notify_goal_sleep);
            } else if (eventInfo.EventTypeInfo.equals("MeasureGoalReachedEvent")) {
                eventContent.setText(R.string.event_notify_goal_measure);
            } else if (eventInfo.EventTypeInfo.equals("WorkoutGoalReachedEvent")) {
                eventContent.setText(R.string.event_notify_goal_workout);
            } else if (eventInfo.EventTypeInfo.equals("NotificationComeBackEvent")) {
                eventImage.setImageResource(R.drawable.icon_broadcast);
                notificationContent.setText(R.string.notification_come_back);
            } else if (eventInfo.EventTypeInfo.equals("NotificationNontinue3DaysEvent")) {
                eventImage.setImageResource(R.drawable.icon_broadcast);
                notificationContent.setText(R.string.notification_continue_3_days);
            } else if (eventInfo.EventTypeInfo.equals("NotificationNontinue5DaysEvent")) {
                eventImage.setImageResource(R.drawable.icon_broadcast);
                notificationContent.setText(R.string.notification_continue_5_days);
            } else if (eventInfo.EventTypeInfo.equals("NotificationNontinue7DaysEvent")) {
                eventImage.setImageResource(R.drawable.icon_broadcast);
                notificationContent.setText(R.string.notification_continue_7_days);
            } else if (eventInfo.EventTypeInfo.equals("Notification10000StepsEvent")) {
                eventImage.setImageResource(R.drawable.icon_broadcast);
                notificationContent.setText(R.string.notification_10000_step);
            } else if (eventInfo.EventTypeInfo.equals("NotificationHrvAgeEvent")) {
                eventImage.setImageResource(R.drawable.icon_broadcast);
                // EventAge is truncated to an int before formatting, so 34.9 is shown as 34.
                String str = mContext.getString(R.string.notification_hrv_age, (int) eventInfo.EventAge);
                notificationContent.setText(str);
            } else if (eventInfo.EventTypeInfo.equals("NotificationWorkoutBackEvent")) {
                eventImage.setImageResource(R.drawable.icon_broadcast);
                notificationContent.setText(R.string.notification_workout_back);
            } else if (eventInfo.EventTypeInfo.equals("NotificationAverageAllEvent")) {
                eventImage.setImageResource(R.drawable.icon_broadcast);
                // EventAgeFloat is preferred unless it is exactly zero; with EventAgeFloat 0 and
                // EventAge 35, 35.0 is used.
                float ageFloat = eventInfo.EventAgeFloat == 0 ? (float)eventInfo.EventAge : (float)eventInfo.EventAgeFloat;
                // The float cast happens before the division, so EventBedTime 450 gives 7.5 rather
                // than 7.
                String str = mContext.getString(R.string.notification_average_all, (int)eventInfo.EventStep, (float)eventInfo.EventBedTime/60, (float)ageFloat, (int)eventInfo.EventLf, (int)eventInfo.EventHf);
                notificationContent.setText(str);
            }
        }

        int remingTimeValue = eventInfo.EventRemindTime;
        String remindTimeString;
        // Integer division truncates: 45 gives "45" with the seconds unit, 150 gives 2 minutes,
        // 5400 gives 1 hour and 7200 gives 2 hours. Negative values fall into the seconds branch.
        if (remingTimeValue < 60) {
            remindTimeString = String.valueOf(remingTimeValue) + mContext.getString(R.string.event_time_second);
        } else if (remingTimeValue < 3600) {
            remindTimeString = String.valueOf((remingTimeValue) / 60) + mContext.getString(R.string.event_time_minute);
        } else {
            remindTimeString = String.valueOf((remingTimeValue) / 3600) + mContext.getString(R.string.event_time_hour);
        }
        remindTime.setText(remindTimeString);

        mDeleteBtn = (TextView) convertView.findViewById(R.id.delete_btn);
        ViewGroup.LayoutParams para = mDeleteBtn.getLayoutParams();
        // The static menu width is divided by four, so a menu width of 800 gives a 200-pixel
        // button. This depends on HomeActivity having set that value before the row is bound.
        mDeleteBtnWidth = HomeActivity.mMenuWidth / 4;
        para.width = mDeleteBtnWidth;
        mDeleteBtn.setLayoutParams(para);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured at bind time; notifyDataSetChanged rebinds the
                // rows so that the remaining buttons capture their updated positions.
                mEventData.remove(position);
                notifyDataSetChanged();
                if (mListView != null) {
                    mListView.closeOpenedItems();
                    // The deleted type is only recorded when a list view was supplied, while the
                    // empty check below runs either way.
                    Utility.saveDeleteEventInfo(mContext, eventInfo.EventTypeInfo);
                }
                if (mEventData.size() == 0) {
                    // Runs only after the last row is removed, so the fragment can replace the
                    // empty list with its no-event title.
                    mRightConfigFrag.showNoEventTitle();
                }
            }
        });
        return convertView;
    }
}
