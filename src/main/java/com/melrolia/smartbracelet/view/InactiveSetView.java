/*
 * Inflates an hour picker for 0 to 23 and a minute picker holding indices 0 to 11. The minute
 * indices are labelled 0, 5, ..., 55, so a picked index v stands for v × 5 minutes.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.jallania.WMe2.R;

import java.util.ArrayList;

public class InactiveSetView extends FrameLayout {

    private NumberPicker mHourSpinner = null;
    private NumberPicker mMinuteSpinner = null;

    public InactiveSetView(Context context) {
        super(context);
        init(context);
    }

    public InactiveSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        
        inflate(context, R.layout.inactive_time_set_layout, this);
        mHourSpinner = (NumberPicker)findViewById(R.id.hourpicker);
        mHourSpinner.setMaxValue(23);
        mHourSpinner.setMinValue(0);
        mMinuteSpinner = (NumberPicker)findViewById(R.id.minutepicker);
        mMinuteSpinner.setMaxValue(11);
        mMinuteSpinner.setMinValue(0);
        
        ArrayList<String> list = new ArrayList<String>();
        // Yields 12 labels, matching the 0..11 range exactly; "%2d" pads single digits with a
        // leading space, e.g. " 5".
        for (int i = 0; i <= 55; i+=5) {
            list.add(String.format("%2d", i));
        }
        mMinuteSpinner.setDisplayedValues(list.toArray(new String[0]));
    }
}
