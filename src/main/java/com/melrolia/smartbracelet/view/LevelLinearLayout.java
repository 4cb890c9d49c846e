package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallania.WMe2.R;

/**
 * LinearLayout that inflates level_item into itself: one preset level with its name and its
 * inhale, hold and exhale seconds and total.
 */
public class LevelLinearLayout extends LinearLayout {
    private TextView mLevelView = null;

    public LevelLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LevelLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.level_item, this, true);
        mLevelView = (TextView) findViewById(R.id.level_item_name);
    }

    public void setLevelName(String str) {
        mLevelView.setText(str);
    }
}
