package com.melrolia.smartbracelet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrolia.smartbracelet.activity.AlarmSetActivity;
import com.jallania.WMe2.R;

/**
 * Shown by AlarmActivity while no alarm is saved. Its single entry opens AlarmSetActivity, whose
 * save sets need_to_add_alarm, so AlarmActivity shows the alarm on its next resume.
 */
public class AddAlarmFragment extends CommonFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_alarm, null);
        view.findViewById(R.id.add_alarm).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(getActivity().getApplicationContext(), AlarmSetActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
    }
}
