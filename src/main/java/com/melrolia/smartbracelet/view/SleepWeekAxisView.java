/*
 * Draws one bar per daily sleep row of the inherited cursor, reading each row directly by data
 * index instead of building a list. Bar height is the row's move count relative to the largest
 * moveCount in the whole DailySummary table, which onLayout queries through the content resolver.
 * Labels always show the day and add the month name and year only when these differ from the item
 * drawn before, so draw order matters. A Timer started in the constructor counts mAnimationTimes
 * up on its own thread and posts to a Handler that redraws until the count passes
 * mAnimationTotalTimes.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;

import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SleepWeekAxisView extends TimeAxisView {

    private static final String TAG = "SleepWeekAxisView";
    /**
     * Cursor column names; COLUMN_NAME_SLEEP_TIME and COLUMN_NAME_MOVE_COUNT are the ones resolved
     * in initColumnIndex.
     */
    protected static String COLUMN_NAME_STEP = "step";
    protected static String COLUMN_NAME_SLEEP_TIME = "time";
    protected static String COLUMN_NAME_IN_BEDTIME = "inBedTime";
    protected static String COLUMN_NAME_SLEEP_EFFECIENTY = "sleepEffecienty";
    protected static String COLUMN_NAME_SLEEP_GOAL_ACHIEVEMENT = "sleepGoalAchievement";
    protected static String COLUMN_NAME_MOVE_COUNT = "moveCount";

    float mRectTopY;
    float mRectBottomY;
    float mRectHeight;
    float mRectUnitHeight;
    Paint mStandLinePaint;

    Paint mAxisPaint;

    Path mStandLinePath = new Path();
    /**
     * Refreshed on every layout pass by getMoveCount; it is the denominator of every bar height.
     */
    public int mMaxMoveCount = 0;

    Timer mTimer;
    TimerTask mTask;
    boolean mShowAnimation = true;
    int mAnimationTimes = 0;
    int mAnimationInterval;
    int mAnimationTotalTimes;
    int mStandLineColor;

    /**
     * -1 means the column is unavailable; drawRect checks mMoveCountIndex before reading.
     */
    int mSleepTimeColumnIndex = -1;
    int mMoveCountIndex = -1;

    float mSpeed;

    Paint mXAxisBackGroundPaint;
    Paint mPassivePaint;
    Paint mExcitablePaint;
    Paint mPessimisticPaint;

    /**
     * Bound to the looper of the thread that constructs the view, so invalidate runs there even
     * though the timer task sends from its own thread. Once the count passes the total, the task
     * and timer are cancelled, and this last message still triggers one more redraw.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mAnimationTimes > mAnimationTotalTimes) {
                mShowAnimation = false;
                if (mTask != null) {
                    mTask.cancel();
                }
                if (mTimer != null) {
                    mTimer.cancel();
                }
            }
            invalidate();
        }

    };

    public SleepWeekAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TimeAxisView);
        mAnimationInterval = a.getInt(4, 50);
        mAnimationTotalTimes = a.getInt(5, 25);
        mStandLineColor = a.getColor(6, 0xff077783);

        a.recycle();

        initPaints();

        // Starts ticking from the constructor, before the view is attached or laid out.
        initTimer();

        // Percent per animation step, for example 100 / 25 = 4 with the defaults.
        mSpeed = 100.0f / mAnimationTotalTimes;
    }

    public SleepWeekAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SleepWeekAxisView(Context context) {
        this(context, null);
    }

    private void initPaints() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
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

    private void initTimer() {
        mTimer = new Timer();
        mTask = new TimerTask() {

            @Override
            public void run() {
                mAnimationTimes = mAnimationTimes + 1;
                handler.sendEmptyMessage(0);
            }
        };
        if (mShowAnimation) {
            // First tick after 200 ms, then one every mAnimationInterval ms; the task only counts
            // and leaves the drawing to the handler.
            mTimer.schedule(mTask, 200, mAnimationInterval);
        }
    }

    @Override
    protected void initColumnIndex() {
        // Caches the indexes for the current cursor; with no cursor both fall back to -1, so
        // drawRect skips every item.
        super.initColumnIndex();
        if (mCursor != null) {
            mSleepTimeColumnIndex = mCursor
                    .getColumnIndex(COLUMN_NAME_SLEEP_TIME);
            mMoveCountIndex = mCursor.getColumnIndex(COLUMN_NAME_MOVE_COUNT);
        } else {
            mSleepTimeColumnIndex = -1;
            mMoveCountIndex = -1;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mRectBottomY = mXAxisY;
        mRectTopY = mViewMargin;
        mRectHeight = mRectBottomY - mRectTopY;
        mRectUnitHeight = mRectHeight / 100;
        // Scans the provider table on each layout pass, on the thread doing the layout.
        mMaxMoveCount = getMoveCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawXAxis(canvas);
        drawStandLine(canvas);
        drawContent(canvas);
    }

    @Override
    protected void drawXAxis(Canvas canvas) {
        canvas.drawRect(0, mXAxisY, getWidth(), getHeight(), mSleepRectPaint);
    }

    protected void drawStandLine(Canvas canvas) {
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
        if (mCursor != null && mMoveCountIndex != -1
                && mCursor.moveToPosition(dataIndex)) {
            int centerData = mCursor.getInt(mMoveCountIndex);
            // Example: a move count of 50, mMaxMoveCount 200 and mRectHeight 300 give a bar 75 px
            // tall; a row holding the table maximum reaches mRectTopY.
            canvas.drawRect(x, mRectBottomY - centerData * mRectHeight
                    / mMaxMoveCount, x + mObjectWidth, mRectBottomY,
                    mSleepPaint);
        }
    }

    protected void drawText(Canvas canvas, float x, int dataIndex) {
        if (mCursor != null && mTimeColumnIndex != -1
                && mCursor.moveToPosition(dataIndex)) {
            String timeString = mCursor.getString(mSleepTimeColumnIndex);
            // A null or empty time draws nothing and leaves mLastYear and mLastMonth unchanged.
            if (timeString == null || timeString.isEmpty()) {
                return;
            }
            Long time = Long.valueOf(timeString);
            Date date = new Date();
            date.setTime(time);
            Log.i(TAG, "date=" + date);
            String mouthStr = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM"),
                    time).toString();
            Log.i(TAG, "mouthStr=" + mouthStr);
            // value holds the year, month and day of month, in that order.
            String[] value = Utility.getDisplayDate(time, "yyyy/MM/dd").split(
                    "/");
            int year = Integer.valueOf(value[0]);
            int month = Integer.valueOf(value[1]);
            // Compares with the item drawn just before. The same month shows the day only, a new
            // month in the same year adds the month name, and a new year adds the year too.
            // Example: after an item in month 3, one in month 4 of the same year gets the month
            // name and the day.
            if (mLastYear == year) {
                if (mLastMonth == month) {
                    canvas.drawText(value[2], x, mTimeDrawY, mTextPaint);
                } else {
                    canvas.drawText(mouthStr, x, mDateDrawM, mTextPaint);
                    canvas.drawText(value[2], x, mTimeDrawY, mTextPaint);
                }
            } else {
                canvas.drawText(value[0], x, mDateDrawY, mTextPaint);
                canvas.drawText(mouthStr, x, mDateDrawM, mTextPaint);
                canvas.drawText(value[2], x, mTimeDrawY, mTextPaint);
            }
            // Kept for the next drawText call, so the labels depend on items being drawn in
            // sequence.
            mLastYear = year;
            mLastMonth = month;
        }
    }

    /**
     * Queries every DailySummary row, not only the rows in mCursor, and keeps the largest
     * moveCount; a null or empty result gives 0.
     */
    private int getMoveCount() {
        int maxCount = 0;
        Uri dailySummaryUri = BraceletInfo.DailySummary.CONTENT_URI;
        Cursor cursor = mContext.getContentResolver().query(dailySummaryUri,
                null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            int moveCount = cursor.getInt(cursor
                    .getColumnIndex("moveCount"));
            Log.i(TAG, "maxCount=" + maxCount);
            if (moveCount >= maxCount) {
                maxCount = moveCount;
            }
        }
        if (cursor != null) {
            // The cursor is local and only the maximum is kept, so it is closed here.
            cursor.close();
        }
        Log.i(TAG, "maxCount=" + maxCount);
        return maxCount;
    }

}
