/*
 * Draws a weekly step chart: a background strip below the x axis, a vertical standard line, and
 * for each column a date label and a white bar. Each bar's height is that row's step count scaled
 * against the largest step count in the daily summary table. Layout fixes the bar area between the
 * top margin and the x axis and reloads that maximum. Drawing then reads each column's step and
 * time from the shared cursor by position. A Timer ticks a frame counter on a background thread
 * and posts to a Handler, which invalidates the view until the counter passes the configured frame
 * total.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;

import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StepWeekAxisView extends TimeAxisView {

	private static final String TAG = "StepWeekAxisView";

	/**
	 * Column names are looked up in the cursor by name; they are static and not final, so changing
	 * one affects every instance.
	 */
	protected static String COLUMN_NAME_TIME = "time";
	protected static String COLUMN_NAME_STEP = "step";
	protected static String COLUMN_NAME_DISTANCE = "distance";
	protected static String COLUMN_NAME_ACTIVITY_TIME = "activityTime";
	protected static String COLUMN_NAME_PEDO_CALORIE = "pedoCalorie";
	protected static String COLUMN_NAME_STEP_GOAL_ACHIEVEMENT = "stepGoalAchievement";

	protected static String COLUMN_NAME_DEEP_SLEEP = "deepSleep";
	protected static String COLUMN_NAME_LIGHT_SLEEP = "lightSleep";
	protected static String COLUMN_NAME_AWAKE_TIMES = "awakeTimes";
	protected static String COLUMN_NAME_MEASURE_TIMES = "measureTimes";

	Path mStandLinePath = new Path();
	Paint mStandLinePaint;
	Paint mPassivePaint;
	Paint mExcitablePaint;
	Paint mPessimisticPaint;
	Paint mRectBackground;

	Paint mAnxiousPaint;

	/**
	 * Largest step value across all daily summary rows, reloaded on every layout; bar heights are
	 * divided by it.
	 */
	public int mMaxStep = 0;
	
	int mStandLineColor;

	/**
	 * Bar area bounds, set in onLayout; the unit height is one hundredth of the bar area's height.
	 */
	float mRectUnitHeight;
	float mRectHeight;
	float mRectTopY;
	float mRectBottomY;

	TimerTask mTask;
	Timer mTimer;
	boolean mShowAnimation = true;
	/**
	 * Incremented from the Timer thread and compared by the Handler against mAnimationTotalTimes.
	 */
	int mAnimationTimes = 0;
	int mAnimationTotalTimes;
	int mAnimationInterval;
	float mSpeed;

	/**
	 * Stays -1 when there is no cursor or the cursor has no step column, and drawRect then draws
	 * nothing.
	 */
	int mStepColumnIndex = -1;

	public StepWeekAxisView(Context context) {
		this(context, null);
	}

	public StepWeekAxisView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StepWeekAxisView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeAxisView);

		// Styleable entries 4 to 6 give the frame interval in milliseconds, the frame count and
		// the line color, with 50, 25 and the given color as defaults.
		mAnimationInterval = a.getInt(4, 50);
		mAnimationTotalTimes = a.getInt(5, 25);
		mStandLineColor = a.getColor(6, 0xFF077783);
		a.recycle();
		initPaints();
		initTimer();
		// Per-frame increment on a 0 to 100 scale, matching the hundred units of mRectUnitHeight;
		// with the default 25 frames it is 4.
		mSpeed = 100 / (float) mAnimationTotalTimes;
	}

	private void initPaints() {
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		// Ascent is negative, so descent minus ascent is the full text line height.
		mTextHeight = fontMetrics.descent - fontMetrics.ascent;
		mStandLinePaint = new Paint();
		mStandLinePaint.setColor(0xFF000000);
		mStandLinePaint.setStrokeWidth(2.0f);
		mStandLinePaint.setStyle(Paint.Style.FILL);

		mPassivePaint = new Paint();
		mPassivePaint.setColor(mContext.getResources().getColor(R.color.passive_color));
		mPassivePaint.setStyle(Paint.Style.FILL);
		mExcitablePaint = new Paint();
		mExcitablePaint.setColor(mContext.getResources().getColor(R.color.excitable_color));
		mExcitablePaint.setStyle(Paint.Style.FILL);
		mPessimisticPaint = new Paint();
		mPessimisticPaint.setColor(mContext.getResources().getColor(R.color.pessimistic_color));
		mPessimisticPaint.setStyle(Paint.Style.FILL);
		mRectBackground = new Paint();
		mRectBackground.setColor(mContext.getResources().getColor(R.color.step_background));
		mRectBackground.setStyle(Paint.Style.FILL);
		mAnxiousPaint = new Paint();
		mAnxiousPaint.setColor(0xFFFFFFFF);
		mAnxiousPaint.setStyle(Paint.Style.FILL);
	}

	private void initTimer() {
		// The handler field is initialized before this constructor body runs, so the task can post
		// to it from its first tick.
		mTimer = new Timer();
		mTask = new TimerTask() {
			@Override
			public void run() {
				mAnimationTimes++;
				handler.sendEmptyMessage(0);
			}
		};

		if (mShowAnimation) {
			// The first tick comes after 200 ms and then one every interval; with the defaults of
			// 50 and 25, the handler stops the timer on the 26th tick, about 1450 ms after start.
			mTimer.schedule(mTask, 200, mAnimationInterval);
		}
	}

	/**
	 * Created without a Looper argument, so messages run on the thread that constructed the view,
	 * where invalidate can be called.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Stop the animation timer once all frames have been shown
			if (mAnimationTimes > mAnimationTotalTimes) {
				mShowAnimation = false;
				if (mTask != null) {
					mTask.cancel();
				}
				if (mTimer != null) {
					mTimer.cancel();
				}

			}
			invalidate();
		}
	};

	@Override
	protected void initColumnIndex() {
		super.initColumnIndex();
		if (mCursor != null) {
			mStepColumnIndex = mCursor.getColumnIndex(COLUMN_NAME_STEP);
		} else {
			mStepColumnIndex = -1;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Example: an x axis at 500 and a margin of 20 give a bar area 480 tall with a unit height
		// of 4.8.
		mRectBottomY = mXAxisY;
		mRectTopY = mViewMargin;
		mRectHeight = mRectBottomY - mRectTopY;
		mRectUnitHeight = mRectHeight / 100;
		// Queries the content provider on every layout pass.
		mMaxStep = getMaxStep();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The order sets the layering: the background strip first, then the standard line, then
		// labels and bars on top.
		drawXAxis(canvas);
		drawStandLine(canvas);
		drawContent(canvas);
	}

	@Override
	protected void drawXAxis(Canvas canvas) {
		canvas.drawRect(0, mXAxisY, getWidth(), getHeight(), mRectBackground);
	}

	protected void drawStandLine(Canvas canvas) {
		// Vertical line at mStandardLineX from the x axis up to the top edge.
		canvas.drawLine(mStandardLineX, mXAxisY, mStandardLineX, 0, mStandLinePaint);
	}

	@Override
	protected void drawContent(Canvas canvas, float startX, int index) {
		// The label is centered on the column, and the bar spans the column width starting at
		// startX.
		drawText(canvas, mObjectWidth / 2 + startX, index);
		drawRect(canvas, startX, index);
	}

	protected void drawRect(Canvas canvas, float x, int index) {
		if (mCursor != null && mStepColumnIndex != -1 && mCursor.moveToPosition(index)) {
			int step = mCursor.getInt(mStepColumnIndex);
			// The top edge is the bottom minus step/max of the bar area; for step 5000, max 10000
			// and height 480, the bar rises 240 pixels.
			canvas.drawRect(x, mRectBottomY - step * mRectHeight / mMaxStep, x + mObjectWidth, mRectBottomY, mAnxiousPaint);
		}
	}

	protected void drawText(Canvas canvas, float x, int index) {
		if (mCursor != null && mTimeColumnIndex != -1 && mCursor.moveToPosition(index)) {
			final String timeString = mCursor.getString(mSleepTimeColumnIndex);
			// The stored value is a string of epoch milliseconds parsed into a Long; a null or
			// empty value draws no label.
			if (timeString != null && !timeString.isEmpty()) {
				Long time = Long.valueOf(timeString);

				Date date = new Date();
				date.setTime(time);
				Log.i(TAG, "date=" + date);

				final String mouthStr = DateFormat.format(
						DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM"), time).toString();
				Log.i(TAG, "mouthStr=" + mouthStr);
				final String value = Utility.getDisplayDate(time, "yyyy/MM/dd");
				// Split into year, month and day so they can be compared with the previous column
				// and drawn on separate rows.
				final String[] value_list = value.split("/");
				int year = Integer.valueOf(value_list[0]);
				int month = Integer.valueOf(value_list[1]);

				// Show year and month labels only when they change from the previous column
				if (mLastYear == year) {
					if (mLastMonth == month) {
						canvas.drawText(value_list[2], x, mTimeDrawY, mTextPaint);
					} else {
						canvas.drawText(mouthStr, x, mDateDrawM, mTextPaint);
						canvas.drawText(value_list[2], x, mTimeDrawY, mTextPaint);
					}
				} else {
					canvas.drawText(value_list[0], x, mDateDrawY, mTextPaint);
					canvas.drawText(mouthStr, x, mDateDrawM, mTextPaint);
					canvas.drawText(value_list[2], x, mTimeDrawY, mTextPaint);
				}
				// Kept for the next column, so the labels depend on columns being drawn in order;
				// a column whose year differs from the previous one draws all three rows.
				mLastYear = year;
				mLastMonth = month;
			}
		}
	}

	private int getMaxStep() {
		// Reads every daily summary row, not only the shown week, and returns 0 when the query
		// gives null or no rows.
		int maxstep = 0;
		Uri queryUri = BraceletInfo.DailySummary.CONTENT_URI;
		Cursor cursor = mContext.getContentResolver().query(queryUri, null, null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			int weekStep = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STEP));
			Log.i(TAG, "weekStep=" + weekStep);
			if (weekStep >= maxstep) {
				maxstep = weekStep;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		Log.i(TAG, "maxstep=" + maxstep);
		return maxstep;
	}
}
