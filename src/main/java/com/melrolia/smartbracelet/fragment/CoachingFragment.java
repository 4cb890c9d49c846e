package com.melrolia.smartbracelet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.cwtlib.ECGValueobject;
import com.melrolia.smartbracelet.activity.SummaryActivity;
import com.melrolia.smartbracelet.entity.LevelParameter;
import com.melrolia.smartbracelet.view.HeartRateView;
import com.melrolia.smartbracelet.view.PracticeAnimationView;
import com.melrolia.smartbracelet.view.PracticeAnimationView.BREATH_STATUS;
import com.jallania.WMe2.R;

import java.util.ArrayList;

/**
 * The guided breathing session of the level in the "level_parameter" argument. Each cycle is
 * inhale, hold and exhale for the level's seconds and one second of rest (as
 * PracticeMeasurePrepareActivity counts it), for the level's cycles and at most 180 seconds, the
 * ECG the prepare screen asked for. A cycle is a hit when the breathing that the ECG shows
 * (ECGValueobject.getBreathStatus(), true for inhale) was inhale at the end of the inhale and
 * exhale at the end of the exhale. At the end the ECG is kept in sSectionEcgData and
 * SummaryActivity shows the result (type 2).
 */
public class CoachingFragment extends FlingFragment {
    private static final String TAG = "WME@CoachingFragment";
    private static final int MSG_SECOND = 1;
    private static final int MSG_ANIMATION = 2;
    private static final int MAX_SECONDS = 180;
    private static final int EXHALE_HOLD_TIME = 1;

    public static ArrayList<Integer> sSectionEcgData;

    private LevelParameter mLevel;
    private ECGValueobject mEcgValueobject;
    private TextView mActionView, mLevelView, mCycleView, mHitView, mBpmView;
    private PracticeAnimationView mAnimationView;
    private HeartRateView mHeartRateView;
    private int mCycleSeconds, mTotalSeconds;
    /** Seconds of the session gone, cycles done and hits among them. */
    private int mSecond, mCycle, mHit;
    private boolean mInhaleSeen;
    private boolean mHasEnterSummary = false;
    private int mAnimationDelay;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SECOND:
                onSecond();
                break;
            case MSG_ANIMATION:
                mAnimationView.doOneStepAnimation();
                mHeartRateView.draw();
                sendEmptyMessageDelayed(MSG_ANIMATION, mAnimationDelay);
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEcgValueobject = ECGValueobject.getInstance();
        mLevel = getArguments().getParcelable("level_parameter");
        mCycleSeconds = mLevel.getInhale() + mLevel.getHold() + mLevel.getOuthale() + EXHALE_HOLD_TIME;
        mTotalSeconds = Math.min(mCycleSeconds * mLevel.getTimes(), MAX_SECONDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.coaching, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mActionView = (TextView) view.findViewById(R.id.coaching_action);
        mLevelView = (TextView) view.findViewById(R.id.level_view);
        mCycleView = (TextView) view.findViewById(R.id.cycle_view);
        mHitView = (TextView) view.findViewById(R.id.hit_view);
        mBpmView = (TextView) view.findViewById(R.id.bpm_view);
        mAnimationView = (PracticeAnimationView) view.findViewById(R.id.practice_animation);
        mHeartRateView = (HeartRateView) view.findViewById(R.id.heartRateVieww);
        mHeartRateView.setMode("coaching");
        mHeartRateView.setStartDraw(true);
        if ("cus".equals(mLevel.getName())) {
            mLevelView.setText(R.string.practice_level_item_cus_name);
        } else {
            mLevelView.setText(mLevel.getName());
        }
        mAnimationView.startAnimation();
        mHandler.sendEmptyMessage(MSG_SECOND);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Closes the second that has passed, then shows the one that begins.
     */
    private void onSecond() {
        int inhaleEnd = mLevel.getInhale();
        int exhaleEnd = inhaleEnd + mLevel.getHold() + mLevel.getOuthale();
        if (mSecond > 0) {
            int last = (mSecond - 1) % mCycleSeconds + 1;
            if (last == inhaleEnd) {
                mInhaleSeen = mEcgValueobject.getBreathStatus();
            }
            if (last == exhaleEnd && mInhaleSeen && !mEcgValueobject.getBreathStatus()) {
                mHit++;
            }
            if (last == mCycleSeconds) {
                mCycle++;
            }
        }
        mCycleView.setText(mCycle + "/" + mLevel.getTimes());
        mHitView.setText(String.valueOf(mHit));
        int bpm = mEcgValueobject.getHeartBeat();
        mBpmView.setText(bpm > 0 ? String.valueOf(bpm) : "--");
        if (mSecond >= mTotalSeconds) {
            doSlideRightAction();
            return;
        }

        int position = mSecond % mCycleSeconds;
        if (position == 0) {
            startPhase(BREATH_STATUS.INHALE, R.string.inhale, mLevel.getInhale());
        } else if (position == inhaleEnd && mLevel.getHold() > 0) {
            startPhase(BREATH_STATUS.HOLD, R.string.hold, mLevel.getHold());
        } else if (position == inhaleEnd + mLevel.getHold()) {
            startPhase(BREATH_STATUS.EXHALE, R.string.exhale, mLevel.getOuthale());
        } else if (position == exhaleEnd) {
            startPhase(BREATH_STATUS.HOLD, R.string.hold, EXHALE_HOLD_TIME);
        }
        mSecond++;
        mHandler.sendEmptyMessageDelayed(MSG_SECOND, 1000);
    }

    /** The circles run through the phase's seconds; they stand while the breath is held. */
    private void startPhase(BREATH_STATUS status, int action, int seconds) {
        mActionView.setText(action);
        mAnimationView.setStatus(status);
        mAnimationView.resetAnimation();
        mHandler.removeMessages(MSG_ANIMATION);
        if (status != BREATH_STATUS.HOLD) {
            mAnimationDelay = seconds * 1000 / PracticeAnimationView.TOTAL_STEP;
            mHandler.sendEmptyMessage(MSG_ANIMATION);
        }
    }

    /**
     * The end of the session, once: its ECG and counts go to the result screen.
     */
    @Override
    public void doSlideRightAction() {
        if (mHasEnterSummary || mActivity == null) {
            return;
        }
        mHasEnterSummary = true;
        mHandler.removeCallbacksAndMessages(null);
        mAnimationView.stopAnimation();
        sSectionEcgData = new ArrayList<Integer>(mEcgValueobject.getEcgArray());
        Log.i(TAG, "session end cycles:" + mCycle + " hits:" + mHit + " seconds:" + mSecond);
        Intent intent = new Intent(mActivity, SummaryActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("level_class", mLevel.getName());
        intent.putExtra("hit_times", mHit);
        intent.putExtra("cycle_time", mCycle);
        intent.putExtra("measure_time", mSecond);
        startActivity(intent);
        mActivity.finish();
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
