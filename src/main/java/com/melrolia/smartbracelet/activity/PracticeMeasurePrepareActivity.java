/*
 * Waits for a steady ECG signal from the bracelet, then hands off to the screen that fits the
 * requested action. onCreate reads the launch extras: level parameters, action type, guest data
 * and PWV flags. When the BLE service connects, it resets EkgRR and starts ECG streaming for a
 * time chosen by the action type. A one-second Timer posts ticks to a main-thread Handler. Each
 * clean tick advances a countdown shown by five indicators, and ten in a row trigger
 * calibrationDone, which starts the next activity and finishes this one. mAutoFinish records that
 * handoff so onDestroy leaves ECG running; any other exit stops it.
 */
package com.melrolia.smartbracelet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.melrolia.smartbracelet.entity.LevelParameter;
import com.melrolia.smartbracelet.entity.UserInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;
import com.yl.ekgrr.EkgRR;

import java.util.Timer;
import java.util.TimerTask;

public class PracticeMeasurePrepareActivity extends FlingActivity implements
        ServiceConnectActivity.OnServiceConnectedChangeListener {
    private static final String TAG = "WME@PracticeMeasurePrepareActivity";
    public static final int SIMPLE_MEASURE_TIME = 60;

    /**
     * Breath phase lengths in seconds and the cycle count, filled from LevelParameter. Only
     * mExhaleHoldTime starts at 1, because the parameters carry no value for it, so it always adds
     * one second per cycle.
     */
    private int mInhaleTime, mInhaleHoldTime, mExhaleTime, mExhaleHoldTime = 1, mCycleTotal;
    private boolean mIsFirstCalibrationDone = false;
    private LevelParameter mLevelParams;
    /**
     * Not read or written anywhere else in this class.
     */
    private int mCurrStatus = -1;
    private BLEService mBLEService;
    private String mActionType = "measure";// measure, simple_measure, practice or team
    /**
     * Set only by calibrationDone; onDestroy checks it to decide whether to stop ECG streaming.
     */
    private boolean mAutoFinish = false;

    private View mCountDownIndicator1 = null;
    private View mCountDownIndicator2 = null;
    private View mCountDownIndicator3 = null;
    private View mCountDownIndicator4 = null;
    private View mCountDownIndicator5 = null;
    /**
     * Count of consecutive clean ticks; reaching 10 ends the wait, and any noisy tick resets it to
     * 0.
     */
    private int mCountdown = 0;

    private static final int MSG_CHECKECG_STATUS = 1;
    /**
     * Total of noisy ticks; clean ticks leave it unchanged, and it wraps to 0 when the timeout
     * dialog is shown at 60.
     */
    private int mIndexTime = 0;

    private Timer mTimer;
    private TimerTask mTimerTask;

    private Animation mPromptCalibrationAnim;

    private boolean isGuest = false;
    private UserInfo mGuestInfo = null;

    private boolean mIsPWVToMeasure = false;

    /**
     * All extras are read before super.onCreate, so the fields are set when the base class
     * initialises. Missing extras keep the defaults: action "measure", not a guest, PWV flow off,
     * and the calibration button shown.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mIsPWVToMeasure = false;
        boolean needShowPWVBT = true;
        if (intent != null) {
            mLevelParams = intent.getParcelableExtra("level_parameter");
            if (mLevelParams != null) {
                mInhaleTime = mLevelParams.getInhale();
                mInhaleHoldTime = mLevelParams.getHold();
                mExhaleTime = mLevelParams.getOuthale();
                mCycleTotal = mLevelParams.getTimes();
            }
            if (intent.getExtras() != null) {
                mActionType = intent.getExtras().getString("key_practice_measure_type", "measure");
            }

            isGuest = intent.getBooleanExtra("isGuest", false);
            if (isGuest) {
                mGuestInfo = intent.getParcelableExtra("userInfo");
            }

            Log.i(TAG, "onCreate mActionType:" + mActionType + " getExtras:"
                    + intent.getExtras() + " isGuest:" + isGuest + " mGuestInfo:" + mGuestInfo);

            if (intent.getExtras() != null) {
                mIsPWVToMeasure = intent.getExtras().getBoolean("isPWVToMeasure", false);

                needShowPWVBT = intent.getExtras().getBoolean("need_show_pwv_measure_button", true);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_measure_prepare);

        mLeft.setImageResource(R.drawable.ic_menu_back);
        mRight.setVisibility(View.GONE);

        mCountDownIndicator1 = findViewById(R.id.countdown1);
        mCountDownIndicator2 = findViewById(R.id.countdown2);
        mCountDownIndicator3 = findViewById(R.id.countdown3);
        mCountDownIndicator4 = findViewById(R.id.countdown4);
        mCountDownIndicator5 = findViewById(R.id.countdown5);

        LinearLayout startCalibrationLL = (LinearLayout) findViewById(R.id.enter_PWV_calibration_prepare);
        // Leaves for PWV calibration without setting mAutoFinish, so onDestroy still stops ECG
        // streaming.
        startCalibrationLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PracticeMeasurePrepareActivity.this,
                        PWVCalibrationActivity.class);

                Bundle bundle = new Bundle();
                bundle.putBoolean("isGuest", isGuest);
                bundle.putParcelable("userInfo", mGuestInfo);
                intent.putExtras(bundle);
                if (mBLEService != null) {
                    mBLEService.setECGNull();
                }
                startActivity(intent);
                mCountdown = 0;
                finish();
            }
        });

        if ("practice".equals(mActionType)) {
            setTitle(R.string.coaching_title);
        } else {
            setTitle(R.string.measure_title);
        }

        // The PWV title replaces the practice or measure title set just above and uses a dedicated
        // text size.
        if (mIsPWVToMeasure) {
            setTitle(R.string.PWV_calibration_measure_title);
            mTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(
                            R.dimen.PWV_calibration_measure_calibration_title_text_size));
        }

        // The calibration entry is hidden for guests or when the caller asks. Otherwise it
        // animates only when both stored calibration values are still 0, which prompts the user to
        // calibrate.
        if (needShowPWVBT && !isGuest) {
            int pwvCalibrationSP = Utility.getSharedPreferenceValue(this, "perference_pwv_measure_calibration_sp",
                    0);
            int pwvCalibrationDP = Utility.getSharedPreferenceValue(this, "perference_pwv_measure_calibration_dp",
                    0);
            if(pwvCalibrationSP == 0 && pwvCalibrationDP == 0)
            {
                mPromptCalibrationAnim = AnimationUtils.loadAnimation(this,
                        R.anim.home_press_sync_anim);
                startCalibrationLL.setAnimation(mPromptCalibrationAnim);
            }
        }else{
            startCalibrationLL.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ticks run only while the screen is in the foreground, so a paused screen never advances
        // the countdown.
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * Clears the EkgRR buffers and results and marks coaching mode before streaming starts, so no
     * samples from an earlier session are counted.
     */
    @Override
    public void onServiceConnected() {
        EkgRR.an_ResetEkgBuf();// clear the data in buffer
        EkgRR.an_ResetEkgResults();// clear the results, prepare to recount
        EkgRR.isCoaching = true;
        EkgRR.isECGStarted = false;
        mIsFirstCalibrationDone = false;
        mBLEService = getBLEService();
        mBLEService.setECGType(0);
        if (mBLEService != null) {
            mBLEService.stopTimer();
            Utility.resetMeasureResultStatus();// reset measure result status
            // Streaming length depends on the action. For "measure", a stored value of 1 gives 75
            // seconds rather than 60, and 3 gives 180. "practice" uses getTotalSeconds, and
            // "simple_measure" uses 60. "team" or any other type starts no stream here.
            if ("measure".equals(mActionType)) {
                int measureTime = Utility.getSharedPreferenceValue(mContext,
                        "hrv_measure_min_2", 1);
                if(measureTime == 1){
                    mBLEService.NotifyECGStart(true, 75);
                }else{

                    mBLEService.NotifyECGStart(true, measureTime * 60);
                }
            } else if ("practice".equals(mActionType)) {
                mBLEService.NotifyECGStart(true, getTotalSeconds());
                // Breath phases are handed to EkgRR after streaming has been requested, and the
                // fixed exhale-hold second is included.
                EkgRR.initBreathParam(mInhaleTime, mInhaleHoldTime, mExhaleTime, mExhaleHoldTime);

            } else if ("simple_measure".equals(mActionType)) {
                mBLEService.NotifyECGStart(true, SIMPLE_MEASURE_TIME);
            }
        }
    }

    @Override
    public void onServiceDisconnected() {

    }

    /*
     * 超过了180s就按180s来计算
     */
    private int getTotalSeconds() {
        int totalSeconds = (mInhaleTime + mInhaleHoldTime + mExhaleTime + mExhaleHoldTime)
                * mCycleTotal;
        totalSeconds = totalSeconds > 180 ? 180
                : totalSeconds;
        return totalSeconds;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBLEService != null) {
            mBLEService.initEventTimer();
        }
        // Drops queued ticks so handleMessage cannot touch views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        // When the screen closes for any reason other than a handoff (back, left button,
        // calibration entry or timeout dialog), ECG streaming is stopped and the EkgRR flags are
        // cleared.
        if (!mAutoFinish) {
            mBLEService = getBLEService();
            if (mBLEService != null) {
                mBLEService.NotifyECGStart(false);
            }
            EkgRR.isECGStarted = false;
            EkgRR.isCoaching = false;
        }
        mIsFirstCalibrationDone = false;
    }

    /**
     * Created on the thread that builds the activity, the UI thread. The TimerTask runs on the
     * Timer's own thread, so all view updates are routed through here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_CHECKECG_STATUS:
                    updateCountDownIndicator();
                    // The flag makes sure calibrationDone runs once, even if another tick arrives
                    // before the activity is gone.
                    if (mCountdown == 10
                            && !mIsFirstCalibrationDone) {
                        mIsFirstCalibrationDone = true;// 10秒算平稳
                        calibrationDone();
                    }

                    break;

            }
        };
    };

    /**
     * Chooses the next screen by action type, and anything unrecognised falls through to coaching.
     * Guest and PWV extras go only to MeasureActivity, and level parameters go only to
     * CoachingActivity. The service's ECG is nulled before each launch, and this method reaches
     * mBLEService without a null check. The service must therefore have connected before ten clean
     * ticks can be counted, which updateCountDownIndicator already requires.
     */
    private void calibrationDone() {
        Log.i(TAG, "calibrationDone mActionType:" + mActionType);
        if ("measure".equals(mActionType)) {
            Intent intent = new Intent(PracticeMeasurePrepareActivity.this, MeasureActivity.class);
            Bundle bundle = new Bundle();
            if(isGuest)
            {
                bundle.putBoolean("isGuest", true);
                bundle.putParcelable("userInfo", mGuestInfo);
            }
            if(mIsPWVToMeasure){
                bundle.putBoolean("isPWVToMeasure", true);
            }
            intent.putExtras(bundle);
            mBLEService.setECGNull();
            startActivityForResult(intent, 0);
        } else if ("simple_measure".equals(mActionType)) {
            Intent intent = new Intent(PracticeMeasurePrepareActivity.this,
                    SimpleMeasureActivity.class);
            mBLEService.setECGNull();
            startActivity(intent);

        } else if ("team".equals(mActionType))// team
        {
            Intent intent = new Intent(PracticeMeasurePrepareActivity.this,
                    FriendViewActivity.class);
            mBLEService.setECGNull();
            startActivity(intent);

        } else {// practise
            Bundle bundle = new Bundle();
            bundle.putParcelable("level_parameter", mLevelParams);
            Intent intent = new Intent(PracticeMeasurePrepareActivity.this, CoachingActivity.class);
            intent.putExtras(bundle);
            mBLEService.setECGNull();
            startActivityForResult(intent, 0);
        }
        // Marks the handoff so onDestroy keeps ECG streaming for the activity just started.
        mAutoFinish = true;
        mCountdown = 0;
        finish();
    }

    private void startTimer() {
        Log.i(TAG, "startTimer");
        // Cancels any earlier timer first, so repeated onResume calls cannot leave two timers
        // posting ticks.
        stopTimer();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            public void run() {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_CHECKECG_STATUS);
                }
            }
        };
        // No initial delay: the first tick is posted at once, then one every 1000 ms.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    private void stopTimer() {
        Log.i(TAG, "stopTimer");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private void updateCountDownIndicator() {
        // A tick counts as clean only when the service is connected and reports no noise. Before
        // the service connects, every tick counts as noisy.
        if (mBLEService != null && !mBLEService.isNoiseData()) {
            mCountdown++;
        } else {
            mCountdown = 0;

            mIndexTime++;
            Log.i(TAG, "mIndexTime=" + mIndexTime);
            // After 60 noisy ticks, about a minute at one tick per second, a dialog that cannot be
            // dismissed offers only to close this screen.
            if (mIndexTime == 60) {
                Log.i(TAG, "mIndexTime60");
                mIndexTime = 0;
                new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(getString(R.string.simple_measure_timeout_tips))
                        .setNegativeButton(getResources().getString(R.string.logout_yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utility.checkWeiWenZhen(PracticeMeasurePrepareActivity.this);
                                        PracticeMeasurePrepareActivity.this.finish();
                                    }
                                }).setCancelable(false).show();

            }
        }

        // Counts 1–5 light the indicators one after another, and 6–10 repeat the same pattern, so
        // the row fills twice over ten seconds. At count 6 the first indicator shows and the rest
        // are hidden again. Count 0 and anything above 10 hide all five.
        switch (mCountdown) {
            case 1:
            case 6:
                mCountDownIndicator1.setVisibility(View.VISIBLE);
                mCountDownIndicator2.setVisibility(View.INVISIBLE);
                mCountDownIndicator3.setVisibility(View.INVISIBLE);
                mCountDownIndicator4.setVisibility(View.INVISIBLE);
                mCountDownIndicator5.setVisibility(View.INVISIBLE);
                break;
            case 2:
            case 7:
                mCountDownIndicator2.setVisibility(View.VISIBLE);
                mCountDownIndicator3.setVisibility(View.INVISIBLE);
                mCountDownIndicator4.setVisibility(View.INVISIBLE);
                mCountDownIndicator5.setVisibility(View.INVISIBLE);
                break;
            case 3:
            case 8:
                mCountDownIndicator3.setVisibility(View.VISIBLE);
                mCountDownIndicator4.setVisibility(View.INVISIBLE);
                mCountDownIndicator5.setVisibility(View.INVISIBLE);
                break;
            case 4:
            case 9:
                mCountDownIndicator4.setVisibility(View.VISIBLE);
                mCountDownIndicator5.setVisibility(View.INVISIBLE);
                break;
            case 5:
            case 10:
                mCountDownIndicator5.setVisibility(View.VISIBLE);
                break;
            default:
                mCountDownIndicator1.setVisibility(View.INVISIBLE);
                mCountDownIndicator2.setVisibility(View.INVISIBLE);
                mCountDownIndicator3.setVisibility(View.INVISIBLE);
                mCountDownIndicator4.setVisibility(View.INVISIBLE);
                mCountDownIndicator5.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * The back key, the left title button and the timeout dialog all call Utility.checkWeiWenZhen
     * before leaving.
     */
    public void onBackPressed() {
        Utility.checkWeiWenZhen(PracticeMeasurePrepareActivity.this);
        super.onBackPressed();
    }

    public void onClickLeft() {
        super.onClickLeft();
        Utility.checkWeiWenZhen(PracticeMeasurePrepareActivity.this);
    }
}
