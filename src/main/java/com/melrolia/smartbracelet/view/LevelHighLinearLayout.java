/*
 * Inflates the level_high_item layout into this LinearLayout and lets callers set the text of its
 * level_item_name TextView through setLevelName.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallania.WMe2.R;

public class LevelHighLinearLayout extends LinearLayout {
    private TextView mLevelView = null;

    public LevelHighLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context , attrs);
    }
    
    public LevelHighLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context , attrs);
    }
    
    private void initView(Context context , AttributeSet attrs){
        // mLevelView is assigned only on this path; without a context it stays null and
        // setLevelName would throw.
        if(context != null) {
            // With attachToRoot true, inflate returns the root, so linearLayout is this view
            // itself.
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.level_high_item, this,true);
            mLevelView = (TextView) linearLayout.findViewById(R.id.level_item_name);
        }
    }

    public void setLevelName(String str) {
        mLevelView.setText(str);

    }


}
