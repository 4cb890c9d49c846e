/*
 * Inflates the home layout into this view, places its children at pixel positions computed as
 * percentages of the screen size, keeps a date label current, and switches between two
 * arrangements with vertical drags. Touches go to a GestureDetector. Its onScroll callback
 * rebuilds every animation object on each call. An upward drag then shrinks the four circle views
 * into a row, slides the data and list panels up and hides the bottom views. A downward drag plays
 * the matching reverse animations. View animations only move drawing, so listeners on the list
 * animations rewrite layout params when they end. The visibility of mButtomView together with
 * mExpanding records which arrangement is showing, and the date receiver lives only between attach
 * and detach.
 */
package com.melrolia.smartbracelet.slidingmenu;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.activity.HomeActivity;
import com.melrolia.smartbracelet.workout.BPMCircleView;
import com.melrolia.smartbracelet.workout.MoodCircleView;
import com.melrolia.smartbracelet.workout.SleepRecordCircleView;
import com.melrolia.smartbracelet.workout.SportRecordCircleView;
import com.melrolia.smartbracelet.workout.WorkoutDailyHistoryView;
import com.jallania.WMe2.R;

import java.util.Date;
import java.util.Locale;

/**
 * A RelativeLayout hosting the inflated home layout; the width and height captured in init drive
 * every size and offset used here and in the gesture code.
 */
@SuppressLint("SimpleDateFormat")
public class HomeView<E> extends RelativeLayout implements View.OnClickListener{
	protected static final String TAG = "HomeView";
	private Context mContext;
	private TextView mTodayView;
	/**
	 * Screen width in pixels; every x offset and every circle size is a percentage of it.
	 */
	private int mWidth;
	/**
	 * Screen height in pixels; vertical offsets are percentages of it, and the list and data
	 * panels start parked at or below this value, just off the bottom of the screen.
	 */
	private int mHeight;
	private View mDataView;
	private View mListView;
	private View mHomeView;
	private TextView mNoRecord;
	private SportRecordCircleView mSportRecordCircleView;
	private SleepRecordCircleView mSleepRecordCircleView;
	private MoodCircleView mMoodCircleView;
	private BPMCircleView mBPMCircleView;
	WorkoutDailyHistoryView mWorkoutDailyHistoryView;
	private View mTweenView;
	/**
	 * Visible only in the expanded arrangement; onScroll reads isShown() on it to decide which
	 * direction may act, so changing its visibility elsewhere changes gesture behaviour.
	 */
	private View mButtomView;
	private View mBPValueView;
	private RelativeLayout refreshView;
	
	/**
	 * These animation fields are recreated on every onScroll call, so they hold only the objects
	 * from the latest scroll event; the R-suffixed ones undo the collapse.
	 */
	private Animation mTranslateData = null;
	private Animation mTranslateDataR = null;
	private Animation mTranslateListView = null;
	private Animation mTranslateListView1 = null;
	private Animation mTranslateListViewR = null;
	private Animation mScaleSportRecord = null; 
	private Animation mScaleSleepRecord = null;
	private Animation mScaleMood = null;
	private Animation mScaleBPM = null;
	private Animation mScaleSportRecordR = null; 
	private Animation mScaleSleepRecordR = null;
	private Animation mScaleMoodR = null;
	private Animation mScaleBPMR = null;
	private Animation mTranslateSportRecord = null; 
	private Animation mTranslateSleepRecord = null;
	private Animation mTranslateMood = null;
	private Animation mTranslateBPM = null;
	private Animation mTranslateSportRecordR = null; 
	private Animation mTranslateSleepRecordR = null;
	private Animation mTranslateMoodR = null;
	private Animation mTranslateBPMR = null;
	private Animation mAlphaAnimation = null;
	private Animation mTranslateTodayR = null;
	private Animation mTranslateToday = null;
	private Animation mScaleToday = null;
	private Animation mScaleTodayR = null;
	private AnimationSet mAsToday = null;
	private AnimationSet mAsTodayR = null;
	private AnimationSet mAsData = null;
	private AnimationSet mAsSportRecord = null; 
	private AnimationSet mAsSleepRecord = null;
	private AnimationSet mAsMood = null;
	private AnimationSet mAsBPM = null;
	private AnimationSet mAsSportRecordR = null; 
	private AnimationSet mAsSleepRecordR = null;
	private AnimationSet mAsMoodR = null;
	private AnimationSet mAsBPMR = null;
	/**
	 * Display density, used to turn 15 dp into pixels for the data panel's starting offset.
	 */
	float mScale;

	public HomeView(Context context) {
		super(context);
		init(context);
	}

	public HomeView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}
	
	/**
	 * The layout must be inflated and added before the findViewById calls, which search this
	 * view's children.
	 */
	private void init(Context context){
		mScale = getResources().getDisplayMetrics().density;
		mContext = context;	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHomeView = inflater.inflate(R.layout.main_menu_layout,
				this, false);
		addView(mHomeView);
		// Copied once; if HomeActivity has not stored the screen size before this view is built,
		// these are zero and every computed size and position is zero.
		mWidth = HomeActivity.mScreenWidth;
		mHeight = HomeActivity.mScreenHeight;
		
		mButtomView = findViewById(R.id.bottom);
		mTodayView = (TextView)findViewById(R.id.today);
		// Half the screen wide and centred, since x is 25% of the width: on a 1080x1920 screen the
		// label is 540x213 at (270, 57).
		mTodayView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 50 / 100, mHeight / 9, mWidth * 25 / 100, mHeight * 3 / 100));
		String time = getCurrentTime();
		mTodayView.setText(time);
		
		refreshView = (RelativeLayout)findViewById(R.id.refreshhome);
		float refreshWidth = getResources().getDimension(R.dimen.home_refresh_layout_width);
		float refreshRightMargin = getResources().getDimension(R.dimen.home_refresh_layout_margin);
		// A square of refreshWidth pixels pinned top right: with width 1080, a 100 px square and a
		// 20 px margin, x is 1080-100-20 = 960 and y is 20.
		refreshView.setLayoutParams(new AbsoluteLayout.LayoutParams((int)refreshWidth, 
				(int)refreshWidth, (int)(mWidth - refreshWidth - refreshRightMargin), (int)refreshRightMargin));
		
		mDataView = findViewById(R.id.data);		
		// Starts hidden below the bottom edge, at mHeight plus 15 dp. The upward drag shows it and
		// slides it up by 78% of the height, leaving its top at 22% of the height plus 15 dp.
		mDataView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth, mHeight * 12 / 100, 0, (int)(mHeight + 15 * mScale)));
		mDataView.setVisibility(View.INVISIBLE);
		
		mBPValueView = findViewById(R.id.measure_bp_label);
		mBPValueView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 22 / 100, mWidth * 16 / 100, mWidth * 47 / 100, mHeight * 49 / 100));
		
		mListView = findViewById(R.id.listadaptor);
		// Parked just below the screen; the collapse slides it up 65% of the height and then
		// rewrites these params to y = 35% so it stays there.
		mListView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth, mHeight * 54 / 100, 0, mHeight));
		
		mWorkoutDailyHistoryView = (WorkoutDailyHistoryView)findViewById(R.id.listview);
		mNoRecord = (TextView)findViewById(R.id.no_record);
		// The list shows mNoRecord instead of rows when it has nothing to display.
		mWorkoutDailyHistoryView.setEmptyView(mNoRecord);
		
		mSportRecordCircleView = (SportRecordCircleView)findViewById(R.id.sport_circle);
		// Each circle uses the width for both sides so it stays round; these four positions form
		// the expanded arrangement and are reapplied when the reverse list animation ends.
		mSportRecordCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 45 / 100, mWidth * 45 / 100, mWidth * 10 / 100, mHeight * 13 / 100));
		mSportRecordCircleView.setOnClickListener(this);
		mSleepRecordCircleView = (SleepRecordCircleView)findViewById(R.id.sleep_circle);
		mSleepRecordCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 36 / 100, mWidth * 36 / 100, mWidth * 60 / 100, mHeight * 28 / 100));
		mSleepRecordCircleView.setOnClickListener(this);
		mMoodCircleView = (MoodCircleView)findViewById(R.id.mood_circle);
		mMoodCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 36 / 100, mWidth * 36 / 100, mWidth * 10 / 100, mHeight * 45 / 100));
		mMoodCircleView.setOnClickListener(this);
		mBPMCircleView = (BPMCircleView)findViewById(R.id.bpm_circle);
		mBPMCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 28 / 100, mWidth * 28 / 100, mWidth * 55 / 100, mHeight * 56 / 100));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the detector, and its result becomes this view's result for the
		// event.
		return gestureDetector.onTouchEvent(event);
	}
	
	@Override
	public void onClick(View view) {
		
	}
	
	/**
	 * Joins the locale's best pattern for abbreviated month and day with its full weekday pattern,
	 * separated by ", ". Both parts format the same Date, so they cannot disagree.
	 */
	public static String getCurrentTime(){
		Date date = new Date();
		String mDateFormat1 = DateFormat.getBestDateTimePattern(Locale
				.getDefault(), "MMMd");		
		String mDateFormat2 = DateFormat.getBestDateTimePattern(Locale
				.getDefault(), "EEEE");	
		StringBuilder sbBuilder = new StringBuilder(DateFormat.format(mDateFormat1,date).toString()).append(", ");
		return sbBuilder.append(DateFormat.format(mDateFormat2, date)).toString();
	}
	
	 /**
	  * Pairs registration with unregistration so the receiver is registered at most once per
	  * attach.
	  */
	 boolean mAttached = false;
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            // TIME_TICK is delivered each minute, and only to receivers registered in code as
            // here, so the label is recomputed at least once a minute while attached.
            filter.addAction(Intent.ACTION_TIME_TICK);
            mContext.registerReceiver(mIntentReceiver, filter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;
            // The flag ensures only a registered receiver is unregistered, since unregistering an
            // unknown receiver throws.
            mContext.unregisterReceiver(mIntentReceiver);
        }
    }
    
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTodayText();
		}
    };
    
    /**
     * Recomputes the whole string; also called by the receiver on each time broadcast.
     */
    public void updateTodayText(){
		if(mTodayView != null){
			String time = getCurrentTime();
	    	mTodayView.setText(time);
		}
    }

	int oldevent = -1;
	/**
	 * True from the start of the reverse animations until mTranslateListViewR ends. mButtomView
	 * stays GONE meanwhile, so without this flag each further scroll event in that 240 ms window
	 * would restart the reverse animations.
	 */
	boolean mExpanding = false;

	private GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.OnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {

					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {

				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					Log.i(TAG, "onScroll");
					
					// The date label slides left by 30% of the width while shrinking to 80% around
					// its own top-left corner; its layout params never change, so fillAfter is
					// what holds it there.
					mTranslateToday = new TranslateAnimation(0, -mWidth * 30 / 100, 0, 0);
					mScaleToday = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mAsToday = new AnimationSet(true);
					mAsToday.addAnimation(mTranslateToday);
					mAsToday.addAnimation(mScaleToday);
					mAsToday.setDuration(240);
					mAsToday.setFillAfter(true);
					
					// Starts from the shifted position and plays back to the label's real layout.
					mTranslateTodayR = new TranslateAnimation(-mWidth * 30 / 100, 0, 0, 0);
					mScaleTodayR = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mAsTodayR = new AnimationSet(true);
					mAsTodayR.addAnimation(mTranslateTodayR);
					mAsTodayR.addAnimation(mScaleTodayR);
					mAsTodayR.setDuration(240);
					mAsTodayR.setFillAfter(true);
					
					// Has no duration of its own; it takes the 240 ms set on mAsData.
					mAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
					mAlphaAnimation.setFillAfter(true);
					
					mTranslateData = new TranslateAnimation(0, 0, 0, -mHeight * 78 / 100);
					mTranslateData.setDuration(240);
					mTranslateData.setFillAfter(true);
					// Starts 78% up, where mTranslateData left the panel, and returns to its
					// off-screen layout position while mAsData fades it out.
					mTranslateDataR = new TranslateAnimation(0, 0, -mHeight * 78 / 100, 0);
					mTranslateDataR.setDuration(240);
					mTranslateDataR.setFillAfter(true);
					mAsData = new AnimationSet(true);
					mAsData.addAnimation(mAlphaAnimation);
					mAsData.addAnimation(mTranslateDataR);
					mAsData.setDuration(240);
					mAsData.setFillAfter(true);
					
					mTranslateListView = new TranslateAnimation(0, 0, 0, -mHeight * 65 / 100);
					mTranslateListView.setDuration(240);
					mTranslateListView.setFillAfter(true);
					// A zero-distance translation with fillAfter. Starting it on a view replaces
					// the previous fill-after animation, so the view is drawn exactly at its newly
					// set layout params without the old offset added on top.
					mTranslateListView1 = new TranslateAnimation(0, 0, 0, 0);
					mTranslateListView1.setDuration(240);
					mTranslateListView1.setFillAfter(true);
					mTranslateListViewR = new TranslateAnimation(0, 0, 0, mHeight * 65 / 100);
					mTranslateListViewR.setDuration(240);
					mTranslateListViewR.setFillAfter(true);
					
					// Offsets are differences between expanded and collapsed positions. Sport
					// moves x from 10% to 3% (-7%) and y from 13% to 11% (-2%). Sleep moves from
					// 60% to 27% and 28% to 11%, mood from 10% to 51% and 45% to 11%, and BPM from
					// 55% to 75% and 56% to 11%.
					mTranslateSportRecord =  new TranslateAnimation(0, -mWidth * 7 / 100, 0, -mHeight * 2/ 100);
					mTranslateSportRecord.setFillAfter(true);
					mTranslateSleepRecord = new TranslateAnimation(0, -mWidth * 33 / 100, 0, -mHeight * 17 / 100);
					mTranslateSleepRecord.setFillAfter(true);
					mTranslateMood = new TranslateAnimation(0, mWidth * 41 / 100, 0, -mHeight * 34 / 100);
					mTranslateMood.setFillAfter(true);
					mTranslateBPM = new TranslateAnimation(0, mWidth * 20 / 100, 0, -mHeight * 45 / 100);
					mTranslateBPM.setFillAfter(true);
					// Each factor shrinks a circle to about 21.8% of the width, the collapsed
					// size: 45% x 0.483, 36% x 0.609 and 28% x 0.778. The top-left pivot keeps the
					// translation offsets exact.
					mScaleSportRecord = new ScaleAnimation(1.0f, 0.483f, 1.0f, 0.483f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mScaleSportRecord.setFillAfter(true);
					mScaleSleepRecord = new ScaleAnimation(1.0f, 0.609f, 1.0f, 0.609f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mScaleSleepRecord.setFillAfter(true);
					mScaleMood = new ScaleAnimation(1.0f, 0.609f, 1.0f, 0.609f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mScaleMood.setFillAfter(true);
					mScaleBPM = new ScaleAnimation(1.0f, 0.778f, 1.0f, 0.778f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mScaleBPM.setFillAfter(true);
					mAsSportRecord = new AnimationSet(true);
					mAsSportRecord.addAnimation(mScaleSportRecord);
					mAsSportRecord.addAnimation(mTranslateSportRecord);
					mAsSportRecord.setDuration(240);
					mAsSportRecord.setFillAfter(true);
					mAsSleepRecord = new AnimationSet(true);
					mAsSleepRecord.addAnimation(mScaleSleepRecord);
					mAsSleepRecord.addAnimation(mTranslateSleepRecord);
					mAsSleepRecord.setDuration(240);
					mAsSleepRecord.setFillAfter(true);
					mAsMood = new AnimationSet(true);
					mAsMood.addAnimation(mScaleMood);
					mAsMood.addAnimation(mTranslateMood);
					mAsMood.setDuration(240);
					mAsMood.setFillAfter(true);
					mAsBPM = new AnimationSet(true);
					mAsBPM.addAnimation(mScaleBPM);
					mAsBPM.addAnimation(mTranslateBPM);
					mAsBPM.setDuration(240);
					mAsBPM.setFillAfter(true);
					
					// Reverse sets run on views already resized to the small layout, so they start
					// at scale 1 and grow by roughly the reciprocals: 1/0.483 ≈ 2.071, 1/0.609 ≈
					// 1.643 and 1/0.778 ≈ 1.286, while translating by the negated offsets.
					mTranslateSportRecordR =  new TranslateAnimation(0, mWidth * 7 / 100, 0, mHeight * 2/ 100);
					mTranslateSportRecordR.setFillAfter(true);
					mScaleSportRecordR = new ScaleAnimation(1.0f, 2.071f, 1.0f, 2.071f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mScaleSportRecordR.setFillAfter(true);
					mAsSportRecordR = new AnimationSet(true);
					mAsSportRecordR.addAnimation(mScaleSportRecordR);
					mAsSportRecordR.addAnimation(mTranslateSportRecordR);
					mAsSportRecordR.setDuration(240);
					mAsSportRecordR.setFillAfter(true);
					mTranslateSleepRecordR = new TranslateAnimation(0, mWidth * 33 / 100, 0, mHeight * 17 / 100);
					mTranslateSleepRecordR.setFillAfter(true);
					mScaleSleepRecordR = new ScaleAnimation(1.0f, 1.643f, 1.0f, 1.643f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mScaleSleepRecordR.setFillAfter(true);
					mAsSleepRecordR = new AnimationSet(true);
					mAsSleepRecordR.addAnimation(mScaleSleepRecordR);
					mAsSleepRecordR.addAnimation(mTranslateSleepRecordR);
					mAsSleepRecordR.setDuration(240);
					mAsSleepRecordR.setFillAfter(true);
					mTranslateMoodR = new TranslateAnimation(0, mWidth * (-41) / 100, 0, mHeight * 34/ 100);
					mTranslateMoodR.setFillAfter(true);
					mScaleMoodR = new ScaleAnimation(1.0f, 1.643f, 1.0f, 1.643f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mScaleMoodR.setFillAfter(true);
					mAsMoodR = new AnimationSet(true);
					mAsMoodR.addAnimation(mScaleMoodR);
					mAsMoodR.addAnimation(mTranslateMoodR);
					mAsMoodR.setDuration(240);
					mAsMoodR.setFillAfter(true);
					mTranslateBPMR = new TranslateAnimation(0, -mWidth * 20 / 100, 0, mHeight * 45/ 100);
					mTranslateBPMR.setFillAfter(true);
					mScaleBPMR = new ScaleAnimation(1.0f, 1.286f, 1.0f, 1.286f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mScaleBPMR.setFillAfter(true);
					mAsBPMR = new AnimationSet(true);
					mAsBPMR.addAnimation(mScaleBPMR);
					mAsBPMR.addAnimation(mTranslateBPMR);
					mAsBPMR.setDuration(240);
					mAsBPMR.setFillAfter(true);
					
					// When the reverse list slide ends, the expanded layout params are restored
					// and each circle gets the zero translation, dropping its fill-after offset.
					// Only then is mExpanding cleared and the bottom view shown, which re-enables
					// the upward drag.
					mTranslateListViewR.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							mExpanding = false;
							mButtomView.setVisibility(View.VISIBLE);
							mListView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth, mHeight * 54 / 100, 0, mHeight));
							mBPMCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 28 / 100, mWidth * 28 / 100, mWidth * 55 / 100, mHeight * 56 / 100));
							mBPMCircleView.startAnimation(mTranslateListView1);
							mSportRecordCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 45 / 100, mWidth * 45 / 100, mWidth * 10 / 100, mHeight * 13 / 100));
							mSportRecordCircleView.startAnimation(mTranslateListView1);
							mSleepRecordCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 36 / 100, mWidth * 36 / 100, mWidth * 60 / 100, mHeight * 28 / 100));
							mSleepRecordCircleView.startAnimation(mTranslateListView1);
							mMoodCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 36 / 100, mWidth * 36 / 100, mWidth * 10 / 100, mHeight * 45 / 100));
							mMoodCircleView.startAnimation(mTranslateListView1);
							mBPMCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 28 / 100, mWidth * 28 / 100, mWidth * 55 / 100, mHeight * 56 / 100));
							mBPMCircleView.startAnimation(mTranslateListView1);
							mBPValueView.setVisibility(View.VISIBLE);
						}
					});
					
					// When the upward list slide ends, the list is placed at 35% of the height
					// (its old y of 100% minus the 65% slide). The circles are laid out in one row
					// at 11% of the height, each 21.8% of the width wide, at x 3%, 27%, 51% and
					// 75%.
					mTranslateListView.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							mListView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth, mHeight * 54 / 100, 0, mHeight * 35 / 100));
							mListView.startAnimation(mTranslateListView1);
							int top = mHeight * 11 / 100;
							mSportRecordCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 218 / 1000, mWidth * 218 / 1000, mWidth * 3 / 100, top));
							mSportRecordCircleView.startAnimation(mTranslateListView1);
							mSleepRecordCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 218 / 1000, mWidth * 218 / 1000, mWidth * 27 / 100, top));
							mSleepRecordCircleView.startAnimation(mTranslateListView1);
							mMoodCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 218 / 1000, mWidth * 218 / 1000, mWidth * 51 / 100, top));
							mMoodCircleView.startAnimation(mTranslateListView1);
							mBPMCircleView.setLayoutParams(new AbsoluteLayout.LayoutParams(mWidth * 218 / 1000, mWidth * 218 / 1000,  mWidth * 75 / 100, top));
							mBPMCircleView.startAnimation(mTranslateListView1);
						}
					});
					
					// e1 is the drag's down event and e2 the current one, so direction is measured
					// from where the finger first touched; only drags more vertical than
					// horizontal count.
					float offy = Math.abs(e2.getRawY() - e1.getRawY());
					float offx = Math.abs(e2.getRawX() - e1.getRawX());
					if( e2.getRawY() - e1.getRawY() < 0 && offy > offx) { //向上滑动
							
							// Acts only in the expanded arrangement; hiding the bottom view below
							// makes later scroll events of the same drag skip this branch.
							if(mButtomView.isShown()){								
								mSportRecordCircleView.startAnimation(mAsSportRecord);
								mSleepRecordCircleView.startAnimation(mAsSleepRecord);
								mMoodCircleView.startAnimation(mAsMood);
								mBPMCircleView.startAnimation(mAsBPM);
								mDataView.setVisibility(View.VISIBLE);
								mDataView.startAnimation(mTranslateData);
								mListView.startAnimation(mTranslateListView);
								mTodayView.startAnimation(mAsToday);
								mButtomView.setVisibility(View.GONE);
								mBPValueView.setVisibility(View.GONE);
								// The history list reloads its data each time the view collapses
								// to show it.
								mWorkoutDailyHistoryView.refreshData();					
							}
					}
					else if(e2.getRawY() - e1.getRawY() > 0 && offy > offx) {	//向下滑动
							
							// Requires the collapsed arrangement and no reverse run already in
							// progress.
							if(!mButtomView.isShown() && !mExpanding){
								mExpanding = true;
								mSportRecordCircleView.startAnimation(mAsSportRecordR);
								mSleepRecordCircleView.startAnimation(mAsSleepRecordR);
								mMoodCircleView.startAnimation(mAsMoodR);
								mBPMCircleView.startAnimation(mAsBPMR);
								mListView.startAnimation(mTranslateListViewR);
								mDataView.startAnimation(mAsData);
								mTodayView.startAnimation(mAsTodayR);
							}
					}
					// Returned for every scroll event, whether or not a branch ran.
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {

				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					Log.i(TAG, "onFling");
					
					// Consumes flings without acting; all movement is handled in onScroll.
					return true;
				}

				@Override
				public boolean onDown(MotionEvent e) {
					Log.i(TAG, "onDown");
					// Returning true makes the detector report ACTION_DOWN as consumed, which the
					// view needs to keep receiving the move events that drive onScroll.
					return true;
				}
			});
}
