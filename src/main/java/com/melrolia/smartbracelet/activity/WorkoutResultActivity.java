/*
 * Shows the results of one workout: time in each heart-rate zone, average and maximum heart rate,
 * start time and duration, calories, distance and speeds, colour heart-rate charts and, for
 * outdoor workout types with enough GPS points, the route on a map. onCreate takes its data from
 * one of two places. For a workout that just finished, it uses intent extras plus static lists of
 * WorkoutHRVRecordingActivity, and a single-thread pool writes that workout to the history table
 * and folds it into today's daily summary. For a history record, it reads the row whose time
 * matches the start time and decodes its text-encoded heart-rate, timestamp and location blobs.
 * updateView renders the values into both the on-screen panels and a separate share layout; the
 * map is a Google fragment when LocationManager reports services connected, otherwise a Baidu one,
 * added in onCreate and wired up in onResume.
 */
package com.melrolia.smartbracelet.activity;

import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUploadService;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.LocationManager;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;
import com.melrolia.smartbracelet.workout.ColorResultLandView;
import com.melrolia.smartbracelet.workout.ColorResultView;
import com.melrolia.smartbracelet.workout.HeartRateLineView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.jallania.WMe2.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * mLeft, used in onCreate, is inherited from CustomActionBarActivity, and onClick calls the base
 * handler before handling its own share and more cases.
 */
public class WorkoutResultActivity extends CustomActionBarActivity{

    //type 1 - collapsed, 2 - expanded
    private int mType = 2;
    /**
     * On-screen result views, looked up once in onCreate. Several are found inside their own panel
     * rather than the whole layout because the share layout reuses the same ids, so a plain
     * findViewById could return the share copy instead.
     */
    private TextView mResultAvgSpeedDistance;
    private TextView mResultAvgSpeedDistanceUnit;
    private TextView mResultDistance;
    private TextView mResultDistanceUnit;
    private TextView mResultEasy;
    private TextView mResultHealthy;
    private TextView mResultFitness;
    private TextView mResultAerobic;
    private TextView mResultAnaerobic;
    private TextView mResultRedline;
    private TextView mResultCalorie;
    private TextView mResultContinueTime;
    private TextView mResultMaxSpeedDistance;
    private TextView mResultMaxSpeedDistanceUnit;
    private TextView mResultAvgHeart;
    private TextView mResultMaxHeart;
    private TextView mResultStartTime;
    private TextView mBPMResult;
    private LinearLayout mHrPanel;
    private LinearLayout mTimePanel;
    private LinearLayout mCaloriePanel;
    private LinearLayout mSpeedDistancePanel;
    private LinearLayout mTHRResult;
    private LinearLayout mResultLayout;
    private TextView mMore;
    private FrameLayout mPortLayout;
    private LinearLayout mLandLayout;

    /**
     * Share-layout copies of the result views; updateView fills them by copying the text already
     * set on the on-screen views, so both always show the same numbers.
     */
    private TextView mBPMResultShare;
    private TextView mResultAvgHeartShare;
    private TextView mResultMaxHeartShare;
    private ColorResultView mColorResultViewShare;
    private ColorResultLandView mColorResultViewLand;
    private ColorResultView mColorResultView;

    /**
     * mMapContainer hosts the map fragment; mShareMapContainer receives a map snapshot bitmap as
     * its background before the share layout is captured.
     */
    private View mMapContainer, mShareMapContainer;

    private TextView mResultStartTimeShare;
    private TextView mResultContinueTimeShare;
    private TextView mResultCalorieShare;
    private TextView mResultDistanceShare;
    private TextView mResultAvgSpeedDistanceShare;
    private TextView mResultDistanceShareUnit;
    private TextView mResultAvgSpeedDistanceShareUnit;
    private TextView mResultMaxSpeedDistanceShare;
    private TextView mResultMaxSpeedDistanceShareUnit;
    private LinearLayout mHrPanelShare;
    private LinearLayout mTimePanelShare;
    private LinearLayout mCaloriePanelShare;
    private LinearLayout mSpeedDistancePanelShare;
    private LinearLayout mResultLayoutShare;
    private TextView mShareDateView;

    /**
     * Landscape heart-rate line; when its focus index moves, the listener writes that sample's
     * value into mHRLand.
     */
    private HeartRateLineView mLineView;
    private TextView mHRLand;
    private HeartRateLineView.onFocusIndexChangeListener mFoucsIndexChangeListener;

    /**
     * Summary values; durations are in seconds, since updateAreaRecordingTimeText splits them with
     * 3600 and 60 and updateView divides distance by them to get metres per second.
     */
    private int mMaxHeartrate = 0;
    private int  mAverageHeartRate = 0;
    private long mStartTime = 0;
    private long mContinueTime = 0;
    private int mAge;
    private String mGender;
    private String mWorkoutType;
    private String mName;

    /**
     * Time spent in each heart-rate zone, in seconds, taken from intent extras on the live path or
     * from the history row in getWorkoutData.
     */
    private long mWarmUpTime;
    private long mHealthyHeartTime;
    private long mFitnessTime;
    private long mAerobicTime;
    private long mAnaerobicTime;
    private long mRedLineTime;
    private float mScale;
    private View mResultNoGpsView, mShareResultNoGpsView;

    /**
     * True when showing a stored record; it decides whether onCreate reads the database or saves a
     * new workout through ThreadPoolTask.
     */
    private boolean mWorkoutHistory;
    /**
     * Heart-rate samples, zone thresholds and sample timestamps. On the live path these are the
     * same list objects held in WorkoutHRVRecordingActivity's static fields, because onCreate
     * assigns the references.
     */
    private ArrayList<Integer> mResultHeartRateArray, mResultThrArray;
    private ArrayList<Long> mResultHeartRateTimeArray;

    /**
     * Distance is in metres and speeds in metres per second: updateView divides distance by 1000
     * for kilometres and multiplies speeds by 3.6 for kilometres per hour.
     */
    private int mCalorieValue = 0;
    private float mDistanceValue = 0;
    private float mAvgSpeedDistance = 0;
    private float mMaxSpeedDistance = 0;
    /**
     * When it is at least 40 and the stored default is at most 110, updateThrArrayList uses this
     * as the resting value for the zone thresholds.
     */
    private int mStaticHR = 0;

    /**
     * Parallel route lists: index i of each list forms one point, and every lookup by index
     * assumes both lists have the same length.
     */
    public List<Double> mLatitudeList;
    public List<Double> mLongtitudeList;
    /**
     * Route points for each map library, appended by calculateCenterPoint from the latitude and
     * longitude lists.
     */
    List<com.google.android.gms.maps.model.LatLng> mGooglePoinList = new ArrayList<com.google.android.gms.maps.model.LatLng>();
    List<LatLng> mBDPointList = new ArrayList<LatLng>();
    GoogleMap mGoogleMap;
    BaiduMap mBaiduMap;
    /**
     * Arithmetic mean of all route points, set by calculateCenterPoint; stays null when there are
     * no points, which makes the Google load callback and initOverlay skip drawing.
     */
    com.google.android.gms.maps.model.LatLng mCenterPoint;
    LatLng mBDCenterPoint;

    /**
     * Pixel heights for the colour chart in expanded and collapsed mode, read from dimension
     * resources.
     */
    private int mColorViewExpandHeight, mColorViewNormalHeight;
    /**
     * Writes the finished workout off the main thread; created in onCreate and shut down in
     * onDestroy.
     */
    ThreadPoolExecutor producerPool;

    /**
     * Decided once in onCreate; it selects which map library is used by initialization, onResume
     * setup and sharing, so the three always agree.
     */
    boolean isGooglePlayServiceConnected = false;
    /**
     * Columns read by getWorkoutData; keep this order, because getWorkoutData looks columns up by
     * array index, for example index 18 for type and 19 for HeartRateTime.
     */
    private String[] WORKOUT_HISTORY_PROJECTION = {
            "time",
            "age",
            "duration",
            "AvgHeartRate",
            "MaxHeartRate",
            "warmUpDuration",
            "heartZoneDuration",
            "fitnessDuration",
            "aerobicDuration",
            "anaerobivDuration",
            "redLineDuration",
            "HeartRateResults",
            "locations",
            "distance",
            "MaxSpeed",
            "calorie",
            "staticHR",
            "isUploaded",
            "type",
            "HeartRateTime",
    };
    /**
     * Unit preference: "units_mu" shows kilometres and km/h, "units_iu" passes the same values
     * through Utility.KiloMeter2Miles.
     */
    private String mUnitType = "units_mu";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the launching intent; its extras supply the live workout data and, when no saved
        // state exists, the history flag and start time.
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        mScale = getResources().getDisplayMetrics().density;
        setContentView(R.layout.workout_result_activity);
        mLeft.setImageResource(R.drawable.ic_menu_back);
        mLandLayout = (LinearLayout) findViewById(R.id.workout_result_activity_land);
        mColorResultViewLand = (ColorResultLandView) findViewById(R.id.color_result_view_land);
        mLineView = (HeartRateLineView) findViewById(R.id.heartrate_line_view);
        mHRLand = (TextView) findViewById(R.id.bpm_label_land);

        // Keeps the landscape label and colour view in step with the sample focused on the line
        // view; the index check below ignores positions outside the heart-rate list.
        mFoucsIndexChangeListener = new HeartRateLineView.onFocusIndexChangeListener() {
            @Override
            public void foucsIndexChanged(int foucesIndex) {
                if (mHRLand != null && mResultHeartRateArray != null) {
                    if (foucesIndex >= 0 && foucesIndex < mResultHeartRateArray.size()) {
                        int heartRate = mResultHeartRateArray.get(foucesIndex);
                        mHRLand.setText(String.valueOf(heartRate));
                        mColorResultViewLand.setFocusIndex(foucesIndex);
                    }
                }
            }
        };
        mLineView.setOnFoucsIndexListener(mFoucsIndexChangeListener);

        mPortLayout = (FrameLayout) findViewById(R.id.workout_result_activity_port);
        mColorResultView = (ColorResultView) findViewById(R.id.color_result_view);
        // Pixel sizes for the two chart modes; updateView switches mColorResultView between them
        // when mType changes.
        mColorViewExpandHeight = getResources().getDimensionPixelSize(R.dimen.workout_colorview_expand_height);
        mColorViewNormalHeight = getResources().getDimensionPixelSize(R.dimen.workout_colorview_normal_height);
        mResultLayout = (LinearLayout) findViewById(R.id.result_panel);
        mMore = (TextView) findViewById(R.id.more);
        mTHRResult = (LinearLayout) findViewById(R.id.thr_result);
        // Panel-scoped lookups, needed because the share panels contain views with the same ids.
        mHrPanel = (LinearLayout) mResultLayout.findViewById(R.id.hr_panel);
        mTimePanel = (LinearLayout) mResultLayout.findViewById(R.id.time_panel);
        mCaloriePanel = (LinearLayout) mResultLayout.findViewById(R.id.calorie_panel);
        mSpeedDistancePanel = (LinearLayout) mResultLayout.findViewById(R.id.speed_distance_panel);
        // Starts expanded, so the first updateView shows all panels and the 300 dp map.
        mType = 2;
        // Screen size in pixels, passed to the colour views so they can size their text.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mBPMResult = (TextView) findViewById(R.id.bmp_result);
        mResultEasy = (TextView) findViewById(R.id.result_easy);
        mResultHealthy = (TextView) findViewById(R.id.result_healthy_heart);
        mResultFitness = (TextView) findViewById(R.id.result_fitness);
        mResultAerobic = (TextView) findViewById(R.id.result_aerobic);
        mResultAnaerobic = (TextView) findViewById(R.id.result_anaerobic);
        mResultRedline = (TextView) findViewById(R.id.result_redline);
        mResultAvgHeart = (TextView) mHrPanel.findViewById(R.id.bmp_result_average);
        mResultMaxHeart = (TextView) mHrPanel.findViewById(R.id.bmp_result_max);
        mResultStartTime = (TextView) mTimePanel.findViewById(R.id.bmp_result_start_time);
        mResultContinueTime = (TextView) mTimePanel.findViewById(R.id.bmp_result_continue_time);
        mResultCalorie = (TextView) mCaloriePanel.findViewById(R.id.calorie_value);
        mResultDistance = (TextView) mCaloriePanel.findViewById(R.id.distance_value);
        mResultAvgSpeedDistance = (TextView) mSpeedDistancePanel.findViewById(R.id.avg_speed_distance);
        mResultMaxSpeedDistance = (TextView) mSpeedDistancePanel.findViewById(R.id.max_speed_distance);
        mResultDistanceUnit = (TextView) mCaloriePanel.findViewById(R.id.distance_value_unit);
        mResultAvgSpeedDistanceUnit = (TextView) mSpeedDistancePanel.findViewById(R.id.avg_speed_distance_unit);
        mResultMaxSpeedDistanceUnit = (TextView) mSpeedDistancePanel.findViewById(R.id.max_speed_distance_unit);

        mResultLayoutShare = (LinearLayout) findViewById(R.id.share_layout_content);
        mHrPanelShare = (LinearLayout) findViewById(R.id.hr_panel_share);
        mTimePanelShare = (LinearLayout) findViewById(R.id.time_panel_share);
        mCaloriePanelShare = (LinearLayout) findViewById(R.id.calorie_panel_share);
        mSpeedDistancePanelShare = (LinearLayout) findViewById(R.id.speed_distance_panel_share);
        mColorResultViewShare = (ColorResultView) findViewById(R.id.color_result_view_share);
        // The share chart is fixed in expanded mode with the expanded height, whatever the
        // on-screen mode is.
        mColorResultViewShare.setType(2);
        mColorResultViewShare.setHeight(mColorViewExpandHeight);
        mBPMResultShare = (TextView) findViewById(R.id.bmp_result_share);
        mResultAvgHeartShare = (TextView) mHrPanelShare.findViewById(R.id.bmp_result_average);
        mResultMaxHeartShare = (TextView) mHrPanelShare.findViewById(R.id.bmp_result_max);

        mResultStartTimeShare = (TextView) mTimePanelShare.findViewById(R.id.bmp_result_start_time);
        mResultContinueTimeShare = (TextView) mTimePanelShare.findViewById(R.id.bmp_result_continue_time);
        mResultCalorieShare = (TextView) mCaloriePanelShare.findViewById(R.id.calorie_value);
        mResultDistanceShare = (TextView) mCaloriePanelShare.findViewById(R.id.distance_value);
        mResultAvgSpeedDistanceShare = (TextView) mSpeedDistancePanelShare.findViewById(R.id.avg_speed_distance);
        mResultMaxSpeedDistanceShare = (TextView) mSpeedDistancePanelShare.findViewById(R.id.max_speed_distance);
        mResultDistanceShareUnit = (TextView) mCaloriePanelShare.findViewById(R.id.distance_value_unit);
        mResultAvgSpeedDistanceShareUnit = (TextView) mSpeedDistancePanelShare.findViewById(R.id.avg_speed_distance_unit);
        mResultMaxSpeedDistanceShareUnit = (TextView) mSpeedDistancePanelShare.findViewById(R.id.max_speed_distance_unit);
        mShareDateView = (TextView) findViewById(R.id.timestamp_label);

        // Sets unit labels once from the preference; any value other than the two known ones
        // leaves the layout's default labels.
        mUnitType = Utility.getSharedPreferenceValue(this, "key_units", "units_mu");
        if ("units_mu".equals(mUnitType)) {
            mResultDistanceUnit.setText(R.string.distance_unit_mu);
            mResultAvgSpeedDistanceUnit.setText(R.string.speed_unit_mu);
            mResultMaxSpeedDistanceUnit.setText(R.string.speed_unit_mu);
            mResultDistanceShareUnit.setText(R.string.distance_unit_mu);
            mResultAvgSpeedDistanceShareUnit.setText(R.string.speed_unit_mu);
            mResultMaxSpeedDistanceShareUnit.setText(R.string.speed_unit_mu);
        } else if ("units_iu".equals(mUnitType)) {
            mResultDistanceUnit.setText(R.string.distance_unit_iu);
            mResultAvgSpeedDistanceUnit.setText(R.string.speed_unit_iu);
            mResultMaxSpeedDistanceUnit.setText(R.string.speed_unit_iu);
            mResultDistanceShareUnit.setText(R.string.distance_unit_iu);
            mResultAvgSpeedDistanceShareUnit.setText(R.string.speed_unit_iu);
            mResultMaxSpeedDistanceShareUnit.setText(R.string.speed_unit_iu);
        }

        mMapContainer = findViewById(R.id.map_container);
        mShareMapContainer = findViewById(R.id.map_container_share);
        mResultNoGpsView = findViewById(R.id.map_absent_description);
        mShareResultNoGpsView = findViewById(R.id.map_absent_description_share);
        // Fresh empty lists so the history path has lists to clear and fill; the live path
        // replaces them with the recorder's lists.
        mResultThrArray = new ArrayList<Integer>();
        mResultHeartRateArray = new ArrayList<Integer>();
        mResultHeartRateTimeArray = new ArrayList<Long>();
        // One worker thread with a queue of three; if the queue were full, DiscardOldestPolicy
        // would drop the oldest waiting task instead of throwing. Only one task is submitted per
        // creation.
        producerPool= new ThreadPoolExecutor( 1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3), 
                new ThreadPoolExecutor.DiscardOldestPolicy());

        // Saved state takes priority over the intent; onSaveInstanceState always stores
        // HistoryRecord true, so a recreated activity reloads the saved row instead of inserting
        // the workout again.
        String startTime = null;
        if (savedInstanceState != null) {
            mWorkoutHistory = savedInstanceState.getBoolean("HistoryRecord");
            startTime = savedInstanceState.getString("StartTime");
        } else {
            mWorkoutHistory = intent.getExtras().getBoolean("HistoryRecord");
            startTime = intent.getExtras().getString("StartTime");
        }

        // Live path: a workout just ended, so its data comes from extras and from
        // WorkoutHRVRecordingActivity's static lists.
        if (mWorkoutHistory == false) {
            mResultThrArray = WorkoutHRVRecordingActivity.mThrArr;
            mResultHeartRateArray = WorkoutHRVRecordingActivity.mHeartRateArr;
            mResultHeartRateTimeArray = WorkoutHRVRecordingActivity.mHeartRateTimeArr;
            mAverageHeartRate = intent.getExtras().getInt("AverageHeartRate");
            mMaxHeartrate = intent.getExtras().getInt("MaxHeartrate");
            mStartTime = intent.getExtras().getLong("StartTime");
            mContinueTime = intent.getExtras().getLong("DurationTime");
            mWarmUpTime = intent.getExtras().getLong("WarmUpTime");
            mHealthyHeartTime = intent.getExtras().getLong("HealthyHeartTime");
            mFitnessTime = intent.getExtras().getLong("FitnessTime");
            mAerobicTime = intent.getExtras().getLong("AerobicTime");
            mAnaerobicTime = intent.getExtras().getLong("AnaerobicTime");
            mRedLineTime = intent.getExtras().getLong("RedLineTime");
            mAge = intent.getExtras().getInt("Age");

            mWorkoutType = intent.getExtras().getString("WorkoutType");
            mName = intent.getExtras().getString("Name");
            mMaxSpeedDistance = intent.getExtras().getFloat("MaxSpeed");
            mDistanceValue = intent.getExtras().getFloat("Distance");
            mCalorieValue = intent.getExtras().getInt("Calories");
            mLatitudeList = WorkoutHRVRecordingActivity.latitudeList;
            mLongtitudeList = WorkoutHRVRecordingActivity.longtitudeList;
            mStaticHR = getIntent().getExtras().getInt("bpm_value");

            // Gender is stored here as a string: 0 becomes "female" and any other value "male";
            // ThreadPoolTask turns it back into 0 or 1.
            int gender = intent.getExtras().getInt("Gender");
            if (gender == 0) {
                mGender = "female";
            } else {
                mGender = "male";
            }

            // Saves the workout asynchronously; the task reads these fields from the worker
            // thread, so they are all set before this call.
            producerPool.execute(new ThreadPoolTask());
            
        } else {
            // History path: the lists are cleared, then refilled or replaced from the database row
            // by getWorkoutData.
            mResultThrArray.clear();
            mResultHeartRateArray.clear();
            mResultHeartRateTimeArray.clear();
            // The start time string must be a decimal number of milliseconds; otherwise
            // Long.valueOf throws NumberFormatException.
            mStartTime = Long.valueOf(startTime);
            getWorkoutData(startTime);
        }
        // Thresholds go to the charts only when present; updateThrArrayList leaves the list empty
        // when the age is 0.
        if (mResultThrArray != null && mResultThrArray.size() > 0) {
            mColorResultView.setThrData(mResultThrArray);
            mColorResultViewShare.setThrData(mResultThrArray);
            mColorResultViewLand.setThrData(mResultThrArray);
            mLineView.setThrData(mResultThrArray);
        }
        mColorResultView.setTextSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        mColorResultViewShare.setTextSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // The landscape chart gets height and width swapped, matching a rotated screen.
        mColorResultViewLand.setTextSize(displayMetrics.heightPixels, displayMetrics.widthPixels);
        // Heart-rate samples and their timestamps are handed over together; with no samples the
        // charts keep whatever they show by default.
        if (mResultHeartRateArray.size() > 0) {
            mColorResultView.setHeartRateArr(mResultHeartRateArray, mResultHeartRateTimeArray);
            mColorResultViewShare.setHeartRateArr(mResultHeartRateArray, mResultHeartRateTimeArray);
            mColorResultViewLand.setHeartRateArr(mResultHeartRateArray, mResultHeartRateTimeArray);
            mLineView.setHeartRateArr(mResultHeartRateArray);
        }
        mColorResultViewLand.setStartTime(mStartTime);
        // Renders the values only after both loading paths have set every field, because
        // updateView reads them all and also sizes the map.
        updateView();

        // Must run before initBaiduMapView, whose initial map status is centred on mBDCenterPoint.
        calculateCenterPoint();

        // Both snapshot callbacks put the map image behind the share map area and then capture the
        // whole share layout, so the shared picture includes the route.
        mBaiduSnapshotReadyCallback = new BaiduMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                mShareMapContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
                Utility.shareViewScreenShot(WorkoutResultActivity.this, mResultLayoutShare);
                
            }
            
        };
        mGoogleSnapshotReadyCallback = new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                mShareMapContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
                Utility.shareViewScreenShot(WorkoutResultActivity.this, mResultLayoutShare);
            }
            
        };

        // The result decides which map fragment goes into map_container; setUpGoogleMapIfNeeded
        // and setUpBaiduMapIfNeeded later cast that fragment according to the same flag.
        isGooglePlayServiceConnected = LocationManager.isServicesConnected(this);
        if(isGooglePlayServiceConnected){
            initGoogleMapView();
        }else{
            initBaiduMapView();
        }
    }

    /**
     * True when the mode equals entry 0, 1, 2 or 9 of WorkoutExerciseUtils.NAME_EXCERCISE_MODE; a
     * null mode matches none, so it returns false and no map is shown.
     */
    public boolean isOutdoorType(String workoutMode) {
        return WorkoutExerciseUtils.NAME_EXCERCISE_MODE[1].equals(workoutMode)
                || WorkoutExerciseUtils.NAME_EXCERCISE_MODE[2].equals(workoutMode)
                || WorkoutExerciseUtils.NAME_EXCERCISE_MODE[9].equals(workoutMode)
                || WorkoutExerciseUtils.NAME_EXCERCISE_MODE[0].equals(workoutMode);
    }

    /**
     * Applies the current mType to the chart and panels, writes every value with unit conversion,
     * mirrors it into the share layout, and resizes the map area.
     */
    void updateView() {
        int height;
        // Mode 1 hides the zone table and the heart-rate, calorie and speed panels; mode 2 shows
        // them. Any other mType skips both branches but still refreshes the values.
        switch (mType) {
        case 1:
            mColorResultView.setType(mType);
            height = mColorViewNormalHeight;
            mColorResultView.setHeight(height);
            mMore.setText(R.string.more);
            mTHRResult.setVisibility(View.GONE);
            mHrPanel.setVisibility(View.GONE);
            mCaloriePanel.setVisibility(View.GONE);
            mSpeedDistancePanel.setVisibility(View.GONE);

            break;
        case 2:
            mColorResultView.setType(mType);
            height =mColorViewExpandHeight;
            mColorResultView.setHeight(height);
            mMore.setText(R.string.hide);
            mTHRResult.setVisibility(View.VISIBLE);
            mHrPanel.setVisibility(View.VISIBLE);
            mCaloriePanel.setVisibility(View.VISIBLE);
            mSpeedDistancePanel.setVisibility(View.VISIBLE);
            break;
        }
        mBPMResult.setText(String.valueOf(mAverageHeartRate));

        // Zone durations and total duration are shown as HH:MM:SS by updateAreaRecordingTimeText.
        updateAreaRecordingTimeText(mResultEasy, mWarmUpTime);
        updateAreaRecordingTimeText(mResultHealthy, mHealthyHeartTime);
        updateAreaRecordingTimeText(mResultFitness,mFitnessTime);
        updateAreaRecordingTimeText(mResultAerobic, mAerobicTime);
        updateAreaRecordingTimeText(mResultAnaerobic, mAnaerobicTime);
        updateAreaRecordingTimeText(mResultRedline, mRedLineTime);

        mResultAvgHeart.setText(String.valueOf(mAverageHeartRate));
        mResultMaxHeart.setText(String.valueOf(mMaxHeartrate));
        // Start time is shown as 24-hour local clock time in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        mResultStartTime.setText(simpleDateFormat.format(mStartTime));
        updateAreaRecordingTimeText(mResultContinueTime, mContinueTime);
        mResultCalorie.setText(String.valueOf(mCalorieValue));

        // average speed in m/s, capped at 100
        float avgDistance = 0;
        // Average speed is distance over duration; a zero duration leaves it at 0 rather than
        // dividing by zero. For example, 5000 m in 1800 s gives about 2.78 m/s.
        if (mContinueTime != 0) {
            avgDistance =(float)mDistanceValue / (float)mContinueTime;
        }
        // Both speeds are clipped to 100 m/s, that is 360 km/h once converted.
        if (avgDistance > (100.0f)) {
            avgDistance = (float) 100.0;
        }
        float maxSpeedTemp = 0;
        if (mMaxSpeedDistance > (100.0f)) {
            maxSpeedTemp = (float) 100.0;
        } else {
            maxSpeedTemp = mMaxSpeedDistance;
        }
        // Distances above 2400 * 3600 = 8,640,000 m are treated as invalid and reset to 0; the
        // field itself is overwritten, so later reads also see 0.
        if (mDistanceValue > (2400.0f * 60.0f * 60.0f)) {
            mDistanceValue = 0f;
        }
        // Metres become kilometres and m/s becomes km/h through the factor 3.6; for example 2.78
        // m/s becomes about 10.0 km/h. The other unit setting converts those kilometre values to
        // miles.
        if ("units_mu".equals(mUnitType)) {
            mResultDistance.setText(Utility.formatString1(mDistanceValue / 1000));
            mResultAvgSpeedDistance.setText(Utility.formatString1(avgDistance * 3.6f));
            mResultMaxSpeedDistance.setText(Utility.formatString1(maxSpeedTemp * 3.6f));
        } else if("units_iu".equals(mUnitType)) {
            mResultDistance.setText(Utility.formatString1(Utility.KiloMeter2Miles(mDistanceValue / 1000)));
            mResultAvgSpeedDistance.setText(Utility.formatString1(Utility.KiloMeter2Miles(avgDistance * 3.6f)));
            mResultMaxSpeedDistance.setText(Utility.formatString1(Utility.KiloMeter2Miles(maxSpeedTemp * 3.6f)));
        }
        // The share views copy the on-screen text, so they follow the same rounding and unit
        // choice.
        mBPMResultShare.setText(mBPMResult.getText());
        mResultAvgHeartShare.setText(mResultAvgHeart.getText());
        mResultMaxHeartShare.setText(mResultMaxHeart.getText());
        mResultStartTimeShare.setText(mResultStartTime.getText());
        mResultContinueTimeShare.setText(mResultContinueTime.getText());
        mResultCalorieShare.setText(mResultCalorie.getText());
        mResultDistanceShare.setText(mResultDistance.getText());
        mResultAvgSpeedDistanceShare.setText(mResultAvgSpeedDistance.getText());
        mResultMaxSpeedDistanceShare.setText(mResultMaxSpeedDistance.getText());
        mShareDateView.setText(getDate(mStartTime));
        // Called last, because it can hide the map containers; onClick later checks that
        // visibility to decide whether to snapshot the map.
        resizeMapView(mType);
    }
    
    /**
     * Fewer than three longitude points counts as no usable route; initOverlay uses the same
     * three-point minimum for the Baidu polyline.
     */
    public boolean isGPSDataUnavailable() {
        return mLongtitudeList == null || mLongtitudeList.size() < 3;
    }

    /**
     * With an outdoor type and a usable route, both map containers get 100 dp when collapsed and
     * 300 dp otherwise. Without them, the maps are hidden and the no-GPS views take that height
     * instead.
     */
    public void resizeMapView(int type) {
        if (isOutdoorType(mWorkoutType) && !isGPSDataUnavailable()) {
            ViewGroup.LayoutParams params = mMapContainer.getLayoutParams();
            if (type == 1) {
                // dp to pixels by screen density: with a density of 2.0, 100 dp becomes 200 px and
                // 300 dp becomes 600 px.
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
            } else {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, this.getResources().getDisplayMetrics());
            }
            mMapContainer.setLayoutParams(params);

            ViewGroup.LayoutParams shareParams = mShareMapContainer.getLayoutParams();
            if (type == 1) {
                shareParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
            } else {
                shareParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, this.getResources().getDisplayMetrics());
            }
            mShareMapContainer.setLayoutParams(shareParams);
        } else {
            // Hiding the map containers also changes sharing: onClick then captures the share
            // layout directly without a map snapshot.
            mMapContainer.setVisibility(View.GONE);
            mShareMapContainer.setVisibility(View.GONE);
            mResultNoGpsView.setVisibility(View.VISIBLE);
            mShareResultNoGpsView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = mResultNoGpsView.getLayoutParams();
            if (type == 1) {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
            } else {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, this.getResources().getDisplayMetrics());
            }
            mResultNoGpsView.setLayoutParams(params);

            ViewGroup.LayoutParams shareparams = mShareResultNoGpsView.getLayoutParams();
            if (type == 1) {
                shareparams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
            } else {
                shareparams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, this.getResources().getDisplayMetrics());
            }
            mShareResultNoGpsView.setLayoutParams(shareparams);
        }

    }

    /**
     * Formats a millisecond timestamp as the locale's best pattern for the month name and day, a
     * comma, then the locale's full weekday name.
     */
    public static String getDate(long milliSeconds) {


        Date d = new Date(milliSeconds);

        String mDateFormat1 = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMd");
        String mDateFormat2 = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE");

        String date = DateFormat.format(mDateFormat1, d).toString() + ", " + DateFormat.format(mDateFormat2, d);
        return date;
    }

    /**
     * Same format as getDate, but it takes the milliseconds as a decimal string; a non-numeric
     * string makes Long.parseLong throw NumberFormatException.
     */
    public String getRecordTime(String time) {
        Date d = new Date(Long.parseLong(time));
        String mDateFormat1 = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMd");
        String mDateFormat2 = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE");
        String date = DateFormat.format(mDateFormat1, d).toString() + ", " + DateFormat.format(mDateFormat2, d);
        return date;
    }

    /**
     * Share captures the share layout, adding a map snapshot when a map is visible; more toggles
     * between collapsed and expanded mode.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        case R.id.share:
            // No visible map means there is nothing to snapshot, so the layout is captured at
            // once; otherwise the capture happens inside the snapshot callback of whichever map
            // library is active.
            if(mMapContainer.getVisibility()==View.GONE) {
                Utility.shareViewScreenShot(this, mResultLayoutShare);
            } else {
                if (isGooglePlayServiceConnected) {
                    mGoogleMap.snapshot(mGoogleSnapshotReadyCallback);
                } else {
                    mBaiduMap.snapshot(mBaiduSnapshotReadyCallback);
                }
            }
            break;
        case R.id.more:
            // Toggles between 1 and 2; from any other value it goes to 1.
            mType = (1 == mType) ? 2 : 1;
            updateView();
            break;
        }
    }

    /**
     * Splits a number of seconds into two-digit hours, minutes and seconds: 3725 gives h 1, m 125
     * / 60 = 2 and s 5, shown as 01:02:05.
     */
    public static void updateAreaRecordingTimeText(TextView mTextView,
            long mValue) {
                final long h = mValue / 3600;
                final long m = mValue % 3600 / 60;
                final long s = mValue % 60;
                mTextView.setText( timeToString(h) + ":" + timeToString(m)
                        + ":" + timeToString(s));
            }

    /**
     * Adds a leading zero below 10, so 7 becomes "07"; values of 100 or more keep all their
     * digits.
     */
    public static String timeToString(long mTime) {
        String mResult = String.valueOf(mTime);
        if (mTime < 10)
            mResult = 0 + mResult;
        return mResult;
    }

    // stored as "[\nv1,\nv2\n]"
    private byte[] SetHeartRateArrToBLOB(ArrayList<Integer> HeartRateArr) {
        // List.toString gives "[72, 75, 80]"; the replacements turn it into "[\n72,\n75,\n80\n]",
        // the form updateStringToArrayListInteger splits on ",\n".
        byte[] HRArr_ByteArr = null;
        HRArr_ByteArr = HeartRateArr.toString().replace("[", "[\n").replace("]", "\n]").replace(" ", "\n").getBytes();

        return HRArr_ByteArr;
    }

    /**
     * Adds this workout to today's daily summary row, or creates that row, and then requests a
     * daily report upload; it runs on the pool thread at the end of ThreadPoolTask.
     */
    private void syncDataToDailySumaryTable() {
        int duringAll = 0;

        Cursor cursor = null;
        Uri uri = BraceletInfo.DailySummary.CONTENT_URI;
        final String selection = "time >=?";
        // Today's rows are those whose time is at or after Utility.getTodayStartMillils.
        final String[] selectionArgs = new String[]{String.valueOf(Utility.getTodayStartMillils())};
        int count = 0;
        try{
            cursor = getContentResolver()
                    .query(
                            uri,
                            DailySummaryInfo.PROJECTION,
                            selection,
                            selectionArgs, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
            // Only the first matching row's workoutDuration is read; it stays 0 when there are no
            // rows.
            if (cursor != null && cursor.moveToFirst()) {
               int index = cursor.getColumnIndex("workoutDuration");
                duringAll = cursor.getInt(index);
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        // With existing rows, the update writes to every row matching the same selection;
        // otherwise a new row is inserted, stamped with the workout's start time.
        if (count > 0) {
            ContentValues values = new ContentValues();
            values.put("workoutBPM", mAverageHeartRate );
            values.put("workoutActivityType", mWorkoutType);
            // New total equals the earlier duration plus this one: 1200 s already logged plus an
            // 1800 s workout stores 3000 s. isUploaded 0 marks the row for upload again.
            values.put("workoutDuration", mContinueTime + duringAll);
            values.put("isUploaded", 0);
            getContentResolver().update(uri, values,
                    selection, selectionArgs);
        } else {
            ContentValues values = new ContentValues();
            values.put("time", String.valueOf(mStartTime));
            values.put("workoutBPM", mAverageHeartRate );
            values.put("workoutActivityType", mWorkoutType);
            values.put("workoutDuration", mContinueTime + duringAll);
            values.put("isUploaded", 0);
            getContentResolver().insert(uri, values);
        }
        // Called after the local write, with the daily-report upload type.
        KiiCloudUtils.uploadToKiiCloud(this, KiiCloudUploadService.UPLOAD_TYPE_DAILYREPORT);
    }


    /**
     * Builds a WorkoutHistory row from the activity's fields, inserts it, requests a workout
     * upload, and updates the daily summary. It runs on producerPool's thread and reads the outer
     * activity's fields directly.
     */
    public class ThreadPoolTask implements Runnable, Serializable {

        ThreadPoolTask() {
        }

        @Override
        public void run() {
                // Reused buffer for both the heart-rate and the timestamp blob; each value is put
                // into the ContentValues before the variable is overwritten.
                byte[] HeartRateArr_temp = null;
                byte[] locationTemp = null;

                ContentValues values = new ContentValues();
                values.put("time", String.valueOf(mStartTime));
                values.put("name", mName);
                values.put("age", mAge);
                // Turns the gender string set in onCreate back into 0 for female and 1 for
                // everything else.
                if ("female".equals(mGender)) {
                    values.put("gender", 0);
                } else {
                    values.put("gender", 1);
                }
                values.put("type", mWorkoutType);
                values.put("duration", mContinueTime);
                values.put("AvgHeartRate", mAverageHeartRate);
                values.put("MaxHeartRate", mMaxHeartrate);
                values.put("warmUpDuration", mWarmUpTime);
                values.put("heartZoneDuration", mHealthyHeartTime);
                values.put("fitnessDuration", mFitnessTime);
                values.put("aerobicDuration", mAerobicTime);
                values.put("anaerobivDuration", mAnaerobicTime);
                values.put("redLineDuration", mRedLineTime);
                values.put("MaxSpeed", mMaxSpeedDistance);
                values.put("distance", mDistanceValue);
                values.put("calorie", mCalorieValue);
                Log.d("WorkoutResult", "write db calories:" + mCalorieValue);
                values.put("staticHR", mStaticHR);

                // An empty sample list is stored as an empty byte array, which
                // updateStringToArrayListInteger reads back as an empty list.
                if (mResultHeartRateArray.size() > 0) {
                    HeartRateArr_temp = SetHeartRateArrToBLOB(mResultHeartRateArray);
                    values.put("HeartRateResults", HeartRateArr_temp);
                } else {
                    HeartRateArr_temp = "".getBytes();
                    values.put("HeartRateResults", HeartRateArr_temp);
                }

                // locations stored as "lng,lat_lng,lat_..."
                if (mLongtitudeList != null && mLongtitudeList.size() > 0) {
                    // Each point is written longitude first as "lng,lat_", so two points give
                    // "113.1,22.5_113.2,22.6_"; updateStringtoLocation reads index 0 as longitude
                    // and index 1 as latitude.
                    StringBuffer sb = new StringBuffer("");
                    for (int i = 0; i < mLongtitudeList.size(); i++) {
                        sb.append(String.valueOf(mLongtitudeList.get(i)) + "," + String.valueOf(mLatitudeList.get(i)) + "_" );
                    }
                    locationTemp = sb.toString().getBytes();
                    values.put("locations", locationTemp);
                } else {
                    locationTemp = "".getBytes();
                    values.put("locations", locationTemp);
                }
                    

                // Timestamps use the same bracket-and-newline text as the heart rates; with none,
                // an empty byte array is stored.
                if (mResultHeartRateTimeArray != null && mResultHeartRateTimeArray.size() > 0) {
                    HeartRateArr_temp = convertArrayListLongToBLOB(mResultHeartRateTimeArray);
                    values.put("HeartRateTime", HeartRateArr_temp);
                } else {
                    HeartRateArr_temp = "".getBytes();
                    values.put("HeartRateTime", HeartRateArr_temp);
                }

                // Insert first, then request the upload, then the daily summary, so the upload
                // runs after the row exists.
                getContentResolver().insert(BraceletInfo.WorkoutHistory.CONTENT_URI, values);
                KiiCloudUtils.uploadToKiiCloud(getApplicationContext(), KiiCloudUploadService.UPLOAD_TYPE_WORKOUT);

                syncDataToDailySumaryTable();
        }

    }

    /**
     * Same encoding as SetHeartRateArrToBLOB for Long values: [1000, 2000] becomes
     * "[\n1000,\n2000\n]".
     */
    private byte[] convertArrayListLongToBLOB(ArrayList<Long> Arr) {
        byte[] HRArr_ByteArr = null;
        HRArr_ByteArr = Arr.toString().replace("[", "[\n").replace("]", "\n]").replace(" ", "\n").getBytes();
        return HRArr_ByteArr;
    }

    /**
     * Reverses convertArrayListLongToBLOB: "[\n1000,\n2000\n]" loses its brackets and is split on
     * ",\n" into 1000 and 2000. Null or empty input yields an empty list; a non-numeric element
     * makes Long.valueOf throw.
     */
    private ArrayList<Long> convertStringToArrayListLong(String strArr) {
        String[] mString = null;
        ArrayList<Long> mArrayList = new ArrayList<Long>();

        if (strArr != null && !strArr.isEmpty()) {
            String mtemp = strArr.replace("[\n", "").replace("\n]", "");
            mArrayList = new ArrayList<Long>();
            mString = mtemp.split(",\n");
            for (int i = 0; i < mString.length; i++) {
                mArrayList.add(Long.valueOf(mString[i]));
            }
        }
        return mArrayList;
    }

    /**
     * Loads one history row by exact time string and sets every summary field from it, then
     * decodes thresholds, samples, timestamps and route. With no matching row, the fields keep
     * their earlier values and the lists come out empty.
     */
    private  void getWorkoutData(String startTime) {
        Cursor mCursor = null;
        byte[] tmpHeartRate = null;
        byte[] tmpLocation = null;
        byte[] tmpHearteRateTime = null;
        final String selection = "time= ?";
        final String[] selectionArgs = {startTime};

        mCursor = getContentResolver().query(BraceletInfo.WorkoutHistory.CONTENT_URI,
                WORKOUT_HISTORY_PROJECTION, selection, selectionArgs, null);
        // Only the first row is read; every column is looked up by name through the projection
        // array, so the projection order decides which field each index feeds.
        if (mCursor != null && mCursor.moveToFirst()) {
            mStartTime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[0])));
            mAge = mCursor.getInt(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[1]));
            mContinueTime = mCursor.getLong(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[2]));
            mAverageHeartRate = mCursor.getInt(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[3]));
            mMaxHeartrate = mCursor.getInt(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[4]));
            mWarmUpTime = mCursor.getLong(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[5]));
            mHealthyHeartTime = mCursor.getLong(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[6]));
            mFitnessTime = mCursor.getLong(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[7]));
            mAerobicTime = mCursor.getLong(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[8]));
            mAnaerobicTime = mCursor.getLong(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[9]));
            mRedLineTime = mCursor.getLong(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[10]));
            tmpHeartRate = mCursor.getBlob(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[11]));
            tmpLocation = mCursor.getBlob(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[12]));
            mDistanceValue = mCursor.getFloat(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[13]));
            mMaxSpeedDistance = mCursor.getFloat(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[14]));
            mCalorieValue = mCursor.getInt(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[15]));
            mStaticHR = mCursor.getInt(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[16]));
            mWorkoutType = mCursor.getString(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[18]));
            Log.d("WorkoutResult", "readDB calories:" + mCalorieValue);
            tmpHearteRateTime = mCursor.getBlob(mCursor.getColumnIndex(WORKOUT_HISTORY_PROJECTION[19]));
        }
        if (mCursor != null) {
            mCursor.close();
        }
        // Thresholds are derived after the cursor read, because updateThrArrayList needs both mAge
        // and mStaticHR from the row.
        String tmpStr = tmpHeartRate != null ? new String(tmpHeartRate) : null;
        updateThrArrayList(mAge);
        updateStringToArrayListInteger(tmpStr);
        // Without a timestamp blob, the list cleared in onCreate stays in place, empty.
        if(tmpHearteRateTime != null) {
            tmpStr = new String(tmpHearteRateTime);
            mResultHeartRateTimeArray = convertStringToArrayListLong(tmpStr);
        }
        // Always called, even with a null blob, so both location lists are non-null afterwards for
        // calculateCenterPoint.
        updateStringtoLocation(tmpLocation != null ? new String(tmpLocation) : null);
    }

    /**
     * Decodes "[\n72,\n75\n]" into 72 and 75 and replaces mResultHeartRateArray with the new list.
     * Null or empty input gives an empty list; a non-numeric element makes Integer.valueOf throw.
     */
    private void updateStringToArrayListInteger(String strArr) {
        ArrayList<Integer> mArrayList = new ArrayList<Integer>();

        if (strArr != null && !strArr.isEmpty()) {
            String mtemp = strArr.replace("[\n", "").replace("\n]", "");
            String[] mString = mtemp.split(",\n");
            for (int i = 0; i < mString.length; i++) {
                mArrayList.add(Integer.valueOf(mString[i]));
            }
        }
        mResultHeartRateArray = mArrayList;
    }


    /**
     * Rebuilds both location lists from "lng,lat_" pairs; empty input leaves them empty but
     * non-null.
     */
    private void updateStringtoLocation(String locations) {
        mLatitudeList = new ArrayList<Double>();
        mLongtitudeList = new ArrayList<Double>();
        if(TextUtils.isEmpty(locations)) {
            return;
        }
        // String.split drops trailing empty strings, so the final "_" after the last pair does not
        // create an empty entry.
        String[] positions = locations.split("_");
        if(positions == null || positions.length == 0) {
            return;
        }
        for(int i = 0; i < positions.length; i++) {
            String[] latAndlogi = positions[i].split(",");
            // A pair missing either part is skipped, keeping both lists the same length; a part
            // that is not a number still makes Double.parseDouble throw.
            if(latAndlogi == null || (latAndlogi.length < 2)
                    || TextUtils.isEmpty(latAndlogi[0])
                    || TextUtils.isEmpty(latAndlogi[1])) {
                continue;
            }
            mLongtitudeList.add(Double.parseDouble(latAndlogi[0]));
            mLatitudeList.add(Double.parseDouble(latAndlogi[1]));
        }
    }

    // target heart rates from 55% to 105% of the heart rate reserve
    private void updateThrArrayList(int age) {
        // Builds six zone thresholds in ascending order, or an empty list when age is 0.
        ArrayList<Integer> thr = new ArrayList<Integer>();
        int bpm_rest = Utility.getSharedPreferenceValue(getApplication(), "default_bpm", 80);
        // The stored resting value, default 80, is used when mStaticHR is below 40 or the stored
        // value is above 110; otherwise mStaticHR is used. For example, mStaticHR 60 with default
        // 80 gives 60.
        int staticHR = (mStaticHR < 40 || bpm_rest > 110) ? bpm_rest : mStaticHR;
        if (age != 0) {
            // Maximum is 220 minus age and the reserve is the maximum minus the resting value;
            // each threshold is reserve * pre / 100 + resting, truncated.
            int mhr = 220 - age;
            int hrr = mhr - staticHR;
            // Age 30 and resting 60 give a maximum of 190 and a reserve of 130, so the loop over
            // 55, 65, 75, 85, 95 and 105 percent yields 131, 144, 157, 170, 183 and 196.
            for (int pre = 55; pre <= 105; pre = pre + 10) {
                int THR = (int) ((double) hrr * (pre / 100.0) + staticHR);
                thr.add(THR);
            }
            if (thr.size() > 0) {
                // The loop already produces rising values, so the sort only matters if that order
                // changes.
                Collections.sort(thr);
            }
        }
        mResultThrArray = thr;
    }

    /**
     * Copies every latitude and longitude pair into the Google and Baidu point lists and sets both
     * centre points to the mean position; with no points both centres stay null.
     */
    public void calculateCenterPoint() {
        if (mLatitudeList.size() > 0) {
            Log.d("WorkoutResult", "getResultGPS Location list");
            for (int i = 0; i < mLatitudeList.size(); i++) {
                Log.d("WorkoutResult", "latitude:" +String.valueOf(mLatitudeList.get(i)));
                Log.d("WorkoutResult", "longtitude:" +String.valueOf(mLongtitudeList.get(i)));
                mGooglePoinList.add(new com.google.android.gms.maps.model.LatLng(mLatitudeList.get(i), mLongtitudeList.get(i)));
                mBDPointList.add(new LatLng(mLatitudeList.get(i), mLongtitudeList.get(i)));
            }
        }
        // Mean of the coordinates: (22.0, 113.0) and (22.2, 113.4) give a centre of (22.1, 113.2).
        if (mGooglePoinList != null && mGooglePoinList.size() > 0) {
            double tempLat = 0;
            double tempLng = 0;
            for (int i = 0; i < mGooglePoinList.size(); i++) {
                tempLat += mGooglePoinList.get(i).latitude;
                tempLng += mGooglePoinList.get(i).longitude;
            }
            mCenterPoint = new com.google.android.gms.maps.model.LatLng(tempLat / mGooglePoinList.size(), tempLng / mGooglePoinList.size());
        }
        // Same average again, this time also stored as the Baidu centre used by initBaiduMapView
        // and initOverlay.
        if (mGooglePoinList != null && mGooglePoinList.size() > 0) {
            double tempLat = 0;
            double tempLng = 0;
            for (int i = 0; i < mGooglePoinList.size(); i++) {
                tempLat += mGooglePoinList.get(i).latitude;
                tempLng += mGooglePoinList.get(i).longitude;
            }
            mCenterPoint = new com.google.android.gms.maps.model.LatLng(tempLat / mGooglePoinList.size(), tempLng / mGooglePoinList.size());
            mBDCenterPoint = new LatLng(tempLat / mGooglePoinList.size(), tempLng / mGooglePoinList.size());
        }

    }
    /**
     * Puts a new Google MapFragment into map_container, replacing one that is already there; the
     * map itself is fetched in setUpGoogleMapIfNeeded during onResume.
     */
    public void initGoogleMapView() {
        MapFragment mMapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction();
        if(getFragmentManager().findFragmentById(R.id.map_container) != null) {
            fragmentTransaction.replace(R.id.map_container, mMapFragment);  
        } else {
            fragmentTransaction.add(R.id.map_container, mMapFragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * Creates the Baidu fragment already centred on mBDCenterPoint at zoom 15 with overlook -20
     * and without compass or zoom controls, then adds it to map_container or replaces the fragment
     * there.
     */
    public void initBaiduMapView() {
        MapStatus ms = new MapStatus.Builder().target(mBDCenterPoint).overlook(-20).zoom(15).build();
        BaiduMapOptions bo = new BaiduMapOptions().mapStatus(ms).compassEnabled(false).zoomControlsEnabled(false);
        com.baidu.mapapi.map.MapFragment map = com.baidu.mapapi.map.MapFragment.newInstance(bo);
        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction();
        if(getFragmentManager().findFragmentById(R.id.map_container) != null) {
            fragmentTransaction.replace(R.id.map_container, map);  
        } else {
            fragmentTransaction.add(R.id.map_container, map);
        }
        fragmentTransaction.commit();
    }

    /**
     * Draws the route as a red polyline of width 5 and fits the view to it; called from the Baidu
     * map's loaded callback.
     */
    public void initOverlay() {
        Log.d("BaseActivity", "initOverlay");
        // The polyline needs at least three points, the same minimum isGPSDataUnavailable uses to
        // decide whether the map is shown.
        if (mBDPointList.size() >= 3) {
            PolylineOptions polyline = new PolylineOptions().points(this.mBDPointList).width(5).color(0xFFFF0000);
            // Clears existing overlays before adding the route, so a repeated load does not draw
            // it twice.
            mBaiduMap.clear();
            mBaiduMap.addOverlay(polyline);
        }
 
        // First centres on the mean point, then replaces that status with bounds covering every
        // route point, so the whole route fits.
        if (mBDCenterPoint != null) {
            Log.d("BaseActivity", "newLatLngBounds point size: " + mBDPointList.size());
            MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(mBDCenterPoint);
            mBaiduMap.setMapStatus(msu);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : mBDPointList) {
                builder.include(point);
            }
            msu = MapStatusUpdateFactory.newLatLngBounds(builder.build());
            mBaiduMap.setMapStatus(msu);
        }
    }

    /**
     * Shows the layout matching the current orientation, then gets the map from the fragment added
     * in onCreate and sets up its loaded callback.
     */
    @Override
    protected void onResume() {
        Configuration configuration = getResources().getConfiguration();
        super.onResume();
        updateViewForOrientation(configuration);

        if(isGooglePlayServiceConnected){
            setUpGoogleMapIfNeeded();
        }else{
            setUpBaiduMapIfNeeded();
        }
    }

    private void updateViewForOrientation(Configuration config) {
        // A null configuration is treated as portrait.
        int orientation = config == null ? Configuration.ORIENTATION_PORTRAIT : config.orientation;
        // Landscape shows only the heart-rate line and landscape chart; any other orientation
        // shows the portrait layout with panels and map.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPortLayout.setVisibility(View.GONE);
            mLandLayout.setVisibility(View.VISIBLE);
        } else {
            mLandLayout.setVisibility(View.GONE);
            mPortLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the Google map once and, when it finishes loading, clears it, fits the camera to the
     * route and draws a red polyline. The fragment in map_container must be a Google MapFragment,
     * which holds while the service flag matches initGoogleMapView.
     */
    private void setUpGoogleMapIfNeeded() {
        if(mGoogleMap == null){
            mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_container)).getMap();
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                
                @Override
                public void onMapLoaded() {
                    // Does nothing without a centre point, which calculateCenterPoint leaves null
                    // when there are no GPS points.
                    if(mGoogleMap != null && mCenterPoint != null) {
                        mGoogleMap.clear();
                        com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
                        for (com.google.android.gms.maps.model.LatLng point : mGooglePoinList) {
                            builder.include(point);
                        }
                        // Bounds with 5 px padding; any exception from moving the camera is
                        // swallowed, so the polyline is still drawn.
                        try {
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 5));
                        } catch (Exception e) {

                        }
                        mGoogleMap.addPolyline(new com.google.android.gms.maps.model.PolylineOptions().addAll(mGooglePoinList).color(0xFFFF0000));
                    }
                }
            });
        }
    }

    /**
     * Gets the Baidu map from the fragment placed by initBaiduMapView and has initOverlay draw the
     * route when the map finishes loading; mBaiduMap also serves as the snapshot source in
     * onClick.
     */
    private void setUpBaiduMapIfNeeded() {
        Log.d("BaseActivity", "setUpBaiduMapIfNeeded");
        if(mBaiduMap == null){
            mBaiduMap = ((com.baidu.mapapi.map.MapFragment) getFragmentManager().findFragmentById(R.id.map_container)).getBaiduMap();
            mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    initOverlay();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // shutdown stops new submissions but lets an insert already queued or running finish.
        producerPool.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always saved as a history record, so after recreation onCreate reads the stored row by
        // start time instead of taking live data and inserting it again.
        outState.putBoolean("HistoryRecord", true);
        outState.putString("StartTime", String.valueOf(mStartTime));
        super.onSaveInstanceState(outState);
    }
    /**
     * Snapshot callbacks created in onCreate and passed to the active map's snapshot call in
     * onClick.
     */
    BaiduMap.SnapshotReadyCallback mBaiduSnapshotReadyCallback;
    GoogleMap.SnapshotReadyCallback mGoogleSnapshotReadyCallback;
}
