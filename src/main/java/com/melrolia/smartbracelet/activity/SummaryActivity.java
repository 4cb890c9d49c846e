/*
 * onCreate reads the intent and picks one of three paths. A stored record goes straight to
 * onLoadFragment. A guest's age and gender come from the UserInfo extra. The user's come from a
 * profile CursorLoader whose onLoadFinished posts PROFILE_MESSAGE_LOAD_FINISH. onHandleMeasureData
 * runs analyse on a one-thread pool, which fills the result fields and writes the records, then
 * posts DATA_READY_FOR_SHOWING so that onLoadFragment builds mResultBundle and the fragment on the
 * main thread. On re-creation only the saved bundle is handed back and nothing is analysed again.
 */
package com.melrolia.smartbracelet.activity;

import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.melrolia.cwtlib.ECGLibHandler;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.entity.CoachingResult;
import com.melrolia.smartbracelet.entity.MeasureResult;
import com.melrolia.smartbracelet.entity.UserInfo;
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

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The result of a measurement (type 1, from MeasureFragment) in SummaryFragment, or of a coaching
 * session (type 2, from CoachingFragment) in CoachingCompleteFragment. The ECG the session left in
 * its fragment's sSectionEcgData is analysed by cwtlib with the user's age and gender (from the
 * profile, or a guest's UserInfo) and the stored blood-pressure calibration. The user's result is
 * kept in ECGHistory and the day's DailySummary and sent to the cloud; a guest's is only shown,
 * unless the partner app asked for it (see MainActivity): then it goes back to the partner, as
 * PWVCalibrationResultActivity sends it, and the screen closes.
 * A stored coaching session (extra "HistoryRecord") comes with its values and is only shown.
 */
public class SummaryActivity extends CustomActionBarActivity {
    private static final String TAG = "WME@SummaryActivity";
    /** The ECG of the last session shown, as stored in ECGHistory; ECGReportActivity draws it. */
    public static byte[] mMeasureECGData;

    /**
     * Written by analyse on the pool thread and read through the getters; mResult is cwtlib's
     * result index, and -1 when there was no ECG list.
     */
    private int mResult, mAnsAge, mHit, mBmp, mTPS, mTPD, mDuration, mType;
    private float mSDNN, mHF, mTP, mVLF, mLF;
    private Context mContext;
    /**
     * The same instant as m_Time, exposed through getTime().
     */
    private long time;
    /**
     * The recording fragment's static list itself, not a copy; it may be null, and onDestroy
     * empties it.
     */
    ArrayList<Integer> mSectionEcgData;
    private boolean mIsMale, mIsGuest, mIsCoach, mIsHistory;
    private int mAge;
    int mVisbileFragmentIndex;
    private UserInfo mUserInfo;
    ThreadPoolExecutor producerPool;
    long m_Time;
    private String mLevelName = null;
    private String mLevel = null;
    private int mCycleTime = 0;
    /**
     * Starts true; only a guest's intent can set it to false.
     */
    private boolean isMeasureSuccess = true;

    SummaryFragment mSummaryFragment;
    CoachingCompleteFragment mCoachingCompleteFragment;
    ECGLibHandler mECGLibHandler;
    /**
     * Filled by getMeasureResult from EkgRR and cwtlib, then parcelled into the summary fragment's
     * bundle.
     */
    MeasureResult mMeasureResult = new MeasureResult();
    /**
     * Filled from the intent in onCreate, and only for coaching.
     */
    CoachingResult mCoachingResult = new CoachingResult();
    /** What the result fragment is given; kept across re-creation. */
    private Bundle mResultBundle;

    /**
     * The two steps before showing: the profile has loaded, then the analysis is done.
     */
    protected static final int PROFILE_MESSAGE_LOAD_FINISH = 100;
    protected static final int DATA_READY_FOR_SHOWING = 101;

    /**
     * Created on the main thread, so steps posted from the loader and from the pool thread both
     * run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROFILE_MESSAGE_LOAD_FINISH:
                    onHandleMeasureData();
                    break;
                case DATA_READY_FOR_SHOWING:
                    onLoadFragment();
                    break;
                default:
                    break;
            }
        }
    };

    public boolean getMeasureResult() {
        return isMeasureSuccess;
    }

    public int getResult() {
        return mResult;
    }

    public long getTime() {
        return time;
    }

    public int getAnsage() {
        return mAnsAge;
    }

    public int getBMP() {
        return mBmp;
    }

    public float getLF() {
        return mLF;
    }

    public float getHF() {
        return mHF;
    }

    public int getTPS() {
        return mTPS;
    }

    public int getTPD() {
        return mTPD;
    }

    public float getTP() {
        return mTP;
    }

    public float getVLF() {
        return mVLF;
    }

    public float getSDNN() {
        return mSDNN;
    }

    public void setVisibleFragmentIndex(int index) {
        mVisbileFragmentIndex = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_stack);
        mContext = this;
        mECGLibHandler = new ECGLibHandler();
        mLeft.setImageResource(R.drawable.ic_menu_back);
        mRight.setVisibility(View.INVISIBLE);
        setTitle(R.string.summary_title);

        Intent intent = getIntent();
        // Only type 2 is coaching; any other value, including the default 1, is a measurement.
        mType = intent.getIntExtra("type", 1);
        mIsCoach = 2 == mType;
        mIsGuest = intent.getBooleanExtra("isGuest", false);
        // Passed unchanged to EkgRR, to cwtlib and into the stored row; 75 when the caller gives
        // none.
        mDuration = intent.getIntExtra("measure_time", 75);
        mIsHistory = intent.getBooleanExtra("HistoryRecord", false);
        mSectionEcgData = mIsCoach ? CoachingFragment.sSectionEcgData : MeasureFragment.sSectionEcgData;
        // One worker and a queue of three, so analyses run one at a time in order; when the queue
        // is full, the oldest waiting task is dropped for the new one.
        producerPool = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3),
                new ThreadPoolExecutor.DiscardOldestPolicy());

        if (savedInstanceState != null) {
            // The fragment manager brings the result fragment back without its values.
            mResultBundle = savedInstanceState.getBundle("result");
            mSummaryFragment = (SummaryFragment) getFragmentManager().findFragmentByTag("SummaryFragment");
            mCoachingCompleteFragment = (CoachingCompleteFragment) getFragmentManager()
                    .findFragmentByTag("CoachingCompleteFragment");
            // Returning here skips analysis and storage, so a re-created screen never stores a
            // session twice.
            onFragmentSetDataBundle();
            return;
        }
        if (mIsCoach) {
            mLevel = intent.getStringExtra("level_class");
            // "cus" is shown as the custom level's name followed by the level word; any other
            // level, for example "3", is shown as the level word, a space and "3".
            if ("cus".equals(mLevel)) {
                mLevelName = getString(R.string.practice_level_item_cus_name) + getString(R.string.level);
            } else {
                mLevelName = getString(R.string.level) + " " + mLevel;
            }
            mHit = intent.getIntExtra("hit_times", 0);
            mCycleTime = intent.getIntExtra("cycle_time", 0);
            mCoachingResult.setLevelName(mLevelName);
            mCoachingResult.setCycle(mCycleTime);
            mCoachingResult.setHit(mHit);
        }
        if (mIsHistory) {
            // A stored record needs no analysis, because its values come with the intent.
            onLoadFragment();
        } else if (mIsGuest) {
            mUserInfo = (UserInfo) intent.getParcelableExtra("userInfo");
            isMeasureSuccess = intent.getBooleanExtra("isSuccess", true);
            // Gender code 1 means male, as in the profile row.
            mIsMale = 1 == mUserInfo.getGender();
            mAge = mUserInfo.getAge();
            onHandleMeasureData();
        } else {
            // Analysis waits until the loader's onLoadFinished supplies the age and gender.
            getLoaderManager().initLoader(0, null, mProfileCursor);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate hand the restored fragment the same values without analysing again.
        outState.putBundle("result", mResultBundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSectionEcgData != null) {
            // Emptying the shared static list keeps a later summary screen from analysing this
            // session's samples again.
            mSectionEcgData.clear();
        }
        // A running or queued analysis still completes, but no new task is accepted.
        producerPool.shutdown();
    }

    private void onHandleMeasureData() {
        // Keeps the analysis off the main thread; the result is shown only when the message posted
        // after analyse reaches mHandler.
        producerPool.execute(new Runnable() {
            @Override
            public void run() {
                analyse();
                mHandler.sendEmptyMessage(DATA_READY_FOR_SHOWING);
            }
        });
    }

    /** Runs on the pool: the analysis and, for the user, the records. */
    private void analyse() {
        Log.i(TAG, "analyse mIsMale:" + mIsMale + " mAge:" + mAge + " mDuration:" + mDuration
                + " mIsCoach:" + mIsCoach);
        // getMeasureResult reads EkgRR's results back, so this call must come before it.
        EkgRR.doMeasureResult(mIsMale, mAge, mDuration, mIsCoach);
        int result = -1;
        if (mSectionEcgData != null) {
            result = mECGLibHandler.CalculateData(mContext, mAge, mSectionEcgData, mIsMale, mIsGuest, mDuration);
        }
        mResult = result;
        // getMeasureResult checks mResult for the pressure values, so mResult is assigned just
        // before.
        getMeasureResult(result);
        m_Time = System.currentTimeMillis();
        time = m_Time;
        // The values shown are cwtlib's _Plus fields, which getMeasureResult has just filled.
        mAnsAge = mMeasureResult.getAnsAge_Plus();
        mBmp = mMeasureResult.getBpm_Plus();
        mLF = mMeasureResult.getAgeLF_Plus();
        mHF = mMeasureResult.getAgeHF_Plus();
        mTPS = mMeasureResult.getTPS_Plus();
        mTPD = mMeasureResult.getTPD_Plus();
        // TP, VLF and SDNN are read directly from the handler and are not kept in mMeasureResult.
        mTP = mECGLibHandler.getTP();
        mVLF = mECGLibHandler.getVLF();
        mSDNN = mECGLibHandler.getSDNN();
        // Packed into a BLOB for the stored row and for ECGReportActivity.
        mMeasureECGData = mSectionEcgData != null ? PWVCalibrationResultActivity.SetHeartRateArrToBLOB(mSectionEcgData) : null;
        // A guest's result is never stored here. Only when the preference flag is set is it passed
        // on through PWVCalibrationResultActivity, and then the screen finishes.
        if (mIsGuest) {
            if (getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE).getBoolean("isweiwenzhenmeasure", false)) {
                Utility.checkWeiWenZhen(this);
                PWVCalibrationResultActivity.startWeiWenZhenActivity(this, mMeasureResult, mECGLibHandler, mSectionEcgData);
                PWVCalibrationResultActivity.insertToKiiUploadQueue(this, mMeasureResult, mECGLibHandler, mSectionEcgData);
                // The update thread gets its own copy, because onDestroy, which follows finish,
                // empties the shared list.
                PWVCalibrationResultActivity.startUpdateThread(this, new ArrayList<Integer>(mSectionEcgData));
                finish();
            }
            return;
        }
        String name = Utility.getCurrentProfileName(mContext);
        // Without a profile name nothing is stored, but the result is still shown because the
        // caller posts DATA_READY_FOR_SHOWING anyway.
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "Profile name is empty");
            return;
        }
        ContentValues values = getContentValues_ECGHistroy();
        // The mode column is 0 for a coaching row and 1 for a measurement.
        if (mIsCoach) {
            values.put("mode", 0);
            values.put("level", mLevel);
            values.put("hit", mHit);
            values.put("cycle", mCycleTime);
            getContentResolver().insert(BraceletInfo.ECGHistory.CONTENT_URI, values);
            KiiCloudUtils.uploadToKiiCloud(this, KiiCloudUploadService.UPLOAD_TYPE_COACHING);
        } else {
            values.put("mode", 1);
            getContentResolver().insert(BraceletInfo.ECGHistory.CONTENT_URI, values);
            // Keeps the latest measurement's result index in shared preferences.
            Utility.setSharedPreferenceValue(BraceletApplication.getInstance(), "key_last_measure_result",
                    values.getAsInteger("measureResult").intValue());
            KiiCloudUtils.uploadToKiiCloud(this, KiiCloudUploadService.UPLOAD_TYPE_MEASURE);
        }
        // Both kinds of session then update the day's summary row.
        syncDataToDailySumaryTable();
    }

    private void getMeasureResult(int index) {
        // EkgRR's raw LF and HF are aligned for gender and age, and the emotion status is taken
        // from the aligned pair.
        float agedLF = EkgRR.getAlignLF(EkgRR.getResult_LF(), mIsMale, mAge);
        float agedHF = EkgRR.getAlignHF(EkgRR.getResult_HF(), mIsMale, mAge);
        mMeasureResult.setEmotion(EkgRR.getEmotionStatus(agedLF, agedHF));
        mMeasureResult.setAgeHF(agedHF);
        mMeasureResult.setAgeLF(agedLF);
        mMeasureResult.setAgility(EkgRR.getResult_Agility());
        mMeasureResult.setAnsAge(EkgRR.getResult_ANS_Age());
        mMeasureResult.setBpm(EkgRR.getResult_BPM());
        mMeasureResult.setSdnn(EkgRR.getResult_SDNN());

        // The plain fields hold EkgRR's values; the _Plus fields hold cwtlib's, with index as the
        // result.
        mMeasureResult.setResult_Plus(index);
        mMeasureResult.setAnsAge_Plus(mECGLibHandler.getANSAge());
        mMeasureResult.setBpm_Plus(mECGLibHandler.getHR());
        mMeasureResult.setAgeLF_Plus(mECGLibHandler.getLF());
        mMeasureResult.setAgeHF_Plus(mECGLibHandler.getHF());
        // No signal, no pressure.
        if (mResult == 2) {
            mMeasureResult.setTPS_Plus(0);
            mMeasureResult.setTPD_Plus(0);
        } else {
            mMeasureResult.setTPS_Plus(mECGLibHandler.getTPS());
            mMeasureResult.setTPD_Plus(mECGLibHandler.getTPD());
        }
    }

    /**
     * Builds the common ECGHistory row from the _Plus values and the handler's TP, VLF and SDNN;
     * the caller adds mode and any coaching columns.
     */
    private ContentValues getContentValues_ECGHistroy() {
        ContentValues values = new ContentValues();
        if (mMeasureECGData != null) {
            values.put("ecgData", mMeasureECGData);
        }
        // The R_index column is left out when getrrCount() is zero.
        if (mECGLibHandler.getrrCount() > 0) {
            ArrayList<Integer> rr = new ArrayList<Integer>();
            for (int r : mECGLibHandler.getRRArray()) {
                rr.add(r);
            }
            values.put("R_index", PWVCalibrationResultActivity.SetHeartRateArrToBLOB(rr));
        }
        // The time is stored as the epoch milliseconds written as a string.
        values.put("time", String.valueOf(m_Time));
        values.put("measure_time", mDuration);
        values.put("ansAge", mMeasureResult.getAnsAge_Plus());
        values.put("BPM", mMeasureResult.getBpm_Plus());
        values.put("LF", mMeasureResult.getAgeLF_Plus());
        values.put("HF", mMeasureResult.getAgeHF_Plus());
        values.put("TPS", mMeasureResult.getTPS_Plus());
        values.put("TPD", mMeasureResult.getTPD_Plus());
        values.put("measureResult", mMeasureResult.getResult_Plus());
        values.put("measureStatus", Utility.getMeasureResultStatus());
        values.put("TP", mTP);
        values.put("VLF", mVLF);
        values.put("SDNN", mSDNN);
        // Every new row starts with isUploaded set to 0.
        values.put("isUploaded", 0);
        return values;
    }

    /** The day's row gets the coaching, or one more measurement and its values. */
    private void syncDataToDailySumaryTable() {
        Uri uri = BraceletInfo.DailySummary.CONTENT_URI;
        // Every row dated from the start of the session's day onward matches; the first match's
        // measureTimes is carried forward.
        String selection = "time >=?";
        String[] selectionArgs = new String[] { String.valueOf(Utility.getDateStartMillis(m_Time)) };
        int count = 0;
        int measureTimes = 0;
        Cursor cursor = getContentResolver().query(uri, DailySummaryInfo.PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            count = cursor.getCount();
            if (cursor.moveToFirst()) {
                measureTimes = cursor.getInt(cursor.getColumnIndex("measureTimes"));
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        if (mIsCoach) {
            // A negative BPM is stored as 0.
            values.put("CoachingBpm", Math.max(mBmp, 0));
            values.put("CoachingCycle", mCycleTime);
            values.put("CoachingHit", mHit);
            values.put("CoachingLevel", mLevel);
            // The ninth name in the exercise-mode table marks a coaching row.
            values.put("workoutActivityType", WorkoutExerciseUtils.NAME_EXCERCISE_MODE[8]);
        } else {
            values.put("ansAge", mMeasureResult.getAnsAge_Plus());
            values.put("BPM", mMeasureResult.getBpm_Plus());
            values.put("lf", mMeasureResult.getAgeLF_Plus());
            values.put("hf", mMeasureResult.getAgeHF_Plus());
            // For example, with 2 measurements already stored that day, the row now says 3;
            // coaching leaves the count alone.
            values.put("measureTimes", measureTimes + 1);
            values.put("TPS", mMeasureResult.getTPS_Plus());
            values.put("TPD", mMeasureResult.getTPD_Plus());
        }
        values.put("isUploaded", 0);
        // An existing day row is updated in place; otherwise a new row is inserted with the day's
        // start as its time.
        if (count > 0) {
            getContentResolver().update(uri, values, selection, selectionArgs);
        } else {
            values.put("time", String.valueOf(Utility.getDateStartMillis(m_Time)));
            getContentResolver().insert(uri, values);
        }
        KiiCloudUtils.uploadToKiiCloud(this, KiiCloudUploadService.UPLOAD_TYPE_DAILYREPORT);
    }

    private void onLoadFragment() {
        // Runs on the main thread, where fragment transactions are made.
        mResultBundle = new Bundle();
        if (mIsCoach) {
            if (mIsHistory) {
                // The stored session's values, as they came.
                mResultBundle.putAll(getIntent().getExtras());
            } else {
                mResultBundle.putString("time_string", String.valueOf(m_Time));
                mResultBundle.putInt("ansage", mAnsAge);
                mResultBundle.putInt("bmp", mBmp);
                mResultBundle.putInt("tps", mTPS);
                mResultBundle.putInt("tpd", mTPD);
                mResultBundle.putFloat("hf", mHF);
                mResultBundle.putFloat("lf", mLF);
                mResultBundle.putInt("measure_result", mResult);
                mResultBundle.putFloat("sdnn", mSDNN);
                mResultBundle.putFloat("vlf", mVLF);
                mResultBundle.putFloat("tp", mTP);
                mResultBundle.putInt("measure_time", mDuration);
            }
            // Put after putAll, so it replaces any value under this key from a stored record's
            // extras.
            mResultBundle.putParcelable("coachingResult", mCoachingResult);
            enterCoachingCompleteFragment(mLevelName);
        } else {
            mResultBundle.putParcelable("measureResult", mMeasureResult);
            enterSummaryFragment();
        }
        // Called right after commit, which runs later, so the fragment gets its values before it
        // is attached.
        onFragmentSetDataBundle();
    }

    private void onFragmentSetDataBundle() {
        // Either field may be null; after re-creation only the fragment found by its tag receives
        // the bundle.
        if (mCoachingCompleteFragment != null) {
            mCoachingCompleteFragment.setSummaryResult(mResultBundle);
        }
        if (mSummaryFragment != null) {
            mSummaryFragment.setSummaryResult(mResultBundle);
        }
    }

    private void enterCoachingCompleteFragment(String string) {
        mCoachingCompleteFragment = new CoachingCompleteFragment();
        Bundle bundle = new Bundle();
        bundle.putString("level_class", string);
        mCoachingCompleteFragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The tag lets onCreate find this fragment again after re-creation.
        ft.replace(R.id.single_fragment, mCoachingCompleteFragment, "CoachingCompleteFragment");
        ft.commit();
    }

    private void enterSummaryFragment() {
        mSummaryFragment = new SummaryFragment();
        Bundle bundle = new Bundle();
        // A guest's fragment also gets the guest flag and UserInfo.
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

    private LoaderManager.LoaderCallbacks<Cursor> mProfileCursor = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            // Reads the whole profile table; only the first row is used.
            return new CursorLoader(SummaryActivity.this, BraceletInfo.Profile.CONTENT_URI, null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
            if (cursor != null && cursor.moveToFirst()) {
                // The age is taken from the stored birthday and raised to 0 if it comes out
                // negative.
                mAge = Math.max(Utility.getAge(cursor.getString(cursor.getColumnIndex("birthday"))), 0);
                mIsMale = 1 == cursor.getInt(cursor.getColumnIndex("gender"));
                // A message still waiting is replaced, not doubled.
                mHandler.removeMessages(PROFILE_MESSAGE_LOAD_FINISH);
                mHandler.sendEmptyMessage(PROFILE_MESSAGE_LOAD_FINISH);
            } else {
                // With no profile row, analysis never starts and no result is shown.
                Log.e(TAG, "onLoadFinished no valid data cursor:" + cursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
        }
    };
}
