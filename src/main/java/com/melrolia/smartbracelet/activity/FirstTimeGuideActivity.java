/*
 * Plays a timed first-run walkthrough over the home screen and then closes itself. initView sizes
 * and places each guide element from the screen dimensions. It then queues one Handler message per
 * element at one-second steps from 0 to 7 seconds, plus a finish message at 10 seconds.
 * handleMessage makes the matching view visible and starts its fade or slide animation, while a
 * CursorLoader fills the circle view with today's step count and goal. Ending by the timer or by
 * Back both store false under "show_first_time_guide".
 */
package com.melrolia.smartbracelet.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.workout.SportRecordCircleView;
import com.jallania.WMe2.R;

public class FirstTimeGuideActivity extends BaseActivity {

    private Context mContext;

    private RelativeLayout mRefreshView;
    private ImageView mArrowIcon01;
    private TextView mSyncTitle;

    private ImageView mArrowIcon02;
    private SportRecordCircleView mSportRecordCircleView;
    private TextView mGuideHistoryView;

    private ImageView mSwipIcon;
    private TextView mSwipTitle;

    /**
     * Handler message codes in the order the steps appear: code n, for n from 1 to 8, is queued (n
     * - 1) seconds after start, and GUIDE_FINISH at 10 seconds.
     */
    private static final int GUIDE_REFRESH_HOME = 1;
    private static final int GUIDE_ARROW_ICON01 = 2;
    private static final int GUIDE_SYNC_TITLE = 3;
    private static final int GUIDE_SPORT_RECORD = 4;
    private static final int GUIDE_ARROW_ICON02 = 5;
    private static final int GUIDE_HISTORY_TITLE = 6;
    private static final int GUIDE_SWIP_ICON = 7;
    private static final int GUIDE_SWIP_TITLE = 8;
    private static final int GUIDE_FINISH = 9;

    /**
     * MSG_DELAY_TIME spaces the steps, ICON_DURATION is the fade length for icons and the swipe
     * set, and TITLE_DURATION is the slide length for titles, all in milliseconds.
     */
    private static final int MSG_DELAY_TIME = 1000;
    private static final int ICON_DURATION = 1000;
    private static final int TITLE_DURATION = 500;
    private TranslateAnimation mGuideTitleAnimation;
    private AnimationSet mSwipAnimationSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.first_time_guide);

        initView();
    }

    private void initView() {

        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // Height of the home screen's action bar, supplied by whoever starts this activity; used
        // below as the sync title strip's height, and 0 when the extra is missing.
        int homeActionBarSize = getIntent().getIntExtra("home_actionbar_size", 0);

        // Shared by the sync, history and swipe titles: a fromX of 1 relative to self starts each
        // title one of its own widths to the right, sliding left into place over TITLE_DURATION,
        // and fillAfter holds the end position.
        mGuideTitleAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                1f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF,
                0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
        mGuideTitleAnimation.setDuration(TITLE_DURATION);
        mGuideTitleAnimation.setFillAfter(true);

        // The swipe hint moves down by half its own height while fading in; the translate is set
        // to restart with no end count, and the set's one-second duration is applied to both
        // children.
        TranslateAnimation swipTranslateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        swipTranslateAnimation.setRepeatCount(-1);
        swipTranslateAnimation.setRepeatMode(Animation.RESTART);
        swipTranslateAnimation.setInterpolator(new LinearInterpolator());

        AlphaAnimation swipAlphaAnimation = new AlphaAnimation(0, 1);

        mSwipAnimationSet = new AnimationSet(true);
        mSwipAnimationSet.addAnimation(swipAlphaAnimation);
        mSwipAnimationSet.addAnimation(swipTranslateAnimation);
        mSwipAnimationSet.setDuration(ICON_DURATION);

        mRefreshView = (RelativeLayout) findViewById(R.id.guide_refresh_home);
        float refreshViewWidth = getResources().getDimension(R.dimen.home_refresh_layout_width);
        float refreshViewMargin = getResources().getDimension(R.dimen.home_refresh_layout_margin);

        // A square of refreshViewWidth pinned near the top-right corner: with a 1080 px screen, a
        // 100 px width and a 20 px margin it sits at x 960, y 20.
        mRefreshView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                (int)refreshViewWidth, (int)refreshViewWidth, (int)(screenWidth - refreshViewWidth - refreshViewMargin), (int)refreshViewMargin));
        // Sent without delay but handled only after onCreate returns, since the Handler posts to
        // this thread's queue; so every view field assigned later in this method is set before any
        // step runs.
        mHandler.sendEmptyMessage(GUIDE_REFRESH_HOME);

        mArrowIcon01 = (ImageView) findViewById(R.id.guide_icon_arrow01);
        // Arrow sized and placed from the screen width: on a 1080 px screen it is 67 by 135 px at
        // x 864, with a y of -10 so it overlaps the top edge.
        mArrowIcon01.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 16,
                screenWidth / 8, screenWidth * 80 / 100, -10));

        mHandler.sendEmptyMessageDelayed(GUIDE_ARROW_ICON01, MSG_DELAY_TIME);

        RelativeLayout syncTextView = (RelativeLayout) findViewById(R.id.guide_sync_text_layout);
        ViewGroup.LayoutParams layoutParams = syncTextView.getLayoutParams();
        layoutParams.height = homeActionBarSize;
        syncTextView.setLayoutParams(layoutParams);

        mSyncTitle = (TextView) findViewById(R.id.guide_sync_text);
        mHandler.sendEmptyMessageDelayed(GUIDE_SYNC_TITLE, 2 * MSG_DELAY_TIME);

        mSportRecordCircleView = (SportRecordCircleView) findViewById(R.id.guide_sport_circle);
        mSportRecordCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                screenWidth * 45 / 100, screenWidth * 45 / 100,
                screenWidth * 10 / 100, screenHeight * 13 / 100));

        // The loader has to start after mSportRecordCircleView is assigned, because onLoadFinished
        // writes to it.
        getLoaderManager().initLoader(0, null, mCursorLoader);
        mHandler.sendEmptyMessageDelayed(GUIDE_SPORT_RECORD, 3 * MSG_DELAY_TIME);

        mArrowIcon02 = (ImageView) findViewById(R.id.guide_icon_arrow02);
        mArrowIcon02.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth * 30 / 100,
                screenWidth * 45 / 100, screenWidth * 55 / 100,
                screenHeight * 20 / 100));
        mHandler.sendEmptyMessageDelayed(GUIDE_ARROW_ICON02, 4 * MSG_DELAY_TIME);

        mGuideHistoryView = (TextView) findViewById(R.id.guide_history_text);
        mGuideHistoryView.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth * 50 / 100,
                screenHeight / 9, screenWidth * 50 / 100, screenHeight * 40 / 100));
        mHandler.sendEmptyMessageDelayed(GUIDE_HISTORY_TITLE, 5 * MSG_DELAY_TIME);

        mSwipIcon = (ImageView) findViewById(R.id.guide_swip_icon);
        mHandler.sendEmptyMessageDelayed(GUIDE_SWIP_ICON, 6 * MSG_DELAY_TIME);

        mSwipTitle = (TextView) findViewById(R.id.guide_swip_text);
        mHandler.sendEmptyMessageDelayed(GUIDE_SWIP_TITLE, 7 * MSG_DELAY_TIME);

        // The finish message comes three seconds after the last element appears, leaving time to
        // read the swipe hint.
        mHandler.sendEmptyMessageDelayed(GUIDE_FINISH, 10 * MSG_DELAY_TIME);
    }

    private LoaderManager.LoaderCallbacks<Cursor> mCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle loaderBundle) {
            // Selects summary rows whose time is at or after the start of today.
            String selectionArgs = "time >= ?";
            long todayMills = Utility.getTodayStartMillils();
            String[] selectionArgsValues = new String[]{String.valueOf(todayMills)};
            return new CursorLoader(FirstTimeGuideActivity.this, BraceletInfo.DailySummary.CONTENT_URI, DailySummaryInfo.PROJECTION,
                    selectionArgs, selectionArgsValues, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            int stepCountTotal = 0;
            int goalSteps = 0;
            if (cursor != null) {
                // Only the first matching row is read because the loop breaks after it, so a null
                // or empty cursor leaves both counts at 0.
                while (cursor.moveToNext()) {
                    stepCountTotal = cursor.getInt(cursor.getColumnIndex(DailySummaryInfo.PROJECTION[1]));
                    goalSteps = cursor.getInt(cursor.getColumnIndex(DailySummaryInfo.PROJECTION[5]));
                    break;
                }
            }

            mSportRecordCircleView.setSteps(stepCountTotal);
            // A goal of 0, from no row or a stored 0, makes the goal come from the "walk"
            // preference, which is itself 1000 when unset.
            if (goalSteps == 0) {
                int walk = Utility.getSharedPreferenceValue(FirstTimeGuideActivity.this, "walk", 1000);
                mSportRecordCircleView.setGoalSteps(walk);
            } else {
                mSportRecordCircleView.setGoalSteps(goalSteps);
            }
            mSportRecordCircleView.invalidate();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

    };

    /**
     * Runs one guide step per message code: it makes the view visible and then fades it in over
     * ICON_DURATION, slides it in with the shared title animation, or starts the swipe set.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case GUIDE_REFRESH_HOME:
                    mRefreshView.setVisibility(View.VISIBLE);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setDuration(ICON_DURATION);
                    alphaAnimation.setFillAfter(true);
                    mRefreshView.startAnimation(alphaAnimation);
                    break;

                case GUIDE_ARROW_ICON01:
                    mArrowIcon01.setVisibility(View.VISIBLE);
                    AlphaAnimation alpha01 = new AlphaAnimation(0, 1);
                    alpha01.setDuration(ICON_DURATION);
                    alpha01.setFillAfter(true);
                    mArrowIcon01.startAnimation(alpha01);
                    break;

                case GUIDE_SYNC_TITLE:
                    mSyncTitle.setVisibility(View.VISIBLE);
                    mSyncTitle.startAnimation(mGuideTitleAnimation);
                    break;

                case GUIDE_SPORT_RECORD:
                    mSportRecordCircleView.setVisibility(View.VISIBLE);
                    AlphaAnimation alpha = new AlphaAnimation(0, 1);
                    alpha.setDuration(ICON_DURATION);
                    alpha.setFillAfter(true);
                    mSportRecordCircleView.startAnimation(alpha);
                    break;

                case GUIDE_ARROW_ICON02:
                    mArrowIcon02.setVisibility(View.VISIBLE);
                    AlphaAnimation alpha02 = new AlphaAnimation(0, 1);
                    alpha02.setDuration(ICON_DURATION);
                    alpha02.setFillAfter(true);
                    mArrowIcon02.startAnimation(alpha02);
                    break;

                case GUIDE_HISTORY_TITLE:
                    mGuideHistoryView.setVisibility(View.VISIBLE);
                    mGuideHistoryView.startAnimation(mGuideTitleAnimation);
                    break;

                case GUIDE_SWIP_ICON:
                    mSwipIcon.setVisibility(View.VISIBLE);
                    mSwipIcon.startAnimation(mSwipAnimationSet);
                    break;

                case GUIDE_SWIP_TITLE:
                    mSwipTitle.setVisibility(View.VISIBLE);
                    mSwipTitle.startAnimation(mGuideTitleAnimation);
                    break;

                case GUIDE_FINISH:
                    // Storing false for "show_first_time_guide" here and again in onBackPressed
                    // marks the guide as seen on either way out.
                    FirstTimeGuideActivity.this.finish();
                    Utility.setSharedPreferenceValue(mContext, "show_first_time_guide", false);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utility.setSharedPreferenceValue(mContext, "show_first_time_guide", false);
    }
}
