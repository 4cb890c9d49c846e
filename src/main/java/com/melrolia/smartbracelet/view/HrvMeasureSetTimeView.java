/*
 * Inflates a layout holding a NumberPicker and limits it to the values 1 to 3. Value 1 is labelled
 * with the hrv_set_measure_default string, and 2 and 3 show as plain numerals.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.jallania.WMe2.R;

import java.util.ArrayList;

public class HrvMeasureSetTimeView extends FrameLayout {
    
    private NumberPicker mSetMinuteSpinner = null;

    public HrvMeasureSetTimeView(Context context) {
        super(context);
        init(context);
    }

    public HrvMeasureSetTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        
        String defaultString = getResources().getString(R.string.hrv_set_measure_default);
        inflate(context, R.layout.hrv_measure_time_set_layout, this);
        mSetMinuteSpinner = (NumberPicker)findViewById(R.id.timepicker);
        // The displayed-values array must have exactly max - min + 1 = 3 entries; entry 0 labels
        // value 1.
        mSetMinuteSpinner.setMaxValue(3);
        mSetMinuteSpinner.setMinValue(1);
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 1; i <= 3; i++) {
            if (i == 1) {
                list.add(defaultString);
            } else {
                list.add(String.valueOf(i));
            }
        }
        // Blocks focus on the picker's children, which keeps its inline text field from being
        // edited by keyboard.
        mSetMinuteSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSetMinuteSpinner.setDisplayedValues(list.toArray(new String[0]));

    }



}
