/*
 * Draws a heart-rate line scaled between the lowest and highest rates seen, with a square focus
 * box the user drags along it. setHeartRateArr updates the running min and max; updateDrawValues
 * turns these and the sample count into mDx, mDy and a sampling stride; onDraw plots the line,
 * then the box. Touch moves the box, maps its position to a sample index using the same mDx and
 * stride, and reports index changes through onFocusIndexChangeListener. setThrData recomputes zone
 * units in the same way as the colour band view.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.List;

public class HeartRateLineView extends View {
    List<Integer> mResultThrArray;
    List<Integer> mResultHeartRateArray;
    public static final int COLOR_NUMS = 6;
    int mTotalUnitNum;
    int[] mDatas = new int[COLOR_NUMS];
    /**
     * Also used as the padding on every side, and subtracted twice from the height to size the
     * square box.
     */
    public static final int RECT_STROKE_WIDTH = 5;

    int mMinZoneRange = 0;
    int mMinHR = 0;
    /**
     * Highest heart rate seen; together with mMinHR it sets the vertical scale, and zero means not
     * yet set.
     */
    int mMaxHR = 0;

    Context mContext;

    Paint mLinePaint = new Paint();
    Paint mRectPaint = new Paint();
    Paint mRectFillPaint = new Paint();

    float mUnitHeight;
    int mPaddingLeftRight = 0;
    int mPaddingTopBottom = 0;

    float mDx, mDy;
    float mHeight, mWidth;
    /**
     * Left edge of the focus box in pixels, and its side length.
     */
    float mRectMoveX = 2.5f, mRectWidth;

    /**
     * Sample index under the focus box; touch handling keeps it a multiple of mDataGap.
     */
    int mFocusIndex = 0;
    int mDataGap = 1;

    public HeartRateLineView(Context context) {
        this(context, null);
        initValues();
    }

    public HeartRateLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initValues();
    }

    public HeartRateLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initValues();
    }

    private void initValues() {
        mResultThrArray = new ArrayList<Integer>();
        mResultHeartRateArray = new ArrayList<Integer>();

        mContext.getResources();
        mTotalUnitNum = 0;
        for (int i = 0; i < COLOR_NUMS; i++) {
            if (i <= 4) {
                mDatas[i] = 10;
            } else {
                mDatas[i] = 30;
            }
            mTotalUnitNum += mDatas[i];
        }

        int mLineColor = mContext.getResources().getColor(R.color.workout_gap_color);
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(4);
        mLinePaint.setAntiAlias(true);

        mRectPaint.setColor(mLineColor);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(RECT_STROKE_WIDTH);
        mRectPaint.setAntiAlias(true);

        int mRectFillColor = mContext.getResources().getColor(R.color.workout_land_rect_fill_color);
        mRectFillPaint.setColor(mRectFillColor);
        mRectFillPaint.setStyle(Paint.Style.FILL);
        mRectFillPaint.setStrokeWidth(RECT_STROKE_WIDTH);
        mRectFillPaint.setAntiAlias(true);

        mPaddingLeftRight = RECT_STROKE_WIDTH;
        mPaddingTopBottom = RECT_STROKE_WIDTH;
        mDataGap = 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // The box is square and fills the height minus its stroke width on both edges.
        mRectWidth = mHeight - 2 * RECT_STROKE_WIDTH;
        updateDrawValues();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mResultHeartRateArray == null || mResultHeartRateArray.size() > 0) {
            drawLine(canvas);
            drawRect(canvas);
        }
    }

    public void drawLine(Canvas canvas) {
        float prevPt_x, currPt_x, prevPt_y, currPt_y;
        prevPt_x = currPt_x = 0;
        // The line starts at x 0. The highest rate maps to the top padding and the lowest to the
        // bottom, via y = mDy * (max - rate) + padding.
        prevPt_y = mDy * (mMaxHR - mResultHeartRateArray.get(0)) + mPaddingTopBottom;
        int size = mResultHeartRateArray.size() / mDataGap;
        if (size > 1) {
            for (int i = 1; i < size; i++) {
                int index = i * mDataGap;
                currPt_x = currPt_x + mDx;
                currPt_y = mDy * (mMaxHR - mResultHeartRateArray.get(index)) + mPaddingTopBottom;
                float[] line = {prevPt_x, prevPt_y, currPt_x, currPt_y};
                canvas.drawLines(line, mLinePaint);
                prevPt_x = currPt_x;
                prevPt_y = currPt_y;
            }
        } else {
            // A single sampled point becomes a flat line up to the space reserved for the box.
            float[] line = {prevPt_x, prevPt_y, mWidth - mRectWidth - mPaddingLeftRight, prevPt_y};
            canvas.drawLines(line, mLinePaint);
        }
    }

    public void drawRect(Canvas canvas) {
        float left = mRectMoveX;
        float top = 2;
        float right = left + mRectWidth;
        float bottom = top + mRectWidth;
        // The fill is drawn first, then the outline on top of it.
        canvas.drawRect(left, top, right, bottom, mRectFillPaint);
        Path path = new Path();
        path.addRect(left, top, right, bottom, Path.Direction.CCW);
        canvas.drawPath(path, mRectPaint);
    }

    public void setThrData(List<Integer> arrt) {
        mResultThrArray = arrt;
        mMinZoneRange = (int) Math.round(mResultThrArray.get(0) * 0.8);
        updateZoneRange();
        updateDrawValues();
        invalidate();
    }

    public void setHeartRateArr(List<Integer> arrh) {
        int preLength = 1;
        if (mResultHeartRateArray != null) {
            preLength = mResultHeartRateArray.size();
        }
        mResultHeartRateArray = arrh;
        Log.e("Test", " mResultHeartRateArray " + mResultHeartRateArray.size());

        int currentLength = mResultHeartRateArray.size();
        int startIndex = Math.max(preLength - 1, 0);
        if (startIndex > currentLength) {
            startIndex = 0;
        }
        // Zero means unset, so the sample at the resume point seeds both min and max; the scan
        // then resumes at the last sample seen before, as in the colour band view.
        if (mMinHR == 0) {
            mMinHR = mResultHeartRateArray.get(startIndex);
        }
        if (mMaxHR == 0) {
            mMaxHR = mResultHeartRateArray.get(startIndex);
        }
        for (int i = startIndex; i < currentLength; i++) {
            mMinHR = Math.min(mMinHR, mResultHeartRateArray.get(i));
            mMaxHR = Math.max(mMaxHR, mResultHeartRateArray.get(i));
        }
        mMinZoneRange = (int) Math.round((double) mMinHR * 0.9);
        updateZoneRange();
        updateDrawValues();
        // The listener gets the current focus index after every data update, even if the box did
        // not move.
        if (mListener != null) {
            mListener.foucsIndexChanged(mFocusIndex);
        }
        invalidate();
    }

    /**
     * Zone i (0..4) spans R(4 - i) ~ R(5 - i); the last zone spans min ~ R0.
     */
    private void updateZoneRange() {
        if (mResultThrArray != null && mResultThrArray.size() >= COLOR_NUMS) {
            mTotalUnitNum = 0;
            for (int i = 0; i < COLOR_NUMS; i++) {
                if (i <= 4) {
                    mDatas[i] = mResultThrArray.get(COLOR_NUMS - i - 1) - mResultThrArray.get(COLOR_NUMS - i - 2);
                } else {
                    mDatas[i] = mResultThrArray.get(0) - mMinZoneRange;
                }
                mTotalUnitNum += mDatas[i];
            }
        }
    }

    protected void updateDrawValues() {
        if (mResultHeartRateArray != null) {
            int dataSize = Math.max(1, mResultHeartRateArray.size() - 1);
            // The line's width excludes the box and the padding on both sides; the stride and mDx
            // follow the ceiling rule, for example 2500 intervals over 1000 px gives stride 3.
            float drawPointSize = mWidth - mRectWidth - 2 * mPaddingLeftRight;
            mDx = drawPointSize / dataSize;
            int intDrawPointSize = (int) drawPointSize;
            if (mDx <= 1.0f && intDrawPointSize > 0) {
                int gap = dataSize / intDrawPointSize;
                int reminder = dataSize % intDrawPointSize;
                mDataGap = gap;
                if (reminder > 0) {
                    mDataGap++;
                }
                mDx = drawPointSize / Math.max(1, dataSize / mDataGap);
            } else {
                mDataGap = 1;
            }

            // Flat data (max equal to min) leaves mDy at its previous value, which starts at 0 and
            // puts every point at the top padding.
            int gap = mMaxHR - mMinHR;
            if (gap != 0) {
                mDy = ((mHeight - mPaddingTopBottom * 2)) / Math.max(1, gap);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only ACTION_UP and ACTION_MOVE move the box; returning true for every event, including
        // ACTION_DOWN, keeps later move events arriving.
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                // Centres the box on the finger, then clamps its left edge to the width of the
                // line.
                x = x - mRectWidth / 2;
                float max = mWidth - mRectWidth - 2 * mPaddingLeftRight;
                if (x < 0) {
                    x = 0;
                } else if (x > max) {
                    x = max;
                }

                // Truncates to a sampled point, then scales back up by the stride; x 600 with mDx
                // 1.2 and stride 3 gives 500 * 3 = 1500.
                int currentIndex = (int) (x / mDx) * mDataGap;
                if (mFocusIndex != currentIndex) {
                    mFocusIndex = currentIndex;
                    if (mListener != null) {
                        mListener.foucsIndexChanged(mFocusIndex);
                    }
                }
                // Integer division makes this offset 2 px.
                mRectMoveX = x + RECT_STROKE_WIDTH / 2;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Optional; when null, no notifications are sent.
     */
    onFocusIndexChangeListener mListener;

    public void setOnFoucsIndexListener(onFocusIndexChangeListener listener) {
        mListener = listener;
    }

    public interface onFocusIndexChangeListener {
        void foucsIndexChanged(int index);
    }
}
