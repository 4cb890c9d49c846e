/*
 * Supplies step-count figures for a circular record view: progress is steps over the goal capped
 * at 1.0, the current value is the raw step count, and the indicator text, icon and colour are
 * loaded from resources in the two-argument constructor, which the four-argument one runs before
 * storing steps and goal.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.util.AttributeSet;

import com.jallania.WMe2.R;

public class SportRecordCircleView extends RecordCircleView {

	/**
	 * Upper bound accepted by setSteps; the four-argument constructor and setGoalSteps apply no
	 * such limit.
	 */
	static final int MAX_STEP = 99999;
	int mSteps;
	int mGoalSteps;

	String mIndicator;
	// Icon resource
	int mIconResourceId;
	public SportRecordCircleView(Context context, AttributeSet attrs,int steps,int goalSteps) {
		this(context, attrs);
		mSteps = steps;
		mGoalSteps = goalSteps;
	}
	
	public SportRecordCircleView(Context context,AttributeSet attr) {
		super(context, attr);
		mIndicator = context.getString(R.string.workout_sport_steps);
		mIconResourceId = R.drawable.icon_circle_step;
		mProgressColor = context.getResources().getColor(R.color.workout_sport_color);
	}


	

	public int getmSteps() {
		return mSteps;
	}

	public void setSteps(int st) {
		// Values outside [0, MAX_STEP] are reset to 0
		if (st <= MAX_STEP && st >=0) {
			this.mSteps = st;
		}else{
			this.mSteps = 0;
		}
	}

	public int getmGoalSteps() {
		return mGoalSteps;
	}

	public void setGoalSteps(int goal) {
		this.mGoalSteps = goal;
	}

	@Override
	public float getProgress() {
		// Float division keeps the fraction, e.g. 7500 of 10000 steps gives 0.75, shown as 75 by
		// getGoalReachedString; a zero goal gives infinity, capped to 1.0, or NaN when steps are
		// also zero.
		float progress = (float) mSteps / mGoalSteps;
		if(progress > 1.0f){
			progress = 1.0f;
		}
		return progress;
	}

	@Override
	public String getGoalReachedString() {
		return getContext().getString(R.string.workout_goalpercent_format,(int)(getProgress() * 100));
	}

	@Override
	public String getCurrentValueString() {
		return ""+mSteps;
	}

	@Override
	public String getIndicatorString() {
		return mIndicator;
	}

	@Override
	public int getIconResourceId() {
		return mIconResourceId;
	}
	@Override
	public int getProgressColor() {
		return mProgressColor;
	}

	@Override
	public int getFullProgressResource() {
		return R.drawable.sport_achievement_circle;
	}

	@Override
	public int getFullProgressAnimator() {
		return R.anim.round_progress_animator;
	}

	@Override
	public float getIconScale() {
		return 1.6f;
	}

}
