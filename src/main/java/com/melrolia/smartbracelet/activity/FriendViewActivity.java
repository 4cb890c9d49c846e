/*
 * Runs the team workout screen, which records the user's own heart rate, heart-rate zone, speed,
 * distance and route while showing live data from friends on a map, in a photo strip and in a
 * list. A one-second Timer posts a message to RecordingControlHandler on the main thread. Each
 * tick reads the latest ECG-derived heart rate, adds time to the current zone, refreshes speed and
 * duration in mMySelfRecord, sends that record to friends, and redraws the views and the map.
 * Friend data comes from the real-time service callbacks into mFriendRecords and mFriendStatus,
 * and mCurrentUserRecord chooses which record the large panel shows. Confirming the exit dialog
 * stops location updates and saves one history row and the daily summary on a single-thread
 * executor.
 */
package com.melrolia.smartbracelet.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.melrolia.cwtlib.ECGValueobject;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.entity.FriendRecord;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUploadService;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.kiicloud.RequestFriendsThread;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.CustLocation;
import com.melrolia.smartbracelet.util.LocationManager;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.PhotoLoader;
import com.melrolia.smartbracelet.util.SmartToast;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;
import com.melrolia.smartbracelet.view.MyTeamFoucsUserChangeListener;
import com.melrolia.smartbracelet.view.MyTeamPhotoLayout;
import com.melrolia.smartbracelet.workout.ColorResultView;
import com.melrolia.smartbracelet.workout.PagedView;
import com.melrolia.smartbracelet.workout.PagedViewIndicator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.fentanex.rt.lib.RTServiceApi;
import com.fentanex.rt.lib.RTServiceCallback;
import com.jallania.WMe2.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity behind the team workout screen; it owns all recording state in the fields below and is
 * also the service-connection listener, so BLE connect and disconnect reach doBLEConnect and
 * doBLEDisConnect.
 */
public class FriendViewActivity extends WorkoutBaseActivity implements View.OnClickListener,
        ServiceConnectActivity.OnServiceConnectedChangeListener {
    private static final String                              TAG                              =
                                                                                                  "FriendViewActivity";
    private boolean                                          DEBUG                            = false;
    private boolean                                          LIB_DEBUG                        =
                                                                                                  true;
    private static final String                              LIB_TAG                          = "FriendLib";

    static final int                                         MSG_UPDATE_TIME                  =
                                                                                                  808;
    /**
     * What the timer task posts once a second; RecordingControlHandler runs the whole per-tick
     * update when it receives this message.
     */
    private static final int                                 MSG_UPDATE_MYSELF_DATA           =
                                                                                                  809;

    private final static int                                 CURSOR_LOADER_MY_NAME            = 0;

    /**
     * Values of mConnectStatus, which picks the status icon colour only while the focused record
     * is the user's own.
     */
    private static final int                                 MYSELF_STATUS_CONNECTED          = 1;
    private static final int                                 MYSELF_STATUS_NOT_CONNECTED      = 2;
    private static final int                                 MYSELF_STATUS_CONNECTING         = 3;

    private ImageView                                        mStartButton;
    private ImageView                                        mStopButton;
    private TextView                                         mDetect;
    private TextView                                         mDetectingView;
    private RTServiceApi                                     mRTServiceApi;
    private RelativeLayout                                   mAllFriendsPanel;
    private ListView                                         mAllFriendsList;

    /**
     * Receives the friend name list (message 1000) from RequestFriendsThread on the main thread;
     * onDestroy sets it to null after clearing its queue.
     */
    private MyUIHandler                                      mUIHandler                       =
                                                                                                  new MyUIHandler();

    /**
     * True while the workout runs and false while paused; the location listener, the per-tick
     * updates and the map redraw all read it.
     */
    private boolean                                          mResume;

    private String                                           mName;
    private String                                           mUserNameLowerCase;
    private int                                              mGender;
    private int                                              mActualAge;
    int                                                      mWeight;
    int                                                      mWeightUnit;
    private int                                              mDefaultBMP;
    /**
     * ECG analysis singleton; updateBPMValue reads the workout heart rate from it.
     */
    private ECGValueobject                                   mEcgValueobject;
    /**
     * Last positive heart rate seen, starting at the default resting rate; it fills gaps in
     * mHeartRateArr when the current reading is -1 or 0.
     */
    private int                                              mLastValidHR;

    private MyTeamPhotoLayout                                mPhotoLayout;
    private PhotoLoader                                      mPhotoLoader;

    /**
     * Connection state to the real-time server as shown for the user's own record; the connect,
     * connecting and disconnect callbacks change it only while that record is focused.
     */
    private int                                              mConnectStatus                   =
                                                                                                  MYSELF_STATUS_NOT_CONNECTED;

    /**
     * Record the big panel shows; either mMySelfRecord or an entry of mFriendRecords, or null when
     * the photo strip reports no focused user.
     */
    private FriendRecord                                     mCurrentUserRecord;
    /**
     * The user's own live record, filled each tick and by location fixes, shown in list row 0 and
     * sent to friends.
     */
    private FriendRecord                                     mMySelfRecord                    =
                                                                                                  new FriendRecord();
    /**
     * Friend records keyed by friend name; created lazily by the friend callbacks or by the focus
     * listener.
     */
    private HashMap<String, FriendRecord>                    mFriendRecords;
    /**
     * Friend name to status string; only the value "online" turns a friend's status icon green.
     */
    private HashMap<String, String>                          mFriendStatus;
    /**
     * Friend names from RequestFriendsThread; their order sets list rows 1..n and their place in
     * the photo strip.
     */
    private ArrayList<String>                                mFriendNames;
    /**
     * Names passed to the photo strip: the user's lower-case name first, then the friends.
     */
    private ArrayList<String>                                mAllNames;

    private Animation                                        mFadeAnim;

    /** The real-time server; the setting (system property) wme.rt.server points it elsewhere. */
    private static final String                              SERVER_IP                        =
                                                                                                  System.getProperty("wme.rt.server", "https://realtime.example");

    /**
     * Ids for showDialog and onCreateDialog: the retry prompt after repeated connect failures and
     * the GPS settings prompt.
     */
    private static final int                                 DIALOG_CONNECT_FAIL              = 1;
    private static final int                                 DIALOG_OPEN_GPS                  = 2;
    private static final String                              BPM_DEFAULT_STRING               =
                                                                                                  "--";
    /**
     * Up to five automatic reconnects, each scheduled 10000 ms after a failed connect attempt.
     */
    private static final int                                 TRY_CONNECT_TIMES                = 5;
    private static final int                                 TRY_CONNECT_DELAY                =
                                                                                                  10000;

    private int                                              mAverageHeartRate;
    private ColorResultView                                  mColorResultView;

    boolean                                                  isGooglePlayServiceConnected     =
                                                                                                  false;

    /**
     * Current heart rate in bpm; -1 means no valid reading (no service, noisy data or BLE
     * disconnected).
     */
    private int                                              mBMPHeartrate                    = -1;

    private PagedView                                        mPagedView;
    private PagedViewIndicator                               mPagedViewIndicator;

    Resources                                                mResource;
    private ImageView                                        mStatusIcon;
    private TextView                                         mNoGpsLabel;
    /**
     * Six heart-rate zone boundaries from getTHR in ascending order; empty when the age is
     * unknown, which turns zone tracking off.
     */
    public final ArrayList<Integer>                          mThrArr                          =
                                                                                                  new ArrayList<Integer>();
    /**
     * Heart rate samples taken every RECORD_GAP ticks, with matching timestamps in
     * mHeartRateTimeArr; both are drawn by ColorResultView and saved as text blobs.
     */
    public final ArrayList<Integer>                          mHeartRateArr                    =
                                                                                                  new ArrayList<Integer>();
    public final ArrayList<Long>                             mHeartRateTimeArr                =
                                                                                                  new ArrayList<Long>();
    /**
     * Highest sampled heart rate; 0 until the first sample, and caculateCalories returns 0 while
     * this and the average are both 0.
     */
    private int                                              mMaxHeartrate                    = 0;
    /**
     * Tick counter from 0 to RECORD_GAP; when it reaches RECORD_GAP a heart rate sample is taken
     * and the counter restarts.
     */
    private int                                              mAddHeartRateTime                = 0;

    /**
     * Seconds credited to each zone; a run of ticks is added only when the zone changes, or at
     * save time for the last run.
     */
    private long                                             mWarmUpTime                      = 0L;
    private long                                             mHealthyHeartTime                = 0L;
    private long                                             mFitnessTime                     = 0L;
    private long                                             mAerobicTime                     = 0L;
    private long                                             mAnaerobicTime                   = 0L;
    private long                                             mRedLineTime                     = 0L;

    /**
     * Zone of the latest tick and the seconds spent in it so far without a change.
     */
    private int                                              mCurrentStatus;
    private long                                             mCurrentDuration;
    /**
     * Zone backgrounds and zone dots, indexed by the THRStatus values 0 to 5.
     */
    private int[]                                            BG_IDS                           = {
            R.drawable.z1_bg, R.drawable.z2_bg, R.drawable.z3_bg, R.drawable.z4_bg,
            R.drawable.z5_bg, R.drawable.z6_bg };
    private int[]                                            DOT_IDS                          = {
            R.drawable.z1_dot, R.drawable.z2_dot, R.drawable.z3_dot, R.drawable.z4_dot,
            R.drawable.z5_dot, R.drawable.z6_dot };

    /**
     * Ticks between heart rate samples; RECORD_GAP / 4 is the integer 1, the seconds added per
     * tick.
     */
    public static final int                                  RECORD_GAP                       = 4;

    /**
     * Zone numbers in ascending intensity; they index BG_IDS and DOT_IDS and travel to friends as
     * the hr_zone string.
     */
    private static final int                                 THRStatusWarmUp                  = 0;
    private static final int                                 THRStatusHealthyHeart            = 1;
    private static final int                                 THRStatusFitness                 = 2;
    private static final int                                 THRStatusAerobic                 = 3;
    private static final int                                 THRStatusAnaerobic               = 4;
    private static final int                                 THRStatusRedLine                 = 5;

    /**
     * Recording states; only the move to GOING from a state other than PAUSED restarts the workout
     * clock.
     */
    static final int                                         STATE_INIT                       =
                                                                                                  1429;
    static final int                                         STATE_GOING                      =
                                                                                                  1430;
    static final int                                         STATE_PAUSED                     =
                                                                                                  1431;
    static final int                                         STATE_STOP                       =
                                                                                                  1432;

    static final long                                        TIME_TO_UPDATE                   = 1000L;

    private String                                           mUnitType                        =
                                                                                                  "units_mu";
    private TextView                                         mSpeedText;
    private TextView                                         mRecordingTimerText;

    private String                                           mUnitString;

    /**
     * Main-thread handler that receives the timer ticks.
     */
    RecordingControlHandler                                  mRecordingControlHandler;

    int                                                      mRecordingState                  =
                                                                                                  STATE_INIT;

    private TextView                                         mNameText;

    private FoucsUserChangeListener                          mFoucsUserChangeListener         =
                                                                                                  new FoucsUserChangeListener();

    /**
     * Seconds recorded while running; grows by one per tick in updateTHRStatus and is the divisor
     * for speed.
     */
    long                                                     mRetainTime                      =
                                                                                                  0;
    /**
     * Distance in metres summed from GPS fixes, and speeds in metres per second (updateSpeed
     * converts to km/h).
     */
    private float                                            mWorkoutDistance;
    private float                                            mSpeedValue;
    private float                                            mMaxSpeedValue;
    private long                                             mStartWorkoutTime;
    private BLEService                                       mBLEService;

    GoogleMap                                                mGoogleMap;
    com.google.android.gms.maps.model.LatLng                 mCenterPoint;
    List<com.google.android.gms.maps.model.LatLng>           mGooglePoinList                  =
                                                                                                  new ArrayList<com.google.android.gms.maps.model.LatLng>();
    BaiduMap                                                 mBaiduMap;
    LatLng                                                   mBDCenterPoint;
    List<LatLng>                                             mBDPointList                     =
                                                                                                  new ArrayList<LatLng>();

    /**
     * The user's own GPS track in fix order; the three lists always grow together, so one index
     * addresses one fix.
     */
    public List<Double>                                      latitudeList                     =
                                                                                                  new ArrayList<Double>();
    public List<Double>                                      longtitudeList                   =
                                                                                                  new ArrayList<Double>();
    public List<Long>                                        timeList                         =
                                                                                                  new ArrayList<Long>();

    Long                                                     preDate                          =
                                                                                                  0L;
    /**
     * True until the first high-heart-rate alarm since the last BLE disconnect, so the first
     * reading above 166 alarms at once.
     */
    Boolean                                                  isFirstTime                      =
                                                                                                  true;
    /**
     * Counts ticks with heart rate above 166 since the last alarm; a new alarm goes out when it
     * reaches 30.
     */
    private int                                              mInterval                        =
                                                                                                  0;
    private int                                              mHRVZERO                         = 0;
    /**
     * Wall-clock start of location tracking; the first listener overload drops fixes timestamped
     * less than 3000 ms after it.
     */
    long                                                     startLocationMillis;

    private Timer                                            mTimer;
    private TimerTask                                        mTimerTask;
    private Handler                                          mHandler                         = null;

    private LocationManager                                  mLocationManager                 = null;
    private Runnable                                         mRunnable                        = null;
    /**
     * Set by the map's loaded callback; the camera is moved only after it turns true.
     */
    private boolean                                          mMapLoaded                       = false;
    /**
     * Positions of members drawn in the current map pass, rebuilt by drawMember and filled by
     * drawMemberLocation.
     */
    List<Double>                                             memberLatList;
    List<Double>                                             memberLonList;
    /**
     * Time of the last map redraw; 0 means none yet, so the first call draws at once.
     */
    long                                                     lastMapUpdateMillis              =
                                                                                                  0;
    /**
     * Background thread fetching the team's friend names; replaced on each request and torn down
     * in onDestroy.
     */
    RequestFriendsThread                                     mRequestFriends;
    private static final int                                 MAX_DISPLAY_HEART_RESULT_COUNT   =
                                                                                                  200;

    /**
     * Builds the screen and starts everything that runs for its lifetime: views, the profile
     * loader, the ECG state, the map fragment, the GPS manager and the one-second timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_view_activity_layout);

        mStatusIcon = (ImageView) findViewById(R.id.status_icon);

        mNameText = (TextView) findViewById(R.id.name);

        mAllFriendsPanel = (RelativeLayout) findViewById(R.id.all_friends_panel);
        mAllFriendsList = (ListView) findViewById(R.id.all_friends_list);

        mStartButton = (ImageView) findViewById(R.id.start_button);
        mStopButton = (ImageView) findViewById(R.id.stop_button);

        mDetect = (TextView) findViewById(R.id.detecting);
        mRecordingTimerText = (TextView) findViewById(R.id.duration_value);
        mDetectingView = (TextView) findViewById(R.id.bpm_value);
        mSpeedText = (TextView) findViewById(R.id.speed_value);
        mNoGpsLabel = (TextView) findViewById(R.id.no_gps_label);

        mPhotoLayout = (MyTeamPhotoLayout) findViewById(R.id.photoLayout);
        mPhotoLayout.setOnFoucsUserChangeListener(mFoucsUserChangeListener);
        mPhotoLoader = new PhotoLoader(this, R.drawable.icon_photo_default);
        mPhotoLayout.setPhotoLoader(mPhotoLoader);

        mAdapter = new FriendRecordAdapter();
        mAllFriendsList.setAdapter(mAdapter);

        // Photo loading pauses only during a fling and resumes when the list is touched or idle,
        // so photos are not decoded for rows that fly past.
        mAllFriendsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (mPhotoLoader != null) {
                        mPhotoLoader.resume();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    if (mPhotoLoader != null) {
                        mPhotoLoader.resume();
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    if (mPhotoLoader != null) {
                        mPhotoLoader.pause();
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }

        });

        // Speed unit label; if the preference holds neither "units_mu" nor "units_iu", mUnitString
        // stays null.
        String units = Utility.getSharedPreferenceValue(this, "key_units", "units_mu");
        mUnitType = units;

        if ("units_mu".equals(mUnitType)) {
            mUnitString = getString(R.string.speed_unit_mu);
        }
        else if ("units_iu".equals(mUnitType)) {
            mUnitString = getString(R.string.speed_unit_iu);
        }

        mFadeAnim = AnimationUtils.loadAnimation(FriendViewActivity.this, R.anim.heart_fade);
        // The profile query delivers the name, age and weight in onLoadFinished, which also
        // computes the zone boundaries and binds the real-time service.
        getLoaderManager().initLoader(CURSOR_LOADER_MY_NAME, null, mCursorLoader);

        // The team workout's ECG analysis starts afresh, as the recording screen's does.
        ECGValueobject.getInstance().finish();
        mEcgValueobject = ECGValueobject.getInstance();
        // A new workout starts with empty samples, boundaries and tracks, so nothing from an
        // earlier instance is saved with this one.
        mHeartRateArr.clear();
        mHeartRateTimeArr.clear();
        mThrArr.clear();
        latitudeList.clear();
        longtitudeList.clear();
        timeList.clear();
        mGooglePoinList.clear();
        mBDPointList.clear();

        // Default resting heart rate is 80 bpm unless the preference says otherwise; it is used in
        // the zone formula, as the first fallback sample and as staticHR in the history row.
        mDefaultBMP = Utility.getSharedPreferenceValue(this, "default_bpm", 80);
        mLastValidHR = mDefaultBMP;
        mResource = this.getApplication().getResources();
        mCurrentStatus = THRStatusWarmUp;
        mCurrentDuration = 0;

        mPagedView = (PagedView) findViewById(R.id.pagedview);
        mPagedViewIndicator = (PagedViewIndicator) findViewById(R.id.pagedview_indicator);
        // Keeps the page indicator and the paged view in step: a swipe selects the dot, and a dot
        // tap scrolls only when it names a different page.
        mPagedView.setPageSwitchListener(new PagedView.PageSwitchListener() {

            @Override
            public void switchPage(int page) {
                mPagedViewIndicator.select(page);
            }
        });
        mPagedViewIndicator.setChangePageCallback(new PagedViewIndicator.ChangePageCallback() {

            @Override
            public void changePage(int page) {
                if (mPagedView.getCurrentPageIndex() != page) {
                    mPagedView.scrollPage(page, true);
                }
            }
        });
        // The result chart sizes its text from the screen's pixel width and height.
        mColorResultView = (ColorResultView) findViewById(R.id.color_result_view);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mColorResultView.setTextSize(metrics.widthPixels, metrics.heightPixels);
        mColorResultView.setType(1);

        // The map choice sets isGooglePlayServiceConnected, which initGps reads next to pick the
        // location provider, so this order matters.
        initMapView();


        initGps();

        // The handler must exist before startTimer, because the first task runs with zero delay
        // and posts to it at once.
        mRecordingControlHandler = new RecordingControlHandler(this);

        startTimer();

    }

    /**
     * Starts a fresh RequestFriendsThread whose result arrives in MyUIHandler as message 1000;
     * without network it only shows a toast.
     */
    protected void requestFriendsList() {
        if (Utility.isNetworkAvailable(this)) {
            LogApp.Logi(TAG, "requestFriendsList");
            if (mRequestFriends != null) {
                // The handler is detached before the thread stops so a late result from the old
                // request is not delivered.
                mRequestFriends.setHandler(null);
                mRequestFriends.quitLooper();
                mRequestFriends.interrupt();
                mRequestFriends = null;
            }
            mRequestFriends = new RequestFriendsThread(this.getApplicationContext(), mUIHandler, RequestFriendsThread.TYPE_TEAM);
            mRequestFriends.start();

        } else {
            SmartToast.makeText(this, R.string.network_not_available,
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Zone boundaries from 55% to 105% of the heart rate reserve, in steps of 10%.
    public void getTHR() {
        int age = mActualAge;
        int RHR = mDefaultBMP;
        // With age 30 and resting rate 80: maximum 190, reserve 110, so the boundaries are 140,
        // 151, 162, 173, 184 and 195 (fractions truncated). With age 0 nothing is added and zones
        // stay off.
        if (age != 0) {
            int MHR = 220 - age;
            int HRR = MHR - RHR;
            for (int i = 55; i <= 105; i += 10) {
                double Intensity = (double) i / 100.0;
                int THR = (int) (Intensity * HRR + RHR);
                mThrArr.add(THR);
            }
            if (mThrArr.size() > 0)
                Collections.sort(mThrArr);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.all_friends:
            mAllFriendsPanel.setVisibility(View.VISIBLE);
            break;
        // One button toggles pause and resume; pausing keeps mRetainTime, and resuming from PAUSED
        // continues it, because setRecordingState restarts the clock only from other states.
        case R.id.start_button:
            if (mResume) {
                if (DEBUG)
                    Log.d(TAG, "Pause buttom");
                mStartButton.setImageResource(R.drawable.btn_resume_normal);
                setRecordingState(STATE_PAUSED);
                mResume = false;
            } else {
                if (DEBUG)
                    Log.d(TAG, "Resume buttom");
                mStartButton.setImageResource(R.drawable.btn_pause_normal);
                setRecordingState(STATE_GOING);
                mResume = true;
            }
            break;
        case R.id.stop_button:
            showExitDialog();
            break;
        case R.id.close_friends_panel_icon:
            mAllFriendsPanel.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Asks before leaving; "yes" stops location updates, queues the background save and finishes
     * the activity, while "no" only closes the dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setMessage(getString(R.string.my_team_message));

        build.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        build.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared first so any tick arriving before finish no longer counts time
                        // or sends data.
                        mResume = false;
                        FriendViewActivity.this.releaseLocation();
                        saveWorkoutData();
                        finish();
                    }
                });
        build.create().show();
    }

    /**
     * Uses a Google map when play services are available and a Baidu map otherwise; every later
     * map call checks the same flag.
     */
    public void initMapView() {
        isGooglePlayServiceConnected = LocationManager.isServicesConnected(this);
        if (isGooglePlayServiceConnected) {
            initGoogleMapView();
        } else {
            initBaiduMapView();
        }
    }

    /**
     * Adds the map fragment to map_container; the GoogleMap itself is fetched later in
     * setUpGoogleMapIfNeeded.
     */
    public void initGoogleMapView() {

        MapFragment mMapFragment = MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_container, mMapFragment);

        fragmentTransaction.commit();

    }

    /**
     * Creates the Baidu map fragment with overlook -20, zoom 15 and no compass or zoom controls;
     * setUpBaiduMapIfNeeded later sets zoom 18.
     */
    public void initBaiduMapView() {

        MapStatus mapStatus = new MapStatus.Builder().overlook(-20).zoom(15).build();

        BaiduMapOptions option = new BaiduMapOptions().mapStatus(mapStatus)
                .compassEnabled(false)
                .zoomControlsEnabled(false);

        com.baidu.mapapi.map.MapFragment mMapFragment = com.baidu.mapapi.map.MapFragment
                .newInstance(option);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_container, mMapFragment);

        fragmentTransaction.commit();
    }

    /**
     * Restarts the fade animation, starts recording and location on the first resume only (state
     * still INIT), then makes sure the map object exists and redraws.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startLayoutAnimation();

        // Later resumes find the state past INIT, so they neither reset the clock nor clear the
        // GPS track.
        if (mRecordingState == STATE_INIT) {
            mResume = true;
            if (DEBUG)
                Log.d(TAG, "onResume start location");

            setRecordingState(STATE_GOING);
            startLocation();
        }
        resumeMapView();
    }

    /**
     * Only the fade animation stops here; the timer, location updates and recording keep running
     * in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopLayoutAnimation();
    }

    /**
     * Fetches the map object if needed and then redraws through updateMapView, which still applies
     * its five-second throttle.
     */
    public void resumeMapView() {

        if (isGooglePlayServiceConnected) {
            setUpGoogleMapIfNeeded();
        } else {
            setUpBaiduMapIfNeeded();
        }
        updateMapView(mResume);
    }

    /**
     * Fetched once from the fragment added in initGoogleMapView; the loaded callback enables
     * camera moves.
     */
    private void setUpGoogleMapIfNeeded() {
        if (mGoogleMap == null) {
            mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_container))
                    .getMap();

            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {
                    mMapLoaded = true;
                }
            });

        }
    }

    /**
     * Same as the Google case, and the map is zoomed to 18 on first fetch.
     */
    private void setUpBaiduMapIfNeeded() {
        if (mBaiduMap == null) {
            mBaiduMap = ((com.baidu.mapapi.map.MapFragment) getFragmentManager().findFragmentById(
                    R.id.map_container)).getBaiduMap();
            MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
            mBaiduMap.setMapStatus(u);
            mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {
                    mMapLoaded = true;
                }
            });

        }
    }

    /**
     * Creates the location manager for the map type in use, asks the user to enable GPS if it is
     * off, and prepares the listener that extends the user's track and distance.
     */
    public void initGps() {
        if (isGooglePlayServiceConnected) {
            mLocationManager = new LocationManager(this, 257);
        } else {
            mLocationManager = new LocationManager(this, 256);
        }
        // The GPS prompt opens location settings; recording starts regardless of the answer.
        if (!mLocationManager.checkGPSEnable()) {
            showDialog(DIALOG_OPEN_GPS);

        }
        mHandler = new Handler();
        // A one-shot location request, posted 1000 ms after startLocation.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mLocationManager.requestLocation();
            }
        };
        // Each fix, while running, extends distance and speed, appends to the track lists and
        // moves mMySelfRecord's position; while paused, fixes are ignored.
        mLocationListener = new LocationManager.LocationManagerListener() {
            // Set while paused, so the first fix after resuming is stored but no distance is added
            // across the paused gap.
            boolean mIsPaused = false;

            @Override
            public void singleLocation(double latitude, double longitude, float speed, long time) {
                // Drops fixes from the first three seconds after startLocation.
                if (time >= startLocationMillis + 3000) {
                    if (!mResume) {
                        mIsPaused = true;
                    } else {
                        int index = latitudeList.size();
                        float algoSpeed = 0.0f;
                        // Distance needs at least two stored fixes and no pause just before; the
                        // step is measured from the last stored fix.
                        if (index >= 2 && !mIsPaused) {
                            mNoGpsLabel.setVisibility(View.INVISIBLE);
                            float dis = getDistance(latitudeList.get(index - 1).doubleValue(),
                                    longtitudeList.get(index - 1).doubleValue(), latitude,
                                    longitude);
                            long timeSuc = time - timeList.get(index - 1).longValue();
                            mWorkoutDistance += getDistance(latitudeList.get(index - 1)
                                    .doubleValue(),
                                    longtitudeList.get(index - 1).doubleValue(), latitude,
                                    longitude);
                            // Speed is distance over running seconds, computed only after more
                            // than 3 seconds and four stored fixes: 500 m after 100 s gives 5 m/s.
                            if (mRetainTime > 3 && index >= 4) {
                                algoSpeed = mWorkoutDistance / mRetainTime;
                                if (algoSpeed <= 100) {
                                    mSpeedValue = mWorkoutDistance / mRetainTime;
                                    mMaxSpeedValue = Math.max(mSpeedValue, mMaxSpeedValue);
                                }
                            }
                        }
                        // A computed speed above 100 m/s rejects the fix: it is neither stored in
                        // the track nor copied to the user's record.
                        if (algoSpeed <= 100) {
                            latitudeList.add(latitude);
                            longtitudeList.add(longitude);
                            timeList.add(time);
                        }
                        // updateLatLng is called after both coordinates are set, so the record's
                        // derived position stays consistent.
                        if (mMySelfRecord != null && algoSpeed <= 100) {
                            mMySelfRecord.setLat(String.valueOf(latitude));
                            mMySelfRecord.setLon(String.valueOf(longitude));
                            mMySelfRecord.updateLatLng();
                        }
                        mIsPaused = false;
                    }
                }
            }

            @Override
            public void singleLocation(CustLocation loc) {
                if (!mResume) {
                    mIsPaused = true;
                } else {
                    int index = latitudeList.size();
                    if (index >= 2 && !mIsPaused) {
                        mNoGpsLabel.setVisibility(View.INVISIBLE);
                        mWorkoutDistance += getDistance(latitudeList.get(index - 1).doubleValue(),
                                longtitudeList.get(index - 1).doubleValue(), loc.getLatitude(),
                                loc.getLongitude());
                        mSpeedValue = mWorkoutDistance / mRetainTime;
                        mMaxSpeedValue = Math.max(mSpeedValue, mMaxSpeedValue);

                    }
                    latitudeList.add(loc.getLatitude());
                    longtitudeList.add(loc.getLongitude());
                    timeList.add(loc.getTime());
                    if (mMySelfRecord != null) {
                        mMySelfRecord.setLat(String.valueOf(loc.getLatitude()));
                        mMySelfRecord.setLon(String.valueOf(loc.getLongitude()));
                        mMySelfRecord.updateLatLng();
                    }
                    mIsPaused = false;
                }
            }
        };
    }

    LocationManager.LocationManagerListener mLocationListener;

    /**
     * Great-circle distance in metres from Location.distanceBetween; only the first result slot,
     * the distance, is used.
     */
    public float getDistance(double startLatitude, double startLongtitude, double endLatitude,
            double endLongtide) {
        float results[] = new float[1];
        Location.distanceBetween(startLatitude, startLongtitude, endLatitude, endLongtide, results);
        return results[0];
    }

    /**
     * Starts location updates and paging; it needs initGps to have run, otherwise nothing happens.
     */
    private void startLocation() {
        if (mLocationManager != null && mHandler != null && mRunnable != null) {

            // The start time is taken before the listener is registered, so the three-second
            // filter covers the earliest fixes.
            startLocationMillis = System.currentTimeMillis();
            mLocationManager.registerListener(mLocationListener);
            mLocationManager.start();
            mHandler.postDelayed(mRunnable, 1000);
            // The track restarts empty with this recording, so distance is measured only from
            // fixes collected after this point.
            latitudeList.clear();
            longtitudeList.clear();
            timeList.clear();
            mPagedView.setScrollable(true);
            mPagedViewIndicator.setVisibility(View.VISIBLE);
            mPagedViewIndicator.select(0);

        }
    }

    /**
     * Stops fixes and removes the pending one-shot request; it is called from the exit dialog and
     * again in onDestroy.
     */
    private void releaseLocation() {
        if (mLocationManager != null) {
            mLocationManager.unRegisterListener();
            mHandler.removeCallbacks(mRunnable);
            mLocationManager.stop();
        }
    }

    /**
     * Moving to GOING from INIT or STOP restarts the clock and stores the last valid heart rate as
     * the first sample, so the chart starts with a point at the workout start.
     */
    private void setRecordingState(int state) {
        if ((state == STATE_GOING) && (mRecordingState != STATE_PAUSED)) {
            if (DEBUG)
                Log.d(TAG, "START Retain time = 0");
            mRetainTime = 0;
            mStartWorkoutTime = System.currentTimeMillis();
            mHeartRateArr.add(mLastValidHR);
            mHeartRateTimeArr.add(mStartWorkoutTime);
        }
        mRecordingState = state;
    }

    /**
     * Copies the running seconds into the user's record as a string while running; the list, the
     * panel and the friends read it from there.
     */
    public void updateRecordingTime() {

        if (mResume) {
            if (DEBUG)
                Log.d(TAG, "updateRecordingTime");

            if (mMySelfRecord != null) {
                mMySelfRecord.setDuration(String.valueOf(mRetainTime));
            }
        }
    }

    /**
     * Seconds to h:mm:ss text, e.g. 3725 gives 1 h, 2 min, 5 s and the string "01:02:05"; a value
     * of 100 hours or more keeps all its digits.
     */
    private String formatRecordingTimeText(long time) {
        long hour = time / 3600L;
        long minute = (time % 3600L) / 60L;
        long second = time % 60L;
        return new StringBuilder(timeToString(hour)).append(":").append(timeToString(minute))
                .append(":").append(timeToString(second)).toString();
    }

    /**
     * Adds a leading zero below 10, so 7 becomes "07" and 12 stays "12".
     */
    private String timeToString(long time) {
        String text = String.valueOf(time);
        if (time < 10) {
            text = new StringBuilder(String.valueOf(0)).append(text).toString();
        }
        return text;
    }

    /**
     * Replaces any running timer with a new one; its task runs on the Timer thread, so it only
     * posts a message and all work happens on the main thread.
     */
    private void startTimer() {
        stopTimer();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {

                mRecordingControlHandler.sendEmptyMessage(MSG_UPDATE_MYSELF_DATA);
            }

        };
        // First tick at once, then one every 1000 ms; mRetainTime counts these ticks as seconds.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
    }

    /**
     * Cancels both the timer and the task; safe to call when neither exists.
     */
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
     * Redraws all members (friends plus the user) at most once every 5000 ms while running:
     * overlays are cleared, then each member's route and marker are drawn.
     */
    public void updateMapView(boolean isGoing) {

        if (isGoing) {
            // Ticks come every second, so this check skips four out of five redraws; for example a
            // call 3000 ms after the last redraw returns without drawing.
            if (lastMapUpdateMillis <= 0 || System.currentTimeMillis() - lastMapUpdateMillis >= 5000) {
                lastMapUpdateMillis = System.currentTimeMillis();
                List<FriendRecord> records = new ArrayList<FriendRecord>();
                if (mFriendRecords != null) {
                    for (Map.Entry<String, FriendRecord> entry : mFriendRecords.entrySet()) {
                        if (entry.getValue() != null) {
                            records.add(entry.getValue());
                        }
                    }
                }
                if (mMySelfRecord != null) {
                    records.add(mMySelfRecord);
                }
                clearMapOverlays();
                if (records.size() > 0) {
                    drawMember(records);
                }
            }
        }
    }

    /**
     * Removes all routes and markers from whichever map is in use before the next pass.
     */
    public void clearMapOverlays() {
        if (isGooglePlayServiceConnected) {
            if (mGoogleMap != null) {
                mGoogleMap.clear();
            }
        } else {
            if (mBaiduMap != null) {
                mBaiduMap.clear();
            }
        }
    }

    /**
     * Draws each member's route as a polyline in the member's colour, then its marker, collecting
     * drawn positions in memberLatList and memberLonList before the camera is moved.
     */
    public void drawMember(List<FriendRecord> records) {
        if (records != null && records.size() > 0) {
            if (DEBUG)
                Log.d(TAG, "number:" + records.size());
            memberLatList = new ArrayList<Double>();
            memberLonList = new ArrayList<Double>();

            for (FriendRecord member : records) {

                // The shared point lists are refilled for every member, so each polyline holds
                // only that member's points.
                prepareGeoPoint(member);
                int lineColor = member.getColor();
                if (DEBUG)
                    Log.d(TAG, "lineColor:" + lineColor);
                if (isGooglePlayServiceConnected) {
                    // A Google route needs more than three points; a Baidu route needs at least
                    // three.
                    if (mGoogleMap != null && mGooglePoinList.size() > 3) {
                        if (DEBUG)
                            Log.d(TAG, "mGoogleMap.addPolyline");
                        mGoogleMap.addPolyline(new PolylineOptions()
                                .addAll(mGooglePoinList)
                                .color(lineColor));
                    }
                } else {
                    if (mBaiduMap != null && mBDPointList.size() >= 3) {
                        if (DEBUG)
                            Log.d(TAG, "mBaiduMap.addOverlay");
                        OverlayOptions ooPolyline = new com.baidu.mapapi.map.PolylineOptions()
                                .points(mBDPointList)
                                .width(5)
                                .color(lineColor);
                        mBaiduMap.addOverlay(ooPolyline);
                    }
                }
                // Members without coordinates, with unparsable ones or with 0,0 get no marker and
                // add nothing to the position lists.
                drawMemberLocation(member);
            }

            // Center on the average position of all members shown.
            if (memberLatList.size() > 0 && memberLonList.size() > 0) {
                double tempLat = 0;
                double tempLon = 0;
                for (int i = 0; i < memberLatList.size(); i++) {
                    tempLat += memberLatList.get(i);
                    tempLon += memberLonList.get(i);
                }
                tempLat = tempLat / memberLatList.size();
                tempLon = tempLon / memberLonList.size();
                moveMaptoCenterPoint(tempLat, tempLon);
            }
        }
    }

    /**
     * Adds a marker built from the member's photo on the pin image at the member's coordinates,
     * and records the position for the centre calculation.
     */
    public void drawMemberLocation(FriendRecord member) {
        if (DEBUG)
            Log.d(TAG, "drawMemberLocation:" + member.toString());
        if (TextUtils.isEmpty(member.getLat()) || TextUtils.isEmpty(member.getLon())) {
            return;
        }
        double curLat = 0;
        double curLon = 0;
        try {
            curLat = Double.parseDouble(member.getLat());
            curLon = Double.parseDouble(member.getLon());
            // 0,0 is the record's empty position, so it is neither drawn nor counted.
            if (curLat == 0 && curLon == 0) {
                return;
            }
            memberLatList.add(Double.valueOf(curLat));
            memberLonList.add(Double.valueOf(curLon));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        // The icon is null when the member has no name or an image could not be decoded; then only
        // the position is recorded.
        Bitmap currentIcon = getLocationBitmap(member);
        if (currentIcon != null) {
            if (isGooglePlayServiceConnected) {
                if (mGoogleMap != null) {
                    com.google.android.gms.maps.model.LatLng currentLocation = new com.google.android.gms.maps.model.LatLng(
                            curLat,
                            curLon);

                    BitmapDescriptor currentLocationBitmap = BitmapDescriptorFactory
                            .fromBitmap(currentIcon);
                    // The bitmap is recycled right after the descriptor is made from it and is not
                    // used again in this pass.
                    currentIcon.recycle();

                    MarkerOptions replyMarkerOption = new MarkerOptions()
                            .position(currentLocation).icon(currentLocationBitmap);
                    mGoogleMap.addMarker(replyMarkerOption);
                }
            } else {
                if (mBaiduMap != null) {
                    LatLng currentLocation = new LatLng(Double.parseDouble(member.getLat()),
                            Double.parseDouble(member.getLon()));

                    com.baidu.mapapi.map.BitmapDescriptor currentLocationBitmap = com.baidu.mapapi.map.BitmapDescriptorFactory
                            .fromBitmap(currentIcon);
                    currentIcon.recycle();
                    com.baidu.mapapi.map.OverlayOptions opt = new com.baidu.mapapi.map.MarkerOptions()
                            .position(currentLocation).icon(currentLocationBitmap);
                    mBaiduMap.addOverlay(opt);
                }
            }
        }
    }

    /**
     * Moves the camera to the focused record's coordinates at zoom 18, only once the map has
     * loaded; it returns early if there is no focused record, its coordinates are empty or
     * unparsable, or they are 0,0.
     */
    public void moveMaptoCenterPoint(double lat, double lon) {

        if (DEBUG)
            Log.d(TAG, "moveMaptoCenterPoint:" + "latitude=" + lat + ",longitude=" + lon);
        if (mCurrentUserRecord == null || TextUtils.isEmpty(mCurrentUserRecord.getLat())
                || TextUtils.isEmpty(mCurrentUserRecord.getLon())) {
            return;
        }
        double curLat = 0;
        double curLon = 0;
        try {
            curLat = Double.parseDouble(mCurrentUserRecord.getLat());
            curLon = Double.parseDouble(mCurrentUserRecord.getLon());
            if (curLat == 0 && curLon == 0) {
                return;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        if (isGooglePlayServiceConnected) {
            if (mGoogleMap != null && mMapLoaded) {
                mCenterPoint = new com.google.android.gms.maps.model.LatLng(curLat, curLon);
                // Target at zoom 18, tilted 30 degrees, bearing 0.
                mGoogleMap.moveCamera(CameraUpdateFactory
                        .newCameraPosition(new CameraPosition(mCenterPoint, 18, 30, 0)));
            }
        } else {
            if (mBaiduMap != null && mMapLoaded) {
                mBDCenterPoint = new LatLng(curLat, curLon);
                MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
                mBaiduMap.setMapStatus(u);
                u = MapStatusUpdateFactory.newLatLng(mBDCenterPoint);
                mBaiduMap.setMapStatus(u);
            }
        }

    }

    // Runs once per timer tick; accumulates the time spent in each heart rate zone.
    private void updateTHRStatus(boolean isGoing) {
        if (DEBUG)
            Log.d(TAG, "updateTHRStatus");
        // Runs only while recording; when paused nothing is counted, not even the alarm ticks.
        if (isGoing) {

            // RECORD_GAP / 4 is 1, so each one-second tick adds one running second.
            mRetainTime += RECORD_GAP / 4;
            // Above 166 bpm an alarm command goes to BLEService: at once on the first such tick
            // since a BLE disconnect, then after every 30 further ticks above 166 (ticks at or
            // below 166 do not reset the count).
            if (mBMPHeartrate > 166) {
                mInterval++;
                if (isFirstTime || mInterval == 30) {
                    Intent intent = new Intent();
                    intent.setAction("com.melrolia.smartbracelet.COMMAND_ACTION");
                    intent.putExtra("COMMAND_EXTRA", "CMD_EXTRA_HRV_ALARM");
                    intent.setClass(this, BLEService.class);
                    startService(intent);
                    isFirstTime = false;
                    mInterval = 0;
                }
            }

            // Every fourth tick a sample is taken and the chart redrawn, so samples are about four
            // seconds apart.
            mAddHeartRateTime++;
            if (mAddHeartRateTime == RECORD_GAP) {
                updateHeartRateArray();
                updateColorResultView();
                mAddHeartRateTime = 0;
            }

            // A reading below the first boundary, including -1, leaves status 0 (warm-up).
            int status = 0;
            // Zones need all six boundaries; with an unknown age the list is empty and no zone
            // time or hr_zone is recorded.
            if (mThrArr.size() >= 6) {
                mResource = getResources();

                // Half-open ranges on the sorted boundaries; with 140, 151, 162, 173, 184, 195, a
                // reading of 155 is Fitness and anything from 184 upward is RedLine.
                if (mBMPHeartrate >= mThrArr.get(0) && mBMPHeartrate < mThrArr.get(1)) {
                    status = THRStatusHealthyHeart;

                } else if (mBMPHeartrate >= mThrArr.get(1) && mBMPHeartrate < mThrArr.get(2)) {
                    status = THRStatusFitness;

                } else if (mBMPHeartrate >= mThrArr.get(2) && mBMPHeartrate < mThrArr.get(3)) {
                    status = THRStatusAerobic;

                }

                else if (mBMPHeartrate >= mThrArr.get(3) && mBMPHeartrate < mThrArr.get(4)) {
                    status = THRStatusAnaerobic;

                }

                else if (mBMPHeartrate >= mThrArr.get(4) && mBMPHeartrate < mThrArr.get(5)) {
                    status = THRStatusRedLine;
                }

                else if (mBMPHeartrate >= mThrArr.get(5)) {
                    status = THRStatusRedLine;

                }

                // The same zone extends the current run by one second; a change credits the whole
                // run to the old zone and starts the new run at one second.
                if (mCurrentStatus == status) {
                    mCurrentDuration += RECORD_GAP / 4;
                } else {
                    // Example: 40 ticks in Fitness, then one in Aerobic, adds 40 to mFitnessTime
                    // and sets mCurrentDuration to 1 for Aerobic.
                    switch (mCurrentStatus) {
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
                    case THRStatusWarmUp:
                        mWarmUpTime += mCurrentDuration;
                        break;
                    }
                    mCurrentDuration = RECORD_GAP / 4;
                }
                mCurrentStatus = status;

                // The zone number travels to the list row, the panel's label and the friends as a
                // string.
                if (mMySelfRecord != null) {
                    mMySelfRecord.setHr_zone(String.valueOf(mCurrentStatus));
                }
            }
        }
    }

    /**
     * Stores one sample only while BLE is connected, using mLastValidHR when there is no current
     * reading, and keeps the maximum.
     */
    private void updateHeartRateArray() {
        if (isBaseBLEConnected()) {
            int heartRateValue = mBMPHeartrate;
            if (heartRateValue <= 0) {
                heartRateValue = mLastValidHR;
            }
            mHeartRateArr.add(heartRateValue);
            mHeartRateTimeArr.add(System.currentTimeMillis());

            if (heartRateValue > mMaxHeartrate || mMaxHeartrate == 0) {
                mMaxHeartrate = heartRateValue;
            }
        }
    }

    /**
     * Integer average over at most the last 200 samples; for example 250 samples average indices
     * 50 to 249, and an empty list gives 0.
     */
    private int getAvgHeartRate() {
        float averageHeartrate = 0;
        if (mHeartRateArr.size() != 0) {
            int i = 0;
            int j = 0;
            if (mHeartRateArr.size() >= MAX_DISPLAY_HEART_RESULT_COUNT) {
                i = mHeartRateArr.size() - MAX_DISPLAY_HEART_RESULT_COUNT;
                j = mHeartRateArr.size();
            } else {
                i = 0;
                j = mHeartRateArr.size();
            }
            int count = 0;
            int counter = 0;
            while (i < j) {
                counter += mHeartRateArr.get(i);
                count++;
                i++;
            }
            averageHeartrate = (float) counter / count;
        } else {
            return 0;
        }

        return (int) averageHeartrate;
    }

    /**
     * Stops the tick source first and drops queued ticks so no update runs during teardown, then
     * stops ECG streaming, the UI handler, the real-time link, the photo loader, the friend thread
     * and location.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer first, then pending messages, otherwise a tick posted between the two would still
        // run.
        stopTimer();
        mRecordingControlHandler.removeMessages(MSG_UPDATE_MYSELF_DATA);
        mBLEService = getBLEService();
        if (mBLEService != null) {
            mBLEService.NotifyECGStart(false);
        }
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            mUIHandler = null;
        }
        // shutdown lets an already queued save task finish; it only refuses new tasks.
        if (producerPool != null) {
            producerPool.shutdown();
        }
        // Stops receiving friend data and removes the callback before disconnecting, so no
        // callbacks reach a destroyed screen.
        if (mRTServiceApi != null) {
            mRTServiceApi.stopReceiveFriendsData();
            mRTServiceApi.removeCallback();
            mRTServiceApi.disconnect();
            mRTServiceApi.unbindService();
        }

        if (mPhotoLoader != null) {
            mPhotoLoader.destroy();
        }
        if (mRequestFriends != null) {
            mRequestFriends.setHandler(null);
            mRequestFriends.quitLooper();
            mRequestFriends.interrupt();
            mRequestFriends = null;
        }
        releaseLocation();
    }

    /**
     * The BLE service connection triggers the same setup as an explicit connect.
     */
    @Override
    public void onServiceConnected() {
        LogApp.Logd(TAG, "onServiceConnected");
        doBLEConnect();
    }

    /**
     * After the base class connects, selects ECG type 1 and starts ECG notification with parameter
     * 75 on the service.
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

    /**
     * Refreshes mBMPHeartrate from the ECG analysis each tick; noisy data or a BLE disconnect sets
     * it to -1, and positive values update mLastValidHR and mark that a first reading arrived.
     */
    private void updateBPMValue() {
        if (mBLEService == null) {
            Log.d(TAG, "mBLEService is null; maybe unconnected but still receive message because of delaying");
        } else {
            if (mEcgValueobject != null) {
                // The service's noise flag decides whether the ECG analysis value is used at all.
                boolean isNoiseData = mBLEService.isNoiseData();
                if (!isNoiseData) {
                    mBMPHeartrate = mEcgValueobject.getWorkoutRate();
                    if (mBMPHeartrate > 0) {
                        mGetFirstBPM = true;
                    }
                } else {
                    mBMPHeartrate = -1;
                }
            }
            // A disconnect overrides any value read above, so a stale rate is never shown as
            // current.
            if (!isBaseBLEConnected()) {
                mBMPHeartrate = -1;
            }

            // Only positive readings become the fallback used for samples.
            if (mBMPHeartrate > 0) {
                mLastValidHR = mBMPHeartrate;
            }

            // The user's record carries "-1" when there is no reading; formatBPMLable shows that
            // as "--".
            if (mMySelfRecord != null) {
                mMySelfRecord.setBpm(String.valueOf(mBMPHeartrate));
            }
        }

    }

    /**
     * Passes the sample lists to the chart and asks for a redraw from any thread via
     * postInvalidate.
     */
    public void updateColorResultView() {
        if (mHeartRateArr != null && mHeartRateArr.size() > 0)
            mColorResultView.setHeartRateArr(mHeartRateArr, mHeartRateTimeArr);
        mColorResultView.postInvalidate();
    }

    /**
     * Converts the stored speed from m/s to km/h (factor 3.6) and stores it in the user's record
     * as text, e.g. 5 m/s becomes 18 km/h.
     */
    private void updateSpeed(boolean isGoing) {
        if (isGoing) {
            if (DEBUG)
                Log.d(TAG, "Update speed:" + mSpeedValue);

            if (DEBUG)
                Log.d(TAG, "Update distance:" + mWorkoutDistance);

            String strSpeed = Utility.formatString1(mSpeedValue * 3.6f);

            if (mMySelfRecord != null) {
                mMySelfRecord.setSpeed(strSpeed);
            }
        }
    }

    /**
     * Single-thread executor created by saveWorkoutData; null until the user confirms exit.
     */
    ThreadPoolExecutor producerPool;
    /**
     * Loads the user profile once from BraceletInfo.Profile; onLoadFinished turns it into age,
     * weight, zone boundaries, the user's photo and name, and then starts the friend and real-time
     * setup.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            CursorLoader l = null;
            switch (id) {
            case CURSOR_LOADER_MY_NAME:
                l = new CursorLoader(FriendViewActivity.this, BraceletInfo.Profile.CONTENT_URI,
                        null,
                        null, null, null);
                break;
            }
            return l;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            LogApp.Logd(TAG, "onLoadFinished");
            switch (loader.getId()) {
            case CURSOR_LOADER_MY_NAME:
                if (cursor != null && cursor.moveToFirst()) {
                    int index = -1;
                    if (mMySelfRecord == null) {
                        mMySelfRecord = new FriendRecord();
                    }
                    mName = cursor.getString(cursor.getColumnIndex("name"));
                    mUserNameLowerCase = mName.toLowerCase();
                    mGender = cursor.getInt(cursor.getColumnIndex("gender"));
                    String birthday = cursor.getString(cursor
                            .getColumnIndex("birthday"));
                    // A birthday giving no positive age sets age 0, which leaves the zone
                    // boundaries empty.
                    mActualAge = Utility.getAge(birthday);
                    mActualAge = (mActualAge > 0) ? mActualAge : 0;
                    mWeight = cursor.getInt(cursor.getColumnIndex("weight"));
                    mWeightUnit = cursor
                            .getInt(cursor.getColumnIndex("weight_unit"));
                    index = cursor.getColumnIndex("image");
                    String filepath = cursor.getString(index);

                    // Boundaries must exist before ColorResultView receives them. A reload
                    // replaces them.
                    mThrArr.clear();
                    getTHR();
                    if (mThrArr != null && mThrArr.size() > 0) {
                        mColorResultView.setThrData(mThrArr);
                    }
                    // The user's photo is stored under the lower-case name, the same key the photo
                    // strip, the list and the map markers look up.
                    if (!TextUtils.isEmpty(filepath)) {
                        Bitmap photo = Utility.decodePhoto(filepath);
                        if (photo != null) {
                            BraceletApplication.getInstance();
                            mPhotoLoader.putPhoto(mUserNameLowerCase, photo);
                            if (mPhotoLayout != null) {
                                mPhotoLayout.invalidate();
                            }
                        }
                    }

                    mMySelfRecord.setName(mUserNameLowerCase);
                    updatePhotoLayout();
                    // The user's own record is focused at first.
                    mCurrentUserRecord = mMySelfRecord;

                    // The name must be known before this, because the real-time connect sends
                    // mUserNameLowerCase.
                    requestFriendsList();

                    // Binds only once; a later reload of the profile does not create a second
                    // service binding.
                    if (mRTServiceApi == null) {
                        bindRTService();
                    }
                }
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Background save job: computes the average heart rate, credits the last zone run, builds one
     * workout history row, inserts it, asks for a cloud upload and updates the daily summary.
     */
    public class ThreadPoolTask implements Runnable, Serializable {

        ThreadPoolTask() {
        }

        @Override
        public void run() {
            // Integer average over all samples, e.g. 70, 80 and 95 give 245 / 3 = 81.
            int sum = 0;
            if (mHeartRateArr.size() > 0) {
                for (int i = 0; i < mHeartRateArr.size(); i++) {
                    sum = sum + mHeartRateArr.get(i);
                }
                mAverageHeartRate = sum / mHeartRateArr.size();
            }

            // The last unfinished zone run is credited only when it is longer than one second.
            if (mCurrentDuration > 1) {
                switch (mCurrentStatus) {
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
                case THRStatusWarmUp:
                    mWarmUpTime += mCurrentDuration;
                    break;
                }
            }

            ContentValues values = new ContentValues();
            values.put("time", String.valueOf(mStartWorkoutTime));
            values.put("name", mName);
            values.put("age", mActualAge);
            values.put("gender", mGender);
            // Entry 9 of the exercise mode names marks the row as this workout type; the daily
            // summary uses the same entry.
            values.put("type",
                    WorkoutExerciseUtils.NAME_EXCERCISE_MODE[9]);
            values.put("duration", mRetainTime);
            values.put("AvgHeartRate", mAverageHeartRate);
            values.put("MaxHeartRate", mMaxHeartrate);

            values.put("warmUpDuration", mWarmUpTime);
            values.put("heartZoneDuration", mHealthyHeartTime);
            values.put("fitnessDuration", mFitnessTime);
            values.put("aerobicDuration", mAerobicTime);
            values.put("anaerobivDuration", mAnaerobicTime);
            values.put("redLineDuration", mRedLineTime);

            values.put("MaxSpeed", mMaxSpeedValue);
            values.put("distance", mWorkoutDistance);
            values.put("staticHR", mDefaultBMP);

            // Weight unit 1 is pounds; convert to kilograms.
            int caloriesWeight = mWeight;
            if (mWeightUnit == 1) {
                caloriesWeight = (int) ((float) mWeight * 0.45359236f);
            }

            int calories = caculateCalories((mGender == 1), caloriesWeight, mActualAge);
            values.put("calorie", calories);

            byte[] blobByte = null;

            // Lists are stored as text blobs; an empty list stores empty bytes instead of leaving
            // the column out.
            if (mHeartRateArr.size() > 0) {
                blobByte = SetHeartRateArrToBLOB(mHeartRateArr);
                values.put("HeartRateResults", blobByte);
            } else {
                String strtemp = "";
                blobByte = strtemp.getBytes();

                values.put("HeartRateResults", blobByte);
            }

            if (mHeartRateTimeArr != null && mHeartRateTimeArr.size() > 0) {
                blobByte = convertArrayListLongToBLOB(mHeartRateTimeArr);
                values.put("HeartRateTime", blobByte);
            } else {
                String strtemp = "";
                blobByte = strtemp.getBytes();

                values.put("HeartRateTime", blobByte);
            }

            // Each fix becomes "longitude,latitude_", e.g. 121.5 and 25.0 give "121.5,25.0_",
            // concatenated in fix order.
            if (longtitudeList != null && longtitudeList.size() > 0) {
                StringBuffer sBuffer = new StringBuffer();
                for (int i = 0; i < longtitudeList.size(); i++) {
                    String str = String.valueOf(longtitudeList.get(i) + ",")
                            + String.valueOf(latitudeList.get(i) + "_");
                    sBuffer.append(str);
                }
                blobByte = sBuffer.toString().getBytes();
                values.put("locations", blobByte);
            } else {
                String strtemp = "";
                blobByte = strtemp.getBytes();

                values.put("locations", blobByte);
            }

            // Insert first, so the upload requested next has the new row to send.
            getContentResolver().insert(BraceletInfo.WorkoutHistory.CONTENT_URI,
                    values);

            KiiCloudUtils.uploadToKiiCloud(getApplicationContext(), KiiCloudUploadService.UPLOAD_TYPE_WORKOUT);

            // Runs on the same background thread, after the history insert.
            syncDataToDailySumaryTable();
        }

    }

    /**
     * Adds this workout's seconds to the daily summary for the workout's day: it reads
     * workoutDuration from the first row whose time is at or after that day's start, then updates
     * the matching rows or inserts a new one.
     */
    private void syncDataToDailySumaryTable() {
        Uri uri = BraceletInfo.DailySummary.CONTENT_URI;
        String[] projection = DailySummaryInfo.PROJECTION;
        // Rows are matched by time at or after midnight of the workout's start day, as given by
        // Utility.getDateStartMillis.
        String selection = "time >=?";
        long time = Utility.getDateStartMillis(mStartWorkoutTime);
        String[] selectionArgs = {
            String.valueOf(time)
        };
        int count = 0;
        Cursor c = null;
        int durationDayAll = 0;
        try {
            c = FriendViewActivity.this.getContentResolver().query(uri, projection, selection,
                    selectionArgs, null);
            if (c != null) {
                count = c.getCount();
            }
            // Only the first matching row's duration is read; with no rows the sum starts from 0.
            if (c != null && c.moveToFirst()) {

                int index = c.getColumnIndex("workoutDuration");
                durationDayAll = c.getInt(index);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Example: 1200 s already stored plus 600 s recorded now writes 1800 to every matching row
        // and marks them not uploaded.
        if (count > 0) {
            ContentValues cv = new ContentValues();
            cv.put("workoutBPM", mAverageHeartRate);
            cv.put("workoutActivityType",
                    WorkoutExerciseUtils.NAME_EXCERCISE_MODE[9]);
            cv.put("workoutDuration", durationDayAll + mRetainTime);
            cv.put("isUploaded", 0);
            FriendViewActivity.this.getContentResolver().update(uri, cv, selection,
                    selectionArgs);
        } else {
            // A new row is stamped with the workout start time, not with midnight.
            ContentValues cv = new ContentValues();
            cv.put("time", String.valueOf(mStartWorkoutTime));
            cv.put("workoutBPM", mAverageHeartRate);
            cv.put("workoutActivityType",
                    WorkoutExerciseUtils.NAME_EXCERCISE_MODE[9]);
            cv.put("workoutDuration", durationDayAll + mRetainTime);
            cv.put("isUploaded", 0);
            FriendViewActivity.this.getContentResolver().insert(uri, cv);
        }
        KiiCloudUtils.uploadToKiiCloud(FriendViewActivity.this, KiiCloudUploadService.UPLOAD_TYPE_DAILYREPORT);

    }

    /**
     * Each call builds a new executor with one thread and a queue of three that drops the oldest
     * queued task when full, and submits one save task.
     */
    private void saveWorkoutData() {
        producerPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());
        producerPool.execute(new ThreadPoolTask());
    }

    /**
     * Refills both shared point lists from the record's own latitude and longitude lists, indexed
     * together; a record without track points leaves them empty.
     */
    public void prepareGeoPoint(FriendRecord record) {
        mGooglePoinList.clear();
        mBDPointList.clear();
        if (record.latitudeList != null && record.longitudeList != null
                && record.latitudeList.size() > 0) {
            for (int i = 0; i < record.latitudeList.size(); i++) {
                mGooglePoinList.add(new com.google.android.gms.maps.model.LatLng(
                        record.latitudeList.get(i), record.longitudeList.get(i)));
                mBDPointList.add(new LatLng(record.latitudeList.get(i), record.longitudeList.get(i)));
            }
        }
    }

    /**
     * Sums calories per zone from zone time in hours and that index's boundary heart rate, then
     * keeps 60%; returns 0 when both maximum and average heart rate are 0, and 0 when there are no
     * boundaries.
     */
    public int caculateCalories(boolean isMale, int weight, int age) {
        if ((mMaxHeartrate != 0) || (mAverageHeartRate != 0)) {
            int totalCalories = 0;
            int totalpoints = mThrArr.size();
            for (int i = 0; i < totalpoints; i++) {
                long duration = 0;
                // Index i pairs boundary i with the zone whose number is i: 0 warm-up, 1 healthy
                // heart, up to 5 red line.
                switch (i) {
                case THRStatusHealthyHeart:
                    duration = mHealthyHeartTime;
                    break;
                case THRStatusFitness:
                    duration = mFitnessTime;
                    break;
                case THRStatusAerobic:
                    duration = mAerobicTime;
                    break;
                case THRStatusAnaerobic:
                    duration = mAnaerobicTime;
                    break;
                case THRStatusRedLine:
                    duration = mRedLineTime;
                    break;
                case THRStatusWarmUp:
                    duration = mWarmUpTime;
                    break;
                }
                int hr = mThrArr.get(i);
                int calories = Utility.getCalories(isMale, hr, weight, age,
                        (float) duration / 3600.0f);
                totalCalories += calories;
            }
            // Example: per-zone results summing to 350 give (int)(350 * 0.6) = 210.
            totalCalories = (int) (totalCalories * 0.6);
            return totalCalories;
        } else {
            return 0;
        }
    }

    /**
     * Creates the real-time API, registers mRTServiceCB as the main callback and binds;
     * rootiRTDidBindService then connects with the user's name.
     */
    private void bindRTService() {
        mRTServiceApi = new RTServiceApi(this);
        RTServiceApi.CallbackIndex index = RTServiceApi.CallbackIndex.MAIN;
        mRTServiceApi.setCallback(mRTServiceCB, index);
        mRTServiceApi.bindService();
    }

    /**
     * Real-time callbacks; the order is bind, connect, init friend list, then check statuses and
     * start receiving data, with retries and reconnects handled here.
     */
    RTServiceCallback mRTServiceCB = new RTServiceCallback() {
        // Consecutive failed connect attempts; reset when a connection succeeds and after the
        // failure dialog is shown.
        int connectFailTimes = 0;
        static final int MSG_RECONNECT = 1;

        @Override
        public void rootiRTDidAddFriend(boolean success, String friendId, String msg) {
            super.rootiRTDidAddFriend(success, friendId, msg);
            if (LIB_DEBUG)
                Log.i(LIB_TAG, "rootiRTDidAddFriend");
        }

        @Override
        public void rootiRTDidBindService() {
            super.rootiRTDidBindService();
            if (LIB_DEBUG)
                Log.i(LIB_TAG, "rootiRTDidBindService");
            if (mRTServiceApi != null) {
                if (LIB_DEBUG)
                    Log.d(LIB_TAG, "Call connect() " + mUserNameLowerCase);
                if (!TextUtils.isEmpty(mUserNameLowerCase)) {
                    mRTServiceApi.connect(SERVER_IP, mUserNameLowerCase);
                } else {
                    Log.e(LIB_TAG, "mUserName is null");
                }
            }
        }

        @Override
        public void rootiRTDidCheckFriendList(boolean success, HashMap<String, String> map) {
            super.rootiRTDidCheckFriendList(success, map);
            if (LIB_DEBUG)
                Log.i(LIB_TAG, "rootiRTDidCheckFriendList");
            mFriendStatus = map;
            FriendViewActivity.this.updateShowContentView();
            if (map != null) {
                if (LIB_DEBUG)
                    Log.i(LIB_TAG, "friends size " + map.size());
            } else {
                if (LIB_DEBUG)
                    Log.i(LIB_TAG, "Friends map is null!");
            }
        }

        @Override
        public void rootiRTDidConnected() {
            super.rootiRTDidConnected();
            if (LIB_DEBUG)
                Log.i(LIB_TAG, "rootiRTDidConnected");
            connectFailTimes = 0;

            // With no names yet the list is requested, and its arrival handler calls
            // initFriendList while the API exists.
            if (mFriendNames == null) {
                requestFriendsList();
            } else {
                if (mRTServiceApi != null) {
                    LogApp.Logd(LIB_TAG, "Call initFriendList() when connected");
                    mRTServiceApi.initFriendList(mFriendNames);
                }
            }

            // The icon state changes only while the user's own record is focused.
            if (mCurrentUserRecord == mMySelfRecord
                    && mConnectStatus != MYSELF_STATUS_CONNECTED) {
                mConnectStatus = MYSELF_STATUS_CONNECTED;
                updateShowContentView();
            }

        }

        @Override
        public void rootiRTDidConnecting() {
            super.rootiRTDidConnecting();
            if (mCurrentUserRecord == mMySelfRecord
                    && mConnectStatus != MYSELF_STATUS_CONNECTING) {
                mConnectStatus = MYSELF_STATUS_CONNECTING;
                updateShowContentView();
            }
            if (LIB_DEBUG)
                Log.i(LIB_TAG, "rootiRTDidConnecting");
        }

        @Override
        public void rootiRTDidDisconnected() {
            super.rootiRTDidDisconnected();
            if (mCurrentUserRecord == mMySelfRecord
                    && mConnectStatus != MYSELF_STATUS_NOT_CONNECTED) {
                mConnectStatus = MYSELF_STATUS_NOT_CONNECTED;
                updateShowContentView();
            }
            Log.e(LIB_TAG, "rootiRTDidDisconnected");
            // No retry limit applies here; only rootiRTDidFailToConnect counts failures.
            if (mRTServiceApi != null) {
                if (!isFinishing()) {
                    Log.e(LIB_TAG, "Connect again when disconnect!!");
                    if (!TextUtils.isEmpty(mUserNameLowerCase)) {
                        mRTServiceApi.connect(SERVER_IP, mUserNameLowerCase);
                    }
                }
            }
        }

        @Override
        public void rootiRTDidFailToConnect() {
            super.rootiRTDidFailToConnect();
            Log.e(LIB_TAG, "rootiRTDidFailToConnect");

            connectFailTimes++;
            mConnectStatus = MYSELF_STATUS_NOT_CONNECTED;
            // Example: the fifth failure still retries; the sixth shows the dialog.
            if (connectFailTimes <= TRY_CONNECT_TIMES) {
                if (mRTServiceApi != null) {
                    myHandler.sendEmptyMessageDelayed(MSG_RECONNECT, TRY_CONNECT_DELAY);
                }
            } else if (connectFailTimes > TRY_CONNECT_TIMES) {
                connectFailTimes = 0;
                showDialog(DIALOG_CONNECT_FAIL);
            }
        }

        @Override
        public void rootiRTDidInitFriendList(boolean success, HashMap<String, String> map) {
            super.rootiRTDidInitFriendList(success, map);
            if (LIB_DEBUG)
                Log.i(LIB_TAG, "rootiRTDidInitFriendList " + success);
            mFriendStatus = map;
            // An existing map is emptied and not refilled; only a first call creates blank records
            // for each friend name.
            if (mFriendRecords != null) {
                mFriendRecords.clear();
            } else {
                mFriendRecords = new HashMap<String, FriendRecord>();
                if (mFriendNames != null) {
                    int count = mFriendNames.size();
                    for (int i = 0; i < count; i++) {
                        FriendRecord record = new FriendRecord();
                        record.setName(mFriendNames.get(i));
                        mFriendRecords.put(mFriendNames.get(i), record);
                    }
                }
            }

            // Both calls need the API; their answers arrive in rootiRTDidCheckFriendList and
            // rootiRTDidReceiveFriendsData.
            if (mRTServiceApi != null) {
                if (LIB_DEBUG)
                    Log.d(LIB_TAG, "Call checkFriendList()");
                mRTServiceApi.checkFriendList();
                if (LIB_DEBUG)
                    Log.d(LIB_TAG, "Call startReceiveFriendsData()");
                mRTServiceApi.startReceiveFriendsData();
            }

        }

        @Override
        public void rootiRTDidReceiveFriendsData(String friendId, String bpm,
                String hr_zone, String speed, String duration, String lat, String lon,
                String timestamp) {
            super.rootiRTDidReceiveFriendsData(friendId, bpm, hr_zone, speed, duration, lat, lon,
                    timestamp);
            LogApp.Logi(LIB_TAG, "rootiRTDidReceiveFriendsData");
            LogApp.Logi(
                    LIB_TAG,
                    "friendId=" + friendId + " bpm=" + bpm + " hr_zone=" + hr_zone + " speed="
                            + speed + " duration=" + duration + " lat=" + lat + " lon=" + lon
                            + " timestamp=" + timestamp);
            // Data without a friend id is ignored, since records are keyed by id.
            if (TextUtils.isEmpty(friendId))
                return;
            if (mFriendRecords == null) {
                mFriendRecords = new HashMap<String, FriendRecord>();
            }
            // An unknown id gets a new record built from these values; a known one is updated
            // field by field.
            FriendRecord record = mFriendRecords.get(friendId);
            if (record == null) {
                LogApp.Logi(LIB_TAG, "create New FriendRecord");
                record = new FriendRecord(friendId, bpm, hr_zone, speed, duration, lat, lon,
                        timestamp);
            } else {
                LogApp.Logi(LIB_TAG, "update exist FriendRecord");
                record.setBpm(bpm);
                record.setHr_zone(hr_zone);
                record.setSpeed(speed);
                record.setDuration(duration);
                record.setLat(lat);
                record.setLon(lon);
                record.setTimestamp(timestamp);
                record.updateLatLng();
            }
            // An existing record is updated in place, so mCurrentUserRecord keeps pointing at live
            // data; a new one for the focused friend (the map is emptied on a reconnect) becomes
            // the focused record below.
            mFriendRecords.put(friendId, record);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            // Friend ids are compared with the focused record's name exactly, case included.
            if (mCurrentUserRecord != null && friendId.equals(mCurrentUserRecord.getName())) {
                mCurrentUserRecord = record;
                FriendViewActivity.this.updateShowContentView();
            }
        }

        @Override
        public void rootiRTDidReceiveMsg(String msg) {
            super.rootiRTDidReceiveMsg(msg);
            LogApp.Logi(LIB_TAG, "rootiRTDidReceiveMsg " + msg);
        }

        @Override
        public void rootiRTDidRemoveFriend(boolean success, String friendId) {
            super.rootiRTDidRemoveFriend(success, friendId);
            LogApp.Logi(LIB_TAG, "rootiRTDidRemoveFriend " + friendId + " result=" + success);
        }

        @Override
        public void rootiRTDidStartReceiveFriendsData(boolean success) {
            super.rootiRTDidStartReceiveFriendsData(success);
            LogApp.Logi(LIB_TAG, "rootiRTDidStartReceiveFriendsData " + success);
        }

        @Override
        public void rootiRTDidStopReceiveFriendsData(boolean success) {
            super.rootiRTDidStopReceiveFriendsData(success);
            LogApp.Logi(LIB_TAG, "rootiRTDidStopReceiveFriendsData " + success);

        }

        @Override
        public void rootiRTDidUnbindService() {
            super.rootiRTDidUnbindService();
            LogApp.Logi(LIB_TAG, "rootiRTDidUnbindService");
        }

        @Override
        public void rootiRTDidUpdateFriendStatus(String friendId, String status) {
            super.rootiRTDidUpdateFriendStatus(friendId, status);
            LogApp.Logi(LIB_TAG, "rootiRTDidUpdateFriendStatus " + friendId + " status=" + status);
            if (TextUtils.isEmpty(friendId))
                return;

            if ("online".equals(status)) {
                Toast.makeText(FriendViewActivity.this,
                        getString(R.string.friend_online_toast, friendId), Toast.LENGTH_SHORT)
                        .show();
            } else if ("offline".equals(status)) {
                Toast.makeText(FriendViewActivity.this,
                        getString(R.string.friend_offline_toast, friendId), Toast.LENGTH_SHORT)
                        .show();
            }

            // The map is created here if no friend list answer has arrived yet.
            if (mFriendStatus == null) {
                mFriendStatus = new HashMap<String, String>();
            }
            mFriendStatus.put(friendId, status);

            updateShowContentView();
        }

        // Carries the delayed reconnects of rootiRTDidFailToConnect; it is created on the main
        // thread with the activity, so reconnects run there.
        Handler myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case MSG_RECONNECT:
                    if (mRTServiceApi != null) {
                        Log.w(LIB_TAG, "RTService reconnect");
                        if (!TextUtils.isEmpty(mUserNameLowerCase)) {
                            mRTServiceApi.connect(SERVER_IP, mUserNameLowerCase);
                        } else {
                            Log.e(LIB_TAG, "mUserName is null");
                        }

                    }
                    break;
                default:
                    break;
                }
            }
        };
    };

    /**
     * Handles the friend names result: stores them, rebuilds the photo strip and, if the API
     * exists, sends them as the friend list.
     */
    private class MyUIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // The message object is the friend name list built by RequestFriendsThread.
            case 1000:
                ArrayList<String> names = (ArrayList<String>) msg.obj;
                mFriendNames = names;
                updatePhotoLayout();
                if (mRTServiceApi != null) {
                    LogApp.Logd(TAG, "Call initFriendList()");
                    mRTServiceApi.initFriendList(mFriendNames);
                }
                break;
            }
        }
    }

    /**
     * Cached row views, stored as the row's tag so recycled rows skip the lookups.
     */
    public class ViewHolder {
        public ImageView photo;
        public ImageView thr;
        public TextView bpm;
        public TextView speed;
        public TextView duration;
    }

    /**
     * List of the user (row 0) and the friends (rows 1..n), read from mMySelfRecord and
     * mFriendRecords; refreshed each tick and on friend data.
     */
    public class FriendRecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Always at least one row, the user's own, even before the friend names arrive.
            return mFriendNames != null ? mFriendNames.size() + 1 : 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches views only when the list has no row to recycle.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) FriendViewActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.my_team_friend_record_item, parent, false);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.bpm = (TextView) convertView.findViewById(R.id.bpm);
                holder.thr = (ImageView) convertView.findViewById(R.id.thr);
                holder.speed = (TextView) convertView.findViewById(R.id.speed);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Row 0 shows the current user; the following rows show the friends.
            boolean displayStatus = false;
            String name = null;
            if (position >= 1) {
                name = mFriendNames.get(position - 1);

                if (mFriendRecords != null) {
                    FriendRecord record = mFriendRecords.get(name);
                    if (record != null) {
                        displayStatus = true;
                        holder.bpm.setText(formatBPMLable(record.getBpm()));
                        holder.thr.setImageResource(getTHRImageId(record.getHr_zone()));
                        holder.speed.setText(getSpeedText(record.getSpeed()));
                        holder.duration.setText(formatRecordingTimeText(parseLongValue(record
                                .getDuration(), 0L)));
                    }
                }
            } else {
                if (mMySelfRecord != null) {
                    name = mMySelfRecord.getName();
                    displayStatus = true;
                    holder.bpm.setText(formatBPMLable(mMySelfRecord.getBpm()));
                    holder.thr.setImageResource(getTHRImageId(mMySelfRecord.getHr_zone()));
                    holder.speed.setText(getSpeedText(mMySelfRecord.getSpeed()));
                    holder.duration.setText(formatRecordingTimeText(Long.valueOf(mMySelfRecord
                            .getDuration())));

                }
            }
            if (!TextUtils.isEmpty(name)) {
                if (mPhotoLoader != null) {
                    mPhotoLoader.load(name, holder.photo);
                }
            } else {
                holder.photo.setImageResource(R.drawable.icon_photo_default);
            }
            // Placeholder values also overwrite stale text left in a recycled row.
            if (!displayStatus) {
                holder.bpm.setText(BPM_DEFAULT_STRING);
                holder.thr.setImageResource(getTHRImageId("0"));
                holder.speed.setText("0.0");
                holder.duration.setText("00:00:00");
            }
            return convertView;
        }

        /**
         * Empty, unparsable or negative bpm text shows "--"; "72" shows "72" and "-1" shows "--".
         */
        private String formatBPMLable(String bpm) {
            Integer bpmValue = -1;
            if (!TextUtils.isEmpty(bpm)) {
                try {
                    bpmValue = Integer.valueOf(bpm);
                } catch (Exception e) {
                }
            }
            if (bpmValue < 0) {
                return BPM_DEFAULT_STRING;
            } else {
                return String.valueOf(bpmValue);
            }
        }

    }

    private FriendRecordAdapter mAdapter;

    /**
     * Called when the photo strip focuses a user; it sets mCurrentUserRecord and refreshes the
     * panel.
     */
    private class FoucsUserChangeListener implements MyTeamFoucsUserChangeListener {

        @Override
        public void onFoucsUserChange(String foucsUser) {
            if (!TextUtils.isEmpty(foucsUser)) {
                // Own name matches ignoring case; friend names are looked up exactly.
                if (foucsUser.equalsIgnoreCase(mUserNameLowerCase)) {
                    mCurrentUserRecord = mMySelfRecord;
                } else if (mFriendRecords != null) {
                    if (mFriendRecords.containsKey(foucsUser)) {
                        mCurrentUserRecord = mFriendRecords.get(foucsUser);
                    } else {
                        // An unknown friend gets an empty record stored in the map, so later data
                        // updates the same object the panel shows.
                        mCurrentUserRecord = new FriendRecord();
                        mCurrentUserRecord.setName(foucsUser);
                        mFriendRecords.put(foucsUser, mCurrentUserRecord);
                    }
                } else {
                    mFriendRecords = new HashMap<String, FriendRecord>();
                    mCurrentUserRecord = new FriendRecord();
                    mCurrentUserRecord.setName(foucsUser);
                    mFriendRecords.put(foucsUser, mCurrentUserRecord);
                }
            } else {
                // No focused user clears the panel.
                mCurrentUserRecord = null;
            }
            FriendViewActivity.this.updateShowContentView();
        }

    }

    /**
     * Fills the big panel from mCurrentUserRecord; for the user's own record the status comes from
     * mConnectStatus and the bpm from the live reading, for a friend from mFriendStatus and the
     * record's bpm text.
     */
    private void updateShowContentView() {
        if (mCurrentUserRecord != null) {
            mNameText.setText(mCurrentUserRecord.getName());
            mDetectingView.setVisibility(View.VISIBLE);
            mDetect.setVisibility(View.VISIBLE);
            // An empty or unparsable zone shows the warm-up label; an unknown zone number leaves
            // the label as it was.
            updateDetectView(parseIntValue(mCurrentUserRecord.getHr_zone(), THRStatusWarmUp));
            mSpeedText.setText(getSpeedText(mCurrentUserRecord.getSpeed()) + " "
                    + mUnitString);
            mRecordingTimerText.setText(formatRecordingTimeText(parseLongValue(mCurrentUserRecord
                    .getDuration(), 0L)));
            String bpm = mCurrentUserRecord.getBpm();
            mStatusIcon.setVisibility(View.VISIBLE);
            // Identity comparison: the panel is in own-user mode only when it holds the very
            // mMySelfRecord object.
            if (mCurrentUserRecord == mMySelfRecord) {
                switch (mConnectStatus) {
                case MYSELF_STATUS_CONNECTED:
                    mStatusIcon.setImageResource(R.drawable.status_green);
                    break;
                case MYSELF_STATUS_NOT_CONNECTED:
                    mStatusIcon.setImageResource(R.drawable.status_red);
                    break;
                case MYSELF_STATUS_CONNECTING:
                    mStatusIcon.setImageResource(R.drawable.status_gray);
                    break;

                }
                // Before the first positive reading the "detection" text is shown; after it, -1
                // shows "--".
                if (mGetFirstBPM) {
                    if (mBMPHeartrate >= 0) {
                        mDetectingView.setText(String.valueOf(mBMPHeartrate));
                    } else {
                        mDetectingView.setText(BPM_DEFAULT_STRING);
                    }
                } else {
                    mDetectingView.setText(R.string.detection);
                }
            } else {
                // Only the exact status "online" makes the icon green; a missing entry or any
                // other value shows red.
                boolean isFriendOnline = false;
                if (mFriendStatus != null) {
                    String result = mFriendStatus.get(mCurrentUserRecord.getName());
                    if ("online".equals(result)) {
                        isFriendOnline = true;
                    }
                }
                if (isFriendOnline) {
                    mStatusIcon.setImageResource(R.drawable.status_green);
                } else {
                    mStatusIcon.setImageResource(R.drawable.status_red);
                }
                if (TextUtils.isEmpty(bpm) || parseIntValue(bpm, -1) < 0) {
                    bpm = BPM_DEFAULT_STRING;
                }
                mDetectingView.setText(bpm);
            }
        } else {
            // With no focused record the panel hides status and bpm and shows zero speed and time.
            mStatusIcon.setVisibility(View.INVISIBLE);
            mNameText.setText("");
            mDetectingView.setVisibility(View.INVISIBLE);
            mDetect.setVisibility(View.INVISIBLE);
            mSpeedText.setText("0.0 " + mUnitString);
            mRecordingTimerText.setText("00:00:00");
        }

    }

    /**
     * Parses km/h text (empty or bad text gives 0), caps it at 360, and formats it in km/h or
     * converted to miles; an unknown unit type returns null.
     */
    public String getSpeedText(String speed) {
        float speedValue = 0f;
        if (!TextUtils.isEmpty(speed)) {
            try {
                speedValue = Float.parseFloat(speed);
            } catch (NumberFormatException e) {
                speedValue = 0f;
            }
        }
        // Example: "500" becomes 360 before formatting.
        if (speedValue > 360.0F) {
            speedValue = 360;
        }
        String result = null;
        // Speeds are stored in km/h, so only the imperial branch converts.
        if ("units_mu".equals(mUnitType)) {
            result = Utility.formatString1(speedValue);
        }
        else if ("units_iu".equals(mUnitType)) {
            result = Utility.formatString1(Utility.KiloMeter2Miles(speedValue));
        }
        return result;
    }

    /**
     * Zone text to dot drawable; bad text or a zone outside 0 to 5 gives the zone 0 dot.
     */
    private int getTHRImageId(String hr_zone) {

        int zone = 0;
        try {
            zone = Integer.valueOf(hr_zone);
        } catch (Exception ex) {
        }
        if (zone < 0 || zone >= DOT_IDS.length) {
            zone = 0;
        }
        return DOT_IDS[zone];
    }

    /**
     * Empty or unparsable text gives the default instead of throwing.
     */
    private static int parseIntValue(String value, int defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same as parseIntValue for long values such as durations.
     */
    private static long parseLongValue(String value, long defaultValue) {
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Builds the dialogs requested through showDialog: the connect timeout dialog with a retry
     * button and the GPS prompt that opens location settings.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_CONNECT_FAIL:
            dialog = new AlertDialog.Builder(FriendViewActivity.this)
                    .setTitle(R.string.timeout_title)
                    .setMessage(R.string.friend_connection_timeout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Retry makes one new connect attempt; its failure counts again toward
                            // the limit in rootiRTDidFailToConnect.
                            if (mRTServiceApi != null) {
                                LogApp.Logd(TAG, "Call connect() " + mUserNameLowerCase);
                                if (!TextUtils.isEmpty(mUserNameLowerCase)) {
                                    mRTServiceApi.connect(SERVER_IP, mUserNameLowerCase);
                                } else {
                                    LogApp.Loge(TAG, "mUserName is null");
                                }
                            }

                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            break;

        case DIALOG_OPEN_GPS:
            dialog = new AlertDialog.Builder(FriendViewActivity.this).setMessage(R.string.workout_please_open_gps)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Opens the system location settings; the user returns to this screen
                            // with the back key.
                            Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            FriendViewActivity.this.startActivity(mIntent);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Runs the per-tick update on the main thread in a fixed order: heart rate, zone, speed,
     * duration, send to friends, then panel, list and map.
     */
    private class RecordingControlHandler extends Handler {
        /**
         * Weak link to the activity; messages for a collected or finishing activity are ignored.
         */
        WeakReference<FriendViewActivity> mFriendViewActivity;

        public RecordingControlHandler(FriendViewActivity friendViewActivity) {
            mFriendViewActivity = new WeakReference<FriendViewActivity>(friendViewActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FriendViewActivity friendViewActivity = mFriendViewActivity.get();
            // Ticks arriving after finish do nothing, so exiting stops all updates even before
            // onDestroy.
            if (friendViewActivity != null && !friendViewActivity.isFinishing()) {
                if (friendViewActivity.DEBUG)
                    Log.d(TAG, "what = " + msg.what);
                switch (msg.what) {
                case MSG_UPDATE_MYSELF_DATA:
                    // The heart rate is read before the zone update so the zone uses this tick's
                    // reading, and duration is copied after the zone update has advanced
                    // mRetainTime.
                    friendViewActivity.updateBPMValue();
                    friendViewActivity.updateTHRStatus(friendViewActivity.mResume);
                    friendViewActivity.updateSpeed(friendViewActivity.mResume);
                    friendViewActivity.updateRecordingTime();
                    if (mResume) {
                        friendViewActivity.updateDataToFriends();
                    }
                    friendViewActivity.updateShowContentView();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    friendViewActivity.updateMapView(friendViewActivity.mResume);
                    break;
                }
            }
        }

    }

    /**
     * Turns the list's toString text into newline-separated bytes, e.g. [70, 81] becomes "[",
     * "70,", "81" and "]" on separate lines.
     */
    private byte[] SetHeartRateArrToBLOB(ArrayList<Integer> mArrList_Integer) {

        byte[] arr = mArrList_Integer.toString().replace("[", "[\n").replace("]", "\n]")
                .replace(" ", "\n").getBytes();
        return arr;
    }

    /**
     * Same text format for the timestamps, one value per line between bracket lines.
     */
    private byte[] convertArrayListLongToBLOB(ArrayList<Long> mTimeArrayList) {

        byte[] arr = mTimeArrayList.toString().replace("[", "[\n").replace("]", "\n]")
                .replace(" ", "\n").getBytes();
        return arr;
    }

    /**
     * Marker icon: the member's cached photo, or the default photo, drawn onto the location pin
     * image; null when the member has no name.
     */
    public Bitmap getLocationBitmap(FriendRecord member) {
        Bitmap currentLocation = null;
        if (member != null && !TextUtils.isEmpty(member.getName())) {
            Bitmap photo = mPhotoLoader.getPhoto(member.getName());
            if (photo == null) {
                photo = BitmapFactory.decodeResource(this
                        .getApplication().getResources(),
                        R.drawable.icon_photo_default);
            }
            Bitmap newBitmap = BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.my_team_location);
            currentLocation = combineBitmap(newBitmap, photo);
        }
        return currentLocation;
    }

    // Draws the foreground scaled to 90% of the background width onto the background.
    public static Bitmap combineBitmap(Bitmap background, Bitmap foreground) {
        if (background == null || foreground == null) {
            return null;
        }
        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();
        Bitmap newbmp = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newbmp);
        cv.drawBitmap(background, 0, 0, null);
        // The photo is scaled to a square of 90% of the pin width, e.g. 90 by 90 on a
        // 100-pixel-wide pin.
        float width = bgWidth * 0.9f;
        float height = bgWidth * 0.9f;
        Matrix matrix = new Matrix();
        matrix.postScale(width / foreground.getWidth(), height / foreground.getHeight());
        Bitmap resizeBmp = Bitmap.createBitmap(foreground, 0, 0, foreground.getWidth(),
                foreground.getHeight(), matrix, true);
        // Centred horizontally; the top offset is a sixth of the spare width, e.g. 5 and about
        // 1.67 pixels for that pin.
        cv.drawBitmap(resizeBmp, (bgWidth - width) / 2, (bgWidth - height) / 6, null);
        cv.save(Canvas.ALL_SAVE_FLAG);
        cv.restore();
        return newbmp;
    }

    /**
     * Rebuilds the photo strip's names: the user's lower-case name first, when known, then the
     * friends in list order.
     */
    public void updatePhotoLayout() {
        if (mPhotoLayout != null) {
            if (mAllNames == null) {
                mAllNames = new ArrayList<String>();
            }
            mAllNames.clear();
            if (!TextUtils.isEmpty(mUserNameLowerCase)) {
                mAllNames.add(mUserNameLowerCase);
            }
            if (mFriendNames != null && mFriendNames.size() > 0) {
                mAllNames.addAll(mFriendNames);
            }
            mPhotoLayout.setFriendList(mAllNames);
        }
    }

    /**
     * Sets the zone label text and background; values outside 0 to 5 change nothing.
     */
    public void updateDetectView(int status) {
        switch (status) {
        case THRStatusWarmUp:
            mDetect.setText(R.string.workout_result_easy_label_simple);
            mDetect.setBackgroundResource(BG_IDS[0]);
            break;
        case THRStatusHealthyHeart:
            mDetect.setText(R.string.workout_result_heart_zone_label);
            mDetect.setBackgroundResource(BG_IDS[1]);
            break;
        case THRStatusFitness:
            mDetect.setText(R.string.workout_result_fitness_zone_label);
            mDetect.setBackgroundResource(BG_IDS[2]);
            break;
        case THRStatusAerobic:
            mDetect.setText(R.string.workout_result_aerobic_zone_label);
            mDetect.setBackgroundResource(BG_IDS[3]);
            break;
        case THRStatusAnaerobic:
            mDetect.setText(R.string.workout_result_anaerobic_zone_label);
            mDetect.setBackgroundResource(BG_IDS[4]);
            break;
        case THRStatusRedLine:
            mDetect.setText(R.string.workout_result_redline_zone_label_simple);
            mDetect.setBackgroundResource(BG_IDS[5]);
            break;
        }
    }

    /**
     * Sends the user's live values to friends once per running tick; the bpm is the live reading
     * (-1 without one), the rest comes from mMySelfRecord, stamped with the current time.
     */
    private void updateDataToFriends() {
        if (mRTServiceApi != null && mMySelfRecord != null) {
            if (LIB_DEBUG)
                Log.d(LIB_TAG, "mBMPHeartrate:" + mBMPHeartrate + ", duration:"
                        + mMySelfRecord.getDuration());
            mRTServiceApi.sendDataToFriends(String.valueOf(mBMPHeartrate),
                    mMySelfRecord.getHr_zone(), mMySelfRecord.getSpeed(),
                    mMySelfRecord.getDuration(), mMySelfRecord.getLat(), mMySelfRecord.getLon(),
                    String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Back goes through the same exit dialog, so leaving always asks and saves on confirmation.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Both views share one animation object, so they fade in step.
     */
    public void startLayoutAnimation() {
        mStatusIcon.startAnimation(mFadeAnim);
        mDetectingView.startAnimation(mFadeAnim);
    }

    /**
     * Detaches the fade animation from both views while the screen is hidden.
     */
    public void stopLayoutAnimation() {
        mStatusIcon.setAnimation(null);
        mDetectingView.setAnimation(null);
    }

    private boolean mGetFirstBPM = false;

    /**
     * On BLE disconnect the heart rate becomes -1 and the alarm and sampling counters restart.
     */
    @Override
    public void doBLEDisConnect() {
        super.doBLEDisConnect();

        // The next reading above 166 after a reconnect alarms at once.
        isFirstTime = true;
        mInterval = 0;
        mAddHeartRateTime = 0;
        mBMPHeartrate = -1;
    }

}
