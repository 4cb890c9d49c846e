/*
 * Records one workout session on screen. Heart rate comes from the bracelet's ECG stream through
 * BLEService and ECGValueobject, and each reading is placed in one of six heart-rate zones.
 * Outdoor types also add up GPS distance and speed, and the music-walk type plays a looping pace
 * track. A one-second Timer posts three messages to RecordingControlHandler, which on the main
 * thread refresh the BPM label, then the zone and time accounting, then the GPS figures, in that
 * order on each tick. Recording only moves forward while mResume is true, and samples and location
 * points go into public static lists that are cleared in onCreate. Stopping packs the totals into
 * a Bundle for WorkoutResultActivity.
 */
package com.melrolia.smartbracelet.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.cwtlib.ECGValueobject;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.CustLocation;
import com.melrolia.smartbracelet.util.LocationManager;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;
import com.melrolia.smartbracelet.workout.ColorResultView;
import com.melrolia.smartbracelet.workout.PagedView;
import com.melrolia.smartbracelet.workout.PagedViewIndicator;
import com.melrolia.smartbracelet.workout.SlideToStopView;
import com.jallania.WMe2.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WorkoutHRVRecordingActivity extends WorkoutBaseActivity implements
		ServiceConnectActivity.OnServiceConnectedChangeListener, View.OnClickListener {
	private static final String TAG = "WorkoutHRVRecordingActivity";
	private boolean DEBUG = false;
	private BLEService mBLEService;
	private ECGValueobject mEcgValueobject;
	private static final int MAX_DISPLAY_HEART_RESULT_COUNT = 200;
	/**
	 * Wall-clock time when location tracking started; location reports stamped earlier than three
	 * seconds after it are dropped.
	 */
	long startLocationMillis = 0L;
	Long preDate = 0l;
	/**
	 * True until the first high-heart-rate alarm of a connection has been sent; doBLEDisConnect
	 * sets it back to true.
	 */
	Boolean isFirstTime = true;
	/**
	 * Counts ticks with heart rate above 166 since the last alarm; when it reaches 30 the alarm is
	 * sent again.
	 */
	private int mInterval = 0;
	private int mHRVZERO = 0;
	
	private Dialog mBackExitDialog;

	View mStartLayer;
	View mRecordingControlLayer;
	View mRecordingControlFrame;
	TextView mRecordingTimerText;
	View mPauseView;
	View mResumeView;
	View mStopView;
	SlideToStopView mSlideToStopView;
	View mSlideLayer;
	/**
	 * Delay in milliseconds before the slide-to-stop control locks again, after recording starts
	 * or after the user unlocks it.
	 */
	static final long TIME_TO_LOCK = 4000L;
	static final long TIME_TO_UPDATE = 1000;

	private static final int MESSAGE_CLOSE_DIALOG = 1;

	/**
	 * Seconds of recorded time, advanced once per timer tick only while recording is resumed; it
	 * is also the divisor for average speed.
	 */
	long mRetainTime = 0;
	// Recording status
	int mRecordingState = STATE_INIT;

	/**
	 * In the shown code only GOING versus PAUSED changes behaviour, in setRecordingState; the
	 * actual numbers only need to differ.
	 */
	static final int STATE_INIT = 1429;
	static final int STATE_GOING = 1430;
	static final int STATE_PAUSED = 1431;
	static final int STATE_STOP = 1432;

	/**
	 * True while recording runs; the timer-driven updates, the location listener and the
	 * phone-state listener all read it.
	 */
	private boolean mResume;
	private String mWorkoutType;
	private String mName;
	private int mGender;
	private int mActualAge;
	private int mDefaultBMP;
	/**
	 * Stamped only on the first move to GOING, not when resuming after a pause.
	 */
	private long mStartWorkoutTime;
	/**
	 * Highest stored sample; 0 means no sample has been stored yet.
	 */
	private int mMaxHeartrate;
	private int mAverageHeartRate;
	/**
	 * Seconds summed per zone, added when the zone changes and once more on stop; caculateCalories
	 * reads them by the matching THRStatus index.
	 */
	private long mWarmUpTime;
	private long mHealthyHeartTime;
	private long mFitnessTime;
	private long mAerobicTime;
	private long mAnaerobicTime;
	private long mRedLineTime;
	/**
	 * Metres travelled, summed from the distances between successive stored location points.
	 */
	private float mWorkoutDistance;
	private int mCaloriesValue;
	private int mMusicWalkPace;

	/**
	 * Zone indices; they index the mThrArr boundaries and also the COLOR_IDS and mZZStrings
	 * entries.
	 */
	private static final int THRStatusWarmUp = 0;
	private static final int THRStatusHealthyHeart = 1;
	private static final int THRStatusFitness = 2;
	private static final int THRStatusAerobic = 3;
	private static final int THRStatusAnaerobic = 4;
	private static final int THRStatusRedLine = 5;

	/**
	 * One colour per zone, in THRStatus order.
	 */
	private int[] COLOR_IDS = { R.color.z1_color, R.color.z2_color,
			R.color.z3_color, R.color.z4_color, R.color.z5_color,
			R.color.z6_color };

	/**
	 * Zone seen on the previous tick, and how many ticks in a row it has lasted.
	 */
	private int mCurrentStatus;
	private long mCurrentDuration;

	private ColorResultView mColorResultView;
	private LinearLayout mAreaRecord;
	private TextView mAreaRecordingTime;
	private TextView mAreaRecordingText;
	/**
	 * Number of resumed ticks between heart-rate samples added to the chart arrays.
	 */
	public static final int RECORD_GAP = 4;
	static final int MSG_LOCK = 806;
	static final int MSG_UNLOCK = 807;
	static final int MSG_UPDATE_TIME = 808;
	private static final int MSG_UPDATE_BMP = 809;
	private static final int MSG_UPDATE_THRCOLOR = 816;
	private static final int MSG_UPDATE_GPS = 817;

	/**
	 * Counts resumed ticks up to RECORD_GAP, then starts again from zero.
	 */
	private int mAddHeartRateTime = 0;

	private Handler mHandler = null;
	private Runnable mRunnable = null;
	private LocationManager mLocationManager = null;
	/**
	 * Average speed in metres per second over the whole recording, and the highest such average
	 * seen so far.
	 */
	private float mSpeedValue = 0.0f;
	private float mMaxSpeedValue = 0.0f;

	private static final int DIALOG_OPEN_GPS = 1;
	private String mUnitType = "units_mu";
	TextView mSpeedText;
	TextView mMaxSpeedText;
	TextView mDistanceText;
	TextView mSpeedUnitText;
	TextView mMaxSpeedUnitText;
	TextView mDistanceUintText;
	TextView mHRLevelView;

	/**
	 * Heart-rate samples; each add is paired with an add to mHeartRateTimeArr so the two lists
	 * stay index-aligned for the chart.
	 */
	public static ArrayList<Integer> mHeartRateArr = new ArrayList<Integer>();
	/**
	 * Six ascending zone boundaries from getZoneRange; onCreate replaces the list.
	 */
	public static ArrayList<Integer> mThrArr = new ArrayList<Integer>();

	public static ArrayList<Long> mHeartRateTimeArr = new ArrayList<Long>();

	/**
	 * Current reading; -1 when the data is noise or the bracelet is not connected.
	 */
	private int mBMPHeartrate;

	TextView mDetectingView;
	TextView mBpmView;
	ImageView mHeartIcon;
	Animation mFadeAnim;

	RecordingControlHandler mRecordingControlHandler;

	/**
	 * After the user unlocks the slide control, it locks again after TIME_TO_LOCK.
	 */
	SlideToStopView.LockListener mLockListener = new SlideToStopView.LockListener() {

		@Override
		public void onLock() {
		}

		@Override
		public void onUnlock() {
			if (mRecordingControlHandler != null) {
				mRecordingControlHandler.sendEmptyMessageDelayed(MSG_LOCK,
						TIME_TO_LOCK);
			}
		}
	};

	/**
	 * Closes the back-press confirmation dialog when its timeout message arrives, but only if the
	 * dialog is still showing.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_CLOSE_DIALOG:
				if (mBackExitDialog != null && mBackExitDialog.isShowing()) {
					mBackExitDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	}

	private MyHandler mTimeHandler = new MyHandler();
	/**
	 * Last positive heart rate, starting at the intake BPM; used in place of the current reading
	 * whenever that reading is absent.
	 */
	private int mLastValidHR;
	/**
	 * Location history kept as three parallel lists of equal length; the last entry is the
	 * reference point for the next distance step.
	 */
	public static List<Double> latitudeList = new ArrayList<Double>();
	public static List<Double> longtitudeList = new ArrayList<Double>();
	public static List<Long> timeList = new ArrayList<Long>();

	Resources mResource;
	String[] mZZStrings;

	/**
	 * Becomes true at the first positive reading and is never reset; it switches the display from
	 * the detecting prompt to the BPM figure.
	 */
	private boolean mGetFirstBPM = false;
	private boolean mViewAnimStart = false;
	private boolean mHeartAnimStart = false;
	TextView mNoGpsLabel;

	/**
	 * Reads the workout parameters from the launching Intent's extras, which must be present. It
	 * resets the shared lists, computes the zones, and starts the one-second timer at once.
	 * Location tracking is set up here but does not start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workout_recording);
		mTitle.setText(R.string.workout_title_recording);
		mRight.setVisibility(View.GONE);
		mSpeedText = (TextView) findViewById(R.id.workout_record_speed);
		mSpeedUnitText = (TextView) findViewById(R.id.speed_unit);
		mMaxSpeedText = (TextView) findViewById(R.id.workout_record_max_speed);
		mMaxSpeedUnitText = (TextView) findViewById(R.id.max_speed_unit);
		mDistanceText = (TextView) findViewById(R.id.workout_record_distance);
		mDistanceUintText = (TextView) findViewById(R.id.distance_unit);
		mHRLevelView = (TextView) findViewById(R.id.hr_level);
		mZZStrings = getResources().getStringArray(R.array.color_result_zz);
		mNoGpsLabel  = (TextView)findViewById(R.id.no_gps_label);

		// Chooses metric or imperial labels. Any other stored value leaves the layout's default
		// labels, and updateGPS then writes no figures.
		String units = Utility.getSharedPreferenceValue(this,
				"key_units", "units_mu");
		mUnitType = units;
		if ("units_mu".equals(units)) {
			mSpeedUnitText.setText(R.string.speed_unit_mu);
			mMaxSpeedUnitText.setText(R.string.speed_unit_mu);
			mDistanceUintText.setText(R.string.distance_unit_mu);
		} else if ("units_iu".equals(units)) {
			mSpeedUnitText.setText(R.string.speed_unit_iu);
			mMaxSpeedUnitText.setText(R.string.speed_unit_iu);
			mDistanceUintText.setText(R.string.distance_unit_iu);
		}

		mRecordingControlFrame = findViewById(R.id.recording_control_frame);
		mRecordingTimerText = (TextView) findViewById(R.id.workout_record_time);
		mStartLayer = findViewById(R.id.recording_start_layer);
		mStartLayer.setOnClickListener(this);
		mRecordingControlLayer = findViewById(R.id.recording_control_layer);
		mSlideToStopView = (SlideToStopView) findViewById(R.id.recording_slide_layer);
		mSlideToStopView.setLockListener(mLockListener);
		mPauseView = findViewById(R.id.recording_pause_button);
		mPauseView.setOnClickListener(this);
		mResumeView = findViewById(R.id.recording_resume_button);
		mResumeView.setOnClickListener(this);
		mStopView = findViewById(R.id.recording_stop_button);
		mStopView.setOnClickListener(this);

		mHeartIcon = (ImageView) findViewById(R.id.workout_icon_heart);
		mDetectingView = (TextView) findViewById(R.id.workout_heart_detecting);
		mBpmView = (TextView) findViewById(R.id.workout_heart_bpm);
		mFadeAnim = AnimationUtils.loadAnimation(this, R.anim.heart_fade);

		mRecordingControlHandler = new RecordingControlHandler(this);

		mDefaultBMP = getIntent().getExtras().getInt("bpm_value");
		mActualAge = getIntent().getExtras().getInt("age_value");
		mWorkoutType = getIntent().getExtras().getString("workout_type");
		mName = getIntent().getExtras().getString("name");
		mGender = getIntent().getExtras().getInt("gender");
		mMusicWalkPace = getIntent().getExtras().getInt("walk_pace");
		// The music-walk track is loaded now, so the start button can play it immediately.
		if (isMusicWalkType(mWorkoutType)) {
			initMusicWalkMusic();
		}

		mAreaRecord = (LinearLayout) findViewById(R.id.thr_result_panel);
		mAreaRecordingTime = (TextView) findViewById(R.id.recording_past_time);
		mAreaRecordingText = (TextView) findViewById(R.id.recording_tip);
		mColorResultView = (ColorResultView) findViewById(R.id.color_result_view);
		
		mPagedView = (PagedView) findViewById(R.id.pagedview);
		mPagedViewIndicator = (PagedViewIndicator) findViewById(R.id.pagedview_indicator);
		mPagedView.setPageSwitchListener(new PagedView.PageSwitchListener() {
			@Override
			public void switchPage(int page) {
				mPagedViewIndicator.select(page);
			}
		});
		
		// The workout's ECG analysis starts afresh, as the measure screens' does (they drop the
		// one before theirs starts).
		ECGValueobject.getInstance().finish();
		mEcgValueobject = ECGValueobject.getInstance();
		mHeartRateArr.clear();
		mThrArr.clear();
		mHeartRateTimeArr.clear();
		latitudeList.clear();
		longtitudeList.clear();
		timeList.clear();
		mResource = getApplication().getResources();
		// This assigns a new list to the static field, so the clear above only emptied the
		// previous list.
		mThrArr = getZoneRange(mActualAge, mDefaultBMP);
		if (mThrArr != null && mThrArr.size() > 0) {
			mColorResultView.setThrData(mThrArr);
		}
		// Until a positive reading arrives, the first chart point and later samples use the intake
		// BPM.
		mLastValidHR = mDefaultBMP;
		mCurrentStatus = THRStatusWarmUp;
		mCurrentDuration = 0;

		// The timer ticks from now on, but updateTHRColor and updateGPS do nothing until mResume
		// is set, so only the BPM label changes before the user presses start.
		startTimer();

		mLocationManager = new LocationManager(mContext, 257);
		mHandler = new Handler();
		// One-time location request, posted one second after tracking starts.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				mLocationManager.requestLocation();
			}
		};
		mLocationListener = new LocationManager.LocationManagerListener() {
			// Set when a location arrives while paused. The first location after resuming then
			// only becomes the new reference point, so ground covered during the pause is not
			// counted.
			boolean mIsPaused = false;
			@Override
			public void singleLocation(double latitude, double longitude,
					float speed, long time) {
				if(DEBUG){
					Log.d(TAG, "singleLocation:latitude=" + latitude
						+ ",longitude=" + longitude + ",speed=" + speed + ",time="
						+ time+",mResume="+mResume);
				}
				Log.d(TAG, "startLocationMillis:" + startLocationMillis);
				if(time<startLocationMillis+3000){//location start time<workout start time is invalid,3s buffer,ignore
					return;
				}
				if(!mResume){
					mIsPaused = true;
					return;
				}

				
				// Locations reported at the zero point are ignored entirely.
				if (!LocationManager.isZeroPoint(latitude, longitude)) {
					int size = latitudeList.size();
					float tempSpeed = 0;
					// Distance is added only once two points are already stored, so the stretch
					// between the first and second location of a session is not counted.
					if(size>=2 &&!mIsPaused){
						mNoGpsLabel.setVisibility(View.INVISIBLE);
						float distance = getDistance(latitudeList.get(size - 1),
								longtitudeList.get(size - 1), latitude, longitude);
						long timeS = time - timeList.get(size - 1);
						if(DEBUG){
							Log.d(TAG, "calculate:distance=" + distance
								+ ",time=" + timeS);
						}
						mWorkoutDistance += getDistance(
								latitudeList.get(size - 1),
								longtitudeList.get(size - 1), latitude, longitude);
						// Speed waits until more than three seconds have been recorded and four
						// points are stored, then it is total distance over recorded seconds; for
						// example 1500 m over 600 s gives 2.5 m/s. A value above 100 m/s is not
						// taken.
						if(mRetainTime>3&&size>=4){
							tempSpeed = mWorkoutDistance / (float)mRetainTime;
							if(tempSpeed<=100.0f){
								mSpeedValue = mWorkoutDistance / (float)mRetainTime;
								mMaxSpeedValue = Math.max(mSpeedValue, mMaxSpeedValue);
							}
						}
					}
					// A location whose computed speed is above 100 m/s is not stored, so the next
					// step is still measured from the last stored point.
					if(tempSpeed<=100.0f){
						latitudeList.add(latitude);
						longtitudeList.add(longitude);
						timeList.add(time);
					}
					mIsPaused = false;
				}
			}

			@Override
			public void singleLocation(CustLocation location) {
				if(!mResume){
					mIsPaused = true;
					return;
				}
				int size = latitudeList.size();
				
				if(size>=2 &&!mIsPaused){
					mNoGpsLabel.setVisibility(View.INVISIBLE);
					mWorkoutDistance += getDistance(
							latitudeList.get(size - 1),
							longtitudeList.get(size - 1), location.getLatitude(),location.getLongitude());
					mSpeedValue = mWorkoutDistance / (float)mRetainTime;
					mMaxSpeedValue = Math.max(mSpeedValue, mMaxSpeedValue);
				}
				latitudeList.add(location.getLatitude());
				longtitudeList.add(location.getLongitude());
				timeList.add(location.getTime());
				mIsPaused = false;
			}
		};
		
		DisplayMetrics displayMetrics = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mColorResultView.setTextSize(displayMetrics.widthPixels,displayMetrics.heightPixels);
		mColorResultView.setType(1);
		
		scrollPageWidth = getResources().getDimensionPixelSize(R.dimen.scroll_page_size);
		
        mPagedViewIndicator.setVisibility(View.VISIBLE);
        mPagedView.setScrollable(true);
        
        // Call-state callbacks pause and restart the pace track around incoming calls.
        initPhoneStateListener();
	}
	
	/**
	 * Stamps the start time used to drop stale locations, registers the listener, starts updates,
	 * schedules one explicit request after a second, and empties the location lists. It does
	 * nothing if onCreate has not created the manager, handler and runnable.
	 */
	private void startLocation(){
		if(mLocationManager!=null&&mHandler!=null&&mRunnable!=null){
			startLocationMillis = System.currentTimeMillis();
			mLocationManager.registerListener(mLocationListener);
			mLocationManager.start();
			mHandler.postDelayed(mRunnable, TIME_TO_UPDATE);
			latitudeList.clear();
			longtitudeList.clear();
			timeList.clear();
		}
	}
	/**
	 * Called both on stop and in onDestroy, so it can run twice for one session.
	 */
	private void releaseLocation(){
		if(mLocationManager!=null){
			mLocationManager.unRegisterListener();
			mHandler.removeCallbacks(mRunnable);
			mLocationManager.stop();
		}
	}
	
	/**
	 * Modes 0, 1 and 2 of NAME_EXCERCISE_MODE use GPS; mode 0 is also the music-walk type.
	 */
	public boolean isOutdoorType(String type){
		if(WorkoutExerciseUtils.NAME_EXCERCISE_MODE[1].equals(type))
			return true;
		if(WorkoutExerciseUtils.NAME_EXCERCISE_MODE[2].equals(type))
			return true;
		if(WorkoutExerciseUtils.NAME_EXCERCISE_MODE[0].equals(type))
			return true;
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == mStartLayer) {
			// Outdoor types cannot start while GPS is off. The dialog is shown and the start layer
			// stays, so the user must tap it again after turning GPS on.
			if (isOutdoorType(mWorkoutType)&&(mLocationManager == null || mLocationManager
					.checkGPSEnable() == false)) {
				showDialog(DIALOG_OPEN_GPS);

			} else {
				// mResume is set before setRecordingState, so the very next tick already counts
				// time.
				mResume = true;
				mStartLayer.setVisibility(View.GONE);
				mRecordingControlLayer.setVisibility(View.VISIBLE);
				mTitle.setText(R.string.workout_title_recording);
				setRecordingState(STATE_GOING);
				if (isMusicWalkType(mWorkoutType)) {
					startPlayMusicWalkMusic();
				}
				if(isOutdoorType(mWorkoutType)){
					startLocation();
				}
			}
		} else if (v == mPauseView) {
			// Clearing mResume freezes the time counter, the zone accounting and the GPS display
			// from the next tick. The location listener keeps receiving locations but only marks
			// itself paused.
			mResume = false;
			mResumeView.setVisibility(View.VISIBLE);
			mPauseView.setVisibility(View.GONE);
			setRecordingState(STATE_PAUSED);
			mTitle.setText(R.string.workout_title_pause);
			if (isMusicWalkType(mWorkoutType)) {
				pausePlayMusicWalkMusic();
			}
		} else if (v == mResumeView) {
			mResume = true;
			mPauseView.setVisibility(View.VISIBLE);
			mResumeView.setVisibility(View.GONE);
			mTitle.setText(R.string.workout_title_recording);
			setRecordingState(STATE_GOING);
			if (isMusicWalkType(mWorkoutType)) {
				startPlayMusicWalkMusic();
			}
		} else if (v == mStopView) {
			// saveWorkoutData starts the result screen and calls finish before location and music
			// are released here.
			mResume = false;
			saveWorkoutData();
			releaseLocation();
			if (isMusicWalkType(mWorkoutType)) {
				stopPlayMusicWalkMusic();
			}
		}

	}

	/**
	 * Moving to GOING from any state other than PAUSED begins a new session: elapsed seconds
	 * reset, the start time is stamped, and a first sample of mLastValidHR is stored so the chart
	 * has a point at time zero. Resuming from PAUSED keeps all totals. GOING schedules the slide
	 * control to lock after four seconds, and any other state cancels a pending lock.
	 */
	private void setRecordingState(int newState) {
		if (newState == STATE_GOING) {
			if (mRecordingState != STATE_PAUSED) {
				mRetainTime = 0;
				mStartWorkoutTime = System.currentTimeMillis();
				mHeartRateArr.add(mLastValidHR);
				mHeartRateTimeArr.add(mStartWorkoutTime);
			}
			mRecordingControlHandler.sendEmptyMessageDelayed(MSG_LOCK,
					TIME_TO_LOCK);
		} else {
			mRecordingControlHandler.removeMessages(MSG_LOCK);
		}
		mRecordingState = newState;
	}

	/**
	 * Called by RecordingControlHandler for MSG_UNLOCK; showSlideLayer below handles MSG_LOCK.
	 */
	public void hideSlideLayer() {
		mSlideToStopView.unlock();
	}

	public void showSlideLayer() {
		mSlideToStopView.lock();
	}

	/**
	 * Redraws the timer text and, while GOING, posts itself again one second later.
	 */
	public void updateRecordingTime() {
		updateAreaRecordingTimeText(mRecordingTimerText, mRetainTime);
		if (mRecordingState == STATE_GOING) {
			mRecordingControlHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME,
					TIME_TO_UPDATE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Only the heart icon animation stops; the timer and the recording keep running while the
		// activity is in the background.
		super.onPause();
		stopHeartAnimation();
	}

	/**
	 * The flags stop the shared fade animation from being restarted on every tick while the state
	 * has not changed.
	 */
	public void startViewAnimation() {
		if (!mViewAnimStart) {
			mViewAnimStart = true;
			startHeartAnimation();
			mDetectingView.startAnimation(mFadeAnim);
		}
	}

	public void stopViewAnimation() {
		if (mViewAnimStart) {
			mViewAnimStart = false;
			stopHeartAnimation();
			mDetectingView.setAnimation(null);
		}
	}

	public void startHeartAnimation() {
		if (!mHeartAnimStart) {
			mHeartAnimStart = true;
			mHeartIcon.startAnimation(mFadeAnim);
		}
	}

	public void stopHeartAnimation() {
		if (mHeartAnimStart) {
			mHeartAnimStart = false;
			mHeartIcon.setAnimation(null);
		}
	}

	/**
	 * Asks for confirmation before leaving. Confirming releases the music and finishes without
	 * saving, and the dialog closes on its own after five seconds if it is still open.
	 */
	@Override
	public void onBackPressed() {
		mBackExitDialog = new AlertDialog.Builder(mContext)
				.setMessage(R.string.my_team_message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (isMusicWalkType(mWorkoutType)) {
									releaseMusicWalkMusic();
								}
								finish();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		mBackExitDialog.show();
		mTimeHandler.sendEmptyMessageDelayed(MESSAGE_CLOSE_DIALOG, 5000);
	}

	@Override
	protected void onDestroy() {
		// Stops the tick source first, then removes every queued control message so none runs
		// after teardown. It then tells the BLE service to stop ECG notifications and releases
		// location, telephony and music.
		super.onDestroy();
		stopTimer();
		stopViewAnimation();
		mRecordingControlHandler.removeMessages(MSG_UNLOCK);
		mRecordingControlHandler.removeMessages(MSG_LOCK);
		mRecordingControlHandler.removeMessages(MSG_UPDATE_TIME);
		mRecordingControlHandler.removeMessages(MSG_UPDATE_BMP);
		mRecordingControlHandler.removeMessages(MSG_UPDATE_THRCOLOR);
		mRecordingControlHandler.removeMessages(MSG_UPDATE_GPS);
		mBLEService = getBLEService();
		if (mBLEService != null) {
			mBLEService.NotifyECGStart(false);
		}
		mHandler.removeMessages(1);
		releaseLocation();
		
		resetPhoneStateListener();

		releaseMusicWalkMusic();
	}

	@Override
	public void onServiceConnected() {
		LogApp.Logd(TAG, "onServiceConnected");
		doBLEConnect();
	}

	/**
	 * Each connection sets ECG type 1 and turns ECG notifications on. mBLEService is cached here,
	 * and updateBPMLabel skips its work until it is set.
	 */
	@Override
	public void doBLEConnect() {
		super.doBLEConnect();
		LogApp.Logd(TAG, "doBLEConnect");
		mBLEService = getBLEService();
		if (mBLEService != null) {
			mBLEService.setECGType(1);
			mBLEService.NotifyECGStart(true, 75);
		}

	}

	@Override
	public void onServiceDisconnected() {
		super.onServiceDisconnected();
		LogApp.Logd(TAG, "onServiceDisconnected");
	}

	private Timer mTimer;
	private TimerTask mTimerTask;

	LocationManager.LocationManagerListener mLocationListener;

	/**
	 * Cancels any earlier timer, then fires at once and every second on the Timer's own thread.
	 * The task only posts messages, so all UI and state changes run on the handler's main-thread
	 * looper. At a fixed rate, late executions are run in quick succession, and each one adds a
	 * second.
	 */
	private void startTimer() {
		stopTimer();
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			public void run() {
				mRecordingControlHandler.sendEmptyMessage(MSG_UPDATE_BMP);
				mRecordingControlHandler.sendEmptyMessage(MSG_UPDATE_THRCOLOR);
				mRecordingControlHandler.sendEmptyMessage(MSG_UPDATE_GPS);
			}
		};
		mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * The reading becomes -1 when the service flags noise or the base reports no connection, and
	 * only positive values update mLastValidHR. A reading of 0 is shown as 0 but does not count as
	 * the first BPM.
	 */
	private void updateBPMLabel() {

		if (mBLEService == null) {
			Log.d(TAG,
					"mBLEService is null; maybe unconnected but still receive message because of delaying");
			return;
		}

		boolean isNoiseData = mBLEService.isNoiseData();

		mBMPHeartrate = -1;
		if (!isNoiseData) {
			mBMPHeartrate = mEcgValueobject.getWorkoutRate();
			if (mBMPHeartrate > 0) {
				mGetFirstBPM = true;
			}
		}

		if (!isBaseBLEConnected()) {
			mBMPHeartrate = -1;
		}

		if (mBMPHeartrate > 0) {
			mLastValidHR = mBMPHeartrate;
		}

		// Once any positive reading has been seen, a later absent reading shows "--" with the
		// heart pulsing; the detecting prompt does not come back.
		if (mGetFirstBPM) {
			mBpmView.setVisibility(View.VISIBLE);
			mDetectingView.setVisibility(View.INVISIBLE);
			if (mBMPHeartrate >= 0) {
				stopViewAnimation();
				stopHeartAnimation();
				mBpmView.setText(String.valueOf(mBMPHeartrate));
			} else {
				startHeartAnimation();
				mBpmView.setText("--");
			}
		} else {
			mDetectingView.setVisibility(View.VISIBLE);
			mBpmView.setVisibility(View.INVISIBLE);
			startViewAnimation();
		}
	}

	/**
	 * Builds six boundaries at 55, 65, 75, 85, 95 and 105 percent of the gap between 220 minus age
	 * and the given rate, each added to that rate. For age 30 and 70 bpm the gap is 190 - 70 =
	 * 120, giving 136, 148, 160, 172, 184 and 196. A negative age counts as 0. Sorting keeps the
	 * list ascending even when the rate is above 220 minus age and the gap is negative.
	 */
	public static ArrayList<Integer> getZoneRange(int age, int maxheart) {
		if (age < 0) {
			age = 0;
		}
		ArrayList<Integer> zoneHR = new ArrayList<Integer>();
		int MHR = 220 - age;
		int R = maxheart;
		int HRR = MHR - R;
		int THR = 0;
		for (int i = 55; i <= 105; i += 10) {
			THR = (int) (HRR * (i / 100.0) + R);
			zoneHR.add(THR);
		}
		if (zoneHR.size() > 0) {
			Collections.sort(zoneHR);
		}

		return zoneHR;
	}

	/**
	 * Runs once per tick. While resumed it adds one second of recorded time, may send a high-rate
	 * alarm, adds a chart sample every fourth tick, places the current reading in a zone, and
	 * keeps the per-zone second totals.
	 */
	private void updateTHRColor(boolean resume) {
		if (resume) {
			mRetainTime++;
			
			// add for HRV health tips
			if(mBMPHeartrate > 166){
				// Above 166 bpm, the first such tick after start or after a reconnect sends the
				// alarm command to BLEService, and after that every 30th such tick does. Ticks at
				// or below 166 neither advance nor reset the count.
				mInterval++;
				if (isFirstTime || mInterval == 30) {
					Intent intent = new Intent();
					intent.setAction("com.melrolia.smartbracelet.COMMAND_ACTION");
					intent.putExtra("COMMAND_EXTRA",
							"CMD_EXTRA_HRV_ALARM");
					intent.setClass(this, BLEService.class);
					startService(intent);
					isFirstTime = false;
					mInterval = 0;
				}
			}

			mAddHeartRateTime++;

			// With RECORD_GAP at 4, a sample is stored every four recorded seconds, so a 10-minute
			// session adds 150 samples after the first one.
			if (mAddHeartRateTime == RECORD_GAP) {
				updateHeartRateArray();
				updateColorResultView();
				mAddHeartRateTime = 0;
			}
			int THRStatus = 0;
			// Status i covers readings from boundary i-1 up to, but not including, boundary i.
			// Readings at or above the last boundary also count as red line, and readings below
			// the first, including -1 for no data, count as warm-up. With the 136..196 example,
			// 150 bpm is status 2.
			if (mThrArr.size() >= 6) {
				if (mBMPHeartrate >= mThrArr.get(THRStatusWarmUp)
						&& mBMPHeartrate < mThrArr.get(THRStatusHealthyHeart)) {
					THRStatus = THRStatusHealthyHeart;
					mAreaRecordingText
							.setText(R.string.workout_result_heart_zone_label);
					mAreaRecord.setBackgroundColor(mResource
							.getColor(COLOR_IDS[THRStatus]));
					mHRLevelView.setText(mZZStrings[THRStatusHealthyHeart]);
				} else if (mBMPHeartrate >= mThrArr.get(THRStatusHealthyHeart)
						&& mBMPHeartrate < mThrArr.get(THRStatusFitness)) {
					THRStatus = THRStatusFitness;
					mAreaRecordingText
							.setText(R.string.workout_result_fitness_zone_label);
					mAreaRecord.setBackgroundColor(mResource
							.getColor(COLOR_IDS[THRStatus]));
					mHRLevelView.setText(mZZStrings[THRStatusFitness]);
				} else if (mBMPHeartrate >= mThrArr.get(THRStatusFitness)
						&& mBMPHeartrate < mThrArr.get(THRStatusAerobic)) {
					THRStatus = THRStatusAerobic;
					mAreaRecordingText
							.setText(R.string.workout_result_aerobic_zone_label);
					mAreaRecord.setBackgroundColor(mResource
							.getColor(COLOR_IDS[THRStatus]));
					mHRLevelView.setText(mZZStrings[THRStatusAerobic]);
				} else if (mBMPHeartrate >= mThrArr.get(THRStatusAerobic)
						&& mBMPHeartrate < mThrArr.get(THRStatusAnaerobic)) {
					THRStatus = THRStatusAnaerobic;
					mAreaRecordingText
							.setText(R.string.workout_result_anaerobic_zone_label);
					mAreaRecord.setBackgroundColor(mResource
							.getColor(COLOR_IDS[THRStatus]));
					mHRLevelView.setText(mZZStrings[THRStatusAnaerobic]);
				} else if (mBMPHeartrate >= mThrArr.get(THRStatusAnaerobic)
						&& mBMPHeartrate < mThrArr.get(THRStatusRedLine)) {
					THRStatus = THRStatusRedLine;
					mAreaRecordingText
							.setText(R.string.workout_result_redline_zone_label);
					mAreaRecord.setBackgroundColor(mResource
							.getColor(COLOR_IDS[THRStatus]));
					mHRLevelView.setText(mZZStrings[THRStatusRedLine]);
				} else if (mBMPHeartrate >= mThrArr.get(THRStatusRedLine)) {
					THRStatus = THRStatusRedLine;
					mAreaRecordingText
							.setText(R.string.workout_result_redline_zone_label);
					mAreaRecord.setBackgroundColor(mResource
							.getColor(COLOR_IDS[THRStatus]));
					mHRLevelView.setText(mZZStrings[THRStatusRedLine]);
				} else {
					mAreaRecordingText
							.setText(R.string.workout_result_easy_label);
					mAreaRecord.setBackgroundColor(mResource
							.getColor(COLOR_IDS[0]));
					mHRLevelView.setText(mZZStrings[THRStatusWarmUp]);
				}
				// Ticks in a row in one zone extend mCurrentDuration. A change adds the finished
				// run to the old zone's total and starts the new run at 1, counting this tick. For
				// example, 5 ticks in status 1 and then one in status 2 adds 5 to
				// mHealthyHeartTime and starts the run again at 1.
				if (mCurrentStatus == THRStatus) {
					mCurrentDuration++;
				} else {
					switch (mCurrentStatus) {
					case THRStatusWarmUp:
						mWarmUpTime += mCurrentDuration;
						break;
					case THRStatusHealthyHeart:
						mHealthyHeartTime += mCurrentDuration;
						break;
					case THRStatusFitness:
						mFitnessTime += mCurrentDuration;
						break;
					case THRStatusAerobic:
						mAerobicTime += mCurrentDuration;
						break;
					case THRStatusAnaerobic:
						mAnaerobicTime += mCurrentDuration;
						break;
					case THRStatusRedLine:
						mRedLineTime += mCurrentDuration;
						break;
					}
					mCurrentDuration = 1;
				}
				mCurrentStatus = THRStatus;

				// The header timer shows total recorded seconds; the panel shows how long the
				// current zone has lasted.
				updateAreaRecordingTimeText(mRecordingTimerText, mRetainTime);
				updateAreaRecordingTimeText(mAreaRecordingTime,
						mCurrentDuration);
			}
		}
	}

	private static final float MAX_SPEED_VALUE = 100.0f;
	private static final float MAX_DISTANCE_VALUE = MAX_SPEED_VALUE*24*3600;

	/**
	 * Changes only what is shown. Speeds are capped at 100 m/s for display and turned from m/s
	 * into km/h by multiplying by 3.6, then into miles for imperial units; 2.5 m/s shows as 9
	 * km/h. A distance above 8,640,000 m, a full day at the capped speed, is reset to zero.
	 */
	private void updateGPS(boolean resume) {
		if (resume && isOutdoorType(mWorkoutType)) {
			float speedValue = mSpeedValue;
			if (mSpeedValue > MAX_SPEED_VALUE) {
				speedValue = MAX_SPEED_VALUE;
			}
			float maxSpeedValue = mMaxSpeedValue;
			if (mMaxSpeedValue > MAX_SPEED_VALUE) {
				maxSpeedValue = MAX_SPEED_VALUE;
			}
			if(mWorkoutDistance>MAX_DISTANCE_VALUE){
				mWorkoutDistance = 0.0f;
			}
			if ("units_mu".equals(mUnitType)) {
				mSpeedText
						.setText(Utility.formatString1(speedValue * 3.6f));
				mMaxSpeedText.setText(Utility
						.formatString1(maxSpeedValue * 3.6f));
				mDistanceText.setText(Utility
						.formatString1(mWorkoutDistance / 1000.0f));
			} else if ("units_iu".equals(mUnitType)) {
				mSpeedText
						.setText(Utility.formatString1(Utility
								.KiloMeter2Miles(speedValue * 3.6f)));
				mMaxSpeedText.setText(Utility.formatString1(Utility
						.KiloMeter2Miles(maxSpeedValue * 3.6f)));
				mDistanceText.setText(Utility.formatString1(Utility
						.KiloMeter2Miles(mWorkoutDistance / 1000.0f)));
			}
		}

	}

	private static final long SECONDS_PER_HOUR = 60 * 60;

	/**
	 * Splits seconds into zero-padded hours, minutes and seconds: 3725 becomes 01:02:05. Hours
	 * above 99 simply get more digits.
	 */
	private void updateAreaRecordingTimeText(TextView textView, long time) {
		long hour = time / SECONDS_PER_HOUR;
		long minute = time % SECONDS_PER_HOUR / 60;
		long second = time % 60;

		textView.setText(timeToString(hour) + ":" + timeToString(minute) + ":"
				+ timeToString(second));
	}

	/**
	 * Puts a leading 0 before single-digit values.
	 */
	private String timeToString(long time) {
		String timeString = String.valueOf(time);
		if (time < 10) {
			timeString = 0 + timeString;
		}
		return timeString;
	}

	/**
	 * Stores the current reading, or the last valid one when the current reading is absent,
	 * together with the wall-clock time, and keeps the maximum up to date.
	 */
	private void updateHeartRateArray() {

		int value = mBMPHeartrate > 0 ? mBMPHeartrate : mLastValidHR;
		mHeartRateArr.add(value);
		mHeartRateTimeArr.add(System.currentTimeMillis());
		if (value > mMaxHeartrate || mMaxHeartrate == 0) {
			mMaxHeartrate = value;
		}
	}

	private int getAvgHeartRate() {
		float avgHR;

		int HRdata = 0;
		int HRCount = 0;

		if (mHeartRateArr.size() == 0) {
			return 0;
		}
		int startIndex = 0;
		int endIndex = 0;
		if (mHeartRateArr.size() >= MAX_DISPLAY_HEART_RESULT_COUNT) {
			startIndex = mHeartRateArr.size() - MAX_DISPLAY_HEART_RESULT_COUNT;
			endIndex = mHeartRateArr.size();
		} else {
			startIndex = 0;
			endIndex = mHeartRateArr.size();
		}
		for (int i = startIndex; i < endIndex; i++) {
			HRdata += mHeartRateArr.get(i);
			HRCount++;
		}
		avgHR = (float) HRdata / (float) HRCount;
		return (int) avgHR;
	}

	private void saveWorkoutData() {
		// fill bundle
		int heartratetotal = 0;
		// Integer mean of every stored sample, including the first one stored at start.
		if (mHeartRateArr.size() > 0) {
			for (int i = 0; i < mHeartRateArr.size(); i++) {
				heartratetotal += mHeartRateArr.get(i);
			}
			mAverageHeartRate = heartratetotal / mHeartRateArr.size();
		}
		// The open zone run is added to its zone's total only when it is longer than one second.
		if(mCurrentDuration>1) {
			switch (mCurrentStatus) {
			case THRStatusWarmUp:
				mWarmUpTime += mCurrentDuration;
				break;
			case THRStatusHealthyHeart:
				mHealthyHeartTime += mCurrentDuration;
				break;
			case THRStatusFitness:
				mFitnessTime += mCurrentDuration;
				break;
			case THRStatusAerobic:
				mAerobicTime += mCurrentDuration;
				break;
			case THRStatusAnaerobic:
				mAnaerobicTime += mCurrentDuration;
				break;
			case THRStatusRedLine:
				mRedLineTime += mCurrentDuration;
				break;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putBoolean("HistoryRecord", false);
		bundle.putInt("Age", mActualAge);
		bundle.putString("WorkoutType", mWorkoutType);
		bundle.putString("Name", mName);
		bundle.putInt("Gender", mGender);
		bundle.putLong("StartTime", mStartWorkoutTime);
		bundle.putLong("DurationTime", mRetainTime);
		bundle.putInt("AverageHeartRate", mAverageHeartRate);
		bundle.putInt("MaxHeartrate", mMaxHeartrate);
		bundle.putLong("WarmUpTime", mWarmUpTime);
		bundle.putLong("HealthyHeartTime", mHealthyHeartTime);
		bundle.putLong("FitnessTime", mFitnessTime);
		bundle.putLong("AerobicTime", mAerobicTime);
		bundle.putLong("AnaerobicTime", mAnaerobicTime);
		bundle.putLong("RedLineTime", mRedLineTime);
		bundle.putFloat("Distance", mWorkoutDistance);
		bundle.putFloat("MaxSpeed", mMaxSpeedValue);
		bundle.putInt("bpm_value", mDefaultBMP);
		// Profile defaults used when the profile table returns no rows or no cursor; with several
		// rows, the last row read wins.
		int gender = 1;
		int weight = 60;
		int weightUnit = 0;
		Cursor cursor = getContentResolver().query(BraceletInfo.Profile.CONTENT_URI, null,
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				gender = cursor.getInt(cursor.getColumnIndex("gender"));
				weight = cursor.getInt(cursor.getColumnIndex("weight"));
				weightUnit = cursor.getInt(cursor.getColumnIndex("weight_unit"));
			}
			cursor.close();
		}
		if(weightUnit == 1) {//lb
			// For example, 150 lb becomes 68 kg after truncation.
			weight = (int)(weight*0.45359236f);//->kg
		}
		// Calories use the zone totals, so they are computed only after the open run has been
		// added above.
		mCaloriesValue = caculateCalories(gender == 1, weight, mActualAge);
		bundle.putInt("Calories", mCaloriesValue);

		Intent intent = new Intent();
		intent.setClass(this, WorkoutResultActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns 0 only when both the maximum and the average heart rate are zero. Otherwise each
	 * zone's seconds, turned into hours, are paired with that zone's boundary in mThrArr as the
	 * heart rate for Utility.getCalories; for example 1800 s in status 2 is 0.5 h at boundary 2.
	 * The sum is scaled by 0.6 and truncated.
	 */
	public int caculateCalories(boolean isMale, int weight, int age) {
		if (mMaxHeartrate != 0 || mAverageHeartRate != 0) {
			int mCalories = 0;
			int zones = mThrArr.size();
			for (int i = 0; i < zones; i++) {
				long retainTime = 0;
				switch (i) {
				case 0:
					retainTime = mWarmUpTime;
					break;
				case 1:
					retainTime = mHealthyHeartTime;
					break;
				case 2:
					retainTime = mFitnessTime;
					break;
				case 3:
					retainTime = mAerobicTime;
					break;
				case 4:
					retainTime = mAnaerobicTime;
					break;
				case 5:
					retainTime = mRedLineTime;
					break;
				}
				Log.e("Alex", ""+mThrArr.get(i)+" "+retainTime);
				int calories = Utility.getCalories(isMale,
						mThrArr.get(i), weight, age, retainTime/3600.0f);
				mCalories += calories;
			}
			return (int)(mCalories*0.6);
		} else {
			return 0;
		}		
	}

	/**
	 * Metres between two points from Location.distanceBetween; identical coordinates return 0
	 * without calling it.
	 */
	public float getDistance(double lat1, double lon1, double lat2, double lon2){
		float distance = 0;
		if(lat1==lat2&&lon1==lon2){
			distance = 0;
		}else{
			float[] results = new float[1]; 
			Location.distanceBetween(lat1, lon1, lat2, lon2,results); 
			distance = results[0];
		}
		return distance;
	}

	/**
	 * Hands the shared sample and timestamp lists to the chart and asks for a redraw; the lists
	 * are only passed on once a sample exists.
	 */
	public void updateColorResultView() {
		if (mHeartRateArr != null && mHeartRateArr.size() > 0) {
			mColorResultView.setHeartRateArr(mHeartRateArr, mHeartRateTimeArr);
		}

        mColorResultView.postInvalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_OPEN_GPS:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.workout_please_open_gps)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void doBLEDisConnect() {
		// On disconnect the alarm resets, so the first high reading after reconnecting alerts
		// again. The sample gap also restarts, and the reading stays -1 until updateBPMLabel reads
		// again.
		super.doBLEDisConnect();
		isFirstTime = true;
		mInterval = 0;
		mAddHeartRateTime = 0;
		mBMPHeartrate = -1;
	}
	
	private AudioManager mAudioManager;
	private MediaPlayer mMediaPlayer;
	private int mVolumeLevel;
	private boolean isChangedVolume = false;
	int scrollPageWidth;
	private PagedView mPagedView;
	private PagedViewIndicator mPagedViewIndicator;
	private TelephonyManager mTelephonyManager;
	
	public boolean isMusicWalkType(String type) {
		if (WorkoutExerciseUtils.NAME_EXCERCISE_MODE[0].equals(type))
			return true;
		return false;
	}

	/**
	 * Picks the looping track for the pace, in steps of 10 from 60 to 120. Any other pace leaves
	 * mMediaPlayer null, which makes every playback call do nothing.
	 */
	public void initMusicWalkMusic() {
		switch (mMusicWalkPace) {
		case 60:
			mMediaPlayer = MediaPlayer.create(this,
					R.raw.slow2_bpm60_96kbps);
			break;
		case 70:
			mMediaPlayer = MediaPlayer.create(this,
					R.raw.slow2_bpm70_96kbps);
			break;
		case 80:
			mMediaPlayer = MediaPlayer.create(this,
					R.raw.vites_bpm80_96kbps);
			break;
		case 90:
			mMediaPlayer = MediaPlayer.create(this,
					R.raw.vites1_bpm90_96kbps);
			break;
		case 100:
			mMediaPlayer = MediaPlayer.create(this,
					R.raw.vites_bpm100_96kbps);
			break;
		case 110:
			mMediaPlayer = MediaPlayer.create(this,
					R.raw.quick_bpm110_96kbps);
			break;
		case 120:
			mMediaPlayer = MediaPlayer.create(this,
					R.raw.quick_bpm120_96kbps);
			break;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(true);
		}
	}
	
	/**
	 * Fetches the audio service from the application on first use and keeps it.
	 */
	private AudioManager getAudioManager(){
		if(mAudioManager==null){
			mAudioManager = (AudioManager) BraceletApplication
					.getInstance().getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	/**
	 * Plays only when no other music is active, so the pace track does not start over audio the
	 * user is already playing.
	 */
	public void startPlayMusicWalkMusic() {
		if (getAudioManager()
				.isMusicActive() == false) {
			changeVolume();
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
			}
		}
	}

	public void stopPlayMusicWalkMusic() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();

		}

	}
	public void pausePlayMusicWalkMusic(){
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();

		}
	}

	/**
	 * Also restores the user's volume. It runs from both the back-exit path and onDestroy, and a
	 * second call finds nothing left to do.
	 */
	public void releaseMusicWalkMusic() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;

		}
		restoreVolume();

	}

	/**
	 * Remembers the current music volume once and sets the saved pace-track volume, which defaults
	 * to half the maximum. isChangedVolume stops a second call from overwriting the remembered
	 * level.
	 */
	public void changeVolume() {
		if (getAudioManager().isMusicActive() == false && !isChangedVolume) {
			mVolumeLevel = getAudioManager().getStreamVolume(
					AudioManager.STREAM_MUSIC);
			int preferedLevel = Utility.getSharedPreferenceValue(this,
					"key_music_walk_volume",
					getAudioManager().getStreamMaxVolume(
							AudioManager.STREAM_MUSIC) / 2);
			getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, preferedLevel, AudioManager.FLAG_SHOW_UI);
			isChangedVolume = true;
		}
	}

	/**
	 * Saves the volume the user ended at as the next pace-track preference, then puts back the
	 * level that changeVolume remembered.
	 */
	public void restoreVolume() {
		if (isChangedVolume) {
			int preferedLevel = getAudioManager().getStreamVolume(
					AudioManager.STREAM_MUSIC);
			Utility.setSharedPreferenceValue(this,
					"key_music_walk_volume", preferedLevel);
			getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeLevel, AudioManager.FLAG_SHOW_UI);
			isChangedVolume = false;
		}
	}
	
	private void initPhoneStateListener() {
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Stops call-state callbacks; onDestroy calls it.
	 */
	private void resetPhoneStateListener() {
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mTelephonyManager = null;
		}
	}
	
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		// Idle restarts the track and ringing pauses it, only while recording; other call states
		// are ignored.
		public void onCallStateChanged(int state, String incomingNumber) {
		           super.onCallStateChanged(state, incomingNumber);
		           switch(state){  
		           // 无任何状态时       
		           case TelephonyManager.CALL_STATE_IDLE:    
		        	   if(isMusicWalkType(mWorkoutType) && mResume) {
		            	   WorkoutHRVRecordingActivity.this.startPlayMusicWalkMusic();
		               }
		        	   break;                   
		           // 电话响铃    
		           case TelephonyManager.CALL_STATE_RINGING:    
		        	   if(isMusicWalkType(mWorkoutType) && mResume) {
		        		   WorkoutHRVRecordingActivity.this.pausePlayMusicWalkMusic();  
		        	   }
		        	   break;  
		        }      
			}  
	};


	/**
	 * Handles the control messages on the thread that created it, holds the activity through a
	 * weak reference, and drops messages once the activity is finishing.
	 */
	private class RecordingControlHandler extends Handler {

		WeakReference<WorkoutHRVRecordingActivity> mWorkoutHRVRecordingActivity = null;

		public RecordingControlHandler(WorkoutHRVRecordingActivity activity) {
			mWorkoutHRVRecordingActivity = new WeakReference<WorkoutHRVRecordingActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			WorkoutHRVRecordingActivity activity = mWorkoutHRVRecordingActivity.get();
			if (activity != null && !activity.isFinishing()) {
				switch (msg.what) {
				case MSG_LOCK:
					activity.showSlideLayer();
					break;
				case MSG_UNLOCK:
					activity.hideSlideLayer();
					break;
				case MSG_UPDATE_TIME:
					activity.updateRecordingTime();
					break;
				case MSG_UPDATE_BMP:
					activity.updateBPMLabel();
					break;
				case MSG_UPDATE_THRCOLOR:
					// mResume is read from the activity when the message is handled, not when the
					// timer posted it.
					activity.updateTHRColor(mResume);
					break;
				case MSG_UPDATE_GPS:
					activity.updateGPS(mResume);
					break;
				}
			}
		}
	}
}
