/*
 * Runs a timed heart-rate measurement screen. A 100 ms timer redraws the heart-rate view and posts
 * to a handler. That handler checks the BLE service for noisy data, starts or resumes the
 * jellyfish, bubble and music animation while data is stable, and on every tenth tick counts down
 * one second. Jellyfish frames are decoded on a background thread into a list guarded by its own
 * lock, and a second handler re-posts each frame at a delay chosen from the shown BPM. At zero it
 * passes the ECG samples and arguments to a summary or PWV result activity. Long unstable
 * stretches or repeated zero BPM raise failure dialogs.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.cwtlib.ECGValueobject;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.activity.MeasureActivity;
import com.melrolia.smartbracelet.activity.PWVCalibrationResultActivity;
import com.melrolia.smartbracelet.activity.SummaryActivity;
import com.melrolia.smartbracelet.entity.UserInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.BubbleAnimationView;
import com.melrolia.smartbracelet.view.HeartRateView;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MeasureFragment extends FlingFragment {
    private static final int MESSAGE_UPDATEVIEW = 1;
    private static final String TAG = "WME&MeasureFragment";

    /**
     * Created lazily by accquireWakeLock or releaseWakeLock; acquired in onResume when not held
     * and released in onDestroyView.
     */
    PowerManager.WakeLock mWakeLock;
    private RelativeLayout mWholeLayout;
    private RelativeLayout mHeartLayout;
    private LinearLayout mResultLayout;
    private HeartRateView mHeartRateView;
    private TextView mMeasureTitle;

    private TextView mTimerValue;
    private TextView mBMPValue;
    /**
     * Last heart rate shown; -1 marks an unstable second and shows "--", and it also picks the
     * jellyfish frame delay.
     */
    private int mBPMShowValue;
    /**
     * Milliseconds left until the next once-per-second update; each 100 ms tick subtracts 100, so
     * a refresh happens every tenth tick.
     */
    private int mBPMTime;

    private Timer mTimer;
    private TimerTask mTimerTask;

    private boolean mHasEnterSummary = false;
    private ECGValueobject mEcgValueobject;
    /**
     * Set true in onCreate and false when the zero-BPM failure dialog appears; it is static, so
     * every instance shares one value.
     */
    public static boolean callBackMeasureResult;

    
    private int mStep = 0;//Control Fish Frames Index
    private float mFishXOffset = 0;
    private float mFishYOffset = 0;
    private int mFishXOffsetOri = 0;//X direction (-1, 0, 1)
    private int mFishYOffsetOri = 0;//Y direction (-1, 0, 1)
    private int mFishXOffsetneStep = 0;//X step per frame
    private int mFishYOffsetneStep = 0;//Y step per frame
    private int mAnimXOffset;
    private int mAnimYOffset;
    private int mMinX;
    private int mMinY;
    private int mMaxX;
    private int mMaxY;

    private boolean mJellyFishStart = false;
    private static final int MESSAGE_UPDATE_JELLYFISH = 2;
    private MediaPlayer mMediaPlayer = null;

    private ImageView mFish;
    private static final int[] JELLYFISH_RESOURCE = {R.drawable.jellyfish1, R.drawable.jellyfish2, R.drawable.jellyfish3, R.drawable.jellyfish4, R.drawable.jellyfish5, R.drawable.jellyfish6, R.drawable.jellyfish7, R.drawable.jellyfish8, R.drawable.jellyfish9, R.drawable.jellyfish10, R.drawable.jellyfish11, R.drawable.jellyfish12, R.drawable.jellyfish13, R.drawable.jellyfish14, R.drawable.jellyfish15, R.drawable.jellyfish16, R.drawable.jellyfish17, R.drawable.jellyfish18, R.drawable.jellyfish19, R.drawable.jellyfish20, R.drawable.jellyfish21, R.drawable.jellyfish22, R.drawable.jellyfish23, R.drawable.jellyfish24, R.drawable.jellyfish25, R.drawable.jellyfish26, R.drawable.jellyfish27, R.drawable.jellyfish28, R.drawable.jellyfish29, R.drawable.jellyfish30, R.drawable.jellyfish31};
    private static final int JELLYFISH_ANIMATION_STEPCOUNT = JELLYFISH_RESOURCE.length;
    private static final int FISH_ANIM_INTERVAL_FAST = 24;//About 40fps
    private static final int FISH_ANIM_INTERVAL_NORMAL = 30;//About 33fps
    private static final int FISH_ANIM_INTERVAL_SLOW = 36;//About 27fps
    private int mMesureTime = 75;
    private int mTotalMeasureTime = 75;
    private boolean isGuest = false;
    private UserInfo mGuestInfo = null;
    private boolean mIsPWVToMeasure = false;
    /**
     * Consecutive stable seconds that read a BPM of 0 after the first 10 seconds; five in a row
     * raise the failure dialog.
     */
    private int mHRVZERO = 0;
    /**
     * Stable seconds counted after the first 10; reset when the failure dialog opens, and reaching
     * 6 dismisses that dialog.
     */
    private int mHRVADD = 0;
    public static ArrayList<Integer> sSectionEcgData;
    /**
     * Consecutive seconds of unstable data; 60 in a row end the measurement with the timeout
     * dialog, and any stable second resets it.
     */
    private int mInterval = 0;
    private boolean isTips = true;
    private boolean isFirstDialog = true;
    public static int resultStatus = 0;
    private boolean isMeasureSuccess = true;
    private BubbleAnimationView mBubbleAnimationView = null;
    
    /**
     * Decoded jellyfish frames, filled by the loader thread and read on the main thread; the list
     * doubles as the lock for every access.
     */
    private ArrayList<Bitmap> mJFBitmapResource = new ArrayList<Bitmap>();
    private boolean mJFReleased = false;
    /**
     * Runs on a background thread. Each bitmap is decoded outside the lock, then added under it.
     * If a release happened meanwhile, the new bitmap is recycled and the method returns without
     * setting mIsJellyFishLoaded, so the fish stays invisible.
     */
    private void initJFBitmapResource() {
        Log.i(TAG, "-->initJFBitmapResource");
        for(int i = 0; i < JELLYFISH_ANIMATION_STEPCOUNT; i++) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), JELLYFISH_RESOURCE[i]);
            synchronized (mJFBitmapResource) {
                if(mJFReleased) {
                    if(bmp != null) {
                        bmp.recycle();
                    }
                    return;
                }
                mJFBitmapResource.add(bmp);
            }
        }
        mIsJellyFishLoaded = true;
        Log.i(TAG, "initJFBitmapResource-->");
    }

    /**
     * Sets mJFReleased under the same lock the loader uses, so the loader stops adding frames once
     * this runs. It then recycles and drops every frame loaded so far.
     */
    private void releaseJFBitmapResource() {
        Log.i(TAG, "releaseJFBitmapResource");
        synchronized (mJFBitmapResource) {
            mJFReleased = true;
            for(int i = 0; i < mJFBitmapResource.size(); i ++) {
                Bitmap bitmap = mJFBitmapResource.get(i);
                if(bitmap != null) {
                    bitmap.recycle();
                }
            }
            mJFBitmapResource.clear();
        }
        System.gc();
    }

    /**
     * Returns null for an index that is out of range or not yet loaded; doJellyFish then falls
     * back to the drawable resource.
     */
    private Bitmap getJFBitmapResource(int index) {
        synchronized (mJFBitmapResource) {
            if(index >= 0 && index < mJFBitmapResource.size()) {
                return mJFBitmapResource.get(index);
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        callBackMeasureResult = true;
        mEcgValueobject = ECGValueobject.getInstance();
        
        Bundle bundle = getArguments();
        if (bundle != null) {
            isGuest = bundle.getBoolean("isGuest", false);
            if (isGuest) {
                mGuestInfo = bundle.getParcelable("userInfo");
            }

            mIsPWVToMeasure = bundle.getBoolean("isPWVToMeasure", false);
        }

        if(mIsPWVToMeasure) {//PWV Calibration always measure 75sec
            mMesureTime = 75;
        } else {
            //Measure time setting in minutes; 1 means the default 75 seconds
            mMesureTime = Utility.getSharedPreferenceValue(mContext, "hrv_measure_min_2", 1);
            if (mMesureTime == 1) {
                mMesureTime = 75;
            } else {
                mMesureTime *= 60;
            }
        }

        // The total is kept apart from the countdown so elapsed time can be computed as
        // mTotalMeasureTime - mMesureTime.
        mTotalMeasureTime = mMesureTime;

        // Frames are decoded off the main thread so creating the screen is not blocked; until they
        // arrive, doJellyFish uses resources directly.
        new Thread("initJFBitmapResource") {
            @Override
            public void run() {
                initJFBitmapResource();
            }
        }.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.measure, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((MeasureActivity)mActivity).initValues();
        mHasEnterSummary = false;
        mBPMTime = 1000;
        // Cleared here and set true in onActivityGlobalLayout; doSlideRightAction and updateView
        // both depend on it.
        mIsFirstCalibrationDone = false;
        mWholeLayout = (RelativeLayout) view.findViewById(R.id.measure_layout);
        mResultLayout = (LinearLayout) view.findViewById(R.id.result_panel);
        mHeartLayout = (RelativeLayout) view.findViewById(R.id.heartRateLayout);
        mMeasureTitle = (TextView) view.findViewById(R.id.coaching_status);
        mFish = (ImageView) view.findViewById(R.id.fish);
        mHeartRateView = (HeartRateView) view.findViewById(R.id.heartRateView);
        // The heart-rate trace stays idle until the first stable tick turns drawing on through
        // startAnimation or onAnimResume.
        mHeartRateView.setStartDraw(false);
        mHeartRateView.setMode("measure");
        mTimerValue = (TextView) view.findViewById(R.id.time_label);
        mBMPValue = (TextView) view.findViewById(R.id.bpm_label);
        mBPMShowValue = 0;
        // With mBPMShowValue 0 and no time elapsed, this shows "--" from the start.
        updateBPMView(mBPMShowValue);
        mBubbleAnimationView = (BubbleAnimationView) view.findViewById(R.id.bubble_animation);
        addOnGlobalLayoutListener(mHeartRateView);
        super.onViewCreated(view, savedInstanceState);
    }

    
    /**
     * Lazily creates a screen-dim wake lock tagged with TAG and acquires it, keeping the screen on
     * during the measurement.
     */
    public void accquireWakeLock() {
        if(mWakeLock == null) {
            PowerManager powerManager = (PowerManager) BraceletApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        }
        mWakeLock.acquire();
    }

    
    /**
     * Creates the lock if it is absent, so release always has an object to call.
     */
    public void releaseWakeLock() {
        if(mWakeLock == null) {
            PowerManager powerManager = (PowerManager) BraceletApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        }
        mWakeLock.release();
    }

    @Override
    public void onActivityGlobalLayout() {
        Log.i(TAG, "onActivityGlobalLayout");
        // The timer starts only here, once the layout has sizes, because the fish bounds computed
        // below need real view dimensions.
        startTimer();
        mIsFirstCalibrationDone = true;
        Random random = new Random();
        // 1 - nextInt(3) yields 1, 0 or -1, giving a random starting drift direction on each axis.
        mFishXOffsetOri = 1 - random.nextInt(3);
        mFishYOffsetOri = 1 - random.nextInt(3);

        int fishWidth = mFish.getWidth();
        mFish.getHeight();
        int wholeLayoutWidth = mWholeLayout.getWidth();
        int wholeLayoutHeight = mWholeLayout.getHeight();

        mAnimXOffset = getResources().getDimensionPixelSize(R.dimen.jellyfish_anim_x_offset);
        mAnimYOffset = getResources().getDimensionPixelSize(R.dimen.jellyfish_anim_y_offset);
        mMinX = mAnimXOffset;
        // The fish may drift until its right edge, shifted by the animation offset, reaches the
        // layout edge; e.g. width 1080, fish 300, offset 40 gives max 1080 - 260 = 820.
        mMaxX = wholeLayoutWidth - (fishWidth - Math.abs(mMinX));
        mMinY = 0;
        // The lower bound leaves room for the heart-rate and result panels under the fish.
        mMaxY = wholeLayoutHeight - mAnimYOffset - mHeartLayout.getHeight() - mResultLayout.getHeight();

        // Integer division per axis; e.g. width 1080 gives 1080/12 = 90, then 90/31 = 2 px per
        // frame. A narrow layout can round to 0, which stops drift on that axis.
        mFishXOffsetneStep = wholeLayoutWidth/12/JELLYFISH_ANIMATION_STEPCOUNT;
        mFishYOffsetneStep = (wholeLayoutHeight - mHeartRateView.getHeight())/12/JELLYFISH_ANIMATION_STEPCOUNT;

        super.onActivityGlobalLayout();
    }

    void startTimer() {
        // Stopping any earlier timer first keeps a single 100 ms tick running when the layout
        // callback fires more than once.
        stopTimer();
        if(Utility.isFragmentLive(this)) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; once the fragment is no longer live the task
                    // cancels its own timer.
                    if(Utility.isFragmentLive(MeasureFragment.this)) {
                        mHeartRateView.draw();
                        // Reads mHandler into a local once, because onDestroyView can set the
                        // field to null between the check and the send.
                        Handler handler = mHandler;
                        if(handler != null) {
                            handler.sendEmptyMessage(MESSAGE_UPDATEVIEW);
                        }
                    } else {
                        stopTimer();
                    }
                }
            };
            // Fixed-rate scheduling with no initial delay; ten ticks per second is what the 100 ms
            // step in updateMeasureView assumes.
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 100L);
        }
    }

    /**
     * Cancels both the timer and its task and clears the fields, so calling it again or before
     * startTimer does nothing.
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

    @Override
    public void doSlideRightAction() {
        // mHasEnterSummary lets this run only once, even if the countdown and a swipe both trigger
        // it.
        if (!mHasEnterSummary && mIsFirstCalibrationDone) {
            mHasEnterSummary = true;
            Intent intent = new Intent();
            // The fragment's own arguments bundle is reused and gets the result extras added to
            // it.
            Bundle bundle = getArguments();
            if(bundle==null){
                bundle = new Bundle(); 
            }
            // The next screen receives the full planned length in seconds, not the time actually
            // measured.
            bundle.putInt("measure_time", mTotalMeasureTime);
            // The ECG samples are copied into a static list, not into the Intent, so the next
            // activity reads them from here.
            sSectionEcgData = new ArrayList<Integer>();
            sSectionEcgData.addAll(mEcgValueobject.getEcgArray());
            if (isGuest) {
                bundle.putBoolean("isGuest", true);
                bundle.putParcelable("userInfo", mGuestInfo);
                bundle.putBoolean("isSuccess", isMeasureSuccess);
            }
            
            intent.putExtras(bundle);
            
            if(mContext != null) {
                if(!mIsPWVToMeasure) {
                    intent.setClass(mContext, SummaryActivity.class);
                    mContext.startActivity(intent);
                } else {
                    intent.setClass(mContext, PWVCalibrationResultActivity.class);
                    mContext.startActivity(intent);
                }
            }
            
            // The measuring activity is finished after the next one starts, so going back does not
            // return to a finished measurement.
            if(mActivity != null) {
                mActivity.finish();
            }
        }
    }

    public void updateView() {

        // Handler messages can arrive after the fragment is detached; UI work is skipped then.
        if (mContext == null || !isAdded() || isDetached()) {
            return;
        }

        boolean isStable = !((MeasureActivity) mActivity).getBLEService().isNoiseData();
        // Because onActivityGlobalLayout already sets mIsFirstCalibrationDone, stable ticks after
        // layout normally go through onAnimResume.
        if (isStable) {
            if (!mIsFirstCalibrationDone) {
                startAnimation();
                mIsFirstCalibrationDone = true;
            } else {
                onAnimResume();
            }
        }

        if (mIsFirstCalibrationDone) {
            updateMeasureView(isStable);
        }
    }
    
    /**
     * The flag passed in is updateView's stability value, so true means the BLE service reported
     * no noise.
     */
    private void updateMeasureView(Boolean isNoiseData) {
        mIsInhale = mEcgValueobject.getBreathStatus();
        // Called every 100 ms, so this reaches zero on every tenth call, giving one logical second
        // per pass through the block below.
        mBPMTime -= 100;
        if (mBPMTime <= 0) {
            mBPMShowValue = mEcgValueobject.getHeartBeat();
            mBPMTime = 1000;
            // An unstable second neither counts down the clock nor touches the zero-BPM counters;
            // it only adds to mInterval.
            if(!isNoiseData) {
                mBPMShowValue = -1;

                //Too long without stable data: the measurement fails
                mInterval ++;
                Log.i(TAG, "mInterval="+mInterval);
                // Sixty consecutive unstable seconds end the measurement. The dialog cannot be
                // cancelled, so the user must confirm, which closes the activity.
                if(mInterval == 60) {
                    mInterval = 0;
                    mMeasureTitle.setText(getResources().getString(R.string.simple_measuring_fail));
                    Utility.setMeasureFail();

                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setMessage(getString(R.string.simple_measure_timeout_tips))
                    .setNegativeButton(getResources().getString(R.string.logout_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utility.checkWeiWenZhen(getActivity());

                           // In PWV calibration mode the result screen still opens, with no
                           // extras, before the activity closes.
                           if(mContext != null && mIsPWVToMeasure) {
                               Intent intent = new Intent(mContext, PWVCalibrationResultActivity.class);
                               mContext.startActivity(intent);
                           }
                            getActivity().finish();
                        }
                    }).setCancelable(false).show();
                }
            }
            else {
                // The countdown moves only on stable seconds, so unstable stretches stretch the
                // real duration.
                mMesureTime--;
                Log.i(TAG, "isNoiseData");
                Log.i(TAG, "mBPMShowValue="+mBPMShowValue);
                mInterval = 0;

                Log.i("CustomLog", "TAG_1_mTotalMeasureTime: " + mTotalMeasureTime);
                Log.i("CustomLog", "TAG_2_mMesureTime: " + mMesureTime);
                Log.i("CustomLog", "TAG_3_mBPMshowValue: " + mBPMShowValue);

                // The zero-BPM check begins only after more than 10 stable seconds, when
                // updateBPMView also starts showing real values.
                if(mTotalMeasureTime - mMesureTime > 10) {
                    if(mBPMShowValue == 0) {
                        mHRVZERO ++;
                    } else {
                        mHRVZERO = 0;
                    }

                    Log.i("CustomLog", "TAG_4_mHRVZERO: " + mHRVZERO);

                    // isFirstDialog allows this failure dialog once per screen. It marks the
                    // result as failed for the guest bundle and the static flag, while the
                    // countdown keeps running.
                    if(isFirstDialog && mHRVZERO == 5) {
                        Log.i(TAG, "mHRVZERO="+mHRVZERO);
                        mHRVZERO = 0;
                        mHRVADD = 0;
                        callBackMeasureResult = false;
                        isTips = false;
                        isFirstDialog = false;
                        Utility.setMeasureFail();
                        isMeasureSuccess = false;
                        
                        mMeasureTitle.setText(getResources().getString(R.string.simple_measuring_fail));
                    
                        // The builder and dialog are kept in fields so a later tick can dismiss
                        // the dialog.
                        mBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setMessage(getString(R.string.simple_measure_fail_tips))
                            .setNegativeButton(getResources().getString(R.string.logout_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        mDialog = mBuilder.show();
                    }
                    // Counts up on the dialog tick too: it goes from 0 to 1, so it reaches 6 five
                    // stable seconds after the dialog appears.
                    mHRVADD ++;
                    Log.i("CustomLog", "TAG_5_mHRVADD: " + mHRVADD);
                    if(!isTips && mHRVADD == 6) {
                        mDialog.dismiss();
                        isTips = true;
                    }
                }
            }
        }

        // e.g. 75 remaining seconds shows as 01 and 15 through updateTimeView.
        updateTimeView(mMesureTime/60, mMesureTime%60);
        updateBPMView(mBPMShowValue);
        // Reaching zero stops the tick and moves to the result screen through the same path as a
        // swipe.
        if (mMesureTime <= 0) {
            stopTimer();
            doSlideRightAction();
        }
    }


    AlertDialog.Builder mBuilder;
    AlertDialog mDialog;
    
    private void updateTimeView(long minute, long second) {
        // The minute text is built before the clamp below, so the clamp does not change what is
        // displayed.
        String minuteString = String.valueOf(minute);
        if (minute < 0) {
            minute = 3;
        } 
        if (second < 0) {
            second = 0;
        }
        // Pads both parts to two digits; e.g. minute 1 and second 5 become "01" and "05".
        if (minute < 10) {
            minuteString = "0" + minuteString;
        }
        String secString = String.valueOf(second);
        if (second < 10) {
            secString = "0" + secString;
        }

        String time = mContext.getString(R.string.time_format, minuteString,
                secString);
        mTimerValue.setText(time);
    }

    /**
     * Pads to three digits, e.g. 7 becomes "007" and 72 becomes "072". "--" is shown for negative
     * values and for the first 10 elapsed seconds; doJellyFish reads that text to stop the drift.
     */
    private void updateBPMView(int value) {
        String string = String.valueOf(value);
        //Show the real heart beat only after the first 10 seconds of measuring.
        if ( (value < 0) || (mTotalMeasureTime - mMesureTime < 10 )) {
            string = "--";
        } else if (value < 10) {
            string = "00" + string;
        } else if (value < 100) {
            string = "0" + string;
        }
        mBMPValue.setText(string);
    }


    @Override
    public void onDestroyView(){
        Log.i(TAG, "onDestroyView");
        // The timer stops first so no new update messages are posted while the handlers are being
        // torn down.
        stopTimer();
        if(mHandler != null) {
            mHandler.removeMessages(MESSAGE_UPDATEVIEW);
            // Setting the handlers to null makes late timer ticks and frame callbacks skip
            // posting.
            mHandler = null;
        }

        if(mJellyFishHandler != null) {
            mJellyFishHandler.removeMessages(MESSAGE_UPDATE_JELLYFISH);
            mJellyFishHandler = null;
        }
        stopAnimation();
        // Recycles the frames and sets mJFReleased, so a loader thread still running stops and
        // recycles anything it decodes later.
        releaseJFBitmapResource();
        releaseWakeLock();
        super.onDestroyView();
    }

    /**
     * Restarts the frame loop only when no animation is running; a running loop keeps re-posting
     * itself, so stable ticks don't stack extra frames.
     */
    private void onAnimResume() {
        if(Utility.isFragmentLive(this)) {
            //the state of startAnimation()
            if (!mJellyFishStart) {
                if(mHandler != null) {
                    mJellyFishHandler.removeMessages(MESSAGE_UPDATE_JELLYFISH);
                    mJellyFishHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_JELLYFISH, FISH_ANIM_INTERVAL_NORMAL);
                }
                mBubbleAnimationView.startAnimation();
                startBGMusic();
            }
            if (!mHeartRateView.getStartDraw()) {
                mHeartRateView.setStartDraw(true);
            }
        }
    }

    /**
     * Turns on heart-rate drawing, music, the first jellyfish frame (which re-posts itself) and
     * the bubbles.
     */
    private void startAnimation() {
        Log.i(TAG, "startAnimation");
        if (!mHeartRateView.getStartDraw()) {
            mHeartRateView.setStartDraw(true);
        }
        startBGMusic();
        doJellyFish();
        mBubbleAnimationView.startAnimation();
    }

    /**
     * Clearing mJellyFishStart lets onAnimResume restart the loop; stopBGMusic releases the player
     * and restores the volume.
     */
    private void stopAnimation() {
        Log.i(TAG, "stopAnimation");
        mBubbleAnimationView.StopAnimation();
        if(mJellyFishHandler != null) {
            mJellyFishHandler.removeMessages(MESSAGE_UPDATE_JELLYFISH);
        }
        mJellyFishStart = false;
        stopBGMusic();
    }


    boolean mJellyFishStop = false;
    boolean mIsInhale = false;
    boolean mIsJellyFishLoaded = false;
    /**
     * Draws one frame and re-posts itself. Each call picks a frame, sets the direction, moves the
     * fish within its bounds and schedules the next call.
     */
    private void doJellyFish() {
        mJellyFishStart = true;

        if(mIsJellyFishLoaded) {
            mFish.setVisibility(View.VISIBLE);
        } else {
            mFish.setVisibility(View.INVISIBLE);
        }
        //Pick a new X direction once per period
        if(mStep % (JELLYFISH_ANIMATION_STEPCOUNT*4) == 0) {
            Random random = new Random();
            mFishXOffsetOri = 1 - random.nextInt(3);//(-1, 0, 1)
        }

        if(mEcgValueobject != null) {
            //if not measureing cancel flows
            if(mBMPValue != null && "--".equals(mBMPValue.getText())) {
                mFishYOffsetOri = 0;
                mFishXOffsetOri = 0;
            }
            else { //else handle heart beat
                // Y follows breathing each frame: inhale moves the fish up (-1) and exhale moves
                // it down (+1).
                if (mIsInhale) {//Inhale
                    mFishYOffsetOri = -1;
                } else {//Exhale
                    mFishYOffsetOri = 1;
                }
            }
        }

        float currentX = mFish.getX();
        float currentY = mFish.getY();
        //Play the frames forward, then backward
        int resourceIndex = 0;
        // Frames play in a ping-pong order across 31 images: steps 0 to 30 use frames 0 to 30. For
        // step 33, 33/31 = 1 is odd, so the index is 31 - 2 - 1 = 28.
        if((mStep / JELLYFISH_ANIMATION_STEPCOUNT)%2 == 0) {
            resourceIndex = (mStep%JELLYFISH_ANIMATION_STEPCOUNT);
        } else {
            resourceIndex = JELLYFISH_ANIMATION_STEPCOUNT - (mStep%JELLYFISH_ANIMATION_STEPCOUNT) - 1;
        }
        Bitmap bmp = getJFBitmapResource(resourceIndex);
        if(bmp != null) {
            mFish.setImageBitmap(bmp);
        } else {
            mFish.setImageResource(JELLYFISH_RESOURCE[resourceIndex]);
        }

        mFishXOffset += (float)mFishXOffsetOri*mFishXOffsetneStep;
        mFishYOffset += (float)mFishYOffsetOri*mFishYOffsetneStep;
        //Keep the fish inside the allowed range
        if(mFishXOffset >= mMaxX || mFishXOffset <= mMinX) {
            mFishXOffset = currentX;
        }
        if(mFishYOffset >= mMaxY || mFishYOffset <= mMinY) {
            mFishYOffset = currentY;
        }

        mFish.setX(mFishXOffset);
        mFish.setY(mFishYOffset);

        mStep++;
        // Wraps at 31 * 120, a multiple of both the 62-step ping-pong cycle and the 124-step
        // direction period, so neither pattern jumps at the wrap.
        if(mStep == JELLYFISH_ANIMATION_STEPCOUNT*120) {
            mStep = 0;
        }

        if(mJellyFishHandler != null) {
            mJellyFishHandler.removeMessages(MESSAGE_UPDATE_JELLYFISH);
            // The frame delay tracks the shown BPM: 64 or less (including -1 and 0) uses 36 ms, 80
            // or more uses 24 ms, and anything between uses 30 ms.
            int interval = FISH_ANIM_INTERVAL_NORMAL;
            //The animation speed follows the heart rate
            if(mBPMShowValue <= 64) {
                interval = FISH_ANIM_INTERVAL_SLOW;
            } else if (mBPMShowValue >= 80) {
                interval = FISH_ANIM_INTERVAL_FAST;
            }
            mJellyFishHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_JELLYFISH, interval);
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment; updateView touches views and must run there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case MESSAGE_UPDATEVIEW:
                updateView();
                break;
            }
        }
    };

    /**
     * Kept separate from mHandler so its frame messages can be removed without dropping view
     * updates.
     */
    Handler mJellyFishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
            case MESSAGE_UPDATE_JELLYFISH:
                doJellyFish();
                break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Acquires only when the lock is missing or not held, so resuming does not stack extra
        // acquisitions.
        if(mWakeLock == null || !mWakeLock.isHeld()) {
            accquireWakeLock();
        }
    }

    private AudioManager mAudioManager;
    /**
     * The player is created once and loops. The volume is changed before creation, and playback
     * starts only when no other music is already playing.
     */
    private void startBGMusic() {
        Log.i(TAG, "startBGMusic");
        if(mMediaPlayer == null) {
            changeVolume();
            mMediaPlayer = MediaPlayer.create(getActivity(), R.raw.hrv);
            mMediaPlayer.setLooping(true);
        }
        if(getAudioManager().isMusicActive() == false) {
            mMediaPlayer.start();
        }
    }

    /**
     * Fetched lazily from the application context and cached for later calls.
     */
    private AudioManager getAudioManager() {
        if(mAudioManager == null) {
            mAudioManager = (AudioManager) BraceletApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager;
    }

    public void pauseBGMusic() {
        Log.i(TAG, "pauseBGMusic");
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Releases rather than pauses, so the next startBGMusic builds a new player and changes the
     * volume again.
     */
    public void stopBGMusic() {
        Log.i(TAG, "stopBGMusic");
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            restoreVolume();
        }
    }

    int mVolumeLevel = 0;
    boolean isChangedVolume = false;
    /**
     * Runs only when no other music is active: it saves the current music volume and applies the
     * stored measurement level (default 3), showing the system volume UI.
     */
    public void changeVolume() {
        if (getAudioManager().isMusicActive() == false) {
            mVolumeLevel = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.d(TAG, "getStreamVolume mVolumeLevel:" + mVolumeLevel);

            int level = Utility.getSharedPreferenceValue(getActivity(), "key_measure_volume", 3);
            Log.d(TAG, "setStreamVolume STREAM_MUSIC:" + level);
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, level,
                    AudioManager.FLAG_SHOW_UI);
            isChangedVolume = true;
        }
    }

    /**
     * Saves the current level as the new measurement volume before putting back the saved one, so
     * a change made during measuring is reused next time.
     */
    public void restoreVolume() {
        if (isChangedVolume) {
            Log.d(TAG, "setStreamVolume mVolumeLevel:" + mVolumeLevel);
            int curLevel = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            Utility.setSharedPreferenceValue(getActivity(),"key_measure_volume",curLevel);
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeLevel, AudioManager.FLAG_SHOW_UI);
        }
    }
}
