/*
 * Shows one list row per past day of stored daily summaries, read from a content provider and
 * drawn as four circle gauges plus a date label. The constructor wires the click listener and
 * adapter, then loads data at once. loadDailySummary rebuilds the shared infoList from a query,
 * and the adapter reads that same list for both its count and its rows. When a stored step or
 * sleep goal is zero, getView uses a shared-preference value instead. Tapping a row opens the
 * daily report screen for that day's time value.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.smartbracelet.activity.WorkoutDailyReportActivity;
import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WorkoutDailyHistoryView extends ListView {
	/**
	 * Created once from the constructor's context and reused for every row that getView inflates.
	 */
	LayoutInflater mLayoutInflater;

	/**
	 * Backing list shared by the adapter and the click listener; loadDailySummary clears and
	 * refills this same object, so both keep seeing current data without being rebuilt.
	 */
	List<DailySummaryInfo> infoList = null;
	private static final String TAG = "WorkoutDailyHistoryView";

	public WorkoutDailyHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.infoList = new ArrayList<DailySummaryInfo>();
		mLayoutInflater = LayoutInflater.from(context);

		this.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position past the end of the current list is ignored instead of throwing.
				if (position < infoList.size()) {
					Intent intent = new Intent();
					intent.setClass(getContext(), WorkoutDailyReportActivity.class);
					// Passes the row's time string, the same epoch-millisecond text that
					// convertText parses for the label.
					intent.putExtra("time", infoList.get(position).time);
					getContext().startActivity(intent);
				}

			}
		});
		// The adapter must be assigned before loadDailySummary runs, because that method calls
		// notifyDataSetChanged on it once a cursor has been read.
		mHistoryAdapter = new HistoryAdapter();
		this.setAdapter(mHistoryAdapter);
		this.setDivider(null);
		loadDailySummary();
	}

	HistoryAdapter mHistoryAdapter;

	/**
	 * getCount follows infoList; getItem and getItemId return fixed values, so the click listener
	 * indexes infoList directly instead of using the adapter's item.
	 */
	class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return infoList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// View-holder pattern: a row is inflated and its child views looked up only once, then
			// cached in the view's tag for reuse on recycled rows.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.workout_daily_item, null);
				viewHolder = new ViewHolder();
				viewHolder.sportView = (SportRecordCircleView) convertView
						.findViewById(R.id.sport_circle);
				viewHolder.sportSpaceView = (View) convertView
						.findViewById(R.id.sport_circle_space);
				viewHolder.sleepView = (SleepRecordCircleView) convertView
						.findViewById(R.id.sleep_circle);
				viewHolder.sleepSpaceView = (View) convertView
						.findViewById(R.id.sleep_circle_space);
				viewHolder.moodView = (MoodCircleView) convertView
						.findViewById(R.id.mood_circle);
				viewHolder.moodSpaceView = (View) convertView
						.findViewById(R.id.mood_circle_space);
				viewHolder.bpmView = (BPMCircleView) convertView
						.findViewById(R.id.bpm_circle);
				viewHolder.bpmSpaceView = (View) convertView
						.findViewById(R.id.bpm_circle_space);
				viewHolder.dateView = (TextView) convertView
						.findViewById(R.id.item_date_label);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();

			DailySummaryInfo info = infoList.get(position);
			viewHolder.sportView.setSteps(info.step);
			// A stored goal of 0 means none was recorded; fall back to the current preference
			if (info.stepGoalAchievement == 0) {
				// For example, a stored goal of 0 makes this read the "walk" preference, with 5000
				// passed as the default.
				viewHolder.sportView.setGoalSteps(Utility
						.getSharedPreferenceValue(WorkoutDailyHistoryView.this
								.getContext(), "walk",
								5000));
			} else {
				viewHolder.sportView.setGoalSteps(info.stepGoalAchievement);
			}
			// Recycled rows keep their old drawing, so each gauge is redrawn after its values are
			// set.
			viewHolder.sportView.postInvalidate();

			viewHolder.sleepView.setTotalSleepMinutes(info.inbadTime);
			// Same zero rule as steps, but it reads the "sleep" preference with a default of 1.
			if (info.sleepGoalAchievement == 0) {
				viewHolder.sleepView.setGoalSleepMinutes(Utility
						.getSharedPreferenceValue(WorkoutDailyHistoryView.this
								.getContext(), "sleep",
								1));
			} else {
				viewHolder.sleepView
						.setGoalSleepMinutes(info.sleepGoalAchievement);
			}
			viewHolder.sleepView.postInvalidate();
			viewHolder.moodView.setMeasureTimes(info.measureTimes);
			// The mood goal always comes from the "measure" preference and never from the stored
			// row.
			viewHolder.moodView.setGoalMeasureTimes(Utility
					.getSharedPreferenceValue(WorkoutDailyHistoryView.this
							.getContext(), "measure",
							1));
			viewHolder.moodView.postInvalidate();
			// Agility is the LF/HF ratio, with HF guarded against zero; for example, LF 3.0 and HF
			// 1.5 give 2.0, while HF 0 gives 0.
			if (info.nameHF != 0) {
				float fa = Float.valueOf(info.nameLF) / info.nameHF;
				viewHolder.moodView.setAgility(fa);
			} else {
				viewHolder.moodView.setAgility(0);
			}
			viewHolder.moodView.setAnsAge(info.ansAge);

			viewHolder.bpmView.setWorkoutDuration(info.workoutDuration);
			viewHolder.bpmView.setWorkoutBPM(info.workoutBPM);
			// The workout goal always comes from the "workout" preference, with a default of 1.
			viewHolder.bpmView.setGoalWorkout(Utility
					.getSharedPreferenceValue(WorkoutDailyHistoryView.this
							.getContext(), "workout",
							1));
			viewHolder.bpmView.setWorkoutDistance(info.distance);
			viewHolder.bpmView.setActivityType(info.workoutActivityType);
			viewHolder.bpmView.setCoachingBpm(info.coachingBpm);
			viewHolder.bpmView.setCoachingLevel(info.coachingLevel);
			viewHolder.bpmView.setCoachingCycle(info.coachingCycle);
			viewHolder.bpmView.setCoachingHits(info.coachingHit);
			viewHolder.bpmView.postInvalidate();

			viewHolder.dateView.setText(convertText(info.time));

			return convertView;
		}

	}

	/**
	 * Holds the cached child views of one row, stored with setTag in getView.
	 */
	class ViewHolder {
		SportRecordCircleView sportView;
		View sportSpaceView;

		SleepRecordCircleView sleepView;
		View sleepSpaceView;

		MoodCircleView moodView;
		View moodSpaceView;

		BPMCircleView bpmView;
		View bpmSpaceView;

		TextView dateView;
	}

	public void loadDailySummary() {
		// Only days before today, newest first
		String selection = "time < ? ";
		// The query string holds the start of today in milliseconds, so any row stamped today or
		// later is left out.
		long todayStartmillis = Utility.getTodayStartMillils();
		String[] selectionArgs = new String[] { String
				.valueOf(todayStartmillis) };
		String orderBy = "time DESC";
		Cursor cursor = this
				.getContext()
				.getContentResolver()
				.query(BraceletInfo.DailySummary.CONTENT_URI,
						DailySummaryInfo.PROJECTION, selection, selectionArgs,
						orderBy);
		// The list is cleared even when the query returns null, which leaves zero rows.
		infoList.clear();
		DailySummaryInfo sdInfo = null;
		if (cursor != null) {
			// Each field is read by the column name at a fixed PROJECTION index, so reordering
			// PROJECTION changes which column every field receives.
			while (cursor.moveToNext()) {
				sdInfo = new DailySummaryInfo();
				sdInfo.time = cursor.getString(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[0]));
				sdInfo.step = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[1]));
				sdInfo.distance = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[2]));
				sdInfo.activityTime = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[3]));
				sdInfo.pedoCalorie = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[4]));
				sdInfo.stepGoalAchievement = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[5]));
				sdInfo.inbadTime = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[6]));
				sdInfo.deepSleep = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[7]));
				sdInfo.lightSleep = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[8]));
				sdInfo.awakeTimes = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[9]));
				sdInfo.sleepEffecienty = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[10]));
				sdInfo.sleepGoalAchievement = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[11]));
				sdInfo.agility1 = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[12]));
				sdInfo.agility2 = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[13]));
				sdInfo.ansAge = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[14]));
				sdInfo.bpm = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[15]));
				sdInfo.measureTimes = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[16]));
				sdInfo.workoutDuration = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[17]));
				sdInfo.workoutDistance = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[18]));
				sdInfo.workCalorie = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[19]));
				sdInfo.workoutBPM = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[20]));
				sdInfo.workoutActivityType = cursor.getString(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[21]));
				sdInfo.nameLF = cursor.getFloat(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[22]));
				sdInfo.nameHF = cursor.getFloat(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[23]));
				sdInfo.isUploaded = cursor.getInt(cursor.getColumnIndex(DailySummaryInfo.PROJECTION[24]));
				// The coaching values come from PROJECTION entries 28 to 31; entries 25 to 27 are
				// not copied into the summary here.
				sdInfo.coachingBpm = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[28]));
				sdInfo.coachingLevel = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[29]));
				sdInfo.coachingCycle = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[30]));
				sdInfo.coachingHit = cursor.getInt(cursor
						.getColumnIndex(DailySummaryInfo.PROJECTION[31]));
				infoList.add(sdInfo);
			}

			// The cursor is closed before the adapter is told to rebind, since all values have
			// already been copied into infoList.
			cursor.close();
			mHistoryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Parses the string as epoch milliseconds, so non-numeric text throws NumberFormatException.
	 * It then builds the locale's best month-and-day pattern and its weekday pattern, and joins
	 * the two formatted parts with ", ", giving the month and day followed by the weekday name.
	 */
	public String convertText(String dateString) {
		long time = Long.parseLong(dateString);
		Date mDate = new Date(time);
		String mDateFormat1 = DateFormat.getBestDateTimePattern(Locale
				.getDefault(), "MMMMd");
		String mDateFormat2 = DateFormat.getBestDateTimePattern(Locale
				.getDefault(), "EEEE");
		return new StringBuilder(DateFormat.format(mDateFormat1, mDate)
				.toString()).append(", ").append(
				DateFormat.format(mDateFormat2, mDate)).toString();
	}

	public void refreshData() {
		// Re-runs the full query and rebinds the list.
		loadDailySummary();
	}

	public boolean islistEmpty() {
		// Returns true when the last load left no rows.
		if (infoList.isEmpty() || infoList.size() == 0)
			return true;
		else
			return false;
	}

}
