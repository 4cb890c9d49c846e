/*
 * Shows the outcome of a blood-pressure calibration measurement and records the calibrated
 * systolic and diastolic values. onCreate reads the intent and picks the ECG sample list. It then
 * gets age and sex from the profile loader or from a guest UserInfo, and only after that submits
 * ThreadPoolTask to a one-thread pool. The task runs EkgRR and ECGLibHandler on the worker thread
 * and writes calibration values to shared preferences. It then posts a message to mHandler, which
 * swaps in the success or fail fragment on the main thread. The static helpers near the end build
 * the partner intent, the upload-queue row and the HTTP POST for measurements flagged in the
 * "weiwenzhen" preferences.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.cwtlib.ECGLibHandler;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.entity.CoachingResult;
import com.melrolia.smartbracelet.entity.MeasureResult;
import com.melrolia.smartbracelet.entity.UserInfo;
import com.melrolia.smartbracelet.fragment.CalibrationMeasureResultFail;
import com.melrolia.smartbracelet.fragment.CalibrationMeasureResultSuccess;
import com.melrolia.smartbracelet.fragment.CoachingCompleteFragment;
import com.melrolia.smartbracelet.fragment.CoachingFragment;
import com.melrolia.smartbracelet.fragment.MeasureFragment;
import com.melrolia.smartbracelet.fragment.SummaryFragment;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUploadService;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;
import com.jallania.WMe2.R;
import com.yl.ekgrr.EkgRR;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity fields are shared by the main thread and the ThreadPoolTask worker; the worker writes
 * them and the main thread only learns of it through mHandler messages.
 */
public class PWVCalibrationResultActivity extends CustomActionBarActivity {
    private static final String TAG = "WME@PWVCalibrationResultActivity";
    /**
     * mType is 2 for a coaching run and anything else (default 1) for a plain measurement;
     * mDuration defaults to 75 when the intent lacks "measure_time".
     */
    private int mResult, mAnsAge,mHit, mBmp, mTPS, mTPD, mDuration , mType;
    private float mSDNN, mHF, mTP, mVLF, mLF;
    private Context mContext;
    /**
     * Set only through setTime in the guest branch of ThreadPoolTask; boxed, so it is null until
     * then.
     */
    Long time;
    /**
     * Holds the bytes built by SetHeartRateArrToBLOB from mSectionEcgData, assigned in
     * getContentValues_ECGHistroy.
     */
    byte[] mECGreport;
    /**
     * Refers to the static list of CoachingFragment or MeasureFragment itself, not a copy, so
     * clearing one clears the other.
     */
    ArrayList<Integer> mSectionEcgData;
    private Thread mUpdateThread;
	CoachingCompleteFragment mCoachingCompleteFragment;
    private boolean mIsMale, mIsGuest, mIsCoach;
    private int mAge;
    int mVisbileFragmentIndex;
    private UserInfo mUserInfo;
    TextView mTitle;
    /**
     * One worker thread with room for three queued tasks; created in onCreate and shut down in
     * onDestroy.
     */
    ThreadPoolExecutor producerPool;
    /**
     * m_Time is stamped by getContentValues_ECGHistroy and later picks the day in
     * syncDataToDailySumaryTable, so the former must run first; m_Data is its decimal string.
     */
    long m_Time;
    String m_Data;
    public static final String ECG_RAW_DATA_KEY = "ecg_raw_data_key";
    /**
     * Boxed copy of ECGLibHandler.getRRArray, turned into a blob for the R_index column.
     */
    ArrayList<Integer> mRR_ArrayData;

    SummaryFragment mSummaryFragment;
    ECGLibHandler mECGLibHandler;
    /**
     * Both results are written to the instance-state bundle and handed to the visible fragment
     * through setSummaryResult.
     */
    MeasureResult mMeasureResult = new MeasureResult();
    CoachingResult mCoachingResult = new CoachingResult();
    private String mLevelName = null;
    private String mLevel = null;
	/**
	 * Coaching cycle count from the intent's "cycle_time"; 0 when absent.
	 */
	private int mCycleTime = 0 ;
	/**
	 * Heart rate of a coaching run from ECGLibHandler.getHR, clamped to be at least 0.
	 */
	private int mCoachingBPM = 0 ;
    private boolean isMeasureSuccess = true;

    private boolean mIsWorkoutHistory = false;   // for display if click from HomeActivity; not sync data to db

    /**
     * Message codes for mHandler; each sender removes pending copies of its code first, so at most
     * one of each waits in the queue.
     */
    protected static final int PROFILE_MESSAGE_LOAD_FINISH = 100;
    protected static final int DATA_READY_FOR_SHOWING = 101;
    protected static final int DATA_READY_FOR_SHOW_FAIL = 102;
    protected static final int DATA_READY_FOR_SHOW_SUCCESS = 103;

    /**
     * Created during construction of the activity, so the Handler binds to the main looper and
     * handleMessage may touch fragments.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The profile is loaded, so mAge and mIsMale are set and the calculation can
                // start.
                case PROFILE_MESSAGE_LOAD_FINISH: {
                    Log.w("DebugTrace", "received message");
                    onHandleMeasureData(); 
                    break;
                }
                case DATA_READY_FOR_SHOWING : {
                    onLoadFragment(); 
                    break;
                }
                // Posted by ThreadPoolTask when CalculateBpData returned a nonzero code.
                case DATA_READY_FOR_SHOW_FAIL : {
                    showFailFragment();
                    break;
                }
                // Posted by ThreadPoolTask once the calibrated values are stored in preferences.
                case DATA_READY_FOR_SHOW_SUCCESS : {
                    showSuccessFragment();
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    /**
     * The partner's result intent, the partner's queue row and the POST of the raw ECG: shared with
     * SummaryActivity, where a partner measurement ends; hence static, given what they need.
     */
    static void startWeiWenZhenActivity(Activity mContext, MeasureResult mMeasureResult, ECGLibHandler mECGLibHandler, ArrayList<Integer> mSectionEcgData){
        // Token and time default to -1 and "" when the preferences hold none, and are passed on
        // unchanged.
        SharedPreferences sharedata =mContext.getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
        int tokenid = sharedata.getInt("tokenid", -1);  
        String time =sharedata.getString("time", "");
        String devicename = Utility.getSharedPreferences(mContext).getString("BLE_NAME", "W2");
        String devicenumber = "";
        // Keeps the text after the first "-" in the device name, e.g. "W2-0815" gives "0815"; a
        // name without "-", such as the default "W2", is used whole.
        String[] device = devicename.split("-");
        if(device !=null && device.length >1){
            devicenumber = device[1];
        }else{
            devicenumber = device[0];
        }
        // Balance stays 1.0 when hf is 0, avoiding a division by zero; e.g. lf 1.5 and hf 0.5 give
        // 3.0, formatted by Utility.formatString2 and parsed back to a float.
        float ansbalance =1.0f;
        float lf =mMeasureResult.getAgeLF_Plus();
        float hf =mMeasureResult.getAgeHF_Plus();
        if(hf !=0){
            String agility = Utility.formatString2(lf / hf);
            ansbalance =Float.parseFloat(agility) ;
        }
        
        // List.toString form, e.g. "[12, 34]".
        String rawdata =mSectionEcgData.toString();
       
        // Implicit intent addressed by action string only; any app that registers this action
        // receives the result extras.
        Intent intent = new Intent("com.cdfortis.gophar.wme.measure.result");
    	intent.putExtra("tokenid", tokenid);
    	intent.putExtra("time", time);
    	intent.putExtra("bpHigh", mMeasureResult.getTPS_Plus());
    	intent.putExtra("bpLow", mMeasureResult.getTPD_Plus());
    	intent.putExtra("hr", mMeasureResult.getBpm_Plus());
    	intent.putExtra("ansAge", mMeasureResult.getAnsAge_Plus());
    	intent.putExtra("ansBalance", ansbalance);
    	intent.putExtra("bdad", devicenumber);
    	intent.putExtra("rawData",rawdata);
    	
    	intent.putExtra("sdnn",mECGLibHandler.getSDNN());
    	intent.putExtra("vlf",mECGLibHandler.getVLF());
    	intent.putExtra("lf",lf);
    	intent.putExtra("hf",hf);
    	intent.putExtra("tp",mECGLibHandler.getTP());
        // Without the partner app nobody takes it; the measurement is still queued and posted.
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startWeiWenZhenActivity: " + e);
        }
    }

    public void setMeasureResult(boolean issuccess) {
        isMeasureSuccess = issuccess;
    }

    public boolean getMeasureResult() {
        return isMeasureSuccess;
    }

    public int getResult() {
        return mResult;
    };

    public void setMeasureStatus(int result) {
        mResult = result;
    }

    /**
     * Unboxes time, so it throws NullPointerException unless setTime was called first.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long timestring) {
        time = timestring;
    }

    public int getAnsage() {
        return mAnsAge;
    }

    public void setAnsage(int s) {
        mAnsAge = s;
    }
    public int getBMP() {
        return mBmp;
    };

    public void setBMP(int m) {
        mBmp = m;
    }
    public float getLF() {
        return mLF;
    }

    public void setLF(float f) {
        mLF = f;
    }

    public float getHF() {
        return mHF;
    }

    public void setHF(float hf) {
        mHF = hf;
    }
    
    public int getTPS() {
        return mTPS;
    }

    public void setTPS(int tps) {
        mTPS = tps;
    }

    public int getTPD() {
        return mTPD;
    }

    public void setTPD(int tpd) {
        mTPD = tpd;
    }
    public float getTP() {
        return mTP;
    }

    public void setTP(float tp) {
        mTP = tp;
    }

    public float getVLF() {
        return mVLF;
    }

    public void setVLF(float vlf) {
        mVLF = vlf;
    }

    public float getSDNN() {
        return mSDNN;
    }

    public void setSDNN(float sdnn) {
        mSDNN = sdnn;
    }


    public byte[] getECGReport() {

        return mECGreport;
    }

    public void setECGReport(byte[] data) {

        mECGreport = data;
    }


    /**
     * Keeps one daily-summary picture per day: rows whose time is at or after the start of
     * m_Time's day are updated, and a new row is inserted only when none match. Coaching runs
     * write the coaching columns; measurements write the vital values and bump measureTimes. Every
     * path marks isUploaded 0 and asks for a daily-report upload.
     */
    private void syncDataToDailySumaryTable() {
        Log.i(TAG, "syncDataToDailySumaryTable");
        Uri uri = BraceletInfo.DailySummary.CONTENT_URI;
        String[] projection = DailySummaryInfo.PROJECTION;
        String selection = "time >=?";
        // Start of the day containing m_Time as given by Utility.getDateStartMillis, so m_Time
        // must already be set by getContentValues_ECGHistroy.
        long startOfDay = Utility.getDateStartMillis(m_Time);
        String[] selectionArgs = new String[] { String.valueOf(startOfDay) };

        
        int count = 0;
        int measureTimes = 0;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
            // measureTimes comes from the first matching row only; with no rows it stays 0.
            if (cursor != null && cursor.moveToFirst()) {
                int timeIndex = cursor.getColumnIndex("measureTimes");
                measureTimes = cursor.getInt(timeIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        // The update uses the same selection as the query, so every row matched for the day gets
        // the same values.
        if (count > 0) {
            if (mIsCoach) {
                ContentValues values = new ContentValues();
                values.put("CoachingBpm", mCoachingBPM);
                values.put("CoachingCycle", mCycleTime);
                values.put("CoachingHit", mHit);
                values.put("CoachingLevel", mLevel);
                values.put("isUploaded", 0);
                values.put("workoutActivityType", WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8]);
                getContentResolver().update(uri, values, selection, selectionArgs);
                
            } else {
                ContentValues values = new ContentValues();
                values.put("ansAge", mMeasureResult.getAnsAge_Plus());
                values.put("BPM", mMeasureResult.getBpm_Plus());
                values.put("lf", mMeasureResult.getAgeLF_Plus());
                values.put("hf", mMeasureResult.getAgeHF_Plus());
                // Counts this measurement, e.g. a stored 3 becomes 4; a brand new row starts at 1.
                values.put("measureTimes", measureTimes+1);
                values.put("TPS", mMeasureResult.getTPS_Plus());
                values.put("TPD", mMeasureResult.getTPD_Plus());
                values.put("isUploaded", 0);
                getContentResolver().update(uri, values, selection, selectionArgs);
            }
            Log.d(TAG, "update");
        } else {
            if (mIsCoach) {
                ContentValues values = new ContentValues();
                // Time is stored as a string of epoch milliseconds, matching the "time >=?" string
                // argument used in the query.
                values.put("time", String.valueOf(m_Time)); 
                values.put("CoachingBpm", mCoachingBPM);
                values.put("CoachingCycle", mCycleTime);
                values.put("CoachingHit", mHit);
                values.put("CoachingLevel", mLevel);
                values.put("isUploaded", 0);
                values.put("workoutActivityType", WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8]);
                getContentResolver().insert(uri, values);
            } else {
                ContentValues values = new ContentValues();
                values.put("time", String.valueOf(m_Time));            
                values.put("ansAge", mMeasureResult.getAnsAge_Plus());
                values.put("BPM", mMeasureResult.getBpm_Plus());
                values.put("lf", mMeasureResult.getAgeLF_Plus());
                values.put("hf", mMeasureResult.getAgeHF_Plus());
                values.put("measureTimes", measureTimes+1);
                values.put("TPS", mMeasureResult.getTPS_Plus());
                values.put("TPD", mMeasureResult.getTPD_Plus());
                values.put("isUploaded", 0);
                getContentResolver().insert(uri, values);
            }
            Log.d(TAG, "insert");
        }
        // Runs after the row is written so the upload sees the isUploaded 0 flag.
        KiiCloudUtils.uploadToKiiCloud(this, KiiCloudUploadService.UPLOAD_TYPE_DAILYREPORT);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_stack);
        mContext = this;
        mECGLibHandler = new ECGLibHandler();

        // Custom action bar with the calibration title in the middle; the right-hand icon is
        // hidden but keeps its space.
        View v = getLayoutInflater().inflate(R.layout.summary_action_bar, null);
        ActionBar ab = getActionBar();
        ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        mTitle = (TextView)v.findViewById(R.id.middle);
        mTitle .setText(R.string.PWV_calibration_title_name);
        ImageView rightImageView = (ImageView)v.findViewById(R.id.right);
        rightImageView.setVisibility(View.INVISIBLE);

        Intent intent = this.getIntent();
        // Missing extras fall back to type 1 (measurement), not a guest, 75 for the duration.
        mType = intent.getIntExtra("type", 1);
        mIsGuest = intent.getBooleanExtra("isGuest", false);
        mDuration = intent.getIntExtra("measure_time", 75);
        // Coaching and measuring screens fill different static buffers; the type says which one
        // holds this run's samples.
        if(2 == mType) {
            mSectionEcgData = CoachingFragment.sSectionEcgData;
        } else {
            mSectionEcgData = MeasureFragment.sSectionEcgData;
        }
        // for history
        mIsWorkoutHistory = intent.getBooleanExtra("HistoryRecord", false);
        mIsWorkoutHistory = true;
        

        // With one worker and a queue of three, a fifth submission while one task runs and three
        // wait drops the oldest waiting task instead of throwing.
        producerPool = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        Log.i(TAG, "Utility.isMeasureFailed() : "  + Utility.isMeasureFailed());
        // A failure already flagged by Utility.isMeasureFailed shows the fail screen at once; no
        // calculation or storage happens.
        if (Utility.isMeasureFailed()) {
            showFailFragment();
        } else {
            // Only a fresh start computes; after a restore the saved results are reused and no
            // task is submitted.
            if (savedInstanceState == null) {
                if(2 == mType) {
                    mIsCoach = true;
                    mLevel = intent.getStringExtra("level_class");
                    // "cus" gets the custom-level name; any other value, e.g. "3", becomes the
                    // level string followed by " 3".
                    if (mLevel.equals("cus")) {
                        mLevelName = getString(R.string.practice_level_item_cus_name) + getString(R.string.level);
                    } else mLevelName = getString(R.string.level) + " " + mLevel;

                    mHit = intent.getIntExtra("hit_times", 0);
                    Log.i(TAG, "mLevelName ===" + mLevelName);
                    mCycleTime = intent.getIntExtra("cycle_time", 0);
                    Log.w("DebugTrace", "onHandleMeasureData -1 type= " + mType);
                    // The profile loader fills mAge and mIsMale in onLoadFinished and then posts
                    // PROFILE_MESSAGE_LOAD_FINISH, which submits the task, so the calculation
                    // never runs with default age and sex.
                    getLoaderManager().initLoader(0, null, mProfileCursor);
                } else {
                    
                    if (mIsGuest) {
                        // A guest has no stored profile, so age and sex come from the parcelled
                        // UserInfo and the task is submitted right away.
                        mUserInfo = (UserInfo) intent.getParcelableExtra("userInfo");
                        isMeasureSuccess = intent.getBooleanExtra("isSuccess", true);
                        setMeasureResult(isMeasureSuccess);
                        mIsMale = getIsGender(mUserInfo.getGender());
                        mAge = mUserInfo.getAge();
                        Log.w("DebugTrace", "onHandleMeasureData -2 type= " + mType + " age= " + mAge);
                        onHandleMeasureData();
                        
                    } else {
                        Log.w("DebugTrace", "onHandleMeasureData -3 type= " + mType);
                        getLoaderManager().initLoader(0, null, mProfileCursor);
                    }
                }
            } else {
                // Reuses the fragment the system restored under its tag, or makes a new one, then
                // feeds it the saved bundle.
                mSummaryFragment = (SummaryFragment) getFragmentManager().findFragmentByTag("SummaryFragment");
                if (mSummaryFragment == null) {
                    mSummaryFragment = new SummaryFragment();
                }
                if (mSummaryFragment != null) {
                    mMeasureResult = savedInstanceState.getParcelable("measureResult");
                    mSummaryFragment.setSummaryResult(savedInstanceState);
                } else {
                    mCoachingCompleteFragment = (CoachingCompleteFragment) getFragmentManager().findFragmentByTag("CoachingCompleteFragment");
                    if (mCoachingCompleteFragment != null) {
                        mCoachingResult = savedInstanceState.getParcelable("coachingResult");
                        mCoachingCompleteFragment.setSummaryResult(savedInstanceState);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("DebugTrace", "SummaryActivity->onDestroy");
        // shutdown lets an already queued task finish but refuses new ones.
        if (producerPool != null) {
            producerPool.shutdown();
        }
        // Empties the shared static ECG buffers so the next measurement screen starts from an
        // empty list.
        if(mSectionEcgData != null) {
            mSectionEcgData.clear();
        }
        
        if(CoachingFragment.sSectionEcgData != null) {
            CoachingFragment.sSectionEcgData.clear();
        }
        
        if(MeasureFragment.sSectionEcgData != null) {
            MeasureFragment.sSectionEcgData.clear();
        }
    }

    private void onLoadFragment() {
        Log.i(TAG, "onLoadFragment");
        // Type 2 shows the coaching summary titled with mLevelName; other types show the
        // measurement summary, and both then receive their result bundle.
        if (2 == mType) enterCoachingCompleteFragment(mLevelName);
        else {
			enterSummaryFragment();
        }
        onFragmentSetDataBundle();
    }

    private boolean getIsGender(int gender) {
        // Only the value 1 counts as male; every other value is treated as female.
        return 1 == gender;
    }

    @Override
    protected void onSaveInstanceState(Bundle outStatus) {
        Log.i(TAG, "onSaveInstanceState Save outStatus");
        super.onSaveInstanceState(outStatus);
        // Keys match those read back in onCreate when savedInstanceState is not null.
        outStatus.putParcelable("measureResult", mMeasureResult); 
        outStatus.putParcelable("coachingResult", mCoachingResult); 
    }


	private void enterCoachingCompleteFragment(String string) {
		
		 // Looks the fragment up by tag before creating one, then replaces the single container;
		 // nothing is added to the back stack.
		 mCoachingCompleteFragment = (CoachingCompleteFragment) getFragmentManager().findFragmentByTag("CoachingCompleteFragment");
		                if (mCoachingCompleteFragment == null) {
		                    mCoachingCompleteFragment = new CoachingCompleteFragment();
		                }
		                Bundle bundle = new Bundle();
		                bundle.putString("level_class", string);
		                mCoachingCompleteFragment.setArguments(bundle);
		                FragmentTransaction ft = getFragmentManager().beginTransaction();
		                ft.replace(R.id.single_fragment, mCoachingCompleteFragment, "CoachingCompleteFragment");
		                ft.commit();
	}

    private void enterSummaryFragment() {
        // The summary is told type 1; a guest run also passes isGuest and the guest's UserInfo so
        // the fragment can show them.
        mSummaryFragment = (SummaryFragment) getFragmentManager().findFragmentByTag("SummaryFragment");
        if (mSummaryFragment == null) {
            mSummaryFragment = new SummaryFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        if (mIsGuest) {
            bundle.putBoolean("isGuest", true);
            bundle.putParcelable("userInfo", mUserInfo);
        }
        mSummaryFragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.single_fragment, mSummaryFragment, "SummaryFragment");
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The custom action bar's left button behaves like the system back key.
            case R.id.left:
                onBackPressed();
                break;
           default:
                break;
        }
    }


    private void startFacebookShare() {
    }

    /**
     * Starts the measurement-prepare screen as a guest run with the given age and gender 1, which
     * getIsGender reads as male.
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
        newbundle.putString("key_practice_measure_type", "measure");
        intent.putExtras(newbundle);
        startActivity(intent);
    }
    
    @Override
    public void onBackPressed() {
    	

        // With no back stack left, a pending partner flag starts a new guest measurement using the
        // stored age (-1 if none) before this screen closes.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
        	
        	
            SharedPreferences sharedata =getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
            boolean isweiwenzhenmeasure = sharedata.getBoolean("isweiwenzhenmeasure", false);
            if (isweiwenzhenmeasure) {
            	enterMeasure(sharedata.getInt("age", -1));
            } 
            finish();
        } else {
            // popBackStack is asynchronous, so the fragment in the container is also removed
            // explicitly.
            getFragmentManager().popBackStack();
            removeCurrentFragment();
        }
    }
    
    public void removeCurrentFragment() {
        FragmentTransaction transaction =getFragmentManager().beginTransaction();
        // Whatever occupies the container is removed; when it is empty an empty transaction is
        // committed.
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.single_fragment);
        if (null != currentFrag) {
            transaction.remove(currentFrag);
        }
        transaction.commit();
    }


    private void onHandleMeasureData() {
        // Must run only after mAge, mIsMale and mSectionEcgData are set, since the task reads
        // them.
        producerPool.execute(new ThreadPoolTask()); 
    }

    /**
     * Runs on the producerPool worker; it must not touch views, and reports back only through
     * mHandler messages.
     */
    public class ThreadPoolTask implements Runnable, Serializable {
        private static final long serialVersionUID = 0L;

        ThreadPoolTask() {}

        @Override
        public void run() {
            Log.i(TAG, "onHandleMeasureData mIsMale:" + mIsMale + " mAge: " +mAge +   " mDuration: "+mDuration+ " mIsCoach: "+mIsCoach);
            
            // EkgRR receives sex, age, duration and whether this is a coaching run.
            EkgRR.doMeasureResult(mIsMale, mAge, mDuration, mIsCoach);
            // Nonzero means failure; if no ECG list is present the code stays 1 and the fail
            // screen is shown.
            int success = 1;
            if(2 == mType) {
            	mCoachingBPM = 0 ;
            	// Fills mCoachingResult with level name, cycles and hits before the heart rate is
            	// computed.
            	getCoachingResult();
            	if (mSectionEcgData != null) { 
                   success = mECGLibHandler.CalculateBpData(mContext, mAge, mSectionEcgData, mIsMale, mIsGuest, mDuration);
                   mCoachingBPM = mECGLibHandler.getHR();
                   // A negative heart rate from the library, e.g. -1, is stored as 0.
                   if(mCoachingBPM <0){
                	   mCoachingBPM = 0 ; 
                   }
            	}
            } else {
                if (mSectionEcgData != null) { 
                    success = mECGLibHandler.CalculateBpData(mContext, mAge, mSectionEcgData, mIsMale, mIsGuest, mDuration);
                }
            }

            // Read on both outcomes but stored only when the calculation succeeded.
            int calibrationTps = mECGLibHandler.getTPS();
            int calibrationTpd = mECGLibHandler.getTPD();

            boolean isweiwenzhenmeasure = getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE).getBoolean("isweiwenzhenmeasure", false);
            Log.i(TAG, "success = " + success + "; getEcgValue = " + mECGLibHandler.getEcgValue()
                    + "; getBpValue = " + mECGLibHandler.getBpValue());

            // removeMessages first keeps a single pending message of that code if the task runs
            // twice.
            if (success != 0) {
                // calculation failed
                //avoid send wrong message 
                mHandler.removeMessages(DATA_READY_FOR_SHOW_FAIL);
                mHandler.sendEmptyMessage(DATA_READY_FOR_SHOW_FAIL);
            } else {
                // Guest and own calibrations use separate preference keys, so a guest run never
                // overwrites the owner's values.
                if (mIsGuest) {
                    Utility.setSharedPreferenceValue(PWVCalibrationResultActivity.this, "perference_pwv_guest_measure_calibration_sp", calibrationTps);
                    Utility.setSharedPreferenceValue(PWVCalibrationResultActivity.this, "perference_pwv_guest_measure_calibration_dp", calibrationTpd);
                } else {
                    Utility.setSharedPreferenceValue(PWVCalibrationResultActivity.this, "perference_pwv_measure_calibration_sp", calibrationTps);
                    Utility.setSharedPreferenceValue(PWVCalibrationResultActivity.this, "perference_pwv_measure_calibration_dp", calibrationTpd);
                }
                
                //avoid send wrong message
                mHandler.removeMessages(DATA_READY_FOR_SHOW_SUCCESS);
                mHandler.sendEmptyMessage(DATA_READY_FOR_SHOW_SUCCESS);
            }
            
            if (mIsWorkoutHistory) {
                Log.d(TAG, "just for display if click from HomeActivity; not sync data to db");
            } else {
                Log.i(TAG, "ThreadPoolTask finish getMeasureResult()");
                String name = Utility.getCurrentProfileName(mContext);
                
                // Builds the history row and, as side effects, stamps m_Time and fills mECGreport;
                // syncDataToDailySumaryTable depends on this running first.
                ContentValues values = getContentValues_ECGHistroy();
                Log.i(TAG, "ThreadPoolTask finish getContentValues_ECGHistroy()");
                ContentValues values_oldDataBase = getContentValues_oldDatabase(name);
                // Without a profile name nothing is written to the database.
                if (TextUtils.isEmpty(name)) {
                    Log.e(TAG, "Profile name is empty");
                } else if (mIsCoach) { 
                	// mode 0 marks a coaching record in ECGHistory, with level, hits, cycles and
                	// the clamped heart rate.
                	values.put("mode", 0);
                	values.put("level", mLevel);
                    values.put("hit", mHit);
                    values.put("cycle", mCycleTime);
                    values.put("BPM", mCoachingBPM);
                    values_oldDataBase.put("isUploaded", 0);
                    Log.i(TAG, "ThreadPoolTask insert coaching");
                    getContentResolver().insert(BraceletInfo.ECGHistory.CONTENT_URI, values);
                    KiiCloudUtils.uploadToKiiCloud(PWVCalibrationResultActivity.this, KiiCloudUploadService.UPLOAD_TYPE_COACHING);
                    syncDataToDailySumaryTable();
                } else if (!mIsGuest) {
                    // mode 1 marks a measurement; its result code is also kept as the last
                    // measurement result in preferences.
                    values.put("mode", 1);
                    values.put("isUploaded", 0);
                    
                    Log.i(TAG, "ThreadPoolTask insert measure");
                    getContentResolver().insert(BraceletInfo.ECGHistory.CONTENT_URI, values);
                    Utility.setSharedPreferenceValue(BraceletApplication.getInstance(), "key_last_measure_result",
                            values.getAsInteger("measureResult").intValue());
                    KiiCloudUtils.uploadToKiiCloud(PWVCalibrationResultActivity.this, KiiCloudUploadService.UPLOAD_TYPE_MEASURE);
                    syncDataToDailySumaryTable();
                } else {
                    // Guest results go to activity fields only, not to ECGHistory.
                    long timestring = System.currentTimeMillis();
                    setTime(timestring);
                    setMeasureStatus(mMeasureResult.getResult_Plus());
                    setAnsage(mMeasureResult.getAnsAge_Plus());
                    setBMP(mMeasureResult.getBpm_Plus());
                    setLF(mMeasureResult.getAgeLF_Plus());
                    setHF(mMeasureResult.getAgeHF_Plus());
                
                    setTPS(mMeasureResult.getTPS_Plus());
                    setTPD(mMeasureResult.getTPD_Plus());
                    setTP(mECGLibHandler.getTP());
                    setVLF(mECGLibHandler.getVLF());
                    setSDNN(mECGLibHandler.getSDNN());
                    setECGReport(mECGreport);
                    Log.i(TAG, "SummaryActivity mECGreport=" + mECGreport);
                    if(isweiwenzhenmeasure){
                    	// commit writes the cleared flag synchronously, so the next guest run is
                    	// not treated as a partner one.
                    	SharedPreferences.Editor sharedataeditor =getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE).edit();
                    	sharedataeditor.putBoolean("isweiwenzhenmeasure", false);
                    	sharedataeditor.commit();
                 		// Sends the result intent, queues the upload row and starts the POST
                 		// thread, then closes this screen.
                 		startWeiWenZhenActivity(PWVCalibrationResultActivity.this, mMeasureResult, mECGLibHandler, mSectionEcgData);
                 		insertToKiiUploadQueue(PWVCalibrationResultActivity.this, mMeasureResult, mECGLibHandler, mSectionEcgData);
                 		startUpdateThread(PWVCalibrationResultActivity.this, mSectionEcgData);
                 		finish();
                    }
                }
             }
        }
    }
   
    /**
     * Hands the current result to whichever summary fragment is held; a missing fragment simply
     * gets nothing.
     */
    private void onFragmentSetDataBundle() {
        Bundle bundle = new Bundle();
        if (mIsCoach) {	
			bundle.putParcelable("coachingResult", mCoachingResult);
			if (mCoachingCompleteFragment != null) {
				mCoachingCompleteFragment.setSummaryResult(bundle);
			}
        } else {
            bundle.putParcelable("measureResult", mMeasureResult);
            if (mSummaryFragment != null) {
                mSummaryFragment.setSummaryResult(bundle);
            }
        }
    }

    /**
     * Public entry that lets a SummaryFragment pull the measurement result, tagged type 2.
     */
    public void onDisplaySummaryContent(SummaryFragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putParcelable("measureResult", mMeasureResult);
        fragment.setSummaryResult(bundle);
    }

    /**
     * Uses the plain getters of MeasureResult, not the _Plus ones, and stamps the current time.
     */
    private ContentValues getContentValues_oldDatabase(String name) {
        ContentValues values = new ContentValues();
        values.put("bpm", mMeasureResult.getBpm());
        values.put("ansAge", mMeasureResult.getAnsAge());
        values.put("agility", mMeasureResult.getAgility());
        values.put("sdnn", mMeasureResult.getSdnn());
        values.put("ageHF", mMeasureResult.getAgeHF());
        values.put("agedLF", mMeasureResult.getAgeLF());
        values.put("status", mMeasureResult.getEmotion());
        values.put("profile_name", name);
        values.put("time", System.currentTimeMillis());
        return values;
    }

    /**
     * Turns a list into newline-separated text bytes in the platform default charset, e.g. [12,
     * 34] becomes "[\n12,\n34\n]". An empty list yields null, and a null list throws when the copy
     * is made, so callers check for null first.
     */
    public static byte[] SetHeartRateArrToBLOB(ArrayList<Integer> mArrList_Integer) {
        ArrayList<Integer> results =new ArrayList<Integer>(mArrList_Integer);
        byte[] bytes = null;
        if (results.size() > 0 ) {
            Log.i(TAG, "results.toString() = " + results.toString());
            bytes =results.toString().replace("[", "[\n").replace("]", "\n]").replace(" ", "\n").getBytes();
        }
        return bytes;
    }

    private ContentValues getContentValues_ECGHistroy() {
        // The blob columns ecgData and R_index are added only when data exists; the vital columns
        // are always present.
        ContentValues values = new ContentValues();

        m_Time = System.currentTimeMillis();
        m_Data = String.valueOf(m_Time);
        if (mSectionEcgData != null) {
            byte[] ecgdata = SetHeartRateArrToBLOB(mSectionEcgData);
            mECGreport = ecgdata;
            values.put("ecgData", ecgdata);
        }
        
        //KEY RRInterval
        if (mECGLibHandler.getrrCount() > 0) {
            mRR_ArrayData = new ArrayList<Integer>();
            int[] aa = mECGLibHandler.getRRArray();
            for (int i = 0; i < aa.length; i++) {
                mRR_ArrayData.add(aa[i]);
            }
            byte[] rrArraydata = SetHeartRateArrToBLOB(mRR_ArrayData);
            Log.i(TAG, "getContentValues_ECGHistroy rrArraydata lenght:" + rrArraydata.length);
            values.put("R_index", rrArraydata);
        } else {
            Log.e(TAG, "getContentValues_ECGHistroy mRR_ArrayData is empty");
        }
        //KEY MEASURE TIME
        values.put("time", m_Data);
        //other
        values.put("ansAge", mMeasureResult.getAnsAge_Plus());
        values.put("BPM", mMeasureResult.getBpm_Plus());
        values.put("LF", mMeasureResult.getAgeLF_Plus());
        values.put("HF", mMeasureResult.getAgeHF_Plus());
        values.put("TPS", mMeasureResult.getTPS_Plus());
        values.put("TPD", mMeasureResult.getTPD_Plus());

        values.put("measureResult", mMeasureResult.getResult_Plus());
        values.put("measureStatus", Utility.getMeasureResultStatus());
        values.put("TP", mECGLibHandler.getTP());
        values.put("VLF", mECGLibHandler.getVLF());
        values.put("SDNN", mECGLibHandler.getSDNN());
        return values;
    }
    
    /**
     * Same blob encoding as the history row, but under raw_data, with the profile name and a
     * timestamp of its own. The row is inserted into the upload-queue table and an FTMEASURE
     * upload is requested.
     */
    static void insertToKiiUploadQueue(Context mContext, MeasureResult mMeasureResult, ECGLibHandler mECGLibHandler, ArrayList<Integer> mSectionEcgData) {
        ContentValues values = new ContentValues();
        
        long m_Time = System.currentTimeMillis();
        String m_Data = String.valueOf(m_Time);
        //KEY ECG_DATA
        if (mSectionEcgData != null) {
            byte[] ecgdata = SetHeartRateArrToBLOB(mSectionEcgData);
            values.put("raw_data", ecgdata);
        }
        
        //KEY RRInterval
        if (mECGLibHandler.getrrCount() > 0) {
            ArrayList<Integer> mRR_ArrayData = new ArrayList<Integer>();
            int[] aa = mECGLibHandler.getRRArray();
            for (int i = 0; i < aa.length; i++) {
                mRR_ArrayData.add(aa[i]);
            }
            byte[] rrArraydata = SetHeartRateArrToBLOB(mRR_ArrayData);
            Log.i(TAG, "getContentValues_KiiUploadQueue rrArraydata lenght:" + rrArraydata.length);
            values.put("R_index", rrArraydata);
        } else {
            Log.e(TAG, "getContentValues_KiiUploadQueue mRR_ArrayData is empty");
        }
        //Name 
        String name = Utility.getCurrentProfileName(mContext);
        values.put("name", name);
        //KEY MEASURE TIME
        values.put("time", m_Data);
        //other
        values.put("ansAge", mMeasureResult.getAnsAge_Plus());
        values.put("BPM", mMeasureResult.getBpm_Plus());
        values.put("LF", mMeasureResult.getAgeLF_Plus());
        values.put("HF", mMeasureResult.getAgeHF_Plus());
        values.put("TPS", mMeasureResult.getTPS_Plus());
        values.put("TPD", mMeasureResult.getTPD_Plus());
        mContext.getContentResolver().insert(BraceletInfo.KiiUploadQueue.CONTENT_URI, values);
        KiiCloudUtils.uploadToKiiCloud(mContext,KiiCloudUploadService.UPLOAD_TYPE_FTMEASURE);
    }
    
    /**
     * Copies the level name, cycle count and hit count into the shared mCoachingResult and returns
     * that same object.
     */
    private CoachingResult getCoachingResult() {
       mCoachingResult.setLevelName(mLevelName);
       mCoachingResult.setCycle(mCycleTime);  
       mCoachingResult.setHit(mHit);
       
       return mCoachingResult;
    }

    private MeasureResult getMeasureResult(int index) {
        int agility = EkgRR.getResult_Agility();
        int ansAge = EkgRR.getResult_ANS_Age();
        int bpm = EkgRR.getResult_BPM();
        int sdnn = EkgRR.getResult_SDNN();
        EkgRR.getResult_VLF();
        float LF = EkgRR.getResult_LF();
        float HF = EkgRR.getResult_HF();
        float agedLF = EkgRR.getAlignLF(LF, mIsMale, mAge);
        float agedHF = EkgRR.getAlignHF(HF, mIsMale, mAge);
        int emotion = EkgRR.getEmotionStatus(agedLF, agedHF);
        
        mMeasureResult.setEmotion(emotion);
        mMeasureResult.setAgeHF(agedHF);
        mMeasureResult.setAgeLF(agedLF);
        mMeasureResult.setAgility(agility);
        mMeasureResult.setAnsAge(ansAge);
        mMeasureResult.setBpm(bpm);
        mMeasureResult.setSdnn(sdnn);
        Log.i(TAG, "getMeasureResult LF:" + LF);
        Log.i(TAG, "getMeasureResult HF:" + HF);
        Log.i(TAG, "getMeasureResult aged LF:" + agedLF);
        Log.i(TAG, "getMeasureResult aged HF:" + agedHF);
        Log.i(TAG, "getMeasureResult agility:" + agility);
        Log.i(TAG, "getMeasureResult ansAge:" + ansAge);
        Log.i(TAG, "getMeasureResult agedLF:" + agedLF);
        Log.i(TAG, "getMeasureResult agedHF:" + agedHF);
        Log.i(TAG, "getMeasureResult mBMP:" + bpm);
        Log.i(TAG, "getMeasureResult emotion:" + emotion);
        Log.i(TAG, "index=" + index);
        mMeasureResult.setResult_Plus(index);
        mMeasureResult.setAnsAge_Plus(mECGLibHandler.getANSAge());
        mMeasureResult.setBpm_Plus(mECGLibHandler.getHR());
        mMeasureResult.setAgeLF_Plus(mECGLibHandler.getLF());
        mMeasureResult.setAgeHF_Plus(mECGLibHandler.getHF());

        if (mResult == 2) {
            mMeasureResult.setTPS_Plus(0);
            mMeasureResult.setTPD_Plus(0);
        } else {
            mMeasureResult.setTPS_Plus(mECGLibHandler.getTPS());
            mMeasureResult.setTPD_Plus(mECGLibHandler.getTPD());
        }

        Log.i("PlusTrace", "Result=" + mResult);
        Log.i("PlusTrace", "AnsAgeValue=" + mECGLibHandler.getANSAge());
        Log.i("PlusTrace", "BPMValue=" + mECGLibHandler.getHR());
        Log.i("PlusTrace", "TPSValue=" + mECGLibHandler.getTPS());
        Log.i("PlusTrace", "TPDValue=" + mECGLibHandler.getTPD());
        Log.i("PlusTrace", "LFValue=" + mECGLibHandler.getLF());
        Log.i("PlusTrace", "HFValue=" + mECGLibHandler.getHF());
        return mMeasureResult;
      }
    
  public void setVisibleFragmentIndex(int index) {
        mVisbileFragmentIndex = index;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each call starts a new, unjoined thread so the network call stays off the main thread, where
     * Android throws NetworkOnMainThreadException.
     */
    static void startUpdateThread(final Context mContext, final ArrayList<Integer> mSectionEcgData) {
        Thread mUpdateThread = new Thread("QueryUserThread") {
            @Override
            public void run() {
                updateUrl(mContext, mSectionEcgData);
            }
        };
        mUpdateThread.start();
    }

    private void stopUpdateThread() {
        if (mUpdateThread != null) {
            mUpdateThread.interrupt();
            mUpdateThread = null;
        }
    }

    /** The partner server; the setting (system property) wme.partner.server points it elsewhere. */
    private static void updateUrl(Context mContext, ArrayList<Integer> mSectionEcgData){
    	
        // Same stored token and time as the partner intent, with the same -1 and "" defaults.
        SharedPreferences sharedata =mContext.getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
        int tokenid = sharedata.getInt("tokenid", -1);  
        String time =sharedata.getString("time", "");
        mSectionEcgData.toString();
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(System.getProperty("wme.partner.server", "https://203.0.113.10:8089") + "/appService/example!updateMetricalData.action");
	    	
            httppost.addHeader("Content-Type","application/json;charset=utf-8");
            JSONObject obj = new JSONObject();
	    		
	    obj.put("time", time);
	    obj.put("tokenId", tokenid);
	    Log.d(TAG,"time "+time);
	    // The samples go as a JSON number array, unlike the text form used for the intent and
	    // blobs.
	    JSONArray array = new JSONArray(mSectionEcgData);
	    obj.put("rawData", array);
            httppost.setEntity(new StringEntity(obj.toString()));
            // 发生请求返回值
            HttpResponse response = httpclient.execute(httppost);
            // Only a 200 response is read; its resultCode is logged and nothing else is done with
            // it.
            if (response.getStatusLine().getStatusCode() == 200) {
		String rev = EntityUtils.toString(response.getEntity());
		String resultCode = new JSONObject(rev).getString("resultCode");
		Log.d(TAG,"resultCode "+resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
	} finally {
            // Releases the client's connections whether the request succeeded or failed.
            httpclient.getConnectionManager().shutdown();
        }
    }

    private void showFailFragment() {
        // Reuses a fragment already under this tag, otherwise creates one, and replaces the
        // container without adding to the back stack.
        Fragment newFragment = getFragmentManager()
                .findFragmentByTag("CalibrationMeasureResultFail");
        if (newFragment == null) {
            newFragment = new CalibrationMeasureResultFail();
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.single_fragment, newFragment, "CalibrationMeasureResultFail")
                .commit();
    }
    
    private void showSuccessFragment() {
        // Same reuse-by-tag and replace as the fail screen, for the success screen.
        Fragment newFragment = getFragmentManager()
                .findFragmentByTag("CalibrationMeasureResultSuccess");
        
        if (newFragment == null) {
            newFragment = new CalibrationMeasureResultSuccess();
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.single_fragment, newFragment, "CalibrationMeasureResultSuccess")
                .commit();
    }

    private LoaderManager.LoaderCallbacks<Cursor> mProfileCursor = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            Uri uri = BraceletInfo.Profile.CONTENT_URI;
            // Loads every profile row with no filter; only the first is used.
            return new CursorLoader(PWVCalibrationResultActivity.this, uri, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
            Log.i(TAG, "onLoadFinished");
            if (cursor != null && cursor.moveToFirst()) {
                String birthdayValueStr = cursor.getString(cursor
                        .getColumnIndex("birthday"));
                int gender = cursor.getInt(cursor.getColumnIndex("gender"));
                // Negative ages from Utility.getAge are clamped, e.g. -2 becomes 0.
                mAge = Math.max(Utility.getAge(birthdayValueStr), 0);
                mIsMale = getIsGender(gender);

                //avoid send wrong message
                mHandler.removeMessages(PROFILE_MESSAGE_LOAD_FINISH);
                mHandler.sendEmptyMessage(PROFILE_MESSAGE_LOAD_FINISH);
                Log.w("DebugTrace", "start to send message mAge= " + mAge);
            } else {
                // With no profile row no message is posted, so the calculation never starts and
                // the screen keeps its layout.
                Log.e(TAG, "onLoadFinished no valid data cursor:" + cursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {

        }

    };
    
    /**
     * Lets hosted fragments learn whether this is a guest run and read the guest's UserInfo.
     */
    public boolean getIsGuestMeasure() {
        return mIsGuest;
    }

    public UserInfo getGuestInfo() {
        return mUserInfo;
    }
}
