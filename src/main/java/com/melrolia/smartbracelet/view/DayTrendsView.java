/*
 * Builds a daily trends chart from stacked children: a time-axis strip at the bottom, a
 * DayTrendsAxisView bar chart above it, a selection overlay, and a slide highlight bar with an
 * info popup that start hidden. The constructor inflates and adds all children, and onLayout
 * positions each by hand from the view height and the measured text height rather than through
 * FrameLayout's own placement. Data and colour are passed through to the bar chart, and invalidate
 * is overridden to redraw only that chart. showSlideView and hideSlideView switch the highlight
 * bar and popup together.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallania.WMe2.R;

import java.util.ArrayList;

public class DayTrendsView extends FrameLayout {

    View mDayTimeAxisView;
    DayTrendsAxisView mDayAxisView;
    View mSeleteDayView;
    View mSlideInfoView;
    View mSlideAxisView;

    TextView mDayTrendsTime;
    TextView mDayTrendsCountTitle;
    TextView mDayTrendsCountInfo;

    Context mContext;

    float mWidth = 5;
    private float mMaxAxisHeight;
    /**
     * Height of one line of 14 dp text, ascent to descent; layout reserves three of these at the
     * top and three at the bottom.
     */
    float mTextHeight;
    float mTimeAxisHeight;
    int mSlideInfoWidth, mSlideInfoHeight;
    /**
     * These slot values repeat DayTrendsAxisView's constants so the highlight bar matches one
     * chart bar's width.
     */
    int mMaxNum = 72;
    float mStartX = 10;
    float mGapX = 1;
    ArrayList<TrendsHolder> mTrendsHolder = new ArrayList<TrendsHolder>();
    float mMaxWidth;
    float mMaxHeight;

    TextPaint mTextPaint;
    int mScreenWidth; 

    public DayTrendsView(Context context) {
        this(context, null);
    }

    public DayTrendsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayTrendsView(Context context, AttributeSet AttributeSet, int def) {
        super(context, AttributeSet, def);
        mContext = context;
        WindowManager  wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = wm.getDefaultDisplay().getWidth();
        initView(context);
    }

    private void initView(Context context) {
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(getRawSize(TypedValue.COMPLEX_UNIT_DIP, 14));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mTextHeight = fm.descent - fm.ascent;

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDayTimeAxisView = mInflater.inflate(R.layout.day_time_axis, this,
                false);
        addView(mDayTimeAxisView);

        mDayAxisView = new DayTrendsAxisView(context);
        addView(mDayAxisView);

        mSeleteDayView = mInflater.inflate(R.layout.day_trends_selete, this,
                false);
        addView(mSeleteDayView);

        mSlideAxisView = new View(context);
        mSlideAxisView.setBackgroundResource(R.drawable.day_trends_slideview_bg);
        mSlideAxisView.setVisibility(View.GONE);
        addView(mSlideAxisView);

        mSlideInfoView = mInflater.inflate(R.layout.trends_time_period_info, this, false);
        // The popup is one third of the screen wide and one third of the day axis dimension high.
        mSlideInfoWidth = mScreenWidth/3;
        mSlideInfoHeight = getResources().getDimensionPixelSize(R.dimen.trends_day_axisview_height)/3;
        LayoutParams lp  = new LayoutParams(mSlideInfoWidth, mSlideInfoHeight);
        mSlideInfoView.setVisibility(View.GONE);
        addView(mSlideInfoView, lp);


        mDayTrendsTime = (TextView) mSlideInfoView
                .findViewById(R.id.day_time_info);
        mDayTrendsCountTitle = (TextView) mSlideInfoView
                .findViewById(R.id.day_count_title);
        mDayTrendsCountInfo = (TextView) mSlideInfoView
                .findViewById(R.id.day_count_info);
    }

    /**
     * Returns true only when the query yields at least one row; a null cursor counts as no data.
     */
    public Boolean hasDayTrendsInfo(Uri Uri) {
        boolean data = false;
        Cursor cursor = mContext.getContentResolver().query(Uri, null, null, null, null);
        if (cursor != null) {
            data = cursor.getCount() > 0;
            cursor.close();
        }
        return data;
    }

    public void showSlideView() {
        // Both views are made visible if either one is not showing, keeping the pair in step.
        if (!mSlideAxisView.isShown() ||
                !mSlideInfoView.isShown()) {
            mSlideAxisView.setVisibility(View.VISIBLE);
            mSlideInfoView.setVisibility(View.VISIBLE);
        }
    }

    public void hideSlideView() {
        if (mSlideAxisView.isShown() || mSlideInfoView.isShown()) {
            mSlideAxisView.setVisibility(View.GONE);
            mSlideInfoView.setVisibility(View.GONE);
        }
    }

    public void setStepTimeList(ArrayList<TrendsHolder> stepTimeList) {
        mTrendsHolder = stepTimeList;
        // Passes the same list object on to the bar chart, which keeps it by reference.
        mDayAxisView.setStepTimeList(mTrendsHolder);
    }

    public void setColor(int color) {
        mDayAxisView.setColor(color);
    }

    @Override
    public void invalidate() {
        mDayAxisView.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int viewWidth = r - l, viewHeight = b - t;
        mMaxHeight = getHeight();
        // For a 600 px view and a 50 px text line, the chart spans 150 to 450 and the time axis
        // 450 to 600.
        mMaxAxisHeight = getHeight() - mTextHeight * 3;
        mTimeAxisHeight = mMaxAxisHeight;

        // Same centring sum as DayTrendsAxisView, so mWidth equals one chart bar's width.
        mStartX = (mScreenWidth - mGapX * (mMaxNum - 1)) % mMaxNum / 2; 
        mMaxWidth = mScreenWidth - mStartX * 2;
        mWidth = (mMaxWidth  - mGapX * (mMaxNum - 1)) / mMaxNum;
        mDayTimeAxisView.layout(0, (int) (mTimeAxisHeight), viewWidth,
                viewHeight);
        mDayAxisView.layout(0, (int) (mMaxHeight - mMaxAxisHeight), viewWidth,
                (int) (mTimeAxisHeight));
        // The selection overlay covers both the chart and the time axis, from the top margin to
        // the bottom.
        mSeleteDayView.layout(0, (int) (mMaxHeight - mMaxAxisHeight),
                viewWidth, viewHeight);
        // The highlight bar starts at the left edge, one bar wide, from the top down to the time
        // axis; the popup sits immediately to its right.
        mSlideAxisView.layout(0, 0, (int) mWidth, (int) mTimeAxisHeight);
        mSlideInfoView.layout((int) mWidth, 0, (int) mWidth + mSlideInfoWidth, mSlideInfoHeight);	
    }
    public float getRawSize(int unit, float value) {
        Context c = getContext();
        Resources r;

        // Without a context the system resources supply the display metrics, so conversion still
        // works.
        if (c == null)
            r = Resources.getSystem();
        else
            r = c.getResources();

        return TypedValue.applyDimension(unit, value, r.getDisplayMetrics());
    } 
}
