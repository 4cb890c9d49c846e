/*
 * Draws a circular workout progress view showing a BPM value, a label and an activity icon, or
 * only an idle icon when no activity type is set. Progress is elapsed duration over the goal for
 * most activity types. For the mode at index 8 of the exercise mode names, it is coaching hits
 * over the cycle length. Progress is capped at 1. The setters only store values, and the drawing
 * and progress methods read them later.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;
import com.jallania.WMe2.R;

public class BPMCircleView extends RoundProgressView {

    int mBPM = 1 ;
    /**
     * Defaults to 1 so getProgress divides by a nonzero goal before setGoalWorkout is called.
     */
    int mGoalWorkout = 1;
    String mActivityType;
    float mDuration;
    
    Context mContext;
    String mBPMString;
    
    public BPMCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
	mBPMString = context.getString(R.string.workout_bpm_label);
	mProgressColor = context.getResources().getColor(R.color.workout_bpm_color);
    }
    
    @Override
    public int getProgressColor(){
	return mProgressColor;
    }
    
    @Override
    public float getProgress() {
	float progress = 0;
	// Any type other than mode index 8, including null, uses duration over goal; a 30 minute goal
	// is 1800, so a duration of 900 gives 0.5.
	if (! WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8].equals(mActivityType)) {
		progress = mDuration/mGoalWorkout;	        
	} else if (mCoachingCycle > 0) {
		// mCoachingHits is a float, so this is float division: 12 hits over a cycle of 16 gives
		// 0.75.
		progress = (mCoachingHits/mCoachingCycle);
	} else {
		progress = 0;
	}
		
	// Capped so the percent string never exceeds 100.
	if (progress > 1.0f) {
	    progress = 1.0f;
	}
	
	return progress;

    }
    
    @Override
    public void onDrawContent(Canvas canvas ){
        // The idle icon means the activity type is null; only the large centered icon is drawn
        // then.
        if (getActivityResource() == R.drawable.icon_idle ){
            drawNoneIcon(canvas);
        } else {
            drawValueText(canvas);
            drawIndicator(canvas);
            
            drawActivityTypeIcon(canvas);
        }
    }

    int mCoachingBpm;
    int mCoachingLevel;
    int mCoachingCycle;
    float mCoachingHits;
    public void drawValueText(Canvas canvas ){
        String bpm = formatNumberValue(mBPM);
        // Mode index 8 shows the coaching BPM instead of the measured BPM.
        if (WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8].equals(mActivityType)) {
            bpm = formatNumberValue(mCoachingBpm);
        }
        
        Paint p = getPaint();
        p.setColor(Color.GRAY);
        p.setTextSize( mRadius/1.7f);
        p.setStyle(Paint.Style.FILL);
        // Centered by subtracting half the measured text width, with the baseline 0.24 of the
        // radius above the center.
        float x = mCenterX - p.measureText(bpm)/2;
        float y = mCenterY - mRadius * 0.24f;
        canvas.drawText(bpm, x, y,  p);
    }
    
    public void drawIndicator(Canvas canvas ){
        Paint p = getPaint();
        p.setColor(Color.GRAY);
        
        float size = mRadius / 4.5f;
        p.setTextSize(size);
        
        String bpm = mBPMString;
        
        float x = mCenterX - p.measureText(bpm)/2;
        // Baseline one seventh of the radius below the center, beneath the value text.
        float y = mCenterY + mRadius/7;
        
        canvas.drawText(bpm, x, y,  p);
    }
    
    public void drawNoneIcon(Canvas canvas){
        float tempHeight = mRadius*1.0f ;
        // Icon scaled to the full radius in height and centered on the circle.
        Bitmap bitmap = getScaledBitmapByHeight(tempHeight, getActivityResource());
        float x = mCenterX - bitmap. getWidth() / 2;
        float y = mCenterY - bitmap.getHeight() / 2;
        canvas.drawBitmap(bitmap, x, y, null);
    }
    
    public void drawActivityTypeIcon(Canvas canvas){
        float pointPosotion = mRadius * 0.5f ;
        
        float tempHeight = mRadius*0.5f ;
        Bitmap bitmap = getScaledBitmapByHeight(tempHeight, getActivityResource());
        float x = mCenterX - bitmap. getWidth() / 2;
        // Icon half the radius tall, centered half a radius below the center, beneath the label.
        float y = mCenterY + pointPosotion - bitmap.getHeight() / 2;
        canvas.drawBitmap(bitmap, x, y, null);
    }
    
    @Override
    public int getFullProgressResource(){
        return  R.drawable.bpm_achievement_circle;
    }
    
    public void setActivityType(String activityType){
        mActivityType = activityType;
    }
    
    public int getActivityResource(){
        int resource;
            
        if ( mActivityType == null) {
            resource = R.drawable.icon_idle;
        } else {
            // The trimmed type is stored back, so later comparisons with mode names in the same
            // draw see the trimmed value.
            mActivityType = mActivityType.trim();
            resource = WorkoutExerciseUtils.getModeImageByModeName(mActivityType);
        }
            
        return  resource;
    }

    public void setWorkoutDistance(int distance){
        
    }
    
    public void setWorkoutDuration(int duration){
        mDuration = duration;
    }
    
    public void setWorkoutCalorie(int calorie){
        
    }
    
    public void setWorkoutBPM(int bpm){
        mBPM = bpm ;
    }
    
    public void setGoalWorkout(int minute){
	// Minutes are stored as seconds, and getProgress divides mDuration by this value.
	mGoalWorkout = minute*60;
    }
    
    @Override
    public String getGoalReachedString(){
	// The int cast truncates the percent: a progress of 0.756 gives 75.
	return getContext().getString(R.string.workout_goalpercent_format, (int)(getProgress()*100));
    }
    
    @Override
    public int getFullProgressAnimator(){
	return R.anim.round_progress_animator_reverse;
    }
    
    public void setCoachingBpm(int bpm){
        mCoachingBpm = bpm ;
    }
    
    public void setCoachingLevel(int level){
        mCoachingLevel = level;
    }
    
    public void setCoachingCycle(int cycle){
        mCoachingCycle = cycle ;
    }   
    
    public void setCoachingHits(int totalHits ){
        mCoachingHits = totalHits;
    }
    
    public String formatNumberValue(int value){
        // Zero or negative values show the placeholder string instead of a number.
        String result = mContext.getString(R.string.value_none);
        if (value > 0) {
            result = String.valueOf(value);
        }
        return result;
    }
}
