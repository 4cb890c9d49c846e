/*
 * Abstract round progress view that shows one record value with a caption and an icon.
 * onDrawContent calls showRecord and then draws the icon. showRecord uses the inherited
 * mShowReached flag to choose what to draw. When it is set, it draws the goal-reached percentage
 * with the reached caption; otherwise it draws the current value with the subclass indicator text.
 * Subclasses supply the icon resource, its scale and both strings.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;

import com.jallania.WMe2.R;

public abstract class RecordCircleView extends RoundProgressView {

    String mGoalDescription;
     
    public RecordCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGoalDescription = context.getString(R.string.workout_reached);
    }

    public void showRecord(Canvas canvas) {
        if(mShowReached){
            drawValueText(canvas, getGoalReachedString());
            drawGoalReached(canvas);
        } else {
            drawValueText(canvas, getCurrentValueString());
            drawIndicator(canvas);
        }
    }  

    /**
     * Draws the value in the progress colour at size r/2.7, centred horizontally on a baseline
     * 0.15r above the centre.
     */
    public void drawValueText(Canvas canvas, String str) {
        Paint p = getPaint();

        p.setColor(getProgressColor());
        float tsize = mRadius / 2.7f;
        p.setTextSize(tsize);
        p.setStyle(Style.FILL);

        float x = mCenterX - p.measureText(str) / 2.0f;
        float y = mCenterY - mRadius * 0.15f;

        canvas.drawText(str, x, y, p);
    }
      
    
    /**
     * Measures the caption so it ends 0.9r right of the centre, on a baseline 0.15r below the
     * centre.
     */
    public void drawGoalReached(Canvas canvas) {
        Paint p = getPaint();

        p.setColor(Color.GRAY);
        float tsize = mRadius / 5.4f;
        p.setTextSize(tsize);
        float x = mCenterX + mRadius * 0.90f - p.measureText(mGoalDescription);
        float y = mCenterY + mRadius * 0.15f;

        canvas.drawText(mGoalDescription, x, y, p);        
   }

    /**
     * Uses the same baseline as drawGoalReached, but the text ends 0.7r right of the centre.
     */
    public void drawIndicator(Canvas canvas) {
        Paint p = getPaint();

        p.setColor(Color.GRAY);
        float tsize = mRadius / 5.4f;
        p.setTextSize(tsize);
        String indicatorStr = getIndicatorString();
        float x = mCenterX + mRadius * 0.70f - p.measureText(indicatorStr);
        float y = mCenterY + mRadius * 0.15f;

        canvas.drawText(indicatorStr, x, y, p);
    }
 
    /**
     * The icon height is the radius divided by getIconScale, so a scale of 2.5 gives 0.4r. The
     * icon is centred 0.4r left of and 0.4r below the centre.
     */
    public void showRecordImageIcon(Canvas canvas) {
        float destHeight = mRadius / getIconScale();
       
        Bitmap origin = getScaledBitmapByHeight(destHeight, getIconResourceId());
        float centerX = mCenterX - mRadius / 2.5f - origin.getWidth() / 2;
        float centerY = mCenterY + mRadius / 2.5f - origin.getHeight() / 2;
        canvas.drawBitmap(origin, centerX, centerY, null);
    }

    @Override
    public void onDrawContent(Canvas canvas) {
        showRecord(canvas);
        showRecordImageIcon(canvas);
    }
    
    public abstract int getIconResourceId();

    public abstract float getIconScale();
    
    public abstract String getIndicatorString();
    
    public abstract String getCurrentValueString();
}
