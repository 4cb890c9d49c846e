/*
 * Draws a sleep-day axis on top of DayTrendsView, labelled over 24 hours from 20:00 to 20:00, and
 * lets the user drag a marker across 72 columns of 20 minutes each. A touch inside the axis snaps
 * the marker to the column under the finger. Moves step it one column pitch at a time, and lifting
 * the finger hides it. For each column, showDayPeriodInfo shows the start time with the previous
 * or the selected day's date, plus the count stored for that column.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melrolia.smartbracelet.activity.TrendsActivity;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.jallania.WMe2.R;

public class SleepAxisView extends DayTrendsView {

	private static final String TIME_PERIOD_ONE = "20:00";
	private static final String TIME_PERIOD_TWO = "02:00";
	private static final String TIME_PERIOD_THREE = "08:00";
	private static final String TIME_PERIOD_FOUR = "14:00";
	private static final String TIME_PERIOD_FIVE = "20:00";

	private float mInitialMotionX;
	private float mLastMotionX;

	public SleepAxisView(Context context) {
		this(context, null);
	}

	public SleepAxisView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SleepAxisView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView();
	}

	private void initView() {
		mDayTimeAxisView
				.setBackgroundResource(R.color.sleep_week_color);

		TextView timeOneTxt = (TextView) mDayTimeAxisView
				.findViewById(R.id.sport_time_1);
		TextView timeTwoTxt = (TextView) mDayTimeAxisView
				.findViewById(R.id.sport_time_2);
		TextView timeThreeTxt = (TextView) mDayTimeAxisView
				.findViewById(R.id.sport_time_3);
		TextView timeFourTxt = (TextView) mDayTimeAxisView
				.findViewById(R.id.sport_time_4);
		TextView timeFiveTxt = (TextView) mDayTimeAxisView
				.findViewById(R.id.sport_time_5);

		// The five labels sit six hours apart, starting at 20:00 of the previous day.
		timeOneTxt.setText(TIME_PERIOD_ONE);
		timeTwoTxt.setText(TIME_PERIOD_TWO);
		timeThreeTxt.setText(TIME_PERIOD_THREE);
		timeFourTxt.setText(TIME_PERIOD_FOUR);
		timeFiveTxt.setText(TIME_PERIOD_FIVE);

		mDayTrendsCountTitle.setText(R.string.sleep_move_count);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionX = event.getX();
			mLastMotionX = mInitialMotionX;
			float initialMotionY = event.getY();

			// Returning false here means the view gets no further events of this gesture. This
			// happens below the axis, outside the column range, or when hasDayTrendsInfo reports
			// no daily summary data.
			if ((initialMotionY > mTimeAxisHeight)
					|| (mInitialMotionX < mStartX)
					|| (mInitialMotionX > (mScreenWidth - (mStartX + mWidth)))) {
				return handled;
			}

			if (!hasDayTrendsInfo(BraceletInfo.DailySummary.CONTENT_URI)) {
				return handled;
			}
			// The column index is truncated, and the marker goes to that column's left edge, so a
			// touch anywhere in a column or in its trailing gap selects that column.
			int indexOnDown = (int) ((event.getX() - mStartX) / (mWidth + mGapX));

			float translationXOnDown = mStartX + indexOnDown
					* (mWidth + mGapX);
			mSlideAxisView.setTranslationX(translationXOnDown);
			// The info panel opens to the right of the marker on the left half of the screen and
			// to the left on the right half, which keeps it on screen.
			if(event.getX() < mScreenWidth / 2) {
				mSlideInfoView.setTranslationX(translationXOnDown + mWidth);
			} else {
				mSlideInfoView.setTranslationX(translationXOnDown
					- (mWidth + mSlideInfoWidth));
			}

			// handled all of the event
			handled = true;

			showSlideView();
			showDayPeriodInfo(indexOnDown);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!hasDayTrendsInfo(BraceletInfo.DailySummary.CONTENT_URI)) {
				break;
			}

			float currentMotionX = event.getX();

			if (currentMotionX >= mStartX
					&& currentMotionX <= (mScreenWidth - (mStartX + mWidth))) {
				float deltaX = currentMotionX - mLastMotionX;

				// Movement is applied in whole column pitches, rounded toward zero. Only the
				// applied part is added to mLastMotionX, so the remainder carries over: with a
				// pitch of 10, a 23 px drag moves 20 and keeps 3.
				if (Math.abs(deltaX) >= (mWidth + mGapX)) {
					deltaX = deltaX - deltaX % (mWidth + mGapX);
					mLastMotionX = mLastMotionX + deltaX;
					float translationX = mSlideAxisView.getTranslationX() + deltaX;

					// handled move event
					handled = true;

					mSlideAxisView.setTranslationX(mSlideAxisView
							.getTranslationX() + deltaX);
					if(event.getX() < mScreenWidth / 2) {
						mSlideInfoView.setTranslationX(mSlideAxisView
								.getTranslationX() + mWidth);
					} else {
						mSlideInfoView.setTranslationX(mSlideAxisView
								.getTranslationX()
								- (mWidth + mSlideInfoWidth));
					}

					showSlideView();

					// Columns 0..71 cover the 24 hours; any index outside that range hides the
					// marker.
					int currentIndex = (int) (translationX - mStartX)
							/ (int) (mWidth + mGapX);
					if (currentIndex < 0 || currentIndex > 71) {
						hideSlideView();
					} else {
						showDayPeriodInfo(currentIndex);
					}

				}
			} else {
				hideSlideView();
			}

			break;
		case MotionEvent.ACTION_UP:
			hideSlideView();
			break;
		}
		// Returns true for every action except a rejected ACTION_DOWN.
		return true;
	}

	private int mDayTimeInterval = 20; // 20 minute as a period of time
	private int mSeletedSleepDayInitIdx = 12;
	private int mLastSleepDayExtraHour = 20;

	private void showDayPeriodInfo(int id) {
		// Columns before 12 are the previous day's 20:00 to 24:00, so id 3 gives 21:00. From 12
		// on, time restarts at 00:00 of the selected day: id 13 gives 00:20 and id 71 gives 19:40.
		int startHour = (id < mSeletedSleepDayInitIdx) ? (mDayTimeInterval * id / 60 + mLastSleepDayExtraHour)
				: ((mDayTimeInterval * (id - mSeletedSleepDayInitIdx)) / 60);
		int startMinute = mDayTimeInterval * id % 60;

		String dateTxt = null;
		try {
			// Early columns use the previous day's date and later ones the selected day's. If the
			// context is not a TrendsActivity, or the call throws, the date text becomes "0".
			dateTxt = (id < mSeletedSleepDayInitIdx) ? ((TrendsActivity) mContext)
					.getLastDayDate() : ((TrendsActivity) mContext)
					.getSpecifiedDayDate();
		} catch (Exception e) {
			dateTxt = String.valueOf(0);
		}

		dateTxt += " ";
		int startSecond = 0;
		StringBuilder sb = new StringBuilder();
		sb.append(dateTxt);
		// Each field is zero-padded to two digits, giving text such as "<date> 21:00:00".
		sb.append((startHour < 10) ? ("0" + String.valueOf(startHour))
				: String.valueOf(startHour));
		sb.append(":");
		sb.append((startMinute < 10) ? ("0" + String.valueOf(startMinute))
				: String.valueOf(startMinute));
		sb.append(":");
		sb.append((startSecond < 10) ? ("0" + String.valueOf(startSecond))
				: String.valueOf(startSecond));
		mDayTrendsTime.setText(sb.toString());

		if (mTrendsHolder != null) {
			if (mTrendsHolder.size() > 0) {
				// The first holder whose mIndex equals id sets the count and returns. Each
				// non-matching holder writes 0, so no match, an empty list or null all show 0.
				for (TrendsHolder holder : mTrendsHolder) {
					int seletedIdx = holder.mIndex;
					if (id == seletedIdx) {
						mDayTrendsCountInfo
								.setText(String.valueOf((int)holder.mCount));
						return;
					} else {
						mDayTrendsCountInfo.setText(String.valueOf(0));
					}
				}
			} else {
				mDayTrendsCountInfo.setText(String.valueOf(0));
			}
		} else {
			mDayTrendsCountInfo.setText(String.valueOf(0));
		}
	}

}
