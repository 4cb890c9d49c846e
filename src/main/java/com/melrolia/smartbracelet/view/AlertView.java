/*
 * Stacks four child panels in one container: a time-setting panel fills the whole view, while an
 * inactivity-setting panel, a time picker and a weekday selector are laid out directly below the
 * view's bottom edge, outside its visible bounds. Panel heights come from
 * AlertActivity.mScreenHeight, which must already be set when the view is constructed. The getters
 * hand out the three lower panels so other code can work with them.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrolia.smartbracelet.activity.AlertActivity;
import com.jallania.WMe2.R;

public class AlertView extends ViewGroup {
    private View mSetTime, mTimePicker, mWeekSelect;
    private InactiveSetView mInactiveSet;
    private int mTimeViewHeight, mWeekViewHeight;
    public AlertView(Context context) {
        super(context);
        init(context);
    }

    public AlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // With a screen height of 1920 the time panels get 768 pixels (two fifths) and the weekday
        // panel 640 (one third).
        mTimeViewHeight = AlertActivity.mScreenHeight * 2 / 5;
        mWeekViewHeight = AlertActivity.mScreenHeight / 3;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This height only goes into the layout params; onLayout still gives the panel the full
        // view size.
        LayoutParams timeLP = new LayoutParams(LayoutParams.MATCH_PARENT, AlertActivity.mScreenHeight / 2);
        mSetTime = mInflater.inflate(R.layout.time_set_layout, this, false);
        super.addView(mSetTime, timeLP);

        // The inactivity panel and the time picker share this one params object and so get the
        // same height.
        LayoutParams timePickerLP = new LayoutParams(LayoutParams.MATCH_PARENT, mTimeViewHeight);
        mInactiveSet = new InactiveSetView(context);
        super.addView(mInactiveSet, timePickerLP);

        mTimePicker = mInflater.inflate(R.layout.time_picker_layout, this, false);
        super.addView(mTimePicker, timePickerLP);

        LayoutParams selectLP = new LayoutParams(LayoutParams.MATCH_PARENT, mWeekViewHeight);
        mWeekSelect = mInflater.inflate(R.layout.select_week_layout, this, false);
        super.addView(mWeekSelect, selectLP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view takes the size offered by its parent's specs, then passes that same size to
        // every child as an exact spec, so each child is measured at the full container size
        // whatever its layout params say.
        int wsize = getDefaultSize(0, widthMeasureSpec);
        int hsize = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(wsize, hsize);

        int width = getChildMeasureSpec(widthMeasureSpec, 0, wsize);
        int height = getChildMeasureSpec(heightMeasureSpec, 0, hsize);

        mSetTime.measure(width, height);
        mInactiveSet.measure(width, height);
        mTimePicker.measure(width, height);
        mWeekSelect.measure(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l, viewHeight = b - t;
        mSetTime.layout(0, 0, viewWidth, viewHeight);
        // Top equals the container height, so these three panels start just under the visible area
        // and extend by their own computed heights.
        mInactiveSet.layout(0, viewHeight, viewWidth, viewHeight + mTimeViewHeight);
        mTimePicker.layout(0,viewHeight, viewWidth, viewHeight + mTimeViewHeight);
        mWeekSelect.layout(0, viewHeight, viewWidth, viewHeight + mWeekViewHeight);
    }

    public View getChildTimePickerView() {
        return mTimePicker;
    }

    public View getChildWeekSelectView() {
        return mWeekSelect;
    }
    public InactiveSetView getChildInactiveSetView() {
        return mInactiveSet;
    }
}
