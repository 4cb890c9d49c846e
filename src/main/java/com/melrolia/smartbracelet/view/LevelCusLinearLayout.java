package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.jallania.WMe2.R;

/**
 * LinearLayout that inflates level_cus_item into itself: the custom level with its stored
 * seconds and cycles and its edit and practice buttons.
 */
public class LevelCusLinearLayout extends LinearLayout {

    public LevelCusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.level_cus_item, this, true);
    }

    public LevelCusLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.level_cus_item, this, true);
    }
}
