/*
 * Runs the bracelet app's home screen: four circle views show today's steps, sleep, measurements
 * and workout, with sliding side menus and a notification badge. Each onResume calls loadData,
 * which restarts a CursorLoader over today's daily-summary rows. onLoadFinished copies the first
 * row into a DailySummaryInfo, then fillData renders it and insertEventTable records goal-reached
 * events and posts badge refreshes. The activity binds to and starts BLEService and hands it
 * mCBHandler, whose messages drive the OTA dialogs, the badge count, the first-time guide and
 * sync. State is shared through SharedPreferences keys such as goals, "battery_level" and
 * "key_ota_show_remind", and through static flags on BraceletApplication and BLEService. Because
 * binding is asynchronous, mBluetoothLeService stays null until onServiceConnected, and most
 * service calls check it first.
 */
package com.melrolia.smartbracelet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.entity.UserInfo;
import com.melrolia.smartbracelet.fragment.LeftConfigurationFragment;
import com.melrolia.smartbracelet.fragment.MeasureFragment;
import com.melrolia.smartbracelet.fragment.RightConfigurationFragment;
import com.melrolia.smartbracelet.notification.NotificationUtil;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.provider.BraceletSQLiteHelper;
import com.melrolia.smartbracelet.receiver.BraceletReceiver;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.slidingmenu.SlidingFragmentActivity;
import com.melrolia.smartbracelet.slidingmenu.SlidingMenu;
import com.melrolia.smartbracelet.upgrade.UpdateService;
import com.melrolia.smartbracelet.util.DumpHistory2File;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.SmartToast;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.workout.BPMCircleView;
import com.melrolia.smartbracelet.workout.MoodCircleView;
import com.melrolia.smartbracelet.workout.SleepRecordCircleView;
import com.melrolia.smartbracelet.workout.SportRecordCircleView;
import com.melrolia.smartbracelet.workout.WorkoutDailyHistoryView;
import com.jallania.WMe2.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Acts as the click listener for the action-bar icons, the four circles and the measure, workout
 * and refresh views. onClick dispatches on the view id to menu moves, activity launches,
 * measurement or sync.
 */
public class HomeActivity extends SlidingFragmentActivity implements View.OnClickListener {
	private static final String TAG = "HomeActivity";
	public static final boolean WEIWENZHEN_DEBUG = false;

	/**
	 * Flags passed to showOTAChargeTip to pick its message: the bracelet check comes first, then
	 * the phone check, and the device message is the fallback.
	 */
	private static final int LOW_ELECTRIC_SB = 0;
	private static final int LOW_ELECTRIC_PHONE = 1;
	private static final int LOW_ELECTRIC_DEV = 2;
	/**
	 * Percent thresholds: isLowBatterySB compares the bracelet level against 80, and
	 * mBatInfoReveiver compares the phone level against 20.
	 */
	private static final int ELECTRIC_MIN_SB = 80;
	private static final int ELECTRIC_MIN_PHONE = 20;

	/**
	 * Local message codes. They share the mCBHandler switch with the BLEService codes and the
	 * literal cases 47 to 53, so each needs a value distinct from those.
	 */
	private static final int MSG_OTA_SECOND_EXCEPTION = 100;
	private static final int MSG_EVENT_NOTIFY_SHOW = 101;
	private static final int MSG_EVENT_NOTIFY_REMOVE = 102;
	private static final int MSG_FIRST_TIME_GIUDE = 103;
	private static final int MSG_OTA_REMIND_REPAIR = 104;

	/**
	 * Page indices passed to mSlidingMenu.setCurrentItem. setBatteryRemind compares getCurrentItem
	 * against SHOW_RIGHT_VIEW to avoid showing the badge while the right menu is open.
	 */
	public static final int SHOW_LEFT_VIEW = 0;
	public static final int SHOW_RIGHT_VIEW = 1;
	public static final int SHOW_MAIN_VIEW = 2;

	/**
	 * Static values set in initViews. The menu width is three quarters of the screen width, so a
	 * 1080-pixel-wide display gives 1080 * 3 / 4 = 810.
	 */
	public static int mMenuWidth = 0;
	public static int mScreenWidth;
	public static int mScreenHeight;
	/**
	 * Request code for the Bluetooth-enable prompt. In onActivityResult, RESULT_OK for this code
	 * initializes the service and auto-connects.
	 */
	private static final int REQUEST_ENABLE_BT = 0x007B;

	/**
	 * Request codes for the pairing screen, one for each follow-up action: measure, sync, or the
	 * connection-interval request made in the "weiwenzhen" mode.
	 */
	public static final int REQUEST_PAIR_MEASURE = 0x0080;
	public static final int REQUEST_PAIR_SYNC = 0x0081;
	public static final int REQUEST_PAIR_WEIWENZHEN = 0x0082;

	public static final int REQUEST_CAMARA_CODE = 0x007D;
	public static final int REQUEST_REFRESH_CODE = 0x007E;
	public static final int REQUEST_FIRST_GUIDE = 0x007F;

	public static final String HOME_ACTIONBAR_SIZE = "home_actionbar_size";

	/**
	 * Set to true when the refresh view is tapped.
	 */
	private boolean mHasPressSync = false;

	private View mActionBarCustomView;
	private SlidingMenu mSlidingMenu;
	private ImageView mLeft;
	private ImageView mRight;
	private TextView mTitle;
	private TextView mSportGoalLabel;
	private TextView mSleepGoalLabel;
	private TextView mMeasureGoalLabel;
	private TextView mWorkoutGoalLabel;

	private BluetoothAdapter mBluetoothAdapter;
	private BLEService mBluetoothLeService;
	private Handler mHandler;
	private static final String REMOTE_CONTROL = "WME_REMOTE_CONTROL";
	public static final String EVENT_NOTIFICATION = "event_notification";
	private static final String BUNDLE_KEY_IS_FIRST = "key_is_first";
	/**
	 * Count of today's events that have not yet been notified. It is recomputed in
	 * MSG_EVENT_NOTIFY_SHOW and reset to zero on service connect, on service disconnect and when
	 * the right menu opens.
	 */
	private int eventCount = 0;
	private ArrayList<String> mNotifyEventList = new ArrayList<String>();
	private Animation mPromptRefreshAnim;
	private LinearLayout mPromptRefeshLayout;
	private RelativeLayout mRefresh;
	private ImageView mRefreshImage;
	private View mRefreshView;
	private View mDataView;
	private ListView mListdataview;
	private WorkoutDailyHistoryView mWorkoutDailyHistoryView;

	private View mButtomView;
	private View mMeasureView;
	private View mWorkoutView;
	private View mListView;
	private RotateAnimation mRefreshAnimation;
	/**
	 * Chooses initLoader on the first loadData call and restartLoader after that.
	 */
	boolean isFirstLoad = true;
	private static final int DAILY_SUMMARY_LOADER = 26;

	private View mBatteryRemind;
	private TextView EventNum;
	/**
	 * Set by message 52 just before showACKDialog runs. showACKDialog clears it while starting the
	 * two-minute countdown, so each such message starts at most one countdown.
	 */
	private boolean isOTASecondFlag = false;

	/**
	 * The countdown lasts 120000 ms and ticks every 1000 ms, so onTick runs about 120 times unless
	 * the timer is cancelled first.
	 */
	private static final int OTA_SECOND_COUNTDOWN_TIME = 120000;
	private static final int OTA_SECOND_COUNTDOWN_INTEVAL = 1 * 1000;
	/**
	 * Tracks whether mBatInfoReveiver is registered, so that unRegBatInfoReveiver only unregisters
	 * a registered receiver.
	 */
	private boolean mIsBatregReceiver = false;

	/**
	 * mIsLowBatteryPhone is written by the phone battery receiver. batteryFromHandler holds the
	 * last bracelet level from MSG_BATTERY_LEVEL and is 0 until one arrives.
	 */
	private boolean mIsLowBatteryPhone = false;
	private int batteryFromHandler = 0;

	private BPMCircleView mBPMCircleView;
	private SleepRecordCircleView mSleepRecordCircleView;
	private SportRecordCircleView mSportRecordCircleView;
	private MoodCircleView mMoodCircleView;
	private TextView mBPValueView;

	/**
	 * Styled blood-pressure text: fillData rebuilds the string on each call and reuses the two
	 * spans created in initViews.
	 */
	SpannableString mPWVSpannableStr;
	TextAppearanceSpan mPWVLabelSpan;
	TextAppearanceSpan mPWVValueSpan;

	private Context mContext;
	private AlertDialog OTAACKDialog = null;
	private CountDownTimer mCountDownTimer = null;

	/**
	 * Goal values seen on the previous insertEventTable call. Zero means none seen yet, so the
	 * first call never treats a goal as raised. The workout value is kept in seconds.
	 */
	private int mStepGoalOld = 0;
	private int mSleepGoalOld = 0;
	private int mMeasureGoalOld = 0;
	private int mWorkoutGoalOld = 0;

	/**
	 * Static task id of the live instance. It is set in onCreate and reset to -1 in onDestroy.
	 */
	public static int mTaskId = -1;

	/**
	 * Static flag that is true between onResume and onPause.
	 */
	public static boolean isResumed = false;

	private RightConfigurationFragment mRightConfigFrag;
	private SQLiteDatabase db;
	/**
	 * Obtained when the activity object is constructed. setStepBy20Min uses it to read the
	 * PedoHistory table.
	 */
	private BraceletSQLiteHelper sqlHelper = BraceletSQLiteHelper
			.getInstance(mContext);
	private Cursor cursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initViews must run before anything else, because later calls and handler messages use
		// the views it looks up. bindService only starts an asynchronous bind, so the service
		// field is still null when this method returns.
		super.onCreate(savedInstanceState);
		mContext = this;
		mTaskId = getTaskId();
		initViews();
		initBTAdapter();
		bindService();
		// Whatever value was stored before, "need_start_notification" is true after this block.
		if (!Utility.getSharedPreferenceValue(this,
				"need_start_notification", false)) {
			Utility.setSharedPreferenceValue(this,
					"need_start_notification", true);
		}
		NotificationUtil.startNotificationService(this);
		
	}

	/**
	 * restartLoader calls onCreateLoader again, which recomputes today's start time. A screen
	 * resumed after midnight therefore queries the new day, while initLoader would reuse the
	 * existing loader.
	 */
	public void loadData() {
		if (isFirstLoad) {
			getLoaderManager().initLoader(DAILY_SUMMARY_LOADER, null,
					mCursorLoader);
			isFirstLoad = false;
		} else {
			Log.d(TAG, "restart loader");
			getLoaderManager().restartLoader(DAILY_SUMMARY_LOADER, null,
					mCursorLoader);
		}
	}

	// Loads today's daily summary
	private LoaderManager.LoaderCallbacks<Cursor> mCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			// Selects rows whose time is at or after the start of today. The sort order is null,
			// so the provider's default order decides which row is read first.
			String selection = "time >=?";
			long millis = Utility.getTodayStartMillils();
			String[] selectionArgs = { String.valueOf(millis) };
			return new CursorLoader(HomeActivity.this,
					BraceletInfo.DailySummary.CONTENT_URI,
					DailySummaryInfo.PROJECTION, selection, selectionArgs, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			Log.d(TAG, "onLoadFinished");
			
			// When the cursor is null or empty, sdInfo keeps the values the DailySummaryInfo
			// constructor gives it, and those values are still rendered and checked for goals.
			DailySummaryInfo sdInfo = new DailySummaryInfo();
			// moveToNext from the initial position before the first row moves to the first row.
			// Only that one row is read.
			if (null != cursor && cursor.moveToNext()) {
				// Each PROJECTION index must line up with the field it fills. The column names
				// come from the same array the loader queried with, so getColumnIndex finds each
				// one.
				sdInfo.time = cursor
						.getString(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[0]));
				sdInfo.step = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[1]));
				sdInfo.distance = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[2]));
				sdInfo.activityTime = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[3]));
				sdInfo.pedoCalorie = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[4]));
				sdInfo.stepGoalAchievement = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[5]));

				sdInfo.inbadTime = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[6]));
				sdInfo.deepSleep = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[7]));
				sdInfo.lightSleep = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[8]));
				sdInfo.awakeTimes = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[9]));
				sdInfo.sleepEffecienty = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[10]));
				sdInfo.sleepGoalAchievement = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[11]));

				sdInfo.agility1 = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[12]));
				sdInfo.agility2 = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[13]));
				sdInfo.ansAge = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[14]));
				sdInfo.bpm = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[15]));
				sdInfo.measureTimes = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[16]));

				sdInfo.workoutDuration = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[17]));
				sdInfo.workoutDistance = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[18]));
				sdInfo.workCalorie = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[19]));
				sdInfo.workoutBPM = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[20]));
				sdInfo.workoutActivityType = cursor
						.getString(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[21]));

				// LF and HF are read as floats. fillData divides them to get the agility value.
				sdInfo.nameLF = cursor
						.getFloat(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[22]));
				sdInfo.nameHF = cursor
						.getFloat(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[23]));

				sdInfo.isUploaded = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[24]));
				sdInfo.tps = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[25]));
				sdInfo.tpd = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[26]));
				// coaching values
				sdInfo.moveCount = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[27]));
				sdInfo.coachingBpm = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[28]));
				sdInfo.coachingLevel = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[29]));
				sdInfo.coachingCycle = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[30]));
				sdInfo.coachingHit = cursor
						.getInt(cursor
								.getColumnIndex(DailySummaryInfo.PROJECTION[31]));
			}

			// fillData may set tps and tpd to zero on this object. insertEventTable reads only
			// step, inbadTime, measureTimes and workoutDuration, so those changes do not affect
			// it.
			fillData(sdInfo);
			insertEventTable(sdInfo);
		}

		// Nothing keeps a reference to the cursor, so there is nothing to release here.
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	/**
	 * Pushes each summary value and its goal into the circle views, sets the goal labels, the
	 * workout clock and the blood-pressure text. Invalid stored goals are replaced with defaults
	 * only for display.
	 */
	public void fillData(DailySummaryInfo info) {

		// step reach goal
		mSportRecordCircleView.setSteps(info.step);
		// A stored step goal of 0 or less falls back to 5000, so the circle never gets a zero
		// goal.
		int goalStep = Utility
				.getSharedPreferenceValue(
						this,
						"walk",
						5000);
		if (goalStep <= 0) {
			goalStep = 5000;
		}
		mSportRecordCircleView.setGoalSteps(goalStep);
		mSportRecordCircleView.invalidate();

		// sleep reach goal
		mSleepRecordCircleView.setTotalSleepMinutes(info.inbadTime);
		// The sleep goal is in minutes and must be between 1 and 1440, one full day. Any other
		// value falls back to 360.
		int goalSleep = Utility
				.getSharedPreferenceValue(
						this,
						"sleep",
						360);
		if (goalSleep <= 0 || goalSleep > 1440) {
			goalSleep = 360;
		}
		mSleepRecordCircleView.setGoalSleepMinutes(goalSleep);
		mSleepRecordCircleView.invalidate();

		// mood reach goal
		mMoodCircleView.setMeasureTimes(info.measureTimes);
		if (info.measureTimes > 0) {
			int measureCycle = Utility
					.getSharedPreferenceValue(
							this,
							"key_last_measure_result",
							0);
			Log.d("Galvin", "getPreferenceValue: KEY_LAST_MEASURE_RESULE="
					+ measureCycle);
			mMoodCircleView.setMeasureResult(measureCycle);

			// A stored result of 2, or a failed measurement that the measure screen did not report
			// back, zeroes tps and tpd. The blood-pressure text then shows value_none, and the
			// failure status is reset so this happens only once per failure.
			if (measureCycle == 2
					|| (!MeasureFragment.callBackMeasureResult && Utility
							.isMeasureFailed())) {
				info.tps = 0;
				info.tpd = 0;
				Utility.resetMeasureResultStatus();
			}

		} else {
			// With no measurements today, the mood circle result is 0 and the blood pressure is
			// hidden by zeroing tps and tpd.
			mMoodCircleView.setMeasureResult(0);
			info.tps = 0;
			info.tpd = 0;
		}

		// A measurement goal of 0 or less is replaced by 1.
		int goalMeasureTimes = Utility
				.getSharedPreferenceValue(
						this,
						"measure",
						1);
		if (goalMeasureTimes <= 0) {
			goalMeasureTimes = 1;
		}
		mMoodCircleView.setGoalMeasureTimes(goalMeasureTimes);
		// The HF check avoids dividing by zero. For example, LF 3.0 and HF 1.5 give an agility of
		// 2.0, and HF 0 gives 0.
		if (info.nameHF != 0) {
			mMoodCircleView.setAgility(info.nameLF / info.nameHF);
		} else {
			mMoodCircleView.setAgility(0);
		}

		mMoodCircleView.setAnsAge(info.ansAge);
		mMoodCircleView.invalidate();

		// workout
		mBPMCircleView.setWorkoutDuration(info.workoutDuration);
		mBPMCircleView.setWorkoutBPM(info.workoutBPM);
		// The workout goal is in minutes and kept between 1 and 1440. Any other value falls back
		// to 120.
		int goalWorkout = Utility
				.getSharedPreferenceValue(
						this,
						"workout",
						120);
		if (goalWorkout <= 0
				|| goalWorkout > 1440) {
			goalWorkout = 120;
		}
		mBPMCircleView.setGoalWorkout(goalWorkout);
		mBPMCircleView.setActivityType(info.workoutActivityType);
		// coaching values for the center icon
		mBPMCircleView.setCoachingBpm(info.coachingBpm);
		mBPMCircleView.setCoachingLevel(info.coachingLevel);
		mBPMCircleView.setCoachingCycle(info.coachingCycle);
		mBPMCircleView.setCoachingHits(info.coachingHit);
		mBPMCircleView.invalidate();

		// The labels are read after the setters run, so each goal-reached string reflects the goal
		// just set.
		mSportGoalLabel.setText(mSportRecordCircleView.getGoalReachedString());
		mSleepGoalLabel.setText(mSleepRecordCircleView.getGoalReachedString());
		mMeasureGoalLabel.setText(mMoodCircleView.getGoalReachedString());

		// workout duration time
		long hour = info.workoutDuration / 3600;
		// workoutDuration is in seconds. For example, 3725 gives 1 hour, (3725 % 3600) / 60 = 2
		// minutes and 3725 % 60 = 5 seconds, shown as "01:02:05".
		long minute = (info.workoutDuration % 3600) / 60;
		long second = info.workoutDuration % 60;

		mWorkoutGoalLabel.setText(new StringBuilder(timeToString(hour))
				.append(":").append(timeToString(minute)).append(":")
				.append(timeToString(second)).toString());

		// blood pressure value
		String bpmValue = getString(R.string.value_blood_pressure,
				formatNumber2IntValue(info.tps / 2),formatNumber2IntValue(info.tpd / 2));
		// tps and tpd are halved with integer division before formatting, so 241 becomes 120. The
		// first three characters get the label style and the rest get the value style, which
		// assumes the formatted string is at least three characters long.
		mPWVSpannableStr = new SpannableString(bpmValue);
		mPWVSpannableStr.setSpan(mPWVLabelSpan, 0, 3,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPWVSpannableStr.setSpan(mPWVValueSpan, 3, mPWVSpannableStr.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mBPValueView.setText(mPWVSpannableStr);

	}

	/**
	 * Returns value_none for zero or negative input. Otherwise it formats with no decimals: the
	 * callers pass whole numbers, so 120.0 becomes "120".
	 */
	public String formatNumber2IntValue(float value) {
		String valueStr = getString(R.string.value_none);
		DecimalFormat df = new DecimalFormat("0");
		if (value > 0) {
			valueStr = df.format(value);
		}
		return valueStr;
	}

	/**
	 * Left-pads with one zero for values under 10, so 7 becomes "07". 12 stays "12", and 100 or
	 * more is not padded.
	 */
	private String timeToString(long time) {
		String string = String.valueOf(time);
		if (time < 10) {
			string = new StringBuilder().append(0).append(string).toString();
		}
		return string;
	}

	/**
	 * Handles four goals (steps, sleep, measurements, workout) in the same way. If the stored goal
	 * rose since the last call, today's goal event is deleted so it can fire again. If today's
	 * value meets the goal and no event exists yet, one is inserted. Each change also posts a
	 * badge refresh when goal notifications are enabled.
	 */
	private void insertEventTable(DailySummaryInfo dayInfo) {
		Uri eventUri = BraceletInfo.Event.CONTENT_URI;

		// Unlike fillData, this reads the stored goal as is. A stored 0 is skipped by the != 0
		// check below instead of being replaced by a default.
		int stepGoalAchievement = Utility.getSharedPreferenceValue(mContext,
				"walk",
				5000);
		//  Step Goal Begin
		if (mStepGoalOld != 0) {
			// Only a raised goal clears the event. Lowering the goal keeps today's existing event.
			if (stepGoalAchievement > mStepGoalOld) {
				// When the delete returns non-zero, the event name is also removed from
				// mAlreadyNotifyEventApp, so the badge counts it again if it is re-inserted.
				if (Utility.deleteEventInfo(mContext,
						"StepGoalReachedEvent") != 0) {
					BraceletApplication.mAlreadyNotifyEventApp
							.remove("StepGoalReachedEvent");
				} 
				if (Utility
				.getSharedPreferenceValue(
						mContext,
						"key_goal_accomplishment_bracelet",true)){
				  mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
				}
			}
		}

		// Saved after the comparison, so the next call compares against this call's goal.
		mStepGoalOld = stepGoalAchievement;
		// For example, with a goal of 5000 and 5200 steps, one row is inserted with value 5200 and
		// goalAchievementValue 5000, unless a StepGoalReachedEvent already exists for today.
		if (dayInfo.step != 0 && (stepGoalAchievement != 0)
				&& (dayInfo.step >= stepGoalAchievement)) {
			if (!Utility.isTodayEventExists(mContext, eventUri,
					"StepGoalReachedEvent")) {
				ContentValues values = new ContentValues();
				values.put(
						"time",
						Long.valueOf(System.currentTimeMillis()));
				values.put(
						"type",
						Integer.valueOf(Utility
								.getEventType(
										mContext,
										"StepGoalReachedEvent")));
				values.put("value",
						Integer.valueOf(dayInfo.step));
				values.put(
						"goalAchievementValue",
						Integer.valueOf(stepGoalAchievement));
				// New events start with isDeleted 0. updateNotificationRead later sets rows with a
				// matching type to 2.
				values.put("isDeleted", Integer.valueOf(0));
				mContext.getContentResolver().insert(eventUri, values);
				if (Utility
						.getSharedPreferenceValue(
								mContext,
								"key_goal_accomplishment_bracelet",true)){
				  mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
				}
			}
		}
		// Step Goal End
		
    // Sleep Goal Begin
		int sleepGoalAchievement = Utility.getSharedPreferenceValue(mContext,
				"sleep",
				360);
		// Same pattern for sleep, with inbadTime and the goal both in minutes.
		if (mSleepGoalOld != 0) {
			if (sleepGoalAchievement > mSleepGoalOld) {
				if (Utility.deleteEventInfo(mContext, "SleepGoalReachedEvent") != 0) {
					BraceletApplication.mAlreadyNotifyEventApp.remove("SleepGoalReachedEvent");
				} 
				if (Utility
				.getSharedPreferenceValue(
						mContext,
						"key_goal_accomplishment_bracelet",true)){
				  mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
				}
			}
		}
		mSleepGoalOld = sleepGoalAchievement;
		// For example, 400 minutes in bed against a 360-minute goal inserts a
		// SleepGoalReachedEvent once per day.
		if (dayInfo.inbadTime != 0 && (sleepGoalAchievement != 0)
						&& (dayInfo.inbadTime >= sleepGoalAchievement)){
		   
		if (!Utility.isTodayEventExists(mContext, eventUri,
				"SleepGoalReachedEvent")) {
			ContentValues values = new ContentValues();
			values.put(
					"time",
					Long.valueOf(System.currentTimeMillis()));
			values.put(
					"type",
					Integer.valueOf(Utility
							.getEventType(
									mContext,
									"SleepGoalReachedEvent")));
			values.put("value",
					Integer.valueOf(dayInfo.inbadTime));
			values.put(
					"goalAchievementValue",
					Integer.valueOf(sleepGoalAchievement));
			values.put("isDeleted", Integer.valueOf(0));
			mContext.getContentResolver().insert(eventUri, values);
			if (Utility
			.getSharedPreferenceValue(
					mContext,
					"key_goal_accomplishment_bracelet",true)){
			  mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
			}
			}
		}
        // Sleep Goal End 
		
		// Measure Goal Begin
		int measureGoalAchievement = Utility.getSharedPreferenceValue(mContext, "measure", 1);
		// Same pattern for the measurement count, whose default goal is 1.
		if (mMeasureGoalOld != 0) {
			if (measureGoalAchievement > mMeasureGoalOld) {
				if (Utility.deleteEventInfo(mContext, "MeasureGoalReachedEvent") != 0) {
					BraceletApplication.mAlreadyNotifyEventApp.remove("MeasureGoalReachedEvent");
				}		
				if (Utility.getSharedPreferenceValue(mContext, "key_goal_accomplishment_bracelet",true)){
				  mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
				}
			}
		}
		mMeasureGoalOld = measureGoalAchievement;
		// One measurement already meets the default goal of 1.
		if (dayInfo.measureTimes != 0 && measureGoalAchievement != 0
					&& dayInfo.measureTimes >= measureGoalAchievement) {
		if (!Utility.isTodayEventExists(mContext, eventUri,
				"MeasureGoalReachedEvent")) {
			ContentValues values = new ContentValues();
			values.put("time", Long.valueOf(System.currentTimeMillis()));
			values.put("type",Integer.valueOf(Utility.getEventType(mContext,"MeasureGoalReachedEvent")));
			values.put("value", Integer.valueOf(dayInfo.measureTimes));
			values.put("goalAchievementValue",Integer.valueOf(measureGoalAchievement));
			values.put("isDeleted", Integer.valueOf(0));
			mContext.getContentResolver().insert(eventUri, values);
			if (Utility.getSharedPreferenceValue(mContext, "key_goal_accomplishment_bracelet",true)){
			  mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
			}
		}
	  }
		// Measure Goal End 
    // Workout Begin
		int workoutGoalAchievement = Utility
				.getSharedPreferenceValue(
						mContext,
						"workout",
						120);
		// goal is stored in minutes, compared in seconds
		workoutGoalAchievement = workoutGoalAchievement * 60;
		// mWorkoutGoalOld is stored after the conversion, so both sides of this comparison are in
		// seconds. For example, 120 minutes is 7200 seconds.
		if (mWorkoutGoalOld != 0) {
			if (workoutGoalAchievement > mWorkoutGoalOld) {
				if (Utility.deleteEventInfo(mContext,"WorkoutGoalReachedEvent") != 0) {
					BraceletApplication.mAlreadyNotifyEventApp.remove("WorkoutGoalReachedEvent");
				}
				if (Utility.getSharedPreferenceValue(mContext, "key_goal_accomplishment_bracelet",true)){
				  mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
				}
			}
        }
		mWorkoutGoalOld = workoutGoalAchievement;
		// workoutDuration is in seconds, the same unit fillData uses for the clock. With the
		// default goal, the event fires at 7200 seconds or more.
		if (dayInfo.workoutDuration != 0 && workoutGoalAchievement != 0
						&& dayInfo.workoutDuration >= workoutGoalAchievement){
		if (!Utility.isTodayEventExists(mContext, eventUri,
				"WorkoutGoalReachedEvent")) {
			ContentValues values = new ContentValues();
			values.put("time", Long.valueOf(System.currentTimeMillis()));
			values.put("type",Integer.valueOf(Utility.getEventType(mContext,"WorkoutGoalReachedEvent")));
			values.put("value",Integer.valueOf(dayInfo.workoutDuration));
			values.put("goalAchievementValue",Integer.valueOf(workoutGoalAchievement));
			values.put("isDeleted", Integer.valueOf(0));
			mContext.getContentResolver().insert(eventUri, values);
			if (Utility.getSharedPreferenceValue(mContext, "key_goal_accomplishment_bracelet",true)){
			  mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
			}
		}
        }
		// Workout Goal End
		mContext.getContentResolver().notifyChange(eventUri, null);
	}

	/**
	 * Gets the screen size for the static width fields, inflates the layout, attaches the menu
	 * fragments, and wires every view that later methods use.
	 */
	private void initViews() {
		Display display = this.getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		mMenuWidth = mScreenWidth * 3 / 4;

		setContentView(R.layout.activity_main);

		// commit is asynchronous, so the two configuration fragments attach after this method
		// returns.
		FragmentTransaction t = this.getFragmentManager().beginTransaction();
		t.replace(R.id.left_menu_layout, new LeftConfigurationFragment());
		t.replace(R.id.right_menu_layout, new RightConfigurationFragment());
		t.commit();
		mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu
				.setLeftShadowDrawable(R.drawable.health_setting_projection);
		mSlidingMenu
				.setRightShadowDrawable(R.drawable.health_setting_right_projection);
		mActionBarCustomView = findViewById(R.id.actionbar);
		mLeft = (ImageView) mActionBarCustomView.findViewById(R.id.left);
		mTitle = (TextView) mActionBarCustomView.findViewById(R.id.middle);
		mRight = (ImageView) mActionBarCustomView.findViewById(R.id.right);

		mTitle.setText(R.string.today_title);
		mLeft.setImageResource(R.drawable.btn_left_menu_normal);
		mLeft.setOnClickListener(this);
		mRight.setImageResource(R.drawable.btn_right_menu_normal);
		mRight.setOnClickListener(this);
		mPromptRefeshLayout = (LinearLayout) findViewById(R.id.promptRefresh);
		mPromptRefreshAnim = AnimationUtils.loadAnimation(HomeActivity.this,
				R.anim.home_press_sync_anim);
		startPressSyncAnimation();
		mRefresh = (RelativeLayout) findViewById(R.id.refreshhome);
		mRefresh.setOnClickListener(this);
		mRefreshImage = (ImageView) findViewById(R.id.refreshImage);
		// A full 360-degree turn around the image center every 1500 ms, repeating forever at
		// constant speed. It runs from startRefreshAnim until stopSync cancels it.
		if (mRefreshAnimation == null) {
			mRefreshAnimation = new RotateAnimation(0.0f, 360.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mRefreshAnimation.setDuration(1500);
			mRefreshAnimation.setRepeatCount(Animation.INFINITE);
			mRefreshAnimation.setRepeatMode(Animation.RESTART);
			mRefreshAnimation.setInterpolator(new LinearInterpolator());
		}

		// The circle views, the history list and the goal labels are looked up inside topView, not
		// the whole window.
		View topView = findViewById(R.id.topview);

		mSportRecordCircleView = (SportRecordCircleView) topView
				.findViewById(R.id.sport_circle);
		mSportRecordCircleView.setFullProgressEnable(true);
		mSportRecordCircleView.setOnClickListener(this);
		mSleepRecordCircleView = (SleepRecordCircleView) topView
				.findViewById(R.id.sleep_circle);
		mSleepRecordCircleView.setFullProgressEnable(true);
		mSleepRecordCircleView.setOnClickListener(this);
		mMoodCircleView = (MoodCircleView) topView
				.findViewById(R.id.mood_circle);
		mMoodCircleView.setFullProgressEnable(true);
		mMoodCircleView.setOnClickListener(this);
		mBPMCircleView = (BPMCircleView) topView.findViewById(R.id.bpm_circle);
		mBPMCircleView.setFullProgressEnable(true);
		mBPMCircleView.setOnClickListener(this);
		mMeasureView = (View) findViewById(R.id.measure);
		mMeasureView.setOnClickListener(this);
		mWorkoutView = (View) findViewById(R.id.workout);
		mWorkoutView.setOnClickListener(this);
		mWorkoutDailyHistoryView = (WorkoutDailyHistoryView) topView
				.findViewById(R.id.listview);

		mSportGoalLabel = (TextView) topView.findViewById(R.id.step0);
		mSleepGoalLabel = (TextView) topView.findViewById(R.id.sleep0);
		mMeasureGoalLabel = (TextView) topView.findViewById(R.id.mood0);
		mWorkoutGoalLabel = (TextView) topView.findViewById(R.id.bike0);

		mBPValueView = (TextView) findViewById(R.id.measure_bp_label);
		// Created once and reused by fillData on each refresh.
		mPWVLabelSpan = new TextAppearanceSpan(this, R.style.pwv_label);
		mPWVValueSpan = new TextAppearanceSpan(this, R.style.pwv_value);
		// The badge container and its count text. MSG_EVENT_NOTIFY_SHOW and
		// MSG_EVENT_NOTIFY_REMOVE toggle the container's visibility.
		mBatteryRemind = findViewById(R.id.battery_remind_image);
		EventNum = (TextView) mBatteryRemind.findViewById(R.id.eventnum);
	}

	/**
	 * Each request code leads to its follow-up action: auto-connect, measure, sync, the
	 * connection-interval request, camera reset, or ending a sync.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogApp.Logd(TAG, "requestCode=" + requestCode + "resultCode="
				+ resultCode);
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == android.app.Activity.RESULT_OK) {
			// If the service is not bound yet, nothing happens here. onServiceConnected
			// auto-connects later, once the adapter is enabled.
			if (mBluetoothLeService != null
					&& mBluetoothLeService.initialize()) {
				if (!mBluetoothLeService.autoConnect()) {
					LogApp.Logd(TAG, "onActivityResult AutoConnect failed!!!");
				} else {
					LogApp.Logd(TAG, "onActivityResult AutoConnect success!!!");
				}
			}
		} else if (REQUEST_PAIR_MEASURE == requestCode) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				startMeasure();
			}
		} else if (REQUEST_PAIR_SYNC == requestCode) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				startRealSync(this);
			}
		} else if (REQUEST_PAIR_WEIWENZHEN == requestCode) {
			// On success, asks the bracelet for its connection interval and clears the OTA
			// reminder flag. Any other result goes to Utility.checkWeiWenZhen instead.
			if (resultCode == android.app.Activity.RESULT_OK) {
				if (mBluetoothLeService != null) {
					mBluetoothLeService.NotifySBGetConnInterval();
					Utility.setSharedPreferenceValue(mContext,
							"key_ota_show_remind",
							false);
				}
			} else {
				Utility.checkWeiWenZhen(this);
			}
		} else if (REQUEST_CAMARA_CODE == requestCode) {
			// Runs for any result code. onResume sets the same state back to false.
			if (mBluetoothLeService != null) {
				mBluetoothLeService.reSetCameraState(true);
			}
		} else if (requestCode == REQUEST_REFRESH_CODE) {
			// RefreshActivity returning, with any result, ends the sync started in startRealSync.
			stopSync();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initBTAdapter() {
		// Utility.startBTEnable receives REQUEST_ENABLE_BT, the code onActivityResult matches to
		// finish the connection.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Utility.startBTEnable(this, mBluetoothAdapter, REQUEST_ENABLE_BT);
	}

	private void bindService() {
		// BIND_AUTO_CREATE creates the service if needed. onServiceConnected runs later, on the
		// main thread.
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		// also start the service so it outlives the binding
		final Intent intentStart = new Intent(
				"com.melrolia.smartbracelet.COMMAND_START");
		intentStart.setClass(HomeActivity.this, BLEService.class);
		startService(intentStart);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The LocalBinder cast works because the bind targets BLEService in this process.
			mBluetoothLeService = ((BLEService.LocalBinder) service)
					.getService();
			// mHandler is whatever setHandler last stored, and it is null until then.
			mBluetoothLeService.setBatteryCallbackHandler(mHandler);
			// Auto-connect only happens when the service initializes and Bluetooth is already on.
			// Otherwise the enable-request result in onActivityResult handles it.
			if (mBluetoothLeService.initialize()
					&& mBluetoothAdapter.isEnabled()) {
				if (!mBluetoothLeService.autoConnect()) {
					LogApp.Logd(TAG, "AutoConnect failed!!!");
				} else {
					LogApp.Logd(TAG, "AutoConnect success!!!");
				}
			}
			// From here on, BLEService callbacks reach mCBHandler. The phone battery receiver is
			// also registered here, so OTA checks have a phone level.
			mBluetoothLeService.setCallbackHandler(mCBHandler);
			regBatInfoReveiver();
			SharedPreferences sharedata = getSharedPreferences("weiwenzhen",
					Context.MODE_PRIVATE);
			boolean isweiwenzhenmeasure = sharedata.getBoolean(
					"isweiwenzhenmeasure", false);
			// In the "isweiwenzhenmeasure" mode, a disconnected bracelet opens pairing and returns
			// early without resetting eventCount. A connected one stops the event timer, requests
			// the connection interval and clears the OTA reminder.
			if (isweiwenzhenmeasure) {
				if (mBluetoothLeService != null & !mBluetoothLeService.isBTConnected()) {
					Utility.startPairedForResult(HomeActivity.this, REQUEST_PAIR_WEIWENZHEN, true);
					return;
				} else {
					if (BLEService.mIsStartEventTimer) {
						mBluetoothLeService.stopTimer();
					}
					mBluetoothLeService.NotifySBGetConnInterval();
					Utility.setSharedPreferenceValue(mContext,
							"key_ota_show_remind",
							false);
				}
			} else {
				// Outside that mode, and when no OTA repair is pending, a pending reminder
				// triggers the same interval request. Otherwise the idle connection mode is set.
				// When a repair is pending, onResume handles it.
				if (!BraceletApplication.mIsNeedOTARepair) {
					boolean isNeedShowRemind = Utility.getSharedPreferenceValue(
							mContext,
							"key_ota_show_remind",
							false);
					if (isNeedShowRemind) {
						if (BLEService.mIsStartEventTimer) {
							mBluetoothLeService.stopTimer();
						}
						mBluetoothLeService.NotifySBGetConnInterval();
						Utility.setSharedPreferenceValue(mContext,
								"key_ota_show_remind",
								false);
					} else {
						mBluetoothLeService
								.NotifySBSetConnInterval("key_connection_mode_idle");
					}
				}
			}
			eventCount = 0;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			 mHandler = null;
			// hide the event badge
			mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_REMOVE);
			unRegBatInfoReveiver();
			Utility.setSharedPreferenceValue(mContext,
					"need_show_battery_remind", true);
			eventCount = 0;
		}
	};

	/**
	 * The cast assumes an Activity context. A finishing activity only logs, so nothing is started.
	 */
	private void showUpGradeProgress(Context context) {
		if (context != null && (!((Activity) context).isFinishing())) {
			Intent saveIntent = new Intent(context, UpGradeProgressActivity.class);
			startActivity(saveIntent);
		} else {
			Log.d(TAG, "HomeActivity Exception stop!");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UpdateService.isMustUpgrade()) {
			finish();
		}

		// onPause removes the battery handler and turns off auto updates, so both are restored
		// here along with the callback handler.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.setCallbackHandler(mCBHandler);
			mBluetoothLeService.autoConnect();
			mBluetoothLeService.reSetCameraState(false);
			mBluetoothLeService.setBatteryCallbackHandler(mHandler);
			mBluetoothLeService.setBatteryLevelAndDataAutoUpdateEnable(true);
		}
		// Battery reminders on with services discovered evaluate the battery. Reminders on with no
		// discovery yet hide the badge. Reminders off just recount the goal events.
		if (Utility.getSharedPreferenceValue(mContext,
				"key_batter_level_bracelet", true)) {
			if (Utility.getSharedPreferenceValue(this,
					"ble_services_discovered", false)) {
				setBatteryRemind();
			} else {
				mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_REMOVE);
			}
		} else {
			mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
		}
		NotifyOnGoalSetting();
		// The goal-notification preference also controls whether the circles draw a full ring once
		// their goal is reached.
		if (Utility.getSharedPreferenceValue(mContext,
				"key_goal_accomplishment_bracelet", true)) {
			mSportRecordCircleView.setFullProgressEnable(true);
			mSleepRecordCircleView.setFullProgressEnable(true);
			mMoodCircleView.setFullProgressEnable(true);
			mBPMCircleView.setFullProgressEnable(true);
		} else {
			mSportRecordCircleView.setFullProgressEnable(false);
			mSleepRecordCircleView.setFullProgressEnable(false);
			mMoodCircleView.setFullProgressEnable(false);
			mBPMCircleView.setFullProgressEnable(false);
		}

		mSportRecordCircleView.onResume();
		mSleepRecordCircleView.onResume();
		mMoodCircleView.onResume();
		mBPMCircleView.onResume();

		loadData();

		// show first time guide
		if (Utility.getSharedPreferenceValue(this,
				"show_first_time_guide", true)) {
			SharedPreferences sharedata = getSharedPreferences("weiwenzhen",
					Context.MODE_PRIVATE);
			boolean isweiwenzhenmeasure = sharedata.getBoolean(
					"isweiwenzhenmeasure", false);
			if(!isweiwenzhenmeasure){
				mCBHandler.sendEmptyMessageDelayed(MSG_FIRST_TIME_GIUDE, 1000);
			}			
		}

		boolean isNeedShowRemind = Utility.getSharedPreferenceValue(mContext,"key_ota_show_remind",false);
		// A pending repair switches to the fast connection mode, then asks for the bracelet
		// version one second later through MSG_OTA_REMIND_REPAIR. If the service is not bound yet,
		// the reminder flag stays set, so a later resume tries again.
		if (isNeedShowRemind && BraceletApplication.mIsNeedOTARepair) {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.setCallbackHandler(mCBHandler);
				if (BLEService.mIsStartEventTimer) {
					mBluetoothLeService.stopTimer();
				}
				mBluetoothLeService
						.NotifySBSetConnInterval("key_connection_mode_fast");
				Message msg = new Message();
				msg.what = MSG_OTA_REMIND_REPAIR;
				mCBHandler.sendMessageDelayed(msg, 1000);
				Utility.setSharedPreferenceValue(
						mContext,
						"key_ota_show_remind",
						false);
			}
		} else {
			BraceletApplication.mIsNeedOTARepair = false;
		}

		// Saves the current time under "isOver3DaysUnused" in the "notification_native"
		// preferences on every resume.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"notification_native",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong("isOver3DaysUnused",
				System.currentTimeMillis());
		editor.commit();

		if (mWorkoutDailyHistoryView != null) {
			mWorkoutDailyHistoryView.refreshData();
		}

		// Starts the update service when BraceletReceiver has flagged an update as delayed.
		if (BraceletReceiver.isDelayUpdate) {
            Utility.startUpdateService(this);
		}
		isResumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops battery callbacks and automatic updates while the screen is hidden. onResume turns
		// them back on.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.setBatteryCallbackHandler(null);
			mBluetoothLeService.setBatteryLevelAndDataAutoUpdateEnable(false);
		} else {
			Log.e(TAG, "NullPointerException: mBluetoothLeService is null");
		}
		mSportRecordCircleView.onPause();
		mSleepRecordCircleView.onPause();
		mMoodCircleView.onPause();
		mBPMCircleView.onPause();
		isResumed = false;

	}

	@Override
	protected void onDestroy() {
		// The event timer is cancelled before unbinding. Because unbindService does not trigger
		// onServiceDisconnected, the battery receiver is unregistered here directly.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.UserLeaveAction();
			
		}
		mTaskId = -1;
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		unbindService(mServiceConnection);
		unRegBatInfoReveiver();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			showLeftView();
			break;
		case R.id.right:
			// Opening the right menu refreshes the battery reminder and marks it as seen, clears
			// the count, and hides the badge, which also marks event rows as read. It then reloads
			// the events in the fragment registered through setRightFrag.
			showRightView();
			if (Utility.getSharedPreferenceValue(mContext,
					"key_batter_level_bracelet", true)) {
				setBatteryRemind();
				Utility.setSharedPreferenceValue(mContext,
						"need_show_battery_remind", false);
			}
			eventCount = 0;
			mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_REMOVE);
			getRightFrag().EventNotifyLoader();
			break;
		case R.id.refreshhome:
			// Hides the press-to-sync prompt before syncing, and records the press.
			stopPressSyncAnimation();
			mHasPressSync = true;
			startSync(mContext);
			break;
		case R.id.sport_circle: {
			// All three circles open TrendsActivity, and the "entertab" extra picks the starting
			// tab.
			Intent sportIntent = new Intent();
			sportIntent.setClass(HomeActivity.this, TrendsActivity.class);
			Bundle sportBl = new Bundle();
			sportBl.putString("entertab", "sport");
			sportIntent.putExtras(sportBl);
			startActivity(sportIntent);
		}
			break;
		case R.id.sleep_circle: {
			Intent sleepIntent = new Intent();
			sleepIntent.setClass(HomeActivity.this, TrendsActivity.class);
			Bundle sleepBl = new Bundle();
			sleepBl.putString("entertab", "sleep");
			sleepIntent.putExtras(sleepBl);
			startActivity(sleepIntent);
		}
			break;
		case R.id.mood_circle: {
			Intent moodIntent = new Intent();
			moodIntent.setClass(HomeActivity.this, TrendsActivity.class);
			Bundle moodBl = new Bundle();
			moodBl.putString("entertab", "mood");
			moodIntent.putExtras(moodBl);
			startActivity(moodIntent);
		}
			break;
		case R.id.bpm_circle: {
			Intent workoutMonitIntent = new Intent();
			workoutMonitIntent.setClass(HomeActivity.this,
					WorkoutMonitorActivity.class);
			startActivity(workoutMonitIntent);
		}
			break;
		case R.id.measure:
			 // Pairing only opens when the service is bound and disconnected. An unbound service
			 // goes straight to startMeasure.
			 if (mBluetoothLeService != null && !mBluetoothLeService.isBTConnected()) {
			      Utility.startPairedForResult(HomeActivity.this,REQUEST_PAIR_MEASURE,true);
		     } else {
			      startMeasure();
		     }
			break;

		case R.id.workout:
			Intent intent = new Intent(HomeActivity.this, WorkoutActivity.class);
			startActivity(intent);
			break;
		default:

			break;
		}
	}

	/**
	 * Marks today's unread notifications as read in one batch: rows with type above 5 and
	 * isDeleted 0 get isDeleted 2. The authority string must match the provider's. Failures are
	 * only logged.
	 */
	public void updateNotificationRead() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation
				.newUpdate(BraceletInfo.Event.CONTENT_URI)
				.withSelection(
						"type>? and isDeleted=?",
						new String[] {
								"5",
								String.valueOf(0) })
				.withValue("isDeleted",
						Integer.valueOf(2)).build());
		ContentResolver contentResolver = getApplication()
				.getContentResolver();
		try {
			contentResolver.applyBatch(
					"com.jallania.WMe2.provider", ops);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
	}

	/**
	 * On the first call, the guide screen opens and "show_measure_guide" is stored as "1", so the
	 * measurement itself starts only from the next call.
	 */
	private void startMeasure() {
		SharedPreferences prefrence = getSharedPreferences(
				"com.melrolia.smartbracelet_preferences",
				Activity.MODE_PRIVATE);
		String needShowGuide = prefrence.getString(
				"show_measure_guide", null);
		if (null == needShowGuide) {
			Intent measureIntent = new Intent();
			measureIntent.setClass(HomeActivity.this,
					MeasureGuideActivity.class);
			startActivity(measureIntent);
			SharedPreferences.Editor edit = prefrence.edit();
			edit.putString("show_measure_guide",
					"1");
			edit.apply();
		} else {
			enterMeasure();
		}
	}

	private void showLeftView() {
		mSlidingMenu.setCurrentItem(SHOW_LEFT_VIEW);
	}

	private void showRightView() {
		mSlidingMenu.setCurrentItem(SHOW_RIGHT_VIEW);
	}

	public void showMainView() {
		mSlidingMenu.setCurrentItem(SHOW_MAIN_VIEW);
	}

	/**
	 * Request code 0 has no branch in onActivityResult, so the result is handed only to the
	 * superclass.
	 */
	private void enterMeasure() {
		Log.i(TAG, "enterMeasure");
		Bundle bundle = new Bundle();
		bundle.putString("key_practice_measure_type",
				"measure");
		Intent intent = new Intent(this, PracticeMeasurePrepareActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}
	/**
	 * Starts a guest measurement with a UserInfo built from the given age and gender 1. The caller
	 * passes -1 when no age was stored.
	 */
	private void enterMeasure(int age) {
		Log.i(TAG, "enterMeasure");
		Intent intent = new Intent(this, PracticeMeasurePrepareActivity.class);
		UserInfo info = new UserInfo();
		info.setAge(age);
		info.setGender(1);
		Bundle newbundle = new Bundle();
		newbundle.putBoolean("isGuest", true);
		newbundle.putParcelable("userInfo", info);
		newbundle.putString("key_practice_measure_type",
				"measure");
		intent.putExtras(newbundle);
		startActivity(intent);

	}

	/**
	 * With no service or no connected devices, it opens pairing, and a RESULT_OK there calls
	 * startRealSync. If a sync is already running, it shows a retry toast instead of starting
	 * another.
	 */
	public void startSync(Context context) {
        Log.i("BLE_Sync", "Start Sync by HomeActvity.....");
		Log.i(TAG, "startSync...");
		if ((mBluetoothLeService == null)
				|| (mBluetoothLeService.getConnectedBLEdevices() == null)) {
			Utility.startPairedForResult(context, REQUEST_PAIR_SYNC, true);
		} else {
			if (mBluetoothLeService.isSyncRunning()) {
				Toast toast = SmartToast.makeText_2(context,
						getString(R.string.retry_sync_later), Toast.LENGTH_SHORT);
				toast.show();
				return;
			} else {
				startRealSync(context);
			}
		}
	}

	/**
	 * Needs a bound service, because it calls it without a null check. The method moves to the
	 * main page, starts the spinner and RefreshActivity, pauses the event timer, and sends the
	 * memory-dump command.
	 */
	public void startRealSync(Context context) {
		Log.i("BLE_Sync", "Start Real Sync by HomeActvity.....");
		showMainView();
		startRefreshAnim(context);
		mBluetoothLeService.stopTimer();
		mBluetoothLeService.sendDumpMemoryInfoCommend();
	}

	/**
	 * Dumps the stored step history to file before stopping the spinner and sending the stop
	 * command. It also calls the service without a null check.
	 */
	public void stopSync() {
		setStepBy20Min();
		if (mRefreshAnimation != null) {
			mRefreshAnimation.cancel();
		}
		mBluetoothLeService.sendDumpMemoryInfoCommendStop();
	}

	/**
	 * Static, so it works without an instance. A null context shows nothing.
	 */
	public static void showSyncFailDialog(Context context) {
		if (context != null) {
			Toast.makeText(context,
					context.getResources().getString(R.string.sync_fail),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The cast assumes an Activity context. REQUEST_REFRESH_CODE goes back to that activity's
	 * onActivityResult, which calls stopSync here.
	 */
	private void startRefreshAnim(Context context) {
		if (mRefreshImage != null) {
			mRefreshImage.startAnimation(mRefreshAnimation);
		}
		Intent refreshIntent = new Intent();
		refreshIntent.setClass(mContext, RefreshActivity.class);
		((Activity) context).startActivityForResult(refreshIntent,
				REQUEST_REFRESH_CODE);
	}

	/**
	 * Stores the handler that is given to BLEService as its battery callback on connect and on
	 * resume.
	 */
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * At 20 percent or less (a missing value reads as 100), the badge shows unless the right menu
	 * is open or the reminder was already seen, and one BatteryLowEvent is saved per day. For
	 * example, a level of 15 saves value 15 with threshold 20. Above 20, today's event is deleted
	 * and the badge is recounted.
	 */
	public void setBatteryRemind() {
		if (Utility.getSharedPreferenceValue(mContext,
				"battery_level", 100) <= 20) {
			if (mSlidingMenu.getCurrentItem() != SHOW_RIGHT_VIEW
					&& Utility.getSharedPreferenceValue(mContext,
							"need_show_battery_remind", true)) {
				mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
			} else {
				mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_REMOVE);
			}
			if (!Utility.isTodayEventExists(mContext,
					BraceletInfo.Event.CONTENT_URI,
					"BatteryLowEvent")) {
				int value = Utility.getSharedPreferenceValue(mContext,
						"battery_level", 100);
				Utility.saveEventInfo(mContext,
						"BatteryLowEvent", value,
						20);
			} else {
				// An existing event is updated with the current level only once, while
				// "first_connection" is still true, and then the flag is cleared.
				if (Utility
						.getSharedPreferenceValue(
								mContext,
								"first_connection",
								true)) {
					int value = Utility.getSharedPreferenceValue(mContext,
							"battery_level", 100);
					Utility.updateEventInfoNew(mContext,
							"BatteryLowEvent", value,
							20);
					Utility.setSharedPreferenceValue(mContext,
							"first_connection",
							false);
				}
			}
		} else {
			if (Utility.deleteEventInfo(mContext,
					"BatteryLowEvent") != 0) {
				BraceletApplication.mAlreadyNotifyEventApp
						.remove("BatteryLowEvent");
			}
			mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
		}
	}

	public void setRightFrag(RightConfigurationFragment rightConfigFrag) {
		mRightConfigFrag = rightConfigFrag;
	}

	public RightConfigurationFragment getRightFrag() {
		return mRightConfigFrag;
	}

	public void refreshSportRecord(int steps) {

	}

	/**
	 * Builds a non-cancelable confirmation dialog that shows the image version. OK confirms the
	 * upgrade only when neither the bracelet nor the phone battery is low and the bracelet is
	 * connected. Later clears the reminder and resumes normal operation. Both buttons cancel any
	 * running countdown first.
	 */
	public void showACKDialog(final Context context) {
		Log.i("CustomLog", "electric: " + Utility.getSharedPreferenceValue(context, "battery_level", 0));
		View view = View.inflate(context,R.layout.dialog_ota_confirm, null);
		TextView version = (TextView) view.findViewById(R.id.ota_version);
		String imageVersion = BraceletApplication.mImageVersionApp;
			version.setText("V." + imageVersion);
		// set dialog message
		Button btnOK = (Button) view.findViewById(R.id.ota_yes);
		Button btnLater = (Button) view.findViewById(R.id.ota_later);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(null);
		builder.setView(view);
        builder.setCancelable(false);
		OTAACKDialog = builder.create();
		// Registers the phone battery receiver if it is not already registered, so
		// ismIsLowBatteryPhone has a current value when OK is pressed.
		if (!mIsBatregReceiver) {
			regBatInfoReveiver();
		}

		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
				}
				Log.i("CustomLog", "TAG2");
				Log.i("CustomLog", "electric: " + Utility.getSharedPreferenceValue(context, "battery_level", 0));
				if ((!isLowBatterySB(context)) && (!ismIsLowBatteryPhone())) {
					if (mBluetoothLeService != null
							&& mBluetoothLeService.isBTConnected()) {
						mBluetoothLeService.NotifySBOTAAck();
					} else {
						Toast.makeText(mContext,
								R.string.ota_exception_disconnect,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// The bracelet check is evaluated first, so a low bracelet battery shows the
					// bracelet message even when the phone is low too.
					if (isLowBatterySB(context)) {
						showOTAChargeTip(context, LOW_ELECTRIC_SB);
					} else {
						if (ismIsLowBatteryPhone()) {
							showOTAChargeTip(context, LOW_ELECTRIC_PHONE);
						} else {
							showOTAChargeTip(context, LOW_ELECTRIC_DEV);
						}
					}
				}
				OTAACKDialog.dismiss();
			}
		});
		btnLater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
				}
				Utility.setSharedPreferenceValue(
						mContext,
						"key_ota_show_remind",
						false);
				OTAACKDialog.dismiss();
				if (!BLEService.mIsStartEventTimer) {
					// No null check: the Later button assumes the service is still bound.
					mBluetoothLeService.initEventTimer();
				}
				Utility.checkWeiWenZhen(HomeActivity.this);
			}
		});

		// The dialog is only shown for a live Activity context. The countdown below still starts
		// when the flag is set.
		if (context != null && (!((Activity) context).isFinishing())) {
			OTAACKDialog.show();
		} else {
			Log.d(TAG, "HomeActivity Exception stop!");
		}

		// second OTA attempt: run a countdown that aborts on failure
		if (isOTASecondFlag) {
			// Clears the flag so a later call does not start another timer, and sets
			// BLEService.mOTAConnInterval to 40.
			isOTASecondFlag = false;
			BLEService.mOTAConnInterval = 40;

			mCountDownTimer = new CountDownTimer(OTA_SECOND_COUNTDOWN_TIME,
					OTA_SECOND_COUNTDOWN_INTEVAL) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Any tick where Bluetooth is off or disconnected, or the app is in the
					// background, posts MSG_OTA_SECOND_EXCEPTION. That handler cancels the timer
					// and reports failure through message 51.
					boolean state = (mBluetoothAdapter != null)
							&& mBluetoothAdapter.isEnabled()
							&& mBluetoothLeService.isBTConnected()
							&& (!Utility.isBackgroundProcess(context));
					if (!state) {
						mCBHandler.sendEmptyMessage(MSG_OTA_SECOND_EXCEPTION);
					}
				}

				@Override
				public void onFinish() {
					// auto cancel the dialog
					if (context != null && (!((Activity) context).isFinishing())) {
						if (OTAACKDialog != null && OTAACKDialog.isShowing()) {
							OTAACKDialog.dismiss();
						}
					} else {
						Log.d(TAG, "HomeActivity Exception stop!");
					}
					// auto disconnect bluetooth
					Utility.setSharedPreferenceValue(mContext,
							"key_ota_show_remind",
							false);
					mBluetoothLeService.disconnect();
					showRestartBluetooth(mContext);
				}
			};
			mCountDownTimer.start();
		}
	}

	/**
	 * A one-button dialog that is skipped, with only a log line, when the context is finishing.
	 */
	private void showOTASuccessTip(Context context) {
		if (context != null && (!((Activity) context).isFinishing())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(
					R.string.ota_success_title).setMessage(
					R.string.ota_upgrade_success);
			builder.setPositiveButton(R.string.ota_success_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} else {
			Log.d(TAG, "HomeActivity Exception stop!");
		}
	}

	/**
	 * The flag picks the message. Pressing OK restarts the event timer when it is not running.
	 */
	private void showOTAChargeTip(Context context, int flag) {
		if (context != null && (!((Activity) context).isFinishing())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.ota_upgrade_fail);
			if (flag == LOW_ELECTRIC_SB) {
				builder.setMessage(R.string.ota_charge_tip_bracelet);
			} else if (flag == LOW_ELECTRIC_PHONE) {
				builder.setMessage(R.string.ota_charge_tip_phone);
			} else {
				builder.setMessage(R.string.ota_charge_tip_device);
			}

			builder.setPositiveButton(R.string.ota_charge_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (!BLEService.mIsStartEventTimer) {
								mBluetoothLeService.initEventTimer();
							}
						}

					}).show();
		} else {
			Log.d(TAG, "HomeActivity Exception stop!");
		}
	}

	// electric < ELECTRIC_MIN_SB returns true; unknown level returns false
	private boolean isLowBatterySB(Context context) {
		// For example, with a stored 0 and batteryFromHandler 65, it stores 65 and returns true
		// because 65 is below 80. With a stored 90, it returns false.
		int electric = Utility.getSharedPreferenceValue(context,
				"battery_level", 0);
		if (electric == 0 && (batteryFromHandler == 0)) {
			Log.d(TAG, "OTA Exception:electric Rely on Bracelet double check!");
			return false;
		} else if ((electric == 0) && (batteryFromHandler != 0)) {
			electric = batteryFromHandler;
			Utility.setSharedPreferenceValue(
					context,
					"battery_level",
					batteryFromHandler);
	}
		return electric < ELECTRIC_MIN_SB;
	}

	public boolean ismIsLowBatteryPhone() {
		return mIsLowBatteryPhone;
	}

	public void setmIsLowBatteryPhone(boolean mIsLowBatteryPhone) {
		this.mIsLowBatteryPhone = mIsLowBatteryPhone;
	}

	/**
	 * Disables the adapter on a worker thread, waits 2 seconds, enables it and waits 4 seconds.
	 * The progress dialog closes in the finally block when enable() returns true.
	 */
	public void showRestartBluetooth(Context context) {
		final ProgressDialog pDialog = ProgressDialog
				.show(context, null,
						"藍芽重啟中，請稍後...",
						true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mBluetoothAdapter.disable();
					Thread.sleep(2000);
					mBluetoothAdapter.enable();
					Thread.sleep(4000);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (mBluetoothAdapter != null
							&& mBluetoothAdapter.enable()) {
						pDialog.dismiss();
					}
				}
			}
		}).start();

	}

	/**
	 * Called from onServiceConnected and showACKDialog. The flag lets the unregister path be called more than once,
	 * since unregisterReceiver throws for a receiver that is not registered.
	 */
	private void regBatInfoReveiver() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registering.
		registerReceiver(mBatInfoReveiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		mIsBatregReceiver = true;
	}

	private void unRegBatInfoReveiver() {
		if (mIsBatregReceiver) {
			unregisterReceiver(mBatInfoReveiver);
			mIsBatregReceiver = false;
		}
	}

	/**
	 * Keeps mIsLowBatteryPhone up to date from system battery broadcasts. Only the phone battery
	 * is checked here, not the bracelet.
	 */
	private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) { // 获取系统当前的电池电量
				int intLevel = intent.getIntExtra("level", 0);
				// 获取系统电池电量满值
				int intScale = intent.getIntExtra("scale", 100);
				// 获得手机当前的电池电量（百分数
				int batteryPercent = intLevel * 100 / intScale;
				Log.d(TAG, "batteryPercent=" + batteryPercent);
				if (batteryPercent < ELECTRIC_MIN_PHONE) {
					setmIsLowBatteryPhone(true);
				} else {
					setmIsLowBatteryPhone(false);
				}
			}

		}
	};

	private void setBatteryFromHandler(int battery) {
		batteryFromHandler = battery;
	}

	/**
	 * Handles callbacks from BLEService and local UI messages.
	 */
	private Handler mCBHandler = new Handler() {
		// Runs on the main thread. It handles BLEService callbacks, including the literal OTA
		// codes, as well as this class's own badge, guide and OTA messages.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// connection interval update in weiwenzhen mode
			case BLEService.MSG_CONNECT_RESULT:
				// Only acts in the "isweiwenzhenmeasure" mode: it stops the event timer if
				// running, requests the connection interval and clears the OTA reminder.
				if (isWeiwenzhenMode()) {
					if(BLEService.mIsStartEventTimer){
					    mBluetoothLeService.stopTimer();
					}
					mBluetoothLeService.NotifySBGetConnInterval();
					Utility.setSharedPreferenceValue(mContext,
							"key_ota_show_remind",
							false);
				}
				break;
			// bracelet battery level received
			case BLEService.MSG_BATTERY_LEVEL:
				// Defaults to 100 when the bundle lacks the value. The level is kept for
				// isLowBatterySB.
				int batteryValue = msg.getData().getInt("battery_level_value",
						100);
				setBatteryFromHandler(batteryValue);
				break;
			// OTA confirmation request
			case BLEService.MSG_OTA_ACK:
				// Any open confirmation dialog is closed first. While the first-time guide is
				// still pending, and outside the special mode, the message re-posts itself every
				// 5000 ms instead of showing the dialog.
				if(OTAACKDialog!=null && OTAACKDialog.isShowing()){
					OTAACKDialog.dismiss();
				}
				if (Utility.getSharedPreferenceValue(HomeActivity.this, "show_first_time_guide", true) && !isWeiwenzhenMode()) {
					mCBHandler.sendEmptyMessageDelayed(BLEService.MSG_OTA_ACK, 5000);
				} else {
					showACKDialog(mContext);
				}
				break;
			// OTA upgrade in progress
			case 47:
				// Opens UpGradeProgressActivity, unless the activity is finishing.
				showUpGradeProgress(mContext);
				break;
			// OTA needs charging
			case 49:
				// Shows the bracelet charge tip and restarts the event timer if it is not running.
				showOTAChargeTip(HomeActivity.this, LOW_ELECTRIC_SB);
				if (!BLEService.mIsStartEventTimer) {
					mBluetoothLeService.initEventTimer();
				}
				break;
			// OTA succeeded
			case 50:
				// Shows the success dialog and restarts Bluetooth, resumes the event timer, sets
				// the idle connection mode, clears the reminder, and continues into a pending
				// measurement.
				showOTASuccessTip(HomeActivity.this);
				showRestartBluetooth(HomeActivity.this);
				if (!BLEService.mIsStartEventTimer) {
					mBluetoothLeService.initEventTimer();
				}
				if (mBluetoothLeService != null) {
					mBluetoothLeService
							.NotifySBSetConnInterval("key_connection_mode_idle");
                }
				Utility.setSharedPreferenceValue(mContext,
						"key_ota_show_remind",
						false);
			    if(mBluetoothLeService != null){
			    	enterMeasureIfStartedByWeiWenZhen();
			    }
				break;
			// OTA failed
			case 51:
				// Also reached from MSG_OTA_SECOND_EXCEPTION. It shows a toast, resumes the timer,
				// sets idle mode, disconnects, and runs the Utility.checkWeiWenZhen check.
				Toast.makeText(HomeActivity.this,
						R.string.ota_upgrade_fail,
						Toast.LENGTH_SHORT).show();
				if (!BLEService.mIsStartEventTimer) {
					mBluetoothLeService.initEventTimer();
				}
				if (mBluetoothLeService != null) {
					mBluetoothLeService
							.NotifySBSetConnInterval("key_connection_mode_idle");
					mBluetoothLeService.disconnect();
				}
				Utility.checkWeiWenZhen(HomeActivity.this);
				break;
			// second OTA attempt
			case 52:
				// The flag must be set before showACKDialog runs, because that call reads it to
				// start the countdown.
				isOTASecondFlag = true;
				HomeActivity.this.showACKDialog(mContext);
				break;
			// OTA package sent
			case 53:
				// Passes the package sequence and checksum from the bundle to NotifySBOTAEnd. Each
				// defaults to 0 when absent.
				Bundle bd = msg.getData();
				int sequence=bd.getInt("bundle_ota_package_sequence",0);
				long checksum=bd.getLong("bundle_ota_package_checksum",0L);
				mBluetoothLeService.NotifySBOTAEnd(sequence, checksum);
				break;
			// check whether a weiwenzhen measurement can start
			case BLEService.MSG_OTA_CHECK_DONE:
				if(mBluetoothLeService!=null){
					enterMeasureIfStartedByWeiWenZhen();
				}				
			    break;
			case MSG_OTA_SECOND_EXCEPTION:
				// Closes the dialog, stops the countdown, releases the battery receiver, then
				// re-posts itself as message 51 to reuse the failure path.
				if (OTAACKDialog != null && OTAACKDialog.isShowing()) {
					OTAACKDialog.dismiss();
				}
				mCountDownTimer.cancel();
				unRegBatInfoReveiver();
				mCBHandler.sendEmptyMessage(51);
				break;
			case MSG_EVENT_NOTIFY_SHOW:
				// Badge count = today's events minus those already notified. For example,
				// [StepGoalReachedEvent, BatteryLowEvent] minus [BatteryLowEvent] gives 1. A count
				// of zero posts REMOVE instead.
				mNotifyEventList = getTodayEventNumber();
				mNotifyEventList.removeAll(BraceletApplication.mAlreadyNotifyEventApp);
				eventCount = mNotifyEventList.size();
				if (eventCount != 0) {
					mBatteryRemind.setVisibility(View.VISIBLE);
					EventNum.setText(String.valueOf(eventCount));
				} else {
					mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_REMOVE);
				}
				break;
			case MSG_EVENT_NOTIFY_REMOVE:
				// Marks the matching event rows as read before hiding the badge, so the next count
				// starts from the remaining ones.
				updateNotificationRead();
			   mBatteryRemind.setVisibility(View.GONE);
			   break;
			case MSG_FIRST_TIME_GIUDE:
			    // Resolves actionBarSize through the style referenced by textAppearanceLarge. The
			    // value falls back to -1 if the style does not define it, and is passed to the
			    // guide screen.
			    TypedValue typedValue = new TypedValue();  
	            getTheme()  
	                    .resolveAttribute(android.R.attr.textAppearanceLarge,  
	                            typedValue, true);  
	            TypedArray a = mContext  
	                    .obtainStyledAttributes(typedValue.data,  
	                            new int[] { android.R.attr.actionBarSize });  
	            int indexOfAttrTextSize = 0;  
	            int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);  
	            a.recycle();  
	            Intent intent = new Intent();
	            intent.setClass(mContext, FirstTimeGuideActivity.class);
	            intent.putExtra(HOME_ACTIONBAR_SIZE, actionBarSize);
	            startActivityForResult(intent, REQUEST_FIRST_GUIDE);
				break;
			case MSG_OTA_REMIND_REPAIR:
				if (mBluetoothLeService != null) {
					// Asking for the bracelet version continues the OTA repair flow started in
					// onResume.
					mBluetoothLeService.NotifySBGetVersion();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Number of daily goal Reached
	private ArrayList<String> getTodayEventNumber() {
		// Picks a filter from the two preferences. Both on means no filter. Battery only means
		// "BatteryLowEvent", goals only means "StepGoalReachedEvent", and neither means
		// EVENT_NOTIFICATION.
		ArrayList<String> notifyEventList = new ArrayList<String>();
		if (Utility.getSharedPreferenceValue(mContext,
				"key_batter_level_bracelet", true)
				&& Utility
						.getSharedPreferenceValue(
								mContext,
								"key_goal_accomplishment_bracelet",
								true)) {
			notifyEventList = Utility.getTodayEventList(mContext,
					BraceletInfo.Event.CONTENT_URI, null);
		} else if (Utility.getSharedPreferenceValue(mContext,
				"key_batter_level_bracelet", true)) {
			notifyEventList = Utility.getTodayEventList(mContext,
					BraceletInfo.Event.CONTENT_URI,
					"BatteryLowEvent");
		} else if (Utility
				.getSharedPreferenceValue(
						mContext,
						"key_goal_accomplishment_bracelet",
						true)) {
			notifyEventList = Utility.getTodayEventList(mContext,
					BraceletInfo.Event.CONTENT_URI,
					"StepGoalReachedEvent");
		} else {
			notifyEventList = Utility.getTodayEventList(mContext,
					BraceletInfo.Event.CONTENT_URI,
					EVENT_NOTIFICATION);
		}
		return notifyEventList;
	}

	/**
	 * Posts MSG_EVENT_NOTIFY_SHOW whatever the goal preference holds, so the badge is recounted on
	 * every call.
	 */
	public void NotifyOnGoalSetting() {
		if (Utility
				.getSharedPreferenceValue(
						mContext,
						"key_goal_accomplishment_bracelet",
						true)) {
			mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
		} else {
			mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_SHOW);
		}
	}

	/**
	 * Lets callers outside this class hide the badge and mark events as read.
	 */
	public void EventNotifyRemove() {
		mCBHandler.sendEmptyMessage(MSG_EVENT_NOTIFY_REMOVE);
	}
	/**
	 * Does nothing unless "isweiwenzhenmeasure" is set. A disconnected bracelet opens pairing for
	 * REQUEST_PAIR_WEIWENZHEN. Otherwise a guest measurement starts with the stored age, or -1.
	 */
	public void enterMeasureIfStartedByWeiWenZhen() {
		SharedPreferences sharedata = getSharedPreferences("weiwenzhen",Context.MODE_PRIVATE);
		boolean isweiwenzhenmeasure = sharedata.getBoolean("isweiwenzhenmeasure", false);		
		if (isweiwenzhenmeasure) {
			if (mBluetoothLeService != null & !mBluetoothLeService.isBTConnected()) {
				Utility.startPairedForResult(mContext, REQUEST_PAIR_WEIWENZHEN, true);
			} else {
					enterMeasure(sharedata.getInt("age", -1));
			}
		}
	}
	
	/**
	 * Reads the same "weiwenzhen" preference flag that onResume and onServiceConnected check
	 * inline.
	 */
	public boolean  isWeiwenzhenMode(){
		SharedPreferences sharedata = getSharedPreferences("weiwenzhen",Context.MODE_PRIVATE);
		boolean isweiwenzhenmeasure = sharedata.getBoolean("isweiwenzhenmeasure", false);
		return isweiwenzhenmeasure;
	}

	/**
	 * Both methods do nothing before initViews has found the prompt layout.
	 */
	public void startPressSyncAnimation() {
		if (mPromptRefeshLayout != null) {
			mPromptRefeshLayout.setAnimation(mPromptRefreshAnim);
			mPromptRefeshLayout.setVisibility(View.VISIBLE);
		}
	}

	public void stopPressSyncAnimation() {
		if (mPromptRefeshLayout != null) {
			mPromptRefeshLayout.setAnimation(null);
			mPromptRefeshLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads every PedoHistory row and passes columns 0 and 1 as strings to DumpHistory2File under
	 * "Step". CompelteData runs only when there are rows, but setDumpOrUpload(true) runs either
	 * way. The cursor is closed at the end.
	 */
	public void setStepBy20Min() {
		db = sqlHelper.getReadableDatabase();
		cursor = db.query("PedoHistory", null, null, null, null, null, null);
		String[] ss = new String[cursor.getCount()];
		int rows_num = cursor.getCount();
		DumpHistory2File.setDumpOrUpload(true);
		if (rows_num != 0) {
			cursor.moveToFirst();
			for (int i = 0; i < rows_num; i++) {
				String column_Time = cursor.getString(0);
				String column_Value = cursor.getString(1);
				DumpHistory2File.setData(column_Time, column_Value, "Step");
				cursor.moveToNext();
			}
			DumpHistory2File.CompelteData("Step");
		}
		cursor.close();

	}
}
