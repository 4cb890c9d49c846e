/*
 * Builds and draws a bar chart of weekly step totals on top of TimeAxisView. initDataNum reads
 * daily rows (time, step, distance, stepGoalAchievement, activityTime, pedoCalorie) from mCursor.
 * It merges consecutive rows with the same year, month and week-of-month into SportMonthHolder
 * entries and sets the base class's data count and starting index from them. onLayout sets the
 * vertical span of the bars. onDraw paints the strip under the axis, then the standard line, then
 * the content. The per-index drawContent draws each week's label and a bar scaled against the
 * largest weekly step total.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;

import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StepMonthAxisView extends TimeAxisView {
    boolean mShowAnimation = true;
    int mAnimationTimes = 0;
    int mAnimationInterval;
    int mAnimationTotalTimes;
    float mSpeed;
    int mStandLineColor;
    float mRectHeight;
    float mRectTopY;
    float mRectBottomY;
    float mRectUnitHeight;
    Paint mStandLinePaint;
    Paint mRectBackground;
    Paint mAnxiousPaint;
    protected Context mContext;
    Timer mTimer;
    TimerTask mTask;
    private int mMaxHeight;

    private ArrayList<SportMonthHolder> mSportMonthHolder = null;
    
    public StepMonthAxisView(Context context) {
        this(context, null);
    }

    public StepMonthAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepMonthAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TimeAxisView);
        // Styleable entries are read by position 4, 5 and 6, with defaults of 50 ms between frames
        // and 25 frames.
        mAnimationInterval = array.getInt(4, 50);/*in ms*/
        mAnimationTotalTimes = array.getInt(5, 25);
        mStandLineColor = array.getColor(6, 0xFF077783);
        array.recycle();
        initPaints();
        // With the default 25 frames, this gives 100 / 25 = 4 units per frame.
        mSpeed = (float)100.0/(float)(mAnimationTotalTimes);
    }
    
    private void initPaints() {
        mStandLinePaint = new Paint();
        mStandLinePaint.setColor(Color.BLACK);
        mStandLinePaint.setStrokeWidth(2);
        mStandLinePaint.setStyle(Style.FILL);
        mRectBackground = new Paint();
        mRectBackground.setColor(mContext.getResources().getColor(R.color.step_background));
        mRectBackground.setStyle(Style.FILL);
        mAnxiousPaint = new Paint();
        mAnxiousPaint.setColor(Color.WHITE);
        mAnxiousPaint.setStyle(Style.FILL);
    }
    
    @Override
    protected void initDataNum() {
        int count;
        if (mCursor != null) {
			count = mCursor.getCount();
		}else
			count = 0;
        
        // an empty result has to be reported to the listener
        if(mDataNum != count && count==0)
        	mNeedNotifyListener = true;
        int queryCount = 0;
        
        Calendar sameWeek = null;
        int tempYear = 0, tempMonth = 0, tempWeek = 0, tempStep = 0, tempDistance = 0, tempStepGoalAchiever = 0, tempActiveTime = 0, tempCalories = 0;
        int sameWeekInterval = 0;
        
        mSportMonthHolder = new ArrayList<SportMonthHolder>();
        
        // Rewinding to -1 makes the first moveToNext land on row 0 even if the cursor was read
        // before.
        if(mCursor != null)
        	mCursor.moveToPosition(-1);
        
        // sum up the daily records week by week
        while (mCursor != null && mCursor.moveToNext()) {
            String dateString = mCursor.getString(mCursor.getColumnIndex("time"));
            // Formatting to yyyy/MM/dd and parsing back drops the time of day, so rows from the
            // same date compare equal.
            String time = Utility.getDisplayDate(Long.valueOf(dateString), "yyyy/MM/dd");
            final SimpleDateFormat detailsdf = new SimpleDateFormat("yyyy/MM/dd");
            Date date = null;
            
            try {
                date = detailsdf.parse(time);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                // WEEK_OF_MONTH follows the Calendar's first-day-of-week setting. Because month is
                // also compared, a week that spans a month end becomes two groups.
                int weekOfMonth = cal.get(Calendar.WEEK_OF_MONTH);
                
                int step = mCursor.getInt(mCursor
                        .getColumnIndex("step"));
                int distance = mCursor.getInt(mCursor
                        .getColumnIndex("distance"));
                int stepGoalAchiever = mCursor
                        .getInt(mCursor
                                .getColumnIndex("stepGoalAchievement"));
                int activeTime = mCursor
                        .getInt(mCursor
                                .getColumnIndex("activityTime"));
                int calories = mCursor
                        .getInt(mCursor
                                .getColumnIndex("pedoCalorie"));
                queryCount++;
                // A single row becomes one holder directly.
                if (count == 1) {
                    SportMonthHolder sportMonthHolder = new SportMonthHolder(cal, step, distance, stepGoalAchiever, activeTime, calories);
                    mSportMonthHolder.add(sportMonthHolder);
                } else {
                    // The first row opens a group. Afterwards sameWeekInterval only marks that a
                    // group is open.
                    if (sameWeekInterval < 1) {
                        // The group's first calendar becomes the holder's mStartCalendar.
                        sameWeek = cal;
                        tempYear = year;
                        tempMonth = month;
                        tempWeek = weekOfMonth;
                        tempStep = step;
                        tempDistance = distance;
                        tempStepGoalAchiever = stepGoalAchiever;
                        tempActiveTime = activeTime;
                        tempCalories = calories;
                        sameWeekInterval++;
                    } else {
                        if (year == tempYear) {
                            if (month == tempMonth) {
                                // Only rows that come one after another in cursor order merge. If
                                // the same week appears again later, it forms a separate holder.
                                if (tempWeek == weekOfMonth) {
                                    tempStep += step;
                                    tempDistance += distance;
                                    tempStepGoalAchiever += stepGoalAchiever;
                                    tempActiveTime += activeTime;
                                    tempCalories += calories;
                                    // The open group is flushed only when this is the last row.
                                    // Example with three rows, two in week 1 and one in week 2:
                                    // row 2 adds into the group, row 3 flushes {1+2}, then starts
                                    // and immediately flushes {3}, giving 2 holders.
                                    if (queryCount < mCursor.getCount()) {
                                        sameWeekInterval++;
                                        tempYear = year;
                                        tempMonth = month;
                                        tempWeek = weekOfMonth;
                                    } else {
                                        SportMonthHolder sportMonthHolder = new SportMonthHolder(sameWeek, tempStep, tempDistance, tempStepGoalAchiever, tempActiveTime, tempCalories);
                                        mSportMonthHolder.add(sportMonthHolder);
                                    }
                                } else {
                                    // The week changed, so the finished group is stored and this
                                    // row starts a new one. If this row is the last, it is stored
                                    // at once as a one-row group.
                                    SportMonthHolder sportMonthHolder = new SportMonthHolder(sameWeek, tempStep, tempDistance, tempStepGoalAchiever, tempActiveTime, tempCalories);
                                    mSportMonthHolder.add(sportMonthHolder);
                                    sameWeek = cal;
                                    tempStep = step;
                                    tempDistance = distance;
                                    tempStepGoalAchiever = stepGoalAchiever;
                                    tempActiveTime = activeTime;
                                    tempCalories = calories;
                                    if (queryCount < mCursor.getCount()) {
                                        sameWeekInterval = 1;
                                        tempYear = year;
                                        tempMonth = month;
                                        tempWeek = weekOfMonth;
                                    } else {
                                        SportMonthHolder sportMonthHolder1 = new SportMonthHolder(sameWeek, tempStep, tempDistance, tempStepGoalAchiever, tempActiveTime, tempCalories);
                                        mSportMonthHolder.add(sportMonthHolder1);
                                    }
                                }
                            } else {
                                // The month changed: same flush-and-restart as a week change.
                                SportMonthHolder sportMonthHolder = new SportMonthHolder(sameWeek, tempStep, tempDistance, tempStepGoalAchiever, tempActiveTime, tempCalories);
                                mSportMonthHolder.add(sportMonthHolder);
                                sameWeek = cal;
                                tempStep = step;
                                tempDistance = distance;
                                tempStepGoalAchiever = stepGoalAchiever;
                                tempActiveTime = activeTime;
                                tempCalories = calories;
                                if (queryCount < mCursor.getCount()) {
                                    sameWeekInterval = 1;
                                    tempYear = year;
                                    tempMonth = month;
                                    tempWeek = weekOfMonth;
                                } else {
                                    SportMonthHolder sportMonthHolder1 = new SportMonthHolder(sameWeek, tempStep, tempDistance, tempStepGoalAchiever, tempActiveTime, tempCalories);
                                    mSportMonthHolder.add(sportMonthHolder1);
                                }
                            }
                        } else {
                            // The year changed: same flush-and-restart as a week change.
                            SportMonthHolder sportMonthHolder = new SportMonthHolder(sameWeek, tempStep, tempDistance, tempStepGoalAchiever, tempActiveTime, tempCalories);
                            mSportMonthHolder.add(sportMonthHolder);
                            sameWeek = cal;
                            tempStep = step;
                            tempDistance = distance;
                            tempStepGoalAchiever = stepGoalAchiever;
                            tempActiveTime = activeTime;
                            tempCalories = calories;
                            if (queryCount < mCursor.getCount()) {
                                sameWeekInterval = 1;
                                tempYear = year;
                                tempMonth = month;
                                tempWeek = weekOfMonth;
                            } else {
                                SportMonthHolder sportMonthHolder1 = new SportMonthHolder(sameWeek, tempStep, tempDistance, tempStepGoalAchiever, tempActiveTime, tempCalories);
                                mSportMonthHolder.add(sportMonthHolder1);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A row that throws is logged and the loop moves on to the next row.
                e.printStackTrace();
            }
        } 
        
        // Five weekly holders give mDataNum 5 and mOrginMatchedIndex 4. An empty list gives -1.
        mDataNum = mSportMonthHolder.size();
        mVisibleDataMaxNum = mDataNum;
        mOrginMatchedIndex = mVisibleDataMaxNum - 1;
        mScrollGap = mObjectGap - mObjectRadius;
    }
    
    @Override
    public int getMaxIndex() {
        // Returns the count, so for five holders the result is 5, not the last index 4.
        return mVisibleDataMaxNum;
    }
    
    /**
     * Returns 0 for an empty list or when every week has zero steps.
     */
    private float getMaxStep(ArrayList<SportMonthHolder> stepList) {
        float max = 0;
        for (SportMonthHolder i: stepList) {
            if (i.mStep > max) {
                max = i.mStep;
            }
        }
        return max;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Bars run from the top margin down to the x axis, and mRectUnitHeight is one hundredth of
        // that span.
        mRectBottomY = mXAxisY;
        mRectTopY = mViewMargin;
        mRectHeight = mRectBottomY - mRectTopY;
        mRectUnitHeight = mRectHeight / 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMaxHeight = getResources().getDimensionPixelSize(R.dimen.trends_sleep_histogram_height);
        // Content is drawn last so the bars and labels sit above the background strip and the
        // standard line.
        drawXAxis(canvas);
        drawStandLine(canvas);
        drawContent(canvas);
    }

    @Override
    protected void drawContent(Canvas canvas, float startX, int index) {
        // The label is centred horizontally on the bar.
        drawText(canvas, startX + mObjectWidth / 2, index);
        drawRect(canvas, startX, index);
    }
    
    @Override
    protected void drawXAxis(Canvas canvas) {
        // Fills everything from the x axis to the bottom of the view.
        canvas.drawRect(0, mXAxisY, getWidth(), getHeight(), mRectBackground);
    }

    protected void drawStandLine(Canvas canvas) {
        // Vertical line from the x axis up to the top edge at mStandardLineX.
        canvas.drawLine(mStandardLineX, mXAxisY, mStandardLineX, 0 , mStandLinePaint);
    }
    
    protected void drawRect(Canvas canvas, float startX, int index) {
        if (mSportMonthHolder == null || mSportMonthHolder.size() < 1) {
            return;
        }
        
        // index comes from the base class and must be below mSportMonthHolder.size().
        int step = mSportMonthHolder.get(index).mStep;

        float max = getMaxStep(mSportMonthHolder);
        // A maximum below 1 means every week is zero, so nothing is drawn and no division by zero
        // occurs.
        if (max < 1) {
        	return;
        }
        
        // With max 10000, step 5000 and mRectHeight 200, the bar top sits 100 px above
        // mRectBottomY. The maximum is recomputed for every bar.
        canvas.drawRect(startX, mRectBottomY - step * mRectHeight / max, startX + mObjectWidth, mRectBottomY, mAnxiousPaint);
    }
    
    protected void drawText(Canvas canvas, float startX, int index) {
        if (mSportMonthHolder == null || mSportMonthHolder.size() < 1) {
            return;
        }
        
        // The label uses the calendar of the group's first row.
        Calendar cal = mSportMonthHolder.get(index).mStartCalendar;
        
        drawMonthText(canvas, startX, cal);
    }
    
    /**
     * Returns the list itself, which initDataNum replaces with a new one on each call.
     */
    public ArrayList<SportMonthHolder> getMonthInfoList() {
        return mSportMonthHolder;
    }
    
    /**
     * Holds the totals for one group of consecutive same-week rows, along with the calendar of the
     * group's first row.
     */
    public class SportMonthHolder {
        public Calendar mStartCalendar;
        public int mStep;
        public int mDistance;
        public int mStepGoalAchievement;
        public int mActiveTime;
        public int mCalories;
        
        public SportMonthHolder(Calendar startCalendar, int step, int distance, int stepGoalAchievement, int activetime, int calories) {
            mStartCalendar = startCalendar;
            mStep = step;
            mDistance = distance;
            mStepGoalAchievement = stepGoalAchievement;
            mActiveTime = activetime;
            mCalories = calories;
        }
    }
}
