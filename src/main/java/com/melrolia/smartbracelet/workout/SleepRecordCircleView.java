/*
 * Supplies sleep figures for a circular record view: total, light, deep and goal minutes are held
 * in fields, progress is total over goal capped at 1.0, and the strings, colour and resource ids
 * the view asks for are returned from them. The two-argument constructor loads the indicator text,
 * icon and progress colour from resources, and the six-argument one runs it first and then stores
 * the minutes.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.util.AttributeSet;

import com.jallania.WMe2.R;

public class SleepRecordCircleView extends RecordCircleView {

	int mTotalSleepMinutes;
	int mLightSleepMinutes;
	int mDeepSleepMinutes;
	int mGoalSleepMinutes;

	String mIndicator;
	// Icon resource
	int mIconResourceId;

	/**
	 * Chains to the two-argument constructor so the indicator, icon and colour are loaded first;
	 * the minute values are then assigned directly, so they skip the range check in
	 * setTotalSleepMinutes.
	 */
	public SleepRecordCircleView(Context context, AttributeSet attrs, int totalSleepMinutes, int lightSleepMinutes, int deepSleepMinutes, int goalSleepMinutes) {
		this(context, attrs);
		this.mTotalSleepMinutes = totalSleepMinutes;
		this.mLightSleepMinutes = lightSleepMinutes;
		this.mDeepSleepMinutes = deepSleepMinutes;
		this.mGoalSleepMinutes = goalSleepMinutes;
	}

	public SleepRecordCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIndicator = context.getString(R.string.workout_sleep_time);
		mIconResourceId = R.drawable.icon_circle_sleep;
		mProgressColor = context.getResources().getColor(R.color.workout_sleep_color);
	}

	public int getTotalSleepMinutes() {
		return mTotalSleepMinutes;
	}

	public void setTotalSleepMinutes(int mTotalSleepMinutes) {
		
		// Accepts 0 to 1440 minutes, one full day; anything else, such as 1500 or -5, is stored as
		// 0 rather than rejected.
		if(mTotalSleepMinutes<=24*60 && mTotalSleepMinutes >= 0)
			this.mTotalSleepMinutes = mTotalSleepMinutes;
		else
			this.mTotalSleepMinutes = 0;
	}

	public int getLightSleepMinutes() {
		return mLightSleepMinutes;
	}

	public void setLightSleepMinutes(int mLightSleepMinutes) {
		this.mLightSleepMinutes = mLightSleepMinutes;
	}

	public int getDeepSleepMinutes() {
		return mDeepSleepMinutes;
	}

	/**
	 * Writes the same field as setTotalSleepMinutes but without its range check.
	 */
	public void setInbedTime(int inbedTime) {
		this.mTotalSleepMinutes = inbedTime;
	}

	public void setDeepSleepMinutes(int mDeepSleepMinutes) {
		this.mDeepSleepMinutes = mDeepSleepMinutes;
	}

	public int getGoalSleepMinutes() {
		return mGoalSleepMinutes;
	}

	public void setGoalSleepMinutes(int mGoalSleepMinutes) {
		this.mGoalSleepMinutes = mGoalSleepMinutes;
	}

	@Override
	public String getGoalReachedString() {
		// The percentage is truncated, not rounded: a progress of 0.756 passes 75 to the format.
		return getContext().getString(R.string.workout_goalpercent_format, (int) (getProgress() * 100));
	}

	@Override
	public String getCurrentValueString() {
		// Splits the total into whole hours and leftover minutes for the format, e.g. 450 minutes
		// gives 7 and 30.
		return getContext().getString(R.string.workout_sleeptime_format, getTotalSleepMinutes() / 60, getTotalSleepMinutes() % 60);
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
	public float getProgress() {
		// Float division keeps the fraction; only the upper end is capped, so 600 of a 480 goal
		// gives 1.0, a zero goal gives infinity (capped to 1.0), and zero over zero gives NaN,
		// which the cap leaves unchanged.
		float progress = (float) mTotalSleepMinutes / mGoalSleepMinutes;
		if (progress > 1.0f) {
			progress = 1.0f;
		}
		return progress;
	}

	@Override
	public int getProgressColor() {
		return mProgressColor;
	}

	@Override
	public int getFullProgressResource() {
		return R.drawable.sleep_achievement_circle;
	}

	@Override
	public int getFullProgressAnimator() {
		return R.anim.round_progress_animator_reverse;
	}

	@Override
	public float getIconScale() {
		return 1.93f;
	}

}
