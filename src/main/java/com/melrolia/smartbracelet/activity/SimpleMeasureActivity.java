/*
 * Overrides MeasureActivity's newFragment to supply a SimpleMeasureFragment and sets its own
 * title; everything else comes from MeasureActivity.
 */
package com.melrolia.smartbracelet.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.melrolia.smartbracelet.fragment.SimpleMeasureFragment;
import com.jallania.WMe2.R;

/**
 * Hosts SimpleMeasureFragment, the quick heart-rate measurement, as MeasureActivity hosts its
 * measurement.
 */
public class SimpleMeasureActivity extends MeasureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.simple_measure_title);
    }

    @Override
    protected Fragment newFragment() {
        return new SimpleMeasureFragment();
    }
}
