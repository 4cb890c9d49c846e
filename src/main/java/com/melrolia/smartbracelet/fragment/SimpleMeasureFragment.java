/*
 * Runs a timed heart-rate measurement that counts down while the signal is stable, then hands the
 * recorded ECG data to a result screen. A java.util.Timer fires every 100 ms on its own thread,
 * calls the heart-rate view's draw and posts MESSAGE_UPDATEVIEW, so updateView runs on the main
 * thread. Every tenth tick, updateView samples the shared ECGValueobject and advances the
 * countdown. Noisy seconds pause the countdown and can end in a timeout dialog, and repeated zero
 * readings raise a one-time failure tip. A looping tone plays at a saved music volume, which is
 * restored in onDestroyView.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.cwtlib.ECGValueobject;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.activity.SimpleMeasureActivity;
import com.melrolia.smartbracelet.activity.SimpleMeasureResultActivity;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.HeartRateView;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleMeasureFragment extends FlingFragment {
    private static final String TAG = "SimpleMeasureFragment";

    /**
     * Only message mHandler handles; posted by the timer task and removed in onDestroyView.
     */
    private static final int MESSAGE_UPDATEVIEW = 1;

    /**
     * Consecutive stable seconds whose heart beat read 0, counted only from the tenth stable
     * second on.
     */
    private int mHRVZERO = 0;

    /**
     * Stable seconds counted since the failure tip was raised; at 2 the tip is dismissed.
     */
    private int mHRVADD = 0;

    /**
     * Consecutive noisy seconds; any stable second resets it, and reaching 60 triggers the timeout
     * dialog.
     */
    private int mInterval = 0;

    /**
     * False while the failure tip in mDialog is showing.
     */
    private boolean isTips = true;

    /**
     * Ensures the zero-reading failure tip is raised at most once per fragment.
     */
    private boolean isFirstDialog = true;

    /**
     * Remaining stable seconds, 60 at start; it is decremented only on a stable second and shown
     * as minutes and seconds.
     */
    private long mMesureTime = 3 * 20;

    private Timer mTimer;

    private TimerTask mTimerTask;

    TextView mBPMValue;

    TextView mTimerValue;

    ImageView mHeartView;

    HeartRateView mHeartRateView;

    private TextView mMeasureTitle;

    private ECGValueobject mEcgValueobject;

    private int mBPMShowValue;

    /**
     * Milliseconds until the next heart beat sample; each timer tick lowers it by 100, so a sample
     * is taken every 10 ticks.
     */
    private int mBPMTime;

    private AudioManager mAudioManager;

    private MediaPlayer mMP;

    Animation mFadeAnim;

    private boolean mHasEnterResult = false;

    /**
     * Created on the main thread as a field initializer, so updateView runs there even though the
     * timer posts from its own thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_UPDATEVIEW:
                    updateView();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mEcgValueobject = ECGValueobject.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        v = inflater.inflate(R.layout.simple_measure, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMeasureTitle = (TextView)view.findViewById(R.id.measure_hint);
        mBPMValue = (TextView)view.findViewById(R.id.bpm);
        mTimerValue = (TextView)view.findViewById(R.id.remain_time);
        mHeartView = (ImageView)view.findViewById(R.id.heart_icon);
        mHeartRateView = (HeartRateView)view.findViewById(R.id.heartRateView);

        mBPMTime = 1000;
        mBPMShowValue = 0;
        mFadeAnim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.heart_fade);

        // startTimer cancels any earlier timer first, so calling it here and again in
        // onActivityGlobalLayout never leaves two running.
        startTimer();
        
        mMP = MediaPlayer.create(getActivity(), R.raw.hrv);
        // Looping keeps the tone going for the whole measurement; it stops only in stopSound.
        mMP.setLooping(true);
        
        addOnGlobalLayoutListener(mHeartRateView);
        startHeartAnimation();
        
        // The volume is switched before playback starts, so the first sound is already at the
        // stored level.
        changeVolume();
        startSound();
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onActivityGlobalLayout() {
        Log.i(TAG, "onActivityGlobalLayout");
        startTimer();
        mIsFirstCalibrationDone = true;
        super.onActivityGlobalLayout();
    }

    void startTimer() {
        stopTimer();

        // No timer is created once the fragment is no longer live, so a late layout callback
        // cannot restart ticking.
        if (!Utility.isFragmentLive(this)) {
            return;
        }

        // begin timer
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Locks the fragment, as onDestroyView does when clearing mHandler, so this check
                // and the post cannot interleave with that; once mHandler is null no more updates
                // are posted.
                synchronized (SimpleMeasureFragment.this) {
                    if (Utility.isFragmentLive(SimpleMeasureFragment.this)) {
                        if (mHandler != null) {
                            mHeartRateView.draw();
                            mHandler.sendEmptyMessage(MESSAGE_UPDATEVIEW);
                        }
                    } else {
                        // The task cancels its own timer once the fragment is gone.
                        stopTimer();
                    }
                }
            }
        };
        // The first run is immediate, then one every 100 ms; the fixed rate keeps about ten ticks
        // per second, which the 1000 ms budget in updateView relies on.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 100);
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

    void enterResultActivity() {
        Intent intent = new Intent(getActivity(), SimpleMeasureResultActivity.class);
        // add extra data;
        Bundle bundle = getArguments();
        if (bundle == null)
            bundle = new Bundle();
        // The samples are copied into a new ArrayList<Integer>, as putIntegerArrayList requires.
        ArrayList<Integer> sectionEcgData = new ArrayList<Integer>();
        sectionEcgData.addAll(mEcgValueobject.getEcgArray());
        bundle.putIntegerArrayList("simple_measure_ecg_raw_data_key", sectionEcgData);
        int bpm = mEcgValueobject.getHeartRateAverage();
        bundle.putInt("SimpleMeasureHeartRate", bpm);
        intent.putExtras(bundle);
        if (mContext!=null){
            mContext.startActivity(intent);
        }
        // The measuring activity is finished after the result screen is launched.
        if (mActivity!=null) {
            mActivity.finish();
        }
    }

    // called when timer time out, update data from data collector.
    private void updateView() {
        // Noise is checked on every tick, but only the value at a one-second boundary affects the
        // counters below; the host must be a SimpleMeasureActivity.
        boolean isStable = true;
        if (((SimpleMeasureActivity)mActivity).getBLEService().isNoiseData()) {
            isStable = false;
        }
        mBPMTime -= 100;
        // Example: starting from 1000, the tenth tick brings mBPMTime to 0, a sample is taken and
        // the budget resets to 1000.
        if (mBPMTime <= 0) {
            mBPMShowValue = mEcgValueobject.getHeartBeat();
            mBPMTime = 1000;

            if (!isStable) {
                // -1 makes updateBPMView show "--"; the countdown is not decremented here, so
                // noise pauses the measurement.
                mBPMShowValue = -1;
                mInterval++;
                Log.i(TAG, "mInterval=" + mInterval);
                // Sixty consecutive noisy seconds show a non-cancelable dialog whose only button
                // finishes the host activity.
                if (mInterval == 60) {
                    mInterval = 0;
                    mMeasureTitle.setText(getResources().getString(R.string.simple_measuring_fail));
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setMessage(getString(R.string.simple_measure_timeout_tips))
                            .setNegativeButton(getResources().getString(R.string.logout_yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.i(TAG, "getActivity().finish()");
                                            getActivity().finish();
                                        }
                                    }).setCancelable(false).show();
                }
                // A noisy second also closes the zero-reading tip if it is still showing.
                if(!isTips) {
                    mDialog.dismiss();
                    isTips = true;
                }
            } else {
                mMesureTime -= 1;
                mInterval = 0;
                // Holds once at least 10 stable seconds have passed: ten decrements take 60 to 50,
                // which is below 51.
                if (mMesureTime < 60 - 9) {
                    if (mBPMShowValue == 0) {
                        mHRVZERO++;
                    } else {
                        mHRVZERO = 0;
                    }
                    // Five zero readings in a row raise the tip once. mHRVADD is reset here and
                    // incremented below in the same tick, so it reaches 2 on the next qualifying
                    // stable second and the tip is dismissed then.
                    if (isFirstDialog && mHRVZERO == 5) {
                        Log.i(TAG, "mHRVZERO=" +mHRVZERO);
                        mHRVZERO = 0;
                        mHRVADD = 0;
                        isTips = false;
                        isFirstDialog = false;
                        Utility.setMeasureFail();
                        mMeasureTitle.setText(getResources().getString(R.string.simple_measuring_fail));
                        mBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setMessage(getString(R.string.simple_measure_fail_tips))
                                .setNegativeButton(getResources().getString(R.string.logout_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                            }
                                        });
                        mDialog = mBuilder.show();
                    }
                    mHRVADD++;
                    if(!isTips && mHRVADD == 2) {
                        mDialog.dismiss();
                        isTips = true;
                    }
                   
                }
            }
        }

        // Example: 60 shows as 01:00 and 59 as 00:59.
        updateTimeView(mMesureTime / 60, mMesureTime % 60);
        updateBPMView(mBPMShowValue);

        // Ticking stops first so no further updates run, then the results are opened.
        if (mMesureTime <= 0) {
            stopTimer();
            doSlideRightAction();
        }
    }

    @Override
    public void doSlideRightAction() {
        // Guard so the result screen is opened only once, whether reached by the countdown or by
        // another call to this override.
        if (!mHasEnterResult) {
            mHasEnterResult = true;
            enterResultActivity();
        }
    }

    AlertDialog.Builder mBuilder;

    AlertDialog mDialog;

    private void updateBPMView(int value) {
        String value_str = String.valueOf(value);
        // Negative values, set for noisy seconds, display as "--".
        if (value < 0) {
            value_str = "--";
        }
        mBPMValue.setText(value_str);
    }

    private void updateTimeView(long min, long sec) {

        String pattern = "[0-9]";
        
        String mStrMin = String.valueOf(min);
        if(min < 0) min = 3;
        if(sec < 0) sec = 0;
        
        // Pads each part to two digits before formatting with the time_format string.
        if(min < 10) {
            mStrMin = "0" + mStrMin;
        }
        String mStrSec = String.valueOf(sec);
        if(sec < 10) {
            mStrSec = "0" + mStrSec;
        }
        String mTime = mContext.getString(R.string.time_format, mStrMin, mStrSec);
        SpannableString span = new SpannableString(mTime);
        Pattern mPattern = Pattern.compile(pattern);        
        Matcher m = mPattern.matcher(span.toString());
        while(m.find()) {
            if(!"0".equals(String.valueOf(mTime.charAt(m.start())))) {
                
            }
        }
        mTimerValue.setText(span);
        
    }

    // start heart rate animation
    public void startHeartAnimation() {
        mHeartView.startAnimation(mFadeAnim);
    }

    // stop heart rate animation
    public void stopHeartAnimation() {
        mHeartView.setAnimation(null);
    }

    private void startSound() {
        // Playback is skipped when other music is already playing, just as changeVolume leaves the
        // volume alone in that case.
        if (!getAudioManager().isMusicActive() && mMP != null) {
            try {
                mMP.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopSound() {
        if (mMP != null) {
            try {
                mMP.stop();
                mMP.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even if stopping or releasing the player throws, since that exception is caught
        // above.
        restoreVolume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lock matches the timer task's, so a tick in progress finishes its post before
        // mHandler becomes null; any update already queued is then removed.
        stopTimer();
        synchronized (this) {
            if (mHandler != null) {
                mHandler.removeMessages(MESSAGE_UPDATEVIEW);
                mHandler = null;
            }
        }
        stopHeartAnimation();
        stopSound();
    }

    /**
     * Looked up lazily from the application object and cached for later calls.
     */
    private AudioManager getAudioManager() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)BraceletApplication.getInstance().getSystemService(android.content.Context.AUDIO_SERVICE);
        }
        return mAudioManager;
    }

    int mVolumeLevel = 0;

    boolean isChangedVolume = false;

    /**
     * Only when no music is active: saves the current music volume in mVolumeLevel and applies the
     * stored measurement level, 3 if none was saved, with the system volume UI shown.
     */
    public void changeVolume() {
        if (!getAudioManager().isMusicActive()) {
            mVolumeLevel = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.d(TAG, "getStreamVolume mVolumeLevel:" + mVolumeLevel);
            int value = Utility.getSharedPreferenceValue(getActivity(),
                    "key_measure_volume",
                    3);
            Log.d(TAG, "setStreamVolume STREAM_MUSIC:" + value);
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, value,
                    AudioManager.FLAG_SHOW_UI);
            isChangedVolume = true;
        }
    }

    /**
     * The volume the user set during measurement is saved as the new measurement level before the
     * earlier level is put back. Example: music at 10 and stored level 3; the user raises it to 5
     * while measuring, so 5 is stored and the volume returns to 10.
     */
    public void restoreVolume() {
        if (isChangedVolume) {
            Log.d(TAG, "setStreamVolume mVolumeLevel:" + mVolumeLevel);
            int preferedLevel = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            Utility.setSharedPreferenceValue(getActivity(), "key_measure_volume",
                    preferedLevel);
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeLevel,
                    AudioManager.FLAG_SHOW_UI);
        }

    }
}
