package com.melrolia.smartbracelet.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.melrolia.smartbracelet.fragment.CoachingFragment;
import com.jallania.WMe2.R;

/**
 * Hosts CoachingFragment, the guided breathing session of the level in the "level_parameter"
 * extra, as MeasureActivity hosts its measurement.
 */
public class CoachingActivity extends MeasureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.coaching_title);
    }

    @Override
    protected Fragment newFragment() {
        return new CoachingFragment();
    }
}
