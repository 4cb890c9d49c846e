/*
 * Draws a bar chart of up to 72 equal-width slots across the screen width, one white rectangle per
 * TrendsHolder placed at its mIndex slot. Bar height is the holder's mCount relative to the
 * largest count in the list, scaled to the view height. Data is handed in by reference through
 * setStepTimeList and drawn on the next redraw, which setStep requests.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.jallania.WMe2.R;

import java.util.ArrayList;

public class DayTrendsAxisView extends View{
    public static final int TYPE_SPORT = 16;
    public static final int TYPE_SLEEP = 17;
    public static final int TYPE_MOOD = 18;
    protected Context mContext;
    Paint mAxisPaint,mGradientAxisPaint;
    private float mWidth = 5;
    private float mMaxAxisHeight;
    /**
     * Number of bar slots across the screen; each slot is one bar width plus a one-pixel gap.
     */
    private int mMaxNum = 72;
    private float mStartX = 10;
    private float mGapX = 1;
    private ArrayList<TrendsHolder> mDayTrendsHolder = new ArrayList<TrendsHolder>();
    private float mMaxWidth;

    public DayTrendsAxisView(Context context) {
        this(context, null);
    }

    public DayTrendsAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayTrendsAxisView(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
        mContext = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        // Centres the chart by splitting the leftover pixels between both sides; for a 1080 px
        // screen, 1080 - 71 = 1009, 1009 % 72 = 1, so the margin is 0.5 and each bar is (1079 -
        // 71) / 72 = 14 px wide.
        mStartX = (screenWidth - mGapX * (mMaxNum - 1)) % mMaxNum / 2; 
        mMaxWidth = screenWidth - mStartX * 2;
        mWidth = (mMaxWidth  - mGapX * (mMaxNum - 1)) / mMaxNum;
        initPaints();
    }

    private void initPaints() {
        mAxisPaint = new Paint();
        mAxisPaint.setColor(Color.WHITE);
        mAxisPaint.setStyle(Paint.Style.FILL);
        mAxisPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint emptyPaint = new Paint();
        // The canvas is cleared with CLEAR mode and then filled with the launch background colour,
        // so old bars never show through.
        emptyPaint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.CLEAR));
        canvas.drawPaint(emptyPaint);
        canvas.drawColor(getResources().getColor(
                R.color.launch_background_color));
        // Bar heights are scaled to the view's current height on every draw.
        mMaxAxisHeight = getHeight();
        drawXAxis(canvas);
    }

    protected void drawXAxis(Canvas canvas) {
        Log.i("Sjx", "drawXAxis...");
        if (mDayTrendsHolder != null) {
            float max = getMaxStep(mDayTrendsHolder);
            Log.i("Sjx", "drawXAxis max=" + max);
            // An empty list or all-zero counts draws nothing, which also avoids dividing by a zero
            // maximum.
            if(max < 1){
                return;
            }
            for (TrendsHolder trendsHolder : mDayTrendsHolder) {
                float preXPosition = trendsHolder.mIndex * (mWidth + mGapX);
                float height = trendsHolder.mCount / max;
                // Non-zero bars get at least 4 % of the height so tiny counts stay visible; a
                // count of 1 against a maximum of 100 gives 0.01, raised to 0.04.
                if(height > 0 && height < 0.04f){
                    height = 0.04f;
                }
                height = mMaxAxisHeight * height;
                canvas.drawRect(mStartX + preXPosition, mMaxAxisHeight - height, mStartX + preXPosition + mWidth, 
                        mMaxAxisHeight, mAxisPaint);
            }
        }
    }


    private float getMaxStep( ArrayList<TrendsHolder> stepList) {
        float maxStep = 0;
        for (TrendsHolder list : stepList) {
            if (list.mCount > maxStep) {
                maxStep = list.mCount;
            }
        }
        return maxStep;
    }

    public void setStep() {
        invalidate();
    }
    
    public void setColor(int color){
        mAxisPaint.setColor(color);
    }

    public void setType(int type) {
    }

    public void setData() {
    }

    /**
     * Keeps the caller's list itself and requests no redraw; setStep must be called to show new
     * data.
     */
    public void setStepTimeList(ArrayList<TrendsHolder> stepTimeList) {
        mDayTrendsHolder = stepTimeList;
    }
}
