/*
 * Draws a scrollable chart of ECG history records on the TimeAxisView base, which supplies the
 * cursor, layout positions and the per-item drawContent(canvas, startX, index) hook. Each item
 * gets a date/time label and two side-by-side bars, one for the TPS column and one for the TPD
 * column. The bar heights are scaled against the largest TPS or TPD value found across the whole
 * ECG history provider, capped at 440. That value is recomputed on every layout. The constructor
 * starts a Timer that ticks after 200 ms and then every mAnimationInterval ms. Each tick goes
 * through a Handler that invalidates the view, and after mAnimationTotalTimes ticks the Handler
 * cancels the timer and clears mShowAnimation.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.Timer;
import java.util.TimerTask;

public class HistogramView extends TimeAxisView{
    /**
     * Upper bound for the scale maximum, so one extreme record cannot flatten every other bar.
     */
    private static final int TPS_TPD_MAX_VALUE = 440;
    private static final String TAG = "HistogramView";

    /**
     * Column names resolved against the cursor in initColumnIndex and the base class.
     */
    protected static String COLUMN_NAME_AGILITY = "agility";
    protected static String COLUMN_NAME_ANS_AGE = "ansAge";
    protected static String COLUMN_NAME_TIME = "time";
    protected static String COLUMN_NAME_MODE = "mode";
    protected static String COLUMN_NAME_AGILITY1 = "agility1";
    protected static String COLUMN_NAME_AGILITY2 = "agility2";
    protected static String COLUMN_NAME_LF = "LF";
    protected static String COLUMN_NAME_HF = "HF";
    protected static String COLUMN_NAME_BPM = "BPM";
    protected static String COLUMN_NAME_TPS = "TPS";
    protected static String COLUMN_NAME_TPD = "TPD";
    protected static String COLUMN_NAME_MEASURE_RESULT = "measureResult";

    Paint mStandLinePaint;
    Paint mFirstRectPaint;
    Paint mAnxiousPaint;
    Paint mAxisPaint;
    Paint mPassivePaint;
    Paint mExcitablePaint;
    Paint mPessimisticPaint;

    Path mStandLinePath = new Path();

    int mStandLineColor;
    int mAnimationInterval;
    int mAnimationTotalTimes;

    float mSpeed;

    /**
     * Vertical bar geometry, filled in onLayout from the base class's axis and margin positions.
     */
    float mRectBottomY;
    float mRectTopY;
    float mRectHeight;
    float mRectUnitHeight;

    boolean mShowAnimation = true;
    int mAnimationTimes = 0;

    /**
     * -1 means no cursor or a missing column; drawRect then draws no bars.
     */
    int mMeasureResultColumnIndex = -1;
    int mTPSColumnIndex = -1;
    int mTPDColumnIndex = -1;

    public int mMaxValue;

    Timer mTimer;
    TimerTask mTask;

    /**
     * The Handler is bound to the Looper of the constructing thread, so the timer thread's
     * messages reach invalidate on that thread instead of calling it directly.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // mAnimationTimes is incremented before each message. With the default total of 25,
            // the stop happens on the 26th tick, and that message still invalidates once more.
            if (mAnimationTimes > mAnimationTotalTimes){
                mShowAnimation = false;
                if (mTask != null){
                    mTask.cancel();
                }
                if (mTimer != null){
                    mTimer.cancel();
                }
            }
            invalidate();
        }
    };

    public HistogramView(Context context) {
        this(context, null);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Indices 4, 5 and 6 of the TimeAxisView styleable give the tick interval (default 50 ms),
        // the tick count (default 25) and the stand-line colour.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeAxisView);
        mAnimationInterval = a.getInt(4, 50);
        mAnimationTotalTimes = a.getInt(5, 25);
        mStandLineColor = a.getColor(6, -16287869);
        a.recycle();
        // Runs after super because initPaints reads mTextPaint and mContext set up by the base
        // class.
        initPaints();
        initTimer();

        // With the default 25 ticks this gives 100 / 25 = 4.
        mSpeed = 100f/(mAnimationTotalTimes);
    }

    private void initPaints() {

        // Text height from font metrics; drawText shifts labels by a quarter of it.
        FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mTextHeight = fontMetrics.descent - fontMetrics.ascent;

        mStandLinePaint = new Paint();
        mStandLinePaint.setColor(Color.BLACK);
        mStandLinePaint.setStrokeWidth(2);
        mStandLinePaint.setStyle(Style.FILL);

        mPassivePaint = new Paint();
        mPassivePaint.setColor(mContext.getResources().getColor(R.color.passive_color));
        mPassivePaint.setStyle(Style.FILL);

        mExcitablePaint = new Paint();
        mExcitablePaint.setColor(mContext.getResources().getColor(R.color.excitable_color));
        mExcitablePaint.setStyle(Style.FILL);

        mPessimisticPaint = new Paint();
        mPessimisticPaint.setColor(mContext.getResources().getColor(R.color.pessimistic_color));
        mPessimisticPaint.setStyle(Style.FILL);

        mAnxiousPaint = new Paint();
        // mFirstRectPaint fills the TPS bar and mAnxiousPaint fills the TPD bar.
        mAnxiousPaint.setColor(mContext.getResources().getColor(R.color.mood_second_rect_color));
        mAnxiousPaint.setStyle(Style.FILL);

        mFirstRectPaint = new Paint();
        mFirstRectPaint.setColor(mContext.getResources().getColor(R.color.mood_first_rect_color));
        mFirstRectPaint.setStyle(Style.FILL);

    }

    /**
     * The cursor is stored and the row count and column indices are refreshed before invalidating
     * and calling the base-class hooks, so drawing uses the new columns.
     */
    @Override
    public void setCursor(Cursor cursor) {
        mCursor = cursor;		
        initDataNum();
        initColumnIndex();
        invalidate();
        onMarchedContentChange();
        mScrollorFling = true;
        onScrollFlingComplete();
    }

    /**
     * mShowAnimation is still true when the constructor calls this, so the task is scheduled:
     * first run after 200 ms, then every mAnimationInterval ms.
     */
    private void initTimer(){
        mTimer = new Timer();
        mTask = new TimerTask() {
            public void run() {
                mAnimationTimes++;
                handler.sendEmptyMessage(0);
            }
        };
        if (mShowAnimation){
            mTimer.schedule(mTask, 200, mAnimationInterval);
        }
    }

    @Override
    protected void initColumnIndex(){
        super.initColumnIndex();
        if (mCursor != null){
            mMeasureResultColumnIndex = mCursor.getColumnIndex(COLUMN_NAME_MEASURE_RESULT);
            mTPSColumnIndex = mCursor.getColumnIndex(COLUMN_NAME_TPS);
            mTPDColumnIndex = mCursor.getColumnIndex(COLUMN_NAME_TPD);
        } else {
            mMeasureResultColumnIndex = -1;
            mTPSColumnIndex = -1;
            mTPDColumnIndex = -1;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mRectBottomY = mXAxisY;
        mRectTopY = mViewMargin;
        mRectHeight = mRectBottomY - mRectTopY;
        mMaxValue = getMaxValue();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: axis background first, then the stand line, then items painted over both.
        drawXAxis(canvas);
        drawStandLine(canvas);
        drawContent(canvas);
    }

    @Override
    protected void drawXAxis(Canvas canvas) {
        canvas.drawRect(0, mXAxisY, getWidth(), getHeight(), mXAxisBackGroundPaint);
    }

    protected void drawStandLine(Canvas canvas){
        // Vertical line at mStandardLineX from the bar base up to the top edge.
        canvas.drawLine(mStandardLineX, mRectBottomY, mStandardLineX, 0, mStandLinePaint);
    }

    @Override
    protected void drawContent(Canvas canvas, float startX, int index) {
        // The label is centred at half the item width, while the bars are offset from startX
        // itself.
        drawText(canvas, startX + mObjectWidth/2f, index);
        drawRect(canvas, startX, index);
    }

    protected void drawRect(Canvas canvas, float x, int index) {
        if (mCursor != null && mMeasureResultColumnIndex != -1 && mTPSColumnIndex != -1 && mTPDColumnIndex != -1){
            // Example: bar area 300 px and max 150 give 2 px per unit, so TPS 100 draws a 200 px
            // bar; a zero max makes one unit the full height.
            if (mMaxValue == 0){
                mRectUnitHeight = mRectHeight;
            } else {
                mRectUnitHeight = (float)mRectHeight/mMaxValue;
            }

            if (mCursor.moveToPosition(index)){
                int measureResult = mCursor.getInt(mMeasureResultColumnIndex);
                int tps = mCursor.getInt(mTPSColumnIndex);
                int tpd = mCursor.getInt(mTPDColumnIndex);
                // For results 0, 1, 4 and 5 the stored values set the heights; any other result
                // draws both bars at one unit. With item width w = 50, the TPS bar spans
                // x-10..x+20 and the TPD bar spans x+30..x+60.
                if (measureResult == 0 || measureResult == 1 || measureResult == 4 || measureResult == 5){
                    // A value of zero or below is drawn as a one-unit stub so the item stays
                    // visible.
                    if (tps <= 0){
                        canvas.drawRect(x - mObjectWidth/5f, mRectBottomY - mRectUnitHeight
                                , x + mObjectWidth*2f/5f, mRectBottomY, mFirstRectPaint);
                    } else {
                        canvas.drawRect(x - mObjectWidth/5f, mRectBottomY - tps*mRectUnitHeight
                                , x + mObjectWidth*2f/5f, mRectBottomY, mFirstRectPaint);
                    }

                    if (tpd <= 0){
                        canvas.drawRect(x + mObjectWidth*3f/5f, mRectBottomY - mRectUnitHeight
                                , x + mObjectWidth*6f/5f, mRectBottomY, mAnxiousPaint);
                    } else {
                        canvas.drawRect(x + mObjectWidth*3f/5f, mRectBottomY - tpd*mRectUnitHeight
                                , x + mObjectWidth*6f/5f, mRectBottomY, mAnxiousPaint);
                    }
                } else {
                    canvas.drawRect(x - mObjectWidth/5f, mRectBottomY - mRectUnitHeight
                            , x + mObjectWidth*2f/5f, mRectBottomY, mFirstRectPaint);

                    canvas.drawRect(x + mObjectWidth*3f/5f, mRectBottomY - mRectUnitHeight
                            , x + mObjectWidth*6f/5f, mRectBottomY, mAnxiousPaint);
                }


            }
        }
    }

    /**
     * The date line is drawn only when month or day differs from the item drawn just before.
     * Because mLast* carry over between calls, the result depends on drawing order.
     */
    protected void drawText(Canvas canvas, float x, int index) {
        int year, month, day;
        if (mCursor != null && mTimeColumnIndex != -1){
            if (mCursor.moveToPosition(index)){
                String timeString = mCursor.getString(mTimeColumnIndex);
                // An empty time leaves no label and keeps the previous mLast* values.
                if (timeString == null || timeString.isEmpty()){
                    return;
                }
                Long time = Long.valueOf(timeString);

                final String datePattern = "MM/dd";
                final String dateTimePattern = "yyyy/MM/dd";

                // The "yyyy/MM/dd" form splits into exactly three numeric parts: year, month and
                // day.
                String[] value = Utility.getDisplayDate(time, dateTimePattern).split("/");
                year = Integer.valueOf(value[0]);
                month = Integer.valueOf(value[1]);
                day = Integer.valueOf(value[2]);
                if ((mLastMonth != month) || (mLastDay != day)) {
                    canvas.drawText(Utility.getDisplayDate(time, datePattern), x, mDateDrawY - mTextHeight/4, mTextPaint);
                    canvas.drawText(Utility.getDisplayDate(time, "HH:mm"), x, mTimeDrawY + mTextHeight/4, mTextPaint);

                } else {
                    canvas.drawText(Utility.getDisplayDate(time, "HH:mm"), x, mTimeDrawY + mTextHeight/4, mTextPaint);
                }
                mLastYear = year;
                mLastMonth = month;
                mLastDay = day;
            }

        }
    }

    /**
     * Takes the larger of TPS and TPD per row across all history rows, e.g. rows (100,120) and
     * (300,90) give 300, and (500,10) is capped to 440. A null or empty cursor yields 0.
     */
    private int getMaxValue(){
        int maxvalue = 0;
        int maxtp = 0;
        int tps = 0;
        int tpd = 0;

        final Uri queryUri = BraceletInfo.ECGHistory.CONTENT_URI;
        Cursor cursor = mContext.getContentResolver().query(
                queryUri, null, null, null, null);

        while (cursor != null && cursor.moveToNext()) {
            tps = cursor.getInt(cursor.getColumnIndex("TPS"));
            tpd = cursor.getInt(cursor.getColumnIndex("TPD"));
            maxtp = tps >= tpd ? tps : tpd;
            if (maxtp >= maxvalue){
                maxvalue = maxtp;
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        maxvalue = Math.min(maxvalue, TPS_TPD_MAX_VALUE);
        Log.i(TAG, "maxstep=" + maxvalue);
        return maxvalue;
    }
}
