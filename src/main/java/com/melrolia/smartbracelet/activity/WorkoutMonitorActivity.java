/*
 * Shows a swipeable list of past sessions, merged from two provider tables: workout history, and
 * ECG history rows whose mode is 0, which are tagged with exercise mode 8 (the coaching mode).
 * onResume refills the shared infoList from both tables and sorts it; the adapter reads infoList,
 * and the click listeners index into it by row position. Tapping a row opens a result or summary
 * screen. Deleting a row removes it from its table, then recomputes and writes back that day's
 * workout and coaching totals in the daily summary row.
 */
package com.melrolia.smartbracelet.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.swipelistview.BaseSwipeListViewListener;
import com.melrolia.smartbracelet.swipelistview.SwipeListView;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;
import com.melrolia.smartbracelet.workout.WorkoutMonitorInfo;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WorkoutMonitorActivity extends CustomActionBarActivity{
	private static final String TAG = "WorkoutMonitorActivity";
	private static final boolean DEBUG = false;
	private TextView mNoRecord;
    SwipeListView mWorkoutRecordList;
    LayoutInflater mLayoutInflater;
	WorkoutAdapter mWorkoutAdapter;
    /**
     * Shared by the adapter, both click listeners and the loaders, so list positions and adapter
     * positions refer to the same entries; it is cleared and reloaded on every resume.
     */
    List<WorkoutMonitorInfo> infoList = new ArrayList<WorkoutMonitorInfo>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workout_monitor);
		mLeft.setVisibility(View.VISIBLE);
		mLeft.setImageResource(R.drawable.ic_menu_back);
		
		mRight.setVisibility(View.GONE);
		
		mWorkoutRecordList = (SwipeListView)findViewById(R.id.workout_monitor_list);
		mLayoutInflater = LayoutInflater.from(this);
		mWorkoutAdapter = new WorkoutAdapter();
		mWorkoutRecordList.setAdapter(mWorkoutAdapter);
		// The list is set to swipe mode 3 and left action 0; a swiped row slides by three quarters
		// of the screen width and shows the row's delete button, with no animation.
		mWorkoutRecordList.setSwipeMode(3);
		mWorkoutRecordList.setSwipeActionLeft(0);
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mWorkoutRecordList.setOffsetLeft(metrics.widthPixels * 0.75f);
        mWorkoutRecordList.setAnimationTime(0);
        mWorkoutRecordList.setSwipeOpenOnLongPress(false);
        mWorkoutRecordList.setSwipeListViewListener(new BaseSwipeListViewListener(){
        	@Override
            public void onClickFrontView(int position) {
                super.onClickFrontView(position);
                // The bounds check drops clicks on a position that no longer exists in infoList,
                // for example right after a delete.
                if(position < infoList.size()){
                	enteryDetailPage(infoList.get(position));
                }
            }
        
        });
        mNoRecord = (TextView)findViewById(R.id.no_record);
        // When infoList is empty, the list shows the no-record label instead.
        mWorkoutRecordList.setEmptyView(mNoRecord);
	}
	
	/**
	 * Coaching entries carry all their ECG fields in the object, so their summary screen is fed
	 * from extras; other workouts pass only their start time and the history flag to the result
	 * screen.
	 */
	public void enteryDetailPage(WorkoutMonitorInfo workoutInfo){
		Log.d("Galvin", "info.type:"+workoutInfo.type);
		if(WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8].equals(workoutInfo.type)){//Coaching
			enterSummaryActivity(this, workoutInfo);
		}else{
			Intent intent = new Intent();
			intent.setClass(this, WorkoutResultActivity.class);
			Bundle args = new Bundle();		
			args.putBoolean("HistoryRecord", true);
			args.putString("StartTime", workoutInfo.time);			
			intent.putExtras(args);
			startActivity(intent);
		}
	}
	/**
	 * Picks the table from the entry type and deletes every row whose time string equals the
	 * entry's time. The rebuild runs afterwards so that the deleted row is no longer counted. A
	 * null entry does nothing.
	 */
	public void deleteRecordInDataBase(WorkoutMonitorInfo workoutInfo){
		if(workoutInfo != null){
			ContentResolver mResolver = getContentResolver();
			final String where = "time= ?";
			final String[] selectArg = { workoutInfo.time };
			
			if(WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8].equals(workoutInfo.type)){//Coaching
				mResolver.delete(BraceletInfo.ECGHistory.CONTENT_URI, where, selectArg);
			}else{
				mResolver.delete(BraceletInfo.WorkoutHistory.CONTENT_URI, where, selectArg);
			}
			rebuildDailySummary(workoutInfo);
		}
	}
	
	/**
	 * Long.parseLong throws NumberFormatException if the stored time is not numeric. Negative
	 * times skip the rebuild entirely.
	 */
	public void rebuildDailySummary(WorkoutMonitorInfo workoutInfo){
		long timeInMillSeconds = Long.parseLong(workoutInfo.time);
		if(timeInMillSeconds >= 0){
			int  workoutDuration = 0;
			int  CoachingHit = 0;
			int  CoachingCycle = 0;
			int  CoachingBpm = 0;
			int  workoutBpm = 0;
			String workoutActivityType = null;
			List<WorkoutMonitorInfo> recordData = new ArrayList<WorkoutMonitorInfo>();
			List<WorkoutMonitorInfo> workOutList = loadWorkoutHistoryForOneDay(timeInMillSeconds);
			List<WorkoutMonitorInfo> CoachingList = loadCoachingDataForOneDay(timeInMillSeconds);
			recordData.addAll(workOutList);
			recordData.addAll(CoachingList);
			// Sorted by WorkoutMonitorInfo's natural order, so the loop below is tied to that
			// ordering.
			Collections.sort(recordData);
			if(recordData != null && recordData.size()>0){
				WorkoutMonitorInfo info;
				// Walks from the last index down to index 0. Coaching values and the workout heart
				// rate are overwritten on each hit, so the entry nearest index 0 wins, while
				// durations are summed. Example: [A workout 100 s at 90 bpm, B coaching, C workout
				// 50 s at 80 bpm] gives duration 150, bpm 90, coaching values from B and type
				// A.type.
				for(int dataSource = recordData.size() ; dataSource > 0 ; dataSource--){
					info = recordData.get(dataSource-1);
					if(WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8].equals(info.type)){//Coaching
						CoachingHit = info.hitNum;
						CoachingCycle = info.cycleTotal;
						CoachingBpm = info.avgHeartRate;
					}else{
						workoutDuration += info.duration;
						workoutBpm = info.avgHeartRate;
					}
					workoutActivityType = info.type;
				}
			}
			// Only an existing summary row for that day is updated. If the day has no summary row
			// nothing is written. If no records remain, zeros and a null activity type are stored.
			DailySummaryInfo dsInfo = getDailySummaryForOneDay(timeInMillSeconds);
			if (dsInfo != null) {
				ContentResolver resolver = getContentResolver();
				ContentValues values = new ContentValues();
				String where = "time=? ";
				// The row is matched by the exact time string read back from the summary table,
				// not by the day range.
				String[] selectionArgs = new String[] { dsInfo.time };
				values.put("workoutDuration", workoutDuration);  
				values.put("workoutBPM", workoutBpm);
				values.put("workoutActivityType", workoutActivityType);
				values.put("CoachingBpm", CoachingBpm);
				values.put("CoachingCycle",  CoachingCycle);
				values.put("CoachingHit", CoachingHit);				
				resolver.update(BraceletInfo.DailySummary.CONTENT_URI, values, where, selectionArgs);
			}
		}
	}

	/**
	 * The range covers start of day plus 86,400,000 ms (24 hours), with the start given by
	 * Utility.getDateStartMillis. Only the first matching row's time is used; the result is null
	 * when no row matches or the cursor is null.
	 */
	public DailySummaryInfo getDailySummaryForOneDay(long timestamp){
		DailySummaryInfo result = null;
		ContentResolver resolver = getContentResolver();
		String where = "time >=? AND time <? ";
		long startTime = Utility.getDateStartMillis(timestamp);
		long endTime = startTime + 86400000L;
		String[] selectionArgs = new String[] { String.valueOf(startTime),String.valueOf(endTime)};
		Cursor cursor = resolver.query(BraceletInfo.DailySummary.CONTENT_URI, new String[] { "time" }, where, selectionArgs, null);
		if (cursor != null){
			if (cursor.moveToNext()) {
				result = new DailySummaryInfo();
				// Looks up the column by DailySummaryInfo.PROJECTION[0] even though the query
				// asked for "time".
				result.time = cursor.getString(cursor.getColumnIndex(DailySummaryInfo.PROJECTION[0]));
				cursor.close();
				return result;
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * The intent is built on this activity, but it is started through the context argument, so a
	 * null context means nothing is launched.
	 */
	private void enterSummaryActivity(Context context, WorkoutMonitorInfo info){
	    Intent intent = new Intent(WorkoutMonitorActivity.this, SummaryActivity.class);
	    
	    intent.putExtra("type", 2);
	    intent.putExtra("level_class", info.level);
	    intent.putExtra("cycle_time", info.cycleTotal);
	    intent.putExtra("hit_times", info.hitNum);
	    intent.putExtra("key_is_history", 3);
	    intent.putExtra("ansage", info.ansage);
	    intent.putExtra("bmp", info.bmp);
	    intent.putExtra("tps", info.tps);
	    intent.putExtra("tpd", info.tpd);
	    intent.putExtra("hf", info.hf);
	    intent.putExtra("lf", info.lf);
	    intent.putExtra("measure_result", info.result);
	    intent.putExtra("time_string", info.time);
	    // HistoryRecord is sent alongside key_is_history, matching the flag the workout result
	    // screen receives.
	    intent.putExtra("HistoryRecord", true);
	    
	    if(context != null){
	        context.startActivity(intent);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first keeps repeated resumes from appending duplicates. Reloading here also
		// picks up records added while this screen was in the background.
		infoList.clear();
		loadWorkoutHistory();
		loadCoachingData();
		// This sort replaces the per-query "time DESC" order with one order across both sources.
		Collections.sort(infoList);
		mWorkoutAdapter.notifyDataSetChanged();
	}
	/**
	 * Loads every workout row with the four SIMPLE_PROJECTION columns, appending to infoList
	 * rather than replacing it.
	 */
	private void loadWorkoutHistory() {
		String sortOrder = "time DESC";
		ContentResolver mResolver = getContentResolver();
		Cursor cursor = mResolver.query(BraceletInfo.WorkoutHistory.CONTENT_URI, WorkoutMonitorInfo.SIMPLE_PROJECTION, null, null, sortOrder);
		if(cursor != null){
			while(cursor.moveToNext()){
				WorkoutMonitorInfo info = new WorkoutMonitorInfo();
				info.time = cursor.getString(cursor.getColumnIndex(WorkoutMonitorInfo.SIMPLE_PROJECTION[0]));
				info.type = cursor.getString(cursor.getColumnIndex(WorkoutMonitorInfo.SIMPLE_PROJECTION[1]));
				info.avgHeartRate = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.SIMPLE_PROJECTION[2]));
				info.duration = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.SIMPLE_PROJECTION[3]));
				Log.d("Galvin", "loadWorkoutHistory ->info.type:"+info.type);
				infoList.add(info);
			}
			cursor.close();
		}		
	}
	
	/**
	 * Only ECG rows with mode 0 are listed. ECG rows have no type column read here, so each is
	 * stamped with the coaching mode name, and that stamp is what the type checks elsewhere rely
	 * on.
	 */
	public void loadCoachingData() {
		String where = "mode= ?" ;
		final String[] selectArg = { String.valueOf(0) };
		ContentResolver mResolver = getContentResolver();
		Cursor cursor = mResolver.query(BraceletInfo.ECGHistory.CONTENT_URI, WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION, where, selectArg, null);
		if(cursor !=  null){
			while(cursor.moveToNext()){
				WorkoutMonitorInfo info = new WorkoutMonitorInfo();
				
				info.time = cursor.getString(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[0]));
				info.type = WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8];//Coaching
				info.avgHeartRate = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[1]));
				info.level = cursor.getString(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[2]));
				info.hitNum = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[3]));
				info.cycleTotal = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[4]));
				info.ansage = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[5]));
				info.bmp = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[6]));
				info.tps = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[7]));
				info.tpd = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[8]));
				info.lf = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[9]));
				info.hf = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[10]));
				info.result = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[11]));
				info.sdnn = cursor.getFloat(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[12]));
				info.vlf = cursor.getFloat(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[13]));
				info.tp = cursor.getFloat(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[14]));
				// The raw ECG blob is read for every listed coaching row, so it is held in memory
				// for the whole list.
				info.ecgData = cursor.getBlob(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[15]));
				info.measuretime = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[16]));
				Log.d("Galvin", "loadCoachingData ->info.type:"+info.type);
				infoList.add(info);
			}
			cursor.close();
		}
	}
	
	/**
	 * Same columns as loadWorkoutHistory, limited to the 24-hour window containing timestamp, and
	 * returned as a new list instead of added to infoList.
	 */
	private List<WorkoutMonitorInfo> loadWorkoutHistoryForOneDay(long timestamp) {
		List<WorkoutMonitorInfo> ret = new ArrayList<WorkoutMonitorInfo>();
		String sortOrder = "time DESC";
		String where = "time >=? AND time <? ";
		long startTime = Utility.getDateStartMillis(timestamp);
		long endTime = startTime + 86400000L;
		final String[] selectArg = new String[] { String.valueOf(startTime),String.valueOf(endTime)};
		ContentResolver mResolver = getContentResolver();
		Cursor cursor = mResolver.query(BraceletInfo.WorkoutHistory.CONTENT_URI, WorkoutMonitorInfo.SIMPLE_PROJECTION, where, selectArg, sortOrder);
		if(cursor != null){
			while(cursor.moveToNext()){
				WorkoutMonitorInfo info = new WorkoutMonitorInfo();
				info.time = cursor.getString(cursor.getColumnIndex(WorkoutMonitorInfo.SIMPLE_PROJECTION[0]));
				info.type = cursor.getString(cursor.getColumnIndex(WorkoutMonitorInfo.SIMPLE_PROJECTION[1]));
				info.avgHeartRate = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.SIMPLE_PROJECTION[2]));
				info.duration = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.SIMPLE_PROJECTION[3]));
				ret.add(info);
			}
			cursor.close();
		}		
		return ret;
	}
	
	
	/**
	 * Reads only time, heart rate, level, hit count and cycle count, the fields
	 * rebuildDailySummary uses. The mode-0 filter matches loadCoachingData, so the daily totals
	 * cover the same rows the list shows.
	 */
	public List<WorkoutMonitorInfo> loadCoachingDataForOneDay(long timestamp){
		List<WorkoutMonitorInfo> ret = new ArrayList<WorkoutMonitorInfo>();
		String where = "mode= ? AND time >=? AND time <? ";
		long startTime = Utility.getDateStartMillis(timestamp);
		long endTime = startTime + 86400000L;
		String[] selectArg = new String[] { String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)};
		ContentResolver mResolver = getContentResolver();
		Cursor cursor = mResolver.query(BraceletInfo.ECGHistory.CONTENT_URI, WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION, where, selectArg, null);
		if(cursor !=  null){
			while(cursor.moveToNext()){
				WorkoutMonitorInfo info = new WorkoutMonitorInfo();
				info.time = cursor.getString(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[0]));
				info.type = WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8];//Coaching
				info.avgHeartRate = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[1]));
				info.level = cursor.getString(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[2]));
				info.hitNum = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[3]));
				info.cycleTotal = cursor.getInt(cursor.getColumnIndex(WorkoutMonitorInfo.COACHING_SIMPLE_PROJECTION[4]));
				ret.add(info);
			}
			cursor.close();
		}
		return ret;
	}	
	private class WorkoutAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return infoList.size();
		}

		/**
		 * getItem and getItemId return placeholders, so callers must look up entries in infoList
		 * by position instead.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			// Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
			// tag only when no old view is passed in.
			if(convertView == null){
				convertView = mLayoutInflater.inflate(R.layout.workout_monitor_item, null);
				mHolder = new ViewHolder();
				mHolder.recordDateView = (TextView)convertView.findViewById(R.id.record_date_label);
				mHolder.recordTypeView = (ImageView)convertView.findViewById(R.id.record_type_icon);
				mHolder.recordAvgHRView = (TextView)convertView.findViewById(R.id.record_bpm_label);
				mHolder.recordDurationView = (TextView)convertView.findViewById(R.id.record_duration_label);
				mHolder.recordDurationTitleView = (TextView)convertView.findViewById(R.id.record_duration_title);
				mHolder.deleteView = (TextView)convertView.findViewById(R.id.delete_btn);
				convertView.setTag(mHolder);
			}
			else
				mHolder = (ViewHolder)convertView.getTag();
			WorkoutMonitorInfo info = infoList.get(position);
			
			mHolder.recordDateView.setText(convertTimeStr(info.time));
			mHolder.recordTypeView.setImageResource(getActivityResource(info.type));
			mHolder.recordAvgHRView.setText(formatNumberValue(info.avgHeartRate));
			// Coaching rows reuse the duration cell to show the level, and swap its title to
			// match.
			if(WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8].equals(info.type)){//Coaching	
				mHolder.recordDurationView.setText(String.valueOf(info.level));
				mHolder.recordDurationTitleView.setText(getString(R.string.workout_monitor_title_level));
			}else{
				updateAreaRecordingTimeText(mHolder.recordDurationView, info.duration);
				mHolder.recordDurationTitleView.setText(getString(R.string.workout_monitor_title_duration));
			}
			
			// The listener is replaced on every bind so that the captured position follows the
			// row's current data after recycling.
			mHolder.deleteView.setOnClickListener(new View.OnClickListener() { 
			       @Override 
			       public void onClick(View v) { 
			    	   //Action for clicking delete button
						if(position < infoList.size()){
							// The database delete and the summary rebuild run before the in-memory
							// removal, because deleteRecordInDataBase reads the entry's time and
							// type. Swiped rows are then closed so that no row stays open over
							// shifted data.
							deleteRecordInDataBase(infoList.get(position));
				      		infoList.remove(position);
				      		mWorkoutAdapter.notifyDataSetChanged();
				      		if(mWorkoutRecordList != null)
				      			mWorkoutRecordList.closeOpenedItems();
						}
			       } 
			      });
			
			return convertView;
		}
		
		class ViewHolder{
			TextView recordDateView;
			ImageView recordTypeView;
			TextView recordAvgHRView;
			TextView recordDurationView;
			TextView recordDurationTitleView;
			TextView deleteView;
		}
	}
	/**
	 * A null or empty type falls back to the idle icon. Otherwise the trimmed name is mapped
	 * through WorkoutExerciseUtils.
	 */
	public int getActivityResource(String typestr){
		int resID = R.drawable.icon_idle;
		if(TextUtils.isEmpty(typestr)){
			Log.d("Galvin", "activityType is null");
			resID = R.drawable.icon_idle;
		}else{
			Log.d("Galvin", "getActivityResource activityType is:"+typestr);
			resID = WorkoutExerciseUtils.getModeImageByModeName(typestr.trim());

		}
		
		return resID;
	}
	
	/**
	 * Returns two lines: month and day, then the weekday. Both use the locale's best pattern for
	 * those fields. The input must be a millisecond timestamp string, or parseLong throws.
	 */
	public String convertTimeStr(String dataStr){

		Date date = new Date(Long.parseLong(dataStr));
		String mDateFormat1 = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdd");
		String mDateFormat2 = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE");
		String retText = DateFormat.format(mDateFormat1, date).toString() + "\n"
				+ DateFormat.format(mDateFormat2, date).toString();
		return retText;
	}
	/**
	 * Turns seconds into H:MM:SS, with every part padded to two digits. Example: 3725 gives 1 h,
	 * (3725 % 3600) / 60 = 2 min and 3725 % 60 = 5 s, shown as "01:02:05". Hours are not capped,
	 * so 360000 s shows as "100:00:00".
	 */
	private void updateAreaRecordingTimeText(TextView view,long time){
		long hour = time/3600;
		long min = time%3600/60;
		long sec = time%60;
		String timeStr = timeToString(hour)+":"+timeToString(min)+":"+timeToString(sec);
		view.setText(timeStr);
	}
	private String timeToString(long time){
		String retStr = String.valueOf(time);
		if(time<10){
			// Adding the int 0 to a String concatenates, so 7 becomes "07".
			retStr = 0+retStr;
		}
		return retStr;
	}
	/**
	 * Zero or negative values show the placeholder string, for example a missing heart rate stored
	 * as 0.
	 */
	public String formatNumberValue(int number){
		String ret = getString(R.string.value_none);
		if(number > 0){
			ret = String.valueOf(number);
		}
		return ret;
	}
}
