/*
 * Animates white, semi-transparent circles that drift down the view, wobbling in size and fading
 * in and out. startAnimation posts a message to a Handler, and each step on the main thread moves
 * every circle, drops those that left the view, adds a new one now and then, redraws and schedules
 * the next step after 30 ms. StopAnimation removes pending messages and empties the list. Step
 * sizes are derived in onLayout from the view height, so motion only begins once the view has a
 * non-zero size.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melrolia.smartbracelet.util.Utility;

import java.util.ArrayList;
import java.util.Random;

public class BubbleAnimationView extends View {
    private final static String TAG = "WME@BubbleAnimationView";
    private final static int CIRCLE_RADIUS = 12;
    private final static int ANIMATION_INTERVAL = 30;
    private Context mContext;
    private Paint mPaint;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mStep = 0;
    private int mTotalStep = 0;
    /**
     * Also caps how often circles appear: a new one may only be added when the step count is a
     * multiple of this.
     */
    private int mCircleGap = 0; // steps between two new bubbles
    /**
     * Vertical pixels a circle moves per step at speed 1, set to one sixth of the 12 dp base
     * radius in pixels.
     */
    private float mYOffsetStep = 0;
    private ArrayList<CricleAnimationItem> mCricleList = new ArrayList<CricleAnimationItem>();
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            doOneStepAnimation();
        };
    };
    public BubbleAnimationView(Context context) {
        super(context);
        init(context);
    }

    public BubbleAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mYOffsetStep = Utility.dip2px(mContext, CIRCLE_RADIUS) / 6;
        initParint();
    }

    private void initParint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = right - left;
        mHeight = bottom - top;
        if (mWidth > 0 && mHeight > 0) {
            // Number of base steps to cross the full height; for example a 600 px view with a 4 px
            // step gives 150 steps and a new circle at most every 15 steps.
            mTotalStep = (int)(mHeight / mYOffsetStep);
            mCircleGap = mTotalStep / 10;
        }
        Log.i(TAG, "onLayout" + " mWidth:" + mWidth + " mHeight:" + mHeight + " mYOffsetStep:" + mYOffsetStep
                + " mTotalStep:" + mTotalStep);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mWidth > 0 && mHeight > 0) {
            for(int i = 0; i < mCricleList.size(); i++) {
                mCricleList.get(i).draw(canvas);
            }
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
            Log.e(TAG, "onDraw return by" + " mWidth:" + mWidth + " mHeight:" + mHeight);
        }
    }

    public void startAnimation() {
        Log.i(TAG, "startAnimation");
        mHandler.sendEmptyMessage(0);
    }

    private void doOneStepAnimation() {
        // Until layout gives a real size, the step is skipped but still rescheduled, so the loop
        // keeps polling.
        if(mWidth > 0 && mHeight > 0) {
            // At most eight circles exist at once.
            if(mStep % mCircleGap == 0 && mCricleList.size() < 8)
            mCricleList.add(new CricleAnimationItem());       
            for (int i = 0; i < mCricleList.size(); i++) {
                mCricleList.get(i).doOneStepAnimation();
                if(mCricleList.get(i).isOutScreen()) {
                    mCricleList.remove(i);
                    // Removing shifts the next item into slot i, so the index is stepped back to
                    // keep it from being skipped.
                    i--;
                }
            }
            mStep++;
            invalidate();
            mHandler.sendEmptyMessageDelayed(0, ANIMATION_INTERVAL);
        } else {
            Log.e(TAG, "doOneStepAnimation return by" + " mWidth:" + mWidth + " mHeight:" + mHeight);
            mHandler.sendEmptyMessageDelayed(0, ANIMATION_INTERVAL);
        }
    }

    public void StopAnimation() {
        mHandler.removeCallbacksAndMessages(null);
        mCricleList.clear();
    }

    private class CricleAnimationItem {
        int mAlpha = 0;
        float mRaduis = 0;
        float mXPosition = 0;
        float mYPosition = 0;
        boolean mIncrease = false;
        float mGradient = 0;//-0.4 to 0.4
        float mSpeed = 1;
        float mXOffsetStep = 0;
        private final float[] mSpeedRandomDepository = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.5f, 1.5f, 1.5f, 1.5f, 2, 2, 2.5f, 3, 3.5f, 4};
        private final double[] mGradientRandomDepository = {0, 0, 0, 0, 0, 0, 0, 0, 0.05, 0.05, -0.05, -0.05, 0.1, 0.1, -0.1, -0.1, 0.2, 0.2, -0.2, -0.2, 0.3, -0.3, 0.4, -0.4};
        public CricleAnimationItem() {
            Random random = new Random();
            // Starting alpha lies in 100 to 199; draw folds it into 0 to 255.
            mAlpha = 100 + random.nextInt(100);
            mRaduis = Utility.dip2px(mContext, CIRCLE_RADIUS)/3 + random.nextInt(10) * (Utility.dip2px(mContext, CIRCLE_RADIUS)/3) / 10;
            // X starts in the middle three fifths of the width, in ten discrete positions.
            mXPosition = mWidth/5 + random.nextInt(10) * (mWidth * 3/5) / 10;
            // Reuses the gradient table to pick a start height between -0.4 and 0.4 of the view
            // height, so some circles begin above the top edge.
            mYPosition = (float)(mGradientRandomDepository[random.nextInt(mGradientRandomDepository.length)] * mHeight);
            mIncrease = random.nextInt(2) == 0;
            // Repeated entries weight the draw: 19 of the 37 values are 1, and after dividing by
            // 1.6 the speed ranges from 0.625 to 2.5.
            mSpeed = mSpeedRandomDepository[random.nextInt(mSpeedRandomDepository.length)] / 1.6f;
            mGradient = (float)mGradientRandomDepository[random.nextInt(mGradientRandomDepository.length)];
            // Eight of the 24 gradient values are zero, so about a third of circles fall straight
            // down; the others drift sideways by up to 0.4 pixels per vertical pixel.
            mXOffsetStep = mYOffsetStep * mGradient;
        }
        private void doOneStepAnimation() {
            mXPosition += mXOffsetStep * mSpeed;
            mYPosition += mYOffsetStep * mSpeed;   
            mAlpha += 255/mTotalStep;
            if (mIncrease) {
               // The radius swings between a third of the base radius and the full base radius,
               // covering that span in about a quarter of mTotalStep steps at speed 1.
               mRaduis += Utility.dip2px(mContext, CIRCLE_RADIUS) / (mTotalStep / 4.0f) * mSpeed;
               if(mRaduis >= Utility.dip2px(mContext, CIRCLE_RADIUS)) {
                   mIncrease = false;
               }
            } else {
                mRaduis -= Utility.dip2px(mContext, CIRCLE_RADIUS) / (mTotalStep / 4.0f) * mSpeed;
                if(mRaduis <= Utility.dip2px(mContext, CIRCLE_RADIUS)/3) {
                    mIncrease = true;
                }
            }

        }

        private void draw(Canvas canvas) {
            int newAlpha;
            // Alpha keeps rising, so it is mirrored every 255 units to fade in and out; for
            // example 300 gives 300/255 = 1 (odd), so the drawn alpha is 255 - 45 = 210.
            if(mAlpha/255%2 == 0) {
                newAlpha = mAlpha%255;
            } else {
                newAlpha = 255 - mAlpha%255;
            }
            mPaint.setARGB(newAlpha, 255, 255, 255);
            canvas.drawCircle(mXPosition, mYPosition, mRaduis, mPaint);
        }
        private boolean isOutScreen() {
            // A circle counts as gone when its right or bottom edge passes the view or its centre
            // moves left of zero; being above the top does not count.
            if((mXPosition + mRaduis > mWidth) || (mXPosition < 0) || (mYPosition + mRaduis > mHeight)) {
                return true;
            }
            return false;
        }
    }
}
