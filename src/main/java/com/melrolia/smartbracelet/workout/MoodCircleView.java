/*
 * Draws a half-dial mood gauge inside the round progress ring. It shows a dial background, min and
 * max labels, a centred number from mAnsAge with its caption, an optional result icon and a
 * pointer turned by mAgility. Callers set state through the setters, and onDrawContent renders
 * from that state. mResult and isException1 are shared by several draw steps: a failed measurement
 * blanks the number and parks the pointer upright. Ring progress comes from mMeasureTimes against
 * mGoalMeasureTimes.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;

import com.melrolia.smartbracelet.fragment.MeasureFragment;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.text.DecimalFormat;

public class MoodCircleView extends RoundProgressView {

    /**
     * Count of measurements taken; while it is zero, progress stays 0 and no result icon is drawn.
     */
    int mMeasureTimes = 0;
    /**
     * Target count for the progress ratio; the default of 1 means a single measurement fills the
     * ring.
     */
    int mGoalMeasureTimes = 1;
    /**
     * Drives the pointer angle in drawPointer; 0 points the pointer straight up.
     */
    float mAgility = 0;

    int mIconResourceId = R.drawable.workout_icon_mood;
    int mPointerResourceId = R.drawable.workout_icon_mood_pointer;
    int mBgResourceId = R.drawable.workout_bg_pointer_mood;

    String mMinLabel;
    String mMaxLabel;
    String ansLabelStr;
    Context mContext;
    /**
     * Number printed in the centre through formatNumber2IntValue; zero or a negative value shows
     * the value_none placeholder instead.
     */
    int mAnsAge;

    /**
     * Result code stored by setMeasureResult; it picks the icon in drawMeasureResult, and code 2
     * also makes isException1 true.
     */
    int mResult;

    public MoodCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMinLabel = context.getString(R.string.workout_mood_min);
        mMaxLabel = context.getString(R.string.workout_mood_max);
        ansLabelStr = context.getString(R.string.workout_ans_label);
        mProgressColor = context.getResources().getColor(R.color.workout_mood_color);
        mContext = context;
    }

    @Override
    public int getProgressColor(){
         return mProgressColor;
    }

    /**
     * Returns measured over goal, clamped to 1.0: 3 measurements against a goal of 2 give 1.5,
     * which is drawn as 1.0. Because the division is in float, a goal of 0 gives infinity, and the
     * clamp turns that into 1.0 too.
     */
    @Override
    public float getProgress() {
        float progress = 0;
        if (mMeasureTimes == 0){
            progress = 0;
        }else{
            progress = (float)mMeasureTimes / (float)mGoalMeasureTimes;
            if (progress > 1.0f) {
                progress = 1.0f;
            }
        }
        
        return progress;
    }

    /**
     * The order sets the layering: the dial background goes first so text and icons sit on it, and
     * the pointer goes last so it stays on top.
     */
    @Override
    public void onDrawContent(Canvas canvas) {
        drawPointerBackground(canvas);

        showTextLabel(canvas);

        drawValueText(canvas, formatNumber2IntValue(mAnsAge));

        drawValueLabelText(canvas, ansLabelStr);

        if (mMeasureTimes > 0) {
            drawMeasureResult(canvas);
        }
        drawPointer(canvas, mAgility);
    }

    // Result codes: 5 = arrhythmia, 4 = measure error, 2 = measure failed
    public void drawMeasureResult(Canvas canvas) {
        if (mResult  == 5) {
            drawArrhyThmia(canvas);
        } else if(mResult == 4) {
            drawMeasureError(canvas);
        } else if(mResult == 2) {
            drawMeasureFail(canvas);
        }
    }

    /**
     * Each result icon is scaled to 0.26r tall and centred 0.46r below the centre. The arrhythmia
     * icon sits 0.4r left of centre, while the error and fail icons share the spot 0.4r to the
     * right.
     */
    public void drawArrhyThmia(Canvas canvas) {
        float destHeight = mRadius * 0.26f;

        Bitmap bm = getScaledBitmapByHeight(destHeight, R.drawable.icon_arrhythmia);
        float x = mCenterX - mRadius * 0.4f - bm.getWidth() / 2;
        float y = mCenterY + mRadius * 0.46f - bm.getHeight() / 2;

        canvas.drawBitmap(bm, x, y, null);

    }

    public void drawMeasureError(Canvas canvas) {
        float destHeight = mRadius * 0.26f;

        Bitmap bm = getScaledBitmapByHeight(destHeight, R.drawable.icon_measure_err);
        float x = mCenterX + mRadius * 0.4f - bm.getWidth() / 2;
        float y = mCenterY + mRadius * 0.46f - bm.getHeight() / 2;

        canvas.drawBitmap(bm, x, y, null);

    }

    public void drawMeasureFail(Canvas canvas) {
        float destHeight = mRadius * 0.26f;

        Bitmap bm = getScaledBitmapByHeight(destHeight, R.drawable.icon_measure_fail);
        float x = mCenterX + mRadius * 0.4f - bm.getWidth() / 2;
        float y = mCenterY + mRadius * 0.46f - bm.getHeight() / 2;

        canvas.drawBitmap(bm, x, y, null);

    }    

    /**
     * Stretches the background to 1.72r by 0.86r with its top-left corner at (cx-0.86r, cy-0.86r).
     * It is centred horizontally and its bottom edge lies on the centre line, so it covers the
     * upper half of the circle.
     */
    public void drawPointerBackground(Canvas canvas) {

        float destWidth = mRadius * 1.72f;
        float destHeight = mRadius * 0.86f;

        float x = mCenterX - mRadius * 0.86f;
        float y = mCenterY - mRadius * 0.86f;

        Bitmap bm = getScaledBitmap(destWidth, destHeight, mBgResourceId);

        canvas.drawBitmap(bm, x, y, null);
    }

    public void drawPointer(Canvas canvas, float agility) {

        // A failed measurement forces the pointer to the upright neutral position whatever the
        // agility.
        if (isException1()){
            agility = 0;
        }

        // The pointer bitmap is decoded and rescaled on every draw to 0.7r tall, keeping its
        // aspect ratio.
        Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), mPointerResourceId);

        float destHeight = mRadius * 0.7f;

        float destWidth = bm.getWidth() * destHeight / bm.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(destWidth / bm.getWidth(), destHeight / bm.getHeight());
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        // Map agility to a pointer angle: below 1 covers the left half, 1 and above the right half
        float degree = 0;
        // Worked values: agility 0 gives 90 (upright), 0.5 gives 45, 1 gives 90 and 2 gives 94.5.
        // The right-hand branch reaches 180 only at agility 21. A negative agility gives a
        // negative angle, which the clamp below turns into 0.
        if (agility == 0) {
            degree = 90;
        } else if (agility >= 1.0f) {
            degree = 85.5f + 0.05f * agility * 90;
        } else {
            degree = 4.5f * (20 * agility);
        }

        if (degree > 180) {
            degree = 180;
        } else if (degree < 0) {
            degree = 0;
        }

        canvas.save();
        // The rotation is about the centre, so degree 0 turns the pointer 90 degrees left and
        // degree 180 turns it 90 degrees right.
        canvas.rotate(degree - 90, mCenterX, mCenterY);

        // Centres the bitmap on cx and puts the point half its width above its bottom edge on the
        // centre, which makes that point the pivot.
        canvas.translate(mCenterX - bm.getWidth() / 2, mCenterY - (bm.getHeight() - bm.getWidth() / 2));
        canvas.drawBitmap(bm, 0, 0, null);

        canvas.restore();
    }

    @Override
    public int getFullProgressResource() {
        return R.drawable.mood_achievement_circle;
    }

    /**
     * The min label starts 0.8r left of centre, and the max label is measured so it ends 0.8r
     * right of centre. Both share a baseline 0.2r below the centre.
     */
    public void showTextLabel(Canvas canvas) {
        Paint p = getPaint();

        p.setColor(Color.GRAY);
        p.setStyle(Style.FILL);

        float tsize = mRadius / 5.4f;
        p.setTextSize(tsize);

        float x = mCenterX - mRadius * 0.80f;
        float y = mCenterY + mRadius * 0.2f;
        canvas.drawText(mMinLabel, x, y, p);

        x = mCenterX + mRadius * 0.80f - p.measureText(mMaxLabel);
        canvas.drawText(mMaxLabel, x, y, p);
    }

    public float getAnsAge() {
        return (float) mAnsAge;
    }

    /**
     * Draws the mood icon at half the radius tall, centred horizontally with its middle 0.5r below
     * the centre.
     */
    public void showMoodImage(Canvas canvas) {

        float destHeight = mRadius / 2.0f;

        Bitmap bm = getScaledBitmapByHeight(destHeight, mIconResourceId);
        canvas.drawBitmap(bm, mCenterX - bm.getWidth() / 2, mCenterY - bm.getHeight() / 2 + mRadius * 0.50f, null);
    }

    /**
     * The value is centred horizontally at text size r/2.7 on a baseline 0.56r below the centre;
     * drawValueLabelText puts the smaller caption below it at 0.80r.
     */
    public void drawValueText(Canvas canvas, String str) {
        Paint p = getPaint();

        p.setColor(Color.GRAY);
        float tsize = mRadius / 2.7f;
        p.setTextSize(tsize);
        p.setStyle(Style.FILL);

        float x = mCenterX - p.measureText(str) / 2.0f;
        float y = mCenterY + mRadius * 0.56f;

        canvas.drawText(str, x, y, p);
    }

    public void drawValueLabelText(Canvas canvas, String str) {
        Paint p = getPaint();

        p.setColor(Color.GRAY);
        float tsize = mRadius / 4.7f;
        p.setTextSize(tsize);
        p.setStyle(Style.FILL);

        float x = mCenterX - p.measureText(str) / 2.0f;
        float y = mCenterY + mRadius * 0.80f;

        canvas.drawText(str, x, y, p);
    }

    public void setMeasureTimes(int measureTimes) {
        mMeasureTimes = measureTimes;
    }

    public void setAgility(float agility) {
        mAgility = agility;
    }

    public void setGoalMeasureTimes(int goalMeasureTimes) {
        mGoalMeasureTimes = goalMeasureTimes;
    }

    public void setAnsAge(int ansAge) {
        mAnsAge = ansAge;
    }

    public void setMeasureResult(int measureResult) {
        mResult = measureResult;
    }

    /**
     * The percentage is truncated, not rounded: a progress of 0.666 becomes 66.
     */
    @Override
    public String getGoalReachedString() {
        return getContext().getString(R.string.workout_goalpercent_format,
                (int) (getProgress() * 100));
    }

    @Override
    public int getFullProgressAnimator() {
        return R.anim.round_progress_animator;
    }

    /**
     * Formats without decimals, so 42 gives "42". A value at or below zero, or any value while
     * isException1 holds, returns the value_none string instead.
     */
    public String formatNumber2IntValue(float value) {

        String valueStr = mContext.getString(R.string.value_none);
        DecimalFormat df = new DecimalFormat("0");

        if (isException1()) {
            value = 0;
        }

        if (value > 0) {
           valueStr = df.format(value);
        }

        return valueStr;
    }

    /**
     * Code 2 alone makes this true. The MeasureFragment flag and the Utility check only count once
     * mMeasureTimes is positive, so they do not blank a view that has no measurements. When it
     * holds, drawPointer and formatNumber2IntValue both reset their value to 0.
     */
    public boolean isException1() {
        return (
            (mResult == 2)
                || (!MeasureFragment.callBackMeasureResult
                && (Utility.isMeasureFailed()) && mMeasureTimes > 0));
    }
}
