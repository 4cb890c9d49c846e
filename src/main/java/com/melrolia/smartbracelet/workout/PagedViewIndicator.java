/*
 * Shows a two-dot page indicator that also serves as a tap target for choosing a page. The dot
 * views are looked up when the view is attached. select then colours one dot blue and the other
 * gray. A touch on the left or right half asks the ChangePageCallback for page 0 or page 1.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jallania.WMe2.R;

public class PagedViewIndicator extends LinearLayout {

    View indicator1;
    View indicator2;

    float mLationMotionX;
    ChangePageCallback mChangePageCallback;

    public interface ChangePageCallback {
        void changePage(int index);
    }

    public PagedViewIndicator(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    public PagedViewIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PagedViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PagedViewIndicator(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The dots are found only on attach; until then both fields are null and select does
        // nothing.
        indicator1 = findViewById(R.id.indicator1);
        indicator2 = findViewById(R.id.indicator2);
    }

    public void setChangePageCallback(ChangePageCallback changePageCallback) {
        mChangePageCallback = changePageCallback;
    }

    public void select(int index) {
        if (indicator1 != null && indicator2 != null) {
            // Index 0 lights the first dot; any other index lights the second.
            if (index == 0) {
                indicator1.setBackgroundResource(R.drawable.round_bg_blue_item);
                indicator2.setBackgroundResource(R.drawable.round_bg_gray_item);
            } else {
                indicator2.setBackgroundResource(R.drawable.round_bg_blue_item);
                indicator1.setBackgroundResource(R.drawable.round_bg_gray_item);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.d("Dev", "onInterceptTouchEvent" + event.getAction());
        // The half width uses integer division, so a width of 301 splits at 150.
        if (event.getX() < getMeasuredWidth() / 2) {
            if(mChangePageCallback != null){
                mChangePageCallback.changePage(0);
            }
        } else {
            if(mChangePageCallback != null){
                mChangePageCallback.changePage(1);
            }
        }
        // Returning true claims the gesture from its first event, so the callback fires for the
        // touch-down position and the child dots do not receive the touches.
        return true;
    }
}
