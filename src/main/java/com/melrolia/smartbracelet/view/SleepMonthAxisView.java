/*
 * Rolls daily sleep rows from the inherited cursor up into per-week totals and draws them as a
 * scrollable bar chart, one bar per group. initDataNum rebuilds the group list from the cursor and
 * resets the inherited item count and matched index to match it. onLayout then fixes the bar area
 * between the top margin and the X axis, and onDraw paints the axis strip, the vertical standard
 * line and the items. Each bar's height is its group's total move count relative to the largest
 * group total, and its label comes from the group's first calendar through drawMonthText.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SleepMonthAxisView extends TimeAxisView {
    /**
     * Totals for one group of records; mStartCalendar is the date of the record that opened the
     * group, and it is the only date kept for labelling.
     */
    public class SleepMonthHolder {
        public int mTotalMoveCount;
        public int mTotalBedTime;
        public Calendar mStartCalendar;

        public SleepMonthHolder(Calendar startCalendar, int bedtime,
                int moveCount) {
            mStartCalendar = startCalendar;
            mTotalBedTime = bedtime;
            mTotalMoveCount = moveCount;
        }
    }

    float mRectTopY;
    float mRectBottomY;
    float mRectHeight;
    float mRectUnitHeight;
    Paint mStandLinePaint;

    Path mStandLinePath = new Path();
    int mStandLineColor;

    float mSpeed;

    Timer mTimer;
    TimerTask mTask;
    boolean mShowAnimation = true;
    int mAnimationTimes = 0;
    int mAnimationInterval;
    int mAnimationTotalTimes;

    /**
     * Rebuilt from scratch on every initDataNum call; the data indexes passed to the draw methods
     * are indexes into this list.
     */
    private ArrayList<SleepMonthHolder> mSleepMonthHolder = null;

    private int mMaxHeight;

    Paint mXAxisBackGroundPaint;
    Paint mPassivePaint;
    Paint mExcitablePaint;
    Paint mPessimisticPaint;

    public SleepMonthAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads attribute indexes 4, 5 and 6 of the TimeAxisView styleable by position, falling
        // back to a 50 ms interval, 25 steps and a fixed colour when they are unset.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TimeAxisView);
        mAnimationInterval = a.getInt(4, 50);
        mAnimationTotalTimes = a.getInt(5, 25);
        mStandLineColor = a.getColor(6, 0xff077783);

        a.recycle();

        initPaints();

        // Percent per animation step: with the default 25 steps this is 100 / 25 = 4. A zero step
        // count gives Infinity, because this is float division and does not throw.
        mSpeed = 100.0f / mAnimationTotalTimes;
    }

    public SleepMonthAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SleepMonthAxisView(Context context) {
        this(context, null);
    }

    private void initPaints() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // ascent is negative, so descent - ascent gives the full line height of the text paint.
        mTextHeight = fm.descent - fm.ascent;

        mStandLinePaint = new Paint();
        mStandLinePaint.setColor(Color.BLACK);
        mStandLinePaint.setStrokeWidth(2f);
        mStandLinePaint.setStyle(Paint.Style.FILL);

        mPassivePaint = new Paint();
        mPassivePaint.setColor(mContext.getResources().getColor(
                R.color.passive_color));
        mPassivePaint.setStyle(Paint.Style.FILL);

        mExcitablePaint = new Paint();
        mExcitablePaint.setColor(mContext.getResources().getColor(
                R.color.excitable_color));
        mExcitablePaint.setStyle(Paint.Style.FILL);

        mPessimisticPaint = new Paint();
        mPessimisticPaint.setColor(mContext.getResources().getColor(
                R.color.pessimistic_color));
        mPessimisticPaint.setStyle(Paint.Style.FILL);
    }

    // Groups the daily records into totals per week of the same month.
    @Override
    protected void initDataNum() {
        int newDataNum = 0;
        // A null cursor counts as zero rows, so the loop below never runs and the group list ends
        // up empty.
        if (mCursor != null) {
            newDataNum = mCursor.getCount();
        }

        // Only a change down to zero rows sets the listener flag; other count changes leave
        // mNeedNotifyListener as it was.
        if (mDataNum != newDataNum) {
            if (newDataNum == 0) {
                mNeedNotifyListener = true;
            }
        }

        // The *Last variables hold the year, month and week of the group being summed; mouthCount
        // is zero only before the first row and marks whether a group is open.
        int month, monthLast = 0;
        int year, yearLast = 0;
        int week, weekLast = 0;

        int mouthCount = 0;

        Calendar firstCalendar = null;

        int monthBedTime = 0;
        int monthWeekMoveCount = 0;

        int recodeCount = 0;
        mSleepMonthHolder = new ArrayList<SleepMonthHolder>();
        if (mCursor != null) {
            // Moves before the first row so that the first moveToNext lands on row 0, wherever the
            // cursor was left.
            mCursor.moveToPosition(-1);
        }
        while (mCursor != null && mCursor.moveToNext()) {

            String timeStr = mCursor.getString(mCursor
                    .getColumnIndex("time"));
            // The epoch-millisecond string is formatted to a day and parsed back, so the Calendar
            // holds midnight of that day in the default time zone; a parse failure is caught below
            // and the row is skipped before it is counted.
            String time = Utility.getDisplayDate(Long.valueOf(timeStr),
                    "yyyy/MM/dd");

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            Date date;
            try {
                date = formatter.parse(time);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH) + 1;
                // WEEK_OF_MONTH follows the Calendar's locale-dependent first day of the week, so
                // where group boundaries fall depends on the device locale.
                week = calendar.get(Calendar.WEEK_OF_MONTH);

                int inBedTime = mCursor
                        .getInt(mCursor
                                .getColumnIndex("inBedTime"));
                int moveCount = mCursor
                        .getInt(mCursor
                                .getColumnIndex("moveCount"));
                // Compared with the cursor count below to find the last row, where the open group
                // must be emitted because no later row will close it.
                recodeCount++;
                // With exactly one row, that row becomes its own group and the grouping state is
                // never touched.
                if (newDataNum == 1) {
                    SleepMonthHolder holder = new SleepMonthHolder(calendar,
                            inBedTime, moveCount);
                    mSleepMonthHolder.add(holder);
                    continue;
                }
                if (mouthCount < 1) {
                    firstCalendar = calendar;
                    monthLast = month;
                    weekLast = week;
                    yearLast = year;
                    monthBedTime = inBedTime;
                    monthWeekMoveCount = moveCount;
                    mouthCount++;
                } else if (year == yearLast) {
                    if (month == monthLast) {
                        // Same week: add to the open group, and emit it if this is the last row.
                        // Example: rows on days 2, 3 and 10 of one month, with day 10 in a later
                        // week. Day 2 opens a group and day 3 adds to it. Day 10 emits the group
                        // (day 2, sums of both), then opens its own group and, as the last row,
                        // emits it too, giving 2 holders.
                        if (weekLast == week) {
                            monthBedTime = monthBedTime + inBedTime;
                            monthWeekMoveCount = monthWeekMoveCount
                                    + moveCount;
                            if (recodeCount < mCursor.getCount()) {
                                yearLast = year;
                                monthLast = month;
                                weekLast = week;
                                mouthCount++;
                            } else {
                                SleepMonthHolder holder = new SleepMonthHolder(
                                        firstCalendar, monthBedTime,
                                        monthWeekMoveCount);
                                mSleepMonthHolder.add(holder);
                            }
                        } else {
                            // Week changed: emit the finished group, then open a new one from this
                            // row; if this is also the last row, the new group is emitted at once
                            // with this single record.
                            SleepMonthHolder holder = new SleepMonthHolder(
                                    firstCalendar, monthBedTime,
                                    monthWeekMoveCount);
                            mSleepMonthHolder.add(holder);
                            monthBedTime = inBedTime;
                            monthWeekMoveCount = moveCount;
                            firstCalendar = calendar;
                            if (recodeCount < mCursor.getCount()) {
                                yearLast = year;
                                monthLast = month;
                                weekLast = week;
                                mouthCount = 1;
                            } else {
                                SleepMonthHolder holder2 = new SleepMonthHolder(
                                        firstCalendar, monthBedTime,
                                        monthWeekMoveCount);
                                mSleepMonthHolder.add(holder2);
                            }
                        }

                    } else {
                        // Month changed within the same year: the same close-and-reopen steps, so
                        // a group never crosses a month boundary whatever the week numbers are.
                        SleepMonthHolder holder = new SleepMonthHolder(
                                firstCalendar, monthBedTime, monthWeekMoveCount);
                        mSleepMonthHolder.add(holder);
                        monthBedTime = inBedTime;
                        monthWeekMoveCount = moveCount;
                        firstCalendar = calendar;
                        if (recodeCount < mCursor.getCount()) {
                            yearLast = year;
                            monthLast = month;
                            weekLast = week;
                            mouthCount = 1;
                        } else {
                            SleepMonthHolder holder2 = new SleepMonthHolder(
                                    firstCalendar, monthBedTime,
                                    monthWeekMoveCount);
                            mSleepMonthHolder.add(holder2);
                        }
                    }

                } else {
                    // Year changed: the same close-and-reopen steps as a week or month change.
                    SleepMonthHolder holder = new SleepMonthHolder(
                            firstCalendar, monthBedTime, monthWeekMoveCount);
                    mSleepMonthHolder.add(holder);
                    monthBedTime = inBedTime;
                    monthWeekMoveCount = moveCount;
                    firstCalendar = calendar;
                    if (recodeCount < mCursor.getCount()) {
                        yearLast = year;
                        monthLast = month;
                        weekLast = week;
                        mouthCount = 1;
                    } else {
                        SleepMonthHolder holder2 = new SleepMonthHolder(
                                firstCalendar, monthBedTime, monthWeekMoveCount);
                        mSleepMonthHolder.add(holder2);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The group count, not the raw row count, becomes the item count, and the matched index
        // starts at the last group; with no rows it becomes -1.
        mDataNum = mSleepMonthHolder.size();
        mVisibleDataMaxNum = mDataNum;
        mOrginMatchedIndex = mVisibleDataMaxNum - 1;
        mScrollGap = mObjectGap - mObjectRadius;
    }

    @Override
    public int getMaxIndex() {
        // Returns the number of groups built by initDataNum.
        return mVisibleDataMaxNum;
    }

    /**
     * Scans the current group list for the largest total move count; an empty list or all-zero
     * totals give 0, which drawRect treats as nothing to draw.
     */
    private float getMaxMoveCount(ArrayList<SleepMonthHolder> stepList) {
        float maxStep = 0;
        for (SleepMonthHolder holder : mSleepMonthHolder) {
            if (holder.mTotalMoveCount > maxStep) {
                maxStep = holder.mTotalMoveCount;
            }
        }
        return maxStep;
    }

    public ArrayList<SleepMonthHolder> getMonthInfoList() {
        // Returns the live list, not a copy; initDataNum replaces it rather than clearing it.
        return mSleepMonthHolder;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Bars grow upward from the X axis line and reach at most the top margin; mRectUnitHeight
        // is one percent of that span.
        mRectBottomY = mXAxisY;
        mRectTopY = mViewMargin;
        mRectHeight = mRectBottomY - mRectTopY;
        mRectUnitHeight = mRectHeight / 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMaxHeight = getResources().getDimensionPixelSize(
                R.dimen.trends_sleep_histogram_height);
        // The order sets the layering: axis strip first, then the standard line, then bars and
        // labels on top.
        drawXAxis(canvas);
        drawStandLine(canvas);
        drawContent(canvas);
    }

    @Override
    protected void drawXAxis(Canvas canvas) {
        // Fills the band below the axis line across the full width of the view.
        canvas.drawRect(0, mXAxisY, getWidth(), getHeight(), mSleepRectPaint);
    }

    protected void drawStandLine(Canvas canvas) {
        // Vertical line at mStandardLineX running from the axis up to the top edge of the view.
        canvas.drawLine(mStandardLineX, mXAxisY, mStandardLineX, 0,
                mStandLinePaint);
    }

    @Override
    protected void drawContent(Canvas canvas, float x, int dataIndex) {
        // The label is given the slot's midpoint so it is centred, while the bar starts at the
        // slot's left edge x.
        drawText(canvas, x + mObjectWidth / 2.0f, dataIndex);
        drawRect(canvas, x, dataIndex);
    }

    protected void drawRect(Canvas canvas, float x, int dataIndex) {
        if (mSleepMonthHolder != null) {
            int centerData = 0;
            // Guards the get below; dataIndex must still be below the group count, or get throws.
            if (mSleepMonthHolder.size() < 1) {
                return;
            }
            SleepMonthHolder holder = mSleepMonthHolder.get(dataIndex);
            centerData = holder.mTotalMoveCount;
            float max = getMaxMoveCount(mSleepMonthHolder);
            if (max < 1) {
                return;
            }
            // Height scales linearly to the tallest group. With max 400, a total of 100 and
            // mRectHeight 300, the top sits 75 px above mRectBottomY, and the tallest group
            // reaches mRectTopY. The max < 1 return above keeps this from dividing by zero.
            canvas.drawRect(x, mRectBottomY - centerData * mRectHeight
                    / max, x + mObjectWidth, mRectBottomY, mSleepPaint);
        }
    }

    protected void drawText(Canvas canvas, float x, int dataIndex) {
        Calendar holderCalendar = null;
        if (mSleepMonthHolder != null) {
            if (mSleepMonthHolder.size() < 1) {
                return;
            }
            // Only the start calendar is used, so a group covering several days is labelled by its
            // first record's day.
            SleepMonthHolder holder = mSleepMonthHolder.get(dataIndex);
            holderCalendar = holder.mStartCalendar;
            drawMonthText(canvas, x, holderCalendar);
        }
    }
}
