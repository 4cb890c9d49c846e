/*
 * Shows the saved alarm as a one-row swipe list and sends the user to the alarm editor. Once the
 * host activity exists, the hour, minute and weekday selection are read from shared preferences
 * and packed into one AlarmInfo for AlarmSwipeAdapter; missing hour and minute fall back to the
 * editor's initial picker values. Tapping the row starts AlarmSetActivity with a slide transition.
 * A checked-state change stores the alarm_enable flag and, if the host reports a Bluetooth
 * connection, asks its BLE service to send the alarm settings.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.melrolia.smartbracelet.activity.AlarmActivity;
import com.melrolia.smartbracelet.activity.AlarmSetActivity;
import com.melrolia.smartbracelet.swipelistview.AlarmSwipeAdapter;
import com.melrolia.smartbracelet.swipelistview.SwipeListView;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;

public class ShowAlarmFragment extends CommonFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SwipeListView listView;

    private AlarmSwipeAdapter mAdapter;

    private ArrayList<AlarmInfo> mAlarmList = null;

    private Switch mAlarmSwitch;

    private View mView;

    private Boolean isOpenAlarm;

    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        // Kept so onCheckedChanged can cast the host to AlarmActivity, which means this fragment
        // must be attached to an AlarmActivity.
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.show_alarm_list, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (SwipeListView) mView.findViewById(R.id.alarm_list);
        // Every row click opens the same editor, whatever its position, since the list is built
        // with a single alarm.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                goAlarmSetting();
            }
        });

        int alarmTimeHour = Utility.getSharedPreferenceValue(getActivity(),
                "time_picker_hour", AlarmSetActivity.mTimePickerInitHour);

        int alarmTimeMinute = Utility.getSharedPreferenceValue(getActivity(),
                "time_picker_minute", AlarmSetActivity.mTimePickerInitMinute);

        // "NO" is the fallback when no weekday selection has been saved yet; the string goes to
        // the adapter unchanged.
        String seleteWeekStr = Utility.getSharedPreferenceValue(getActivity(),
                "alarm_selete_week_string", "NO");
        // A fresh list is built on each call, so it holds exactly one entry.
        mAlarmList = new ArrayList<AlarmInfo>();
        AlarmInfo alarmInfo = new AlarmInfo();
        alarmInfo.menuAlarmStartHour = alarmTimeHour;
        alarmInfo.menuAlarmStartMinute = alarmTimeMinute;
        alarmInfo.alarmWeekSelete = seleteWeekStr;
        mAlarmList.add(alarmInfo);

        mAdapter = new AlarmSwipeAdapter(getActivity(), mAlarmList, listView);
        listView.setAdapter(mAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_list:
                Intent intent5 = new Intent();
                intent5.setClass(getActivity().getApplicationContext(), AlarmSetActivity.class);
                startActivity(intent5);
                getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
               
                break;

            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is saved whether or not the bracelet is connected; the BLE push is only
        // attempted while connected.
        Utility.setSharedPreferenceValue(getActivity(), "alarm_enable", isChecked);
        // BLE.
        if (((AlarmActivity) mActivity).isBTConnected()) {
            ((AlarmActivity) mActivity).getBLEService().setAlarmNotification();
        }
    }

    private void goAlarmSetting() {

        // The transition override is called right after startActivity so it applies to this
        // launch.
        Intent intent5 = new Intent();
        intent5.setClass(getActivity().getApplicationContext(), AlarmSetActivity.class);
        
        startActivity(intent5);
        getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

    }

    /**
     * Plain holder for one row's values; it only carries data for the adapter.
     */
    public class AlarmInfo {
        public int menuAlarmStartHour;

        public int menuAlarmStartMinute;

        public String alarmWeekSelete;
    }
}
