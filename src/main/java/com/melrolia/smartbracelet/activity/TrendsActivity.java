/*
 * Shows the wearer's recorded history in three tabs: steps, sleep, and mood readings taken from
 * ECG measurements, all read from the bracelet's content provider. Loaders hold three cursors:
 * daily summaries with nonzero steps, daily summaries with nonzero move counts, and ECG history
 * rows with mode 1. The axis views draw these cursors and report a marched position back, and this
 * class uses that position to fill the text fields. The day view works differently: on each
 * refresh it queries the daily summary table newest first, treats mTrendsDayIdx as an offset from
 * the newest day, and sorts that day's pedometer or sleep history rows into 20-minute histogram
 * bins. Double-tapping an ECG entry opens a dialog that can delete the entry, after which the
 * daily summary for that day is rewritten from the records that remain.
 */
package com.melrolia.smartbracelet.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.dailysummary.ECGHistoryInfo;
import com.melrolia.smartbracelet.entity.StatusPerson;
import com.melrolia.smartbracelet.fragment.MeasureFragment;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.SleepAxisView;
import com.melrolia.smartbracelet.view.SleepMonthAxisView;
import com.melrolia.smartbracelet.view.SleepWeekAxisView;
import com.melrolia.smartbracelet.view.StepAxisView;
import com.melrolia.smartbracelet.view.StepMonthAxisView;
import com.melrolia.smartbracelet.view.StepWeekAxisView;
import com.melrolia.smartbracelet.view.TimeAxisView;
import com.melrolia.smartbracelet.view.TrendsHolder;
import com.jallania.WMe2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own buttons and to the axis views' tap, marched-content and fling callbacks. Tab
 * changes are handled by an anonymous listener set up in initView.
 */
public class TrendsActivity extends CustomActionBarActivity implements View.OnClickListener, TabHost.OnTabChangeListener,
		TimeAxisView.OnMarchedContentChangedListener, TimeAxisView.OnContentTapListener, TimeAxisView.OnScollFlingCompleteListener {
	private static String TAG = "TrendsActivity";
	private static boolean DEBUG = false;

	/**
	 * Intent extra key that holds the tag of the tab to open first; initView passes its value to
	 * setCurrentTabByTag.
	 */
	public static final String TABKEY = "entertab";

	public class DayPeriodInfo {
		public int idx;
		public int count;
		public String time;
	}

	/**
	 * One pedometer or sleep history row, reduced to the hour and minute of its timestamp plus its
	 * count. For sleep rows, time holds the yy-MM-dd date part, which setSleepHolder uses to tell
	 * which of the two days in the window the row belongs to.
	 */
	private class DayAllInfo {
		public int hour;
		public int min;
		public String time;
		public int count;
	}

	private TextView mAnsAge;
	private TextView mAnsAgility;
	private TextView mBPMValue;
	private TextView mBPValue;
	private TextView mStepValue;
	private TextView mDistanceValue;
	private TextView mGoalValue;
	private TextView mActiveTimeValue;
	private TextView mCaloriesValue;
	private TextView mSleepBedValue;
	private TextView mSleepGoalvalue;
	private TextView mSleepTotalvalue;
	private ImageView mMoodPointer;
	TimeAxisView mAgilityView;
	private StepAxisView mSportHistogram;
	private StepWeekAxisView mSportHistogramWeek;
	private StepMonthAxisView mSportHistogramMonth;
	private Button mSportDayBtn;
	private Button mSportWeekBtn;
	private Button mSportMonthBtn;
	private SleepAxisView mSleepHistogram;
	private SleepWeekAxisView mSleepHistogramWeek;
	private SleepMonthAxisView mSleepHistogramMonth;
	private Button mSleepDayBtn;
	private Button mSleepWeekBtn;
	private Button mSleepMonthBtn;
	private ImageView mLastSportDayBtn;
	private ImageView mNextSportDayBtn;
	private ImageView mLastSleepDayBtn;
	private ImageView mNextSleepDayBtn;
	private TextView mDeleteReport;
	private TextView mCanceReport;
	private TextView mDisplayReport;
	/**
	 * Set in onCreate to this activity.
	 */
	Context mContext;

	AlertDialog mDialog;
	View mDialogView;
	AlertDialog.Builder mBuilder;
	Cursor mStepCursor;
	Cursor mMCursor;
	Cursor mSleepCursor;
	ListView mListView;
	String mDailyReportTime;
	/**
	 * Row count of the whole daily summary table from the most recent getDailySummaryCursor call.
	 * onClick uses it as the bound for last/next day navigation, and initSportDayTrends uses it to
	 * decide whether to show the last-day arrow.
	 */
	int mDailySummaryInfoCount;
	/**
	 * LF and HF of the ECG row last marched in the agility view; they go to updateMoodPointer and
	 * are reused when the mood loader delivers again.
	 */
	float mLFValue;
	float mHFValue;
	/**
	 * _id of the ECG row shown in the open dialog; the dialog's delete and display handlers both
	 * read it.
	 */
	private int mCursorId;

	private TabHost mTabHost;
	private static final int DELAY_TIME_MESSAGE = 100;
	private String defTab = "sport";
	public static final String TAB_SPORT = "sport";
	public static final String TAB_SLEEP = "sleep";
	public static final String TAB_MOOD = "mood";
	List<StatusPerson> mStatusList = new ArrayList<StatusPerson>();
	private Map<Integer, StatusPerson> mIndexStatusMap = new HashMap<Integer, StatusPerson>();
	/**
	 * Each flag becomes true once its axis view reports a marched position. Until then, that week
	 * or month view's figures come from the row at getMaxIndex() - 1.
	 */
	private boolean isStepWeek = false;
	private boolean isSleepWeek = false;
	private boolean isStepMonth = false;
	private boolean isSleepMonth = false;
	/**
	 * 0 means day, 1 week and 2 month; the tab listener uses it to refill whichever view the user
	 * picked last.
	 */
	private int mStepButtonIndex = 0;
	private int mSleepButtonIndex = 0;
	private int mIndexStepWeek;
	private int mIndexSleepWeek;
	private int mIndexStepMonth;
	private int mIndexSleepMonth;
	private boolean mMoodIsSelected = false;
	/**
	 * mTrendsDayIdx is a row offset into the newest-first daily summary cursor, so 0 is the latest
	 * day and each "last day" tap adds one. It is shared by the sport and sleep day views.
	 */
	private int mInitialDayIdx = 0;
	private int mTrendsDayIdx = mInitialDayIdx;
	/**
	 * Minutes per day-histogram bin, which gives 72 bins per day; for example 09:45 falls in bin
	 * (9*60+45)/20 = 29.
	 */
	private int mDayTimeInterval = 20;
	private ArrayList<DayAllInfo> mSeletedSportDayInfoList = null;
	private ArrayList<DayAllInfo> mSeletedSleepDayInfoList = null;
	private ArrayList<TrendsHolder> mTrendsDayHolderList = new ArrayList<TrendsHolder>();
	/**
	 * Bin offset for sleep rows dated the selected day. 12 bins of 20 minutes cover the four hours
	 * from 20:00 on the previous day to midnight.
	 */
	private int mSeletedSleepDayInitIdx = 12;
	/**
	 * Hour at which the sleep window opens on the previous day; a row at 21:10 on that day lands
	 * in bin ((21-20)*60+10)/20 = 3.
	 */
	private int mLastSleepDayExtraHour = 20;
	/**
	 * Selected day as yy-MM-dd. It is the LIKE prefix for pedometer history and the end date of
	 * the sleep window; the getters at the end of the class also expose it.
	 */
	private String mSeletedDayDate = "";
	private String mSeletedLastDayDate = "";
	/**
	 * Values of the "unitsset" preference. MU is the default and divides the stored distance by
	 * 1000; IU additionally multiplies by KM_TO_MI.
	 */
	private int SETTINGS_UNITS_MU = 0;
	private int SETTINGS_UNITS_IU = 1;
	private String INITIAL_DISTANCE_VALUE = "0.00";
	private final double KM_TO_MI = 0.62137119223733;
	/**
	 * Tag of the open tab, set by the tab listener; onClick and updateSleepBtn read it to decide
	 * which day view to refresh.
	 */
	private String mCurrentTab = TAB_SPORT;
	/**
	 * Passing this for both arguments to updateMoodPointer gives rotation 90, which becomes 0
	 * after its -90 offset.
	 */
	private float ZERO = 0.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = TrendsActivity.this;
		setContentView(R.layout.trends_activity);
		if (getIntent() != null) {
			// The intent's TABKEY extra replaces the "sport" default that defTab was initialised
			// with.
			defTab = getIntent().getStringExtra(TABKEY);
			Log.i(TAG, "defTab = " + defTab);
		}
		// Must come after setContentView, because every view is looked up by id.
		initView();
	}

	/**
	 * Builds the three tabs. The change listener is registered before any tab is added, and
	 * findAllDefaultViews runs before addTab, so every field the listener touches is already bound
	 * when a tab change is reported.
	 */
	private void initView() {
		Log.i(TAG, "initView");
		mLeft.setImageResource(R.drawable.ic_menu_back);
		mTabHost = (TabHost) findViewById(R.id.trends_detail_tabhost);
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tab) {
				// Loader 0 feeds the agility view. On later visits initLoader reuses the existing
				// loader, and its current cursor is delivered again.
				if (tab.equals(TAB_MOOD)) {
					mCurrentTab = TAB_MOOD;
					mMoodIsSelected = true;
					getLoaderManager().initLoader(0, null, mMoodCursor);
				}
				if (tab.equals(TAB_SPORT)) {
					mCurrentTab = TAB_SPORT;
					// initSportDayTrends refreshes the day view at mTrendsDayIdx; the branch below
					// then refills the figures for whichever of day, week or month was picked
					// last.
					initSportDayTrends();
					if (mStepButtonIndex == 0) {
						showSportDayTrendsInfo(mTrendsDayIdx);
					} else {
						if (mStepButtonIndex == 1) {
							if (isStepWeek) {
								setDataToStepWeekAxisView(mIndexStepWeek);
							} else {
								// The week view has not reported a position yet, so its figures
								// come from the row just before the view's getMaxIndex().
								setDataToStepWeekAxisView(mSportHistogramWeek.getMaxIndex() - 1);
							}
						} else if (mStepButtonIndex == 2) {
							if (isStepMonth) {
								setDataToStepMonthAxisView(mIndexStepMonth);
							} else {
								setDataToStepMonthAxisView(mSportHistogramMonth.getMaxIndex() - 1);
							}
						}
					}
				}
				if (tab.equals(TAB_SLEEP)) {
					mCurrentTab = TAB_SLEEP;
					// Same restore logic as the sport tab, driven by mSleepButtonIndex and the
					// sleep week/month flags.
					initSleepDayTrends();
					if (mSleepButtonIndex == 0) {
						showSleepDayTrendsInfo(mTrendsDayIdx);
					} else {
						if (mSleepButtonIndex == 1) {
							if (isSleepWeek) {
								setDataToSleepWeekAxisView(mIndexSleepWeek);
							} else {
								setDataToSleepWeekAxisView(mSleepHistogramWeek.getMaxIndex() - 1);
							}
						} else if (mSleepButtonIndex == 2) {
							if (isSleepMonth) {
								setDataToSleepMonthAxisView(mIndexSleepMonth);
							} else {
								setDataToSleepMonthAxisView(mSleepHistogramMonth.getMaxIndex() - 1);
							}
						}
					}
				}
			}
		});
		TabHost.TabSpec tSpecSport = mTabHost.newTabSpec(TAB_SPORT);
		ImageView imgView = new ImageView(this);
		imgView.setImageResource(R.drawable.trends_tab_sport_btn);
		imgView.setScaleType(ImageView.ScaleType.CENTER);
		// Each tab uses an image-only indicator and a content view that already exists in the
		// layout.
		tSpecSport.setIndicator(imgView).setContent(R.id.tabcontent_sport);

		TabHost.TabSpec tSpecSleep = mTabHost.newTabSpec(TAB_SLEEP);
		ImageView imgViewSleep = new ImageView(this);
		imgViewSleep.setImageResource(R.drawable.trends_tab_sleep_btn);
		imgViewSleep.setScaleType(ImageView.ScaleType.CENTER);
		tSpecSleep.setIndicator(imgViewSleep).setContent(R.id.tabcontent_sleep);

		TabHost.TabSpec tSpecMood = mTabHost.newTabSpec(TAB_MOOD);
		ImageView imgViewMood = new ImageView(this);
		imgViewMood.setImageResource(R.drawable.trends_tab_mood_btn);
		imgViewMood.setScaleType(ImageView.ScaleType.CENTER);
		tSpecMood.setIndicator(imgViewMood).setContent(R.id.tabcontent_mood);
		findAllDefaultViews();
		mTabHost.addTab(tSpecSport);
		mTabHost.addTab(tSpecSleep);
		mTabHost.addTab(tSpecMood);
		// Selects the tab requested by the intent; the listener then fills that tab.
		mTabHost.setCurrentTabByTag(defTab);
	}

	/**
	 * Binds every view and wires the listeners. The last/next day arrows are children of the two
	 * day histograms and share ids across them, so onClick handles both tabs with one case each,
	 * and the show/hide helpers toggle both pairs together.
	 */
	private void findAllDefaultViews() {
		Log.i(TAG, "findAllDefaultViews");
		mSportDayBtn = (Button) findViewById(R.id.trends_sport_day_btn);
		mSportDayBtn.setOnClickListener(this);
		mSportWeekBtn = (Button) findViewById(R.id.trends_sport_week_btn);
		mSportWeekBtn.setOnClickListener(this);
		mSportMonthBtn = (Button) findViewById(R.id.trends_sport_month_btn);
		mSportMonthBtn.setOnClickListener(this);
		mMoodPointer = (ImageView) findViewById(R.id.trend_mood_pointer);
		mAgilityView = (TimeAxisView) findViewById(R.id.agilityHistogramView);
		mAgilityView.setOnContentTapListener(this);
		mAgilityView.setOnMarchedContnetChangedListener(this);
		mAgilityView.setOnScollFlingCompleteListener(this);
		mAnsAge = (TextView) findViewById(R.id.ansage_value);
		mAnsAgility = (TextView) findViewById(R.id.ans_agility_value);
		mBPMValue = (TextView) findViewById(R.id.ans_bpm_value);
		mBPValue = (TextView) findViewById(R.id.ans_bp_value);
		mStepValue = (TextView) findViewById(R.id.step_sport_value);
		mDistanceValue = (TextView) findViewById(R.id.distance_sport_value);
		mGoalValue = (TextView) findViewById(R.id.goal_sport_value);
		mActiveTimeValue = (TextView) findViewById(R.id.active_time_value);
		mCaloriesValue = (TextView) findViewById(R.id.calories_sport_value);

		mSleepBedValue = (TextView) findViewById(R.id.sleep_bed_time);
		mSleepGoalvalue = (TextView) findViewById(R.id.sleep_goal_achive);
		mSleepTotalvalue = (TextView) findViewById(R.id.sleep_total_step);
		mSportHistogram = (StepAxisView) findViewById(R.id.trends_sport_histogram);
		// Looked up inside mSportHistogram, because the sleep histogram contains views with the
		// same ids.
		mLastSportDayBtn = (ImageView) mSportHistogram.findViewById(R.id.last_day_btn);
		mNextSportDayBtn = (ImageView) mSportHistogram.findViewById(R.id.next_day_btn);
		mLastSportDayBtn.setOnClickListener(this);
		mNextSportDayBtn.setOnClickListener(this);

		mSportHistogramWeek = (StepWeekAxisView) findViewById(R.id.trends_sport_histogram_week);
		mSportHistogramWeek.setOnContentTapListener(this);
		mSportHistogramWeek.setOnMarchedContnetChangedListener(this);
		mSportHistogramWeek.setOnScollFlingCompleteListener(this);
		mSportHistogramMonth = (StepMonthAxisView) findViewById(R.id.trends_sport_histogram_month);
		mSportHistogramMonth.setOnContentTapListener(this);
		mSportHistogramMonth.setOnMarchedContnetChangedListener(this);
		mSportHistogramMonth.setOnScollFlingCompleteListener(this);
		// Starts in the day view; this already runs initSportDayTrends and its queries before the
		// loaders below are started.
		updateSportBtn(mSportDayBtn.getId());
		mSleepDayBtn = (Button) findViewById(R.id.trends_sleep_day_btn);
		mSleepDayBtn.setOnClickListener(this);
		mSleepWeekBtn = (Button) findViewById(R.id.trends_sleep_week_btn);
		mSleepWeekBtn.setOnClickListener(this);
		mSleepMonthBtn = (Button) findViewById(R.id.trends_sleep_month_btn);
		mSleepMonthBtn.setOnClickListener(this);
		mSleepHistogram = (SleepAxisView) findViewById(R.id.trends_sleep_histogram);
		mLastSleepDayBtn = (ImageView) mSleepHistogram.findViewById(R.id.last_day_btn);
		mNextSleepDayBtn = (ImageView) mSleepHistogram.findViewById(R.id.next_day_btn);
		mLastSleepDayBtn.setOnClickListener(this);
		mNextSleepDayBtn.setOnClickListener(this);

		mSleepHistogramWeek = (SleepWeekAxisView) findViewById(R.id.trends_sleep_histogram_week);
		mSleepHistogramWeek.setOnContentTapListener(this);
		mSleepHistogramWeek.setOnMarchedContnetChangedListener(this);
		mSleepHistogramWeek.setOnScollFlingCompleteListener(this);

		mSleepHistogramMonth = (SleepMonthAxisView) findViewById(R.id.trends_sleep_histogram_month);
		mSleepHistogramMonth.setOnContentTapListener(this);
		mSleepHistogramMonth.setOnMarchedContnetChangedListener(this);
		mSleepHistogramMonth.setOnScollFlingCompleteListener(this);
		// Starts the sleep side in the day view. initSleepDayTrends runs here only if mCurrentTab
		// is already the sleep tab.
		updateSleepBtn(mSleepDayBtn.getId());
		// Loaders 1 and 2 feed the step and sleep week/month views. Their cursors arrive later,
		// which is why the setDataTo methods test the cursor for null.
		getLoaderManager().initLoader(1, null, mTrendCursor);
		getLoaderManager().initLoader(2, null, mSleepCursorInfo);
	}

	/**
	 * For DELAY_TIME_MESSAGE, arg1 and arg2 carry the start and end index that are passed to
	 * onQueryMStatusInfo.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELAY_TIME_MESSAGE:
				final int startIdx = msg.arg1;
				final int endIdx = msg.arg2;
				onQueryMStatusInfo(startIdx, endIdx);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		Log.i(TAG, "test onclick " + view.getId());
		// Dispatches on view id: back, the period buttons of either tab, and the shared day
		// arrows.
		switch (view.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.trends_sport_day_btn:
		case R.id.trends_sport_week_btn:
		case R.id.trends_sport_month_btn:
			updateSportBtn(view.getId());
			break;
		case R.id.trends_sleep_day_btn:
		case R.id.trends_sleep_week_btn:
		case R.id.trends_sleep_month_btn:
			updateSleepBtn(view.getId());
			break;
		case R.id.last_day_btn:
			// "Last day" moves one row further back in the newest-first cursor. With 5 summaries,
			// going from index 3 to 4 reaches count - 1, so the last arrow hides.
			mTrendsDayIdx++;
			if (mTrendsDayIdx >= mDailySummaryInfoCount - 1) {
				hideLastDayBtn();
				// With fewer than three days, one step from index 0 lands straight on the oldest
				// row, so the next arrow must be shown here; with more days, an earlier step has
				// already shown it.
				if (mDailySummaryInfoCount < 3) {
					showNextDayBtn();
				}
			} else {
				if (mTrendsDayIdx < 1) {
					hideNextDayBtn();
				} else {
					showNextDayBtn();
				}
				showLastDayBtn();
			}
			// Only the open tab's day view is requeried. The other tab's day view is refreshed by
			// the tab listener at the new mTrendsDayIdx when that tab is selected.
			if (mCurrentTab == TAB_SPORT) {
				showSportDayTrendsInfo(mTrendsDayIdx);
			} else if (mCurrentTab == TAB_SLEEP) {
				showSleepDayTrendsInfo(mTrendsDayIdx);
			}
			break;
		case R.id.next_day_btn:
			// "Next day" moves toward the newest row, and the next arrow hides at index 0. With 2
			// days, going from 1 to 0 must show the last arrow again, because it was hidden at the
			// oldest row.
			mTrendsDayIdx--;
			if (mTrendsDayIdx < 1) {
				hideNextDayBtn();
				if (mDailySummaryInfoCount < 3) {
					showLastDayBtn();
				}
			} else {
				if (mTrendsDayIdx < mDailySummaryInfoCount - 1) {
					showLastDayBtn();
				} else {
					hideLastDayBtn();
				}
				showNextDayBtn();
			}
			if (mCurrentTab == TAB_SPORT) {
				showSportDayTrendsInfo(mTrendsDayIdx);
			} else if (mCurrentTab == TAB_SLEEP) {
				showSleepDayTrendsInfo(mTrendsDayIdx);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Marks one of the day, week or month buttons, shows its histogram, hides the other two and
	 * fills the figures. It returns early if called before the buttons are bound. An unknown id
	 * selects the day view without changing mStepButtonIndex.
	 */
	private void updateSportBtn(int btnId) {
		Log.i(TAG, "updateSportBtn");
		if (mSportDayBtn == null || mSportWeekBtn == null || mSportMonthBtn == null) {
			return;
		}
		mSportDayBtn.setSelected(false);
		mSportWeekBtn.setSelected(false);
		mSportMonthBtn.setSelected(false);
		switch (btnId) {
		case R.id.trends_sport_day_btn:
			mStepButtonIndex = 0;
			initSportDayTrends();
			mSportDayBtn.setSelected(true);
			mSportHistogram.setVisibility(View.VISIBLE);
			mSportHistogramWeek.setVisibility(View.GONE);
			mSportHistogramMonth.setVisibility(View.GONE);
			showSportDayTrendsInfo(mTrendsDayIdx);
			break;
		case R.id.trends_sport_week_btn:
			mStepButtonIndex = 1;
			mSportWeekBtn.setSelected(true);
			mSportHistogramWeek.setVisibility(View.VISIBLE);
			mSportHistogram.setVisibility(View.GONE);
			mSportHistogramMonth.setVisibility(View.GONE);
			// A stored position means the user already moved the week view, so that position is
			// restored; otherwise the row before getMaxIndex() is used.
			if (isStepWeek) {
				setDataToStepWeekAxisView(mIndexStepWeek);
			} else {
				setDataToStepWeekAxisView(mSportHistogramWeek.getMaxIndex() - 1);
			}
			break;
		case R.id.trends_sport_month_btn:
			mStepButtonIndex = 2;
			mSportMonthBtn.setSelected(true);
			mSportHistogramMonth.setVisibility(View.VISIBLE);
			mSportHistogram.setVisibility(View.GONE);
			mSportHistogramWeek.setVisibility(View.GONE);
			if (isStepMonth) {
				setDataToStepMonthAxisView(mIndexStepMonth);
			} else {
				setDataToStepMonthAxisView(mSportHistogramMonth.getMaxIndex() - 1);
			}
			break;
		default:
			initSportDayTrends();
			mSportDayBtn.setSelected(true);
			mSportHistogram.setVisibility(View.VISIBLE);
			mSportHistogramWeek.setVisibility(View.GONE);
			mSportHistogramMonth.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Same as updateSportBtn for the sleep views. Unlike the sport side, the day branch runs
	 * initSleepDayTrends only when the sleep tab is open, but always refreshes the day figures.
	 */
	private void updateSleepBtn(int btnId) {
		Log.i(TAG, "updateSleepBtn");
		if (mSleepDayBtn == null || mSleepWeekBtn == null || mSleepMonthBtn == null) {
			return;
		}
		mSleepDayBtn.setSelected(false);
		mSleepWeekBtn.setSelected(false);
		mSleepMonthBtn.setSelected(false);
		switch (btnId) {
		case R.id.trends_sleep_day_btn:
			mSleepButtonIndex = 0;
			if (mCurrentTab == TAB_SLEEP) {
				initSleepDayTrends();
			}
			mSleepDayBtn.setSelected(true);
			mSleepHistogram.setVisibility(View.VISIBLE);
			mSleepHistogramWeek.setVisibility(View.GONE);
			mSleepHistogramMonth.setVisibility(View.GONE);
			showSleepDayTrendsInfo(mTrendsDayIdx);
			break;
		case R.id.trends_sleep_week_btn:
			mSleepButtonIndex = 1;
			mSleepWeekBtn.setSelected(true);
			mSleepHistogramWeek.setVisibility(View.VISIBLE);
			mSleepHistogram.setVisibility(View.GONE);
			mSleepHistogramMonth.setVisibility(View.GONE);
			if (isSleepWeek) {
				setDataToSleepWeekAxisView(mIndexSleepWeek);
			} else {
				setDataToSleepWeekAxisView(mSleepHistogramWeek.getMaxIndex() - 1);
			}
			break;
		case R.id.trends_sleep_month_btn:
			mSleepButtonIndex = 2;
			mSleepMonthBtn.setSelected(true);
			mSleepHistogramMonth.setVisibility(View.VISIBLE);
			mSleepHistogram.setVisibility(View.GONE);
			mSleepHistogramWeek.setVisibility(View.GONE);
			if (isSleepMonth) {
				setDataToSleepMonthAxisView(mIndexSleepMonth);
			} else {
				setDataToSleepMonthAxisView(mSleepHistogramMonth.getMaxIndex() - 1);
			}
			break;
		default:
			if (mCurrentTab == TAB_SLEEP) {
				initSleepDayTrends();
			}
			mSleepDayBtn.setSelected(true);
			mSleepHistogram.setVisibility(View.VISIBLE);
			mSleepHistogramWeek.setVisibility(View.GONE);
			mSleepHistogramMonth.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Loads every daily summary with a nonzero step count, oldest first, for the step week and
	 * month views. Positions those views report are used as indexes into this same cursor by
	 * setDataToStepWeekAxisView.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mTrendCursor = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int cursorId, Bundle bundle) {
			String[] STEP_PROJECTION = DailySummaryInfo.PROJECTION;
			String ORDER_BY = "time ASC";
			// show all recorded data
			String where = "step!= ?";
			String[] ZERO = { "0" };
			return new CursorLoader(getApplicationContext(), BraceletInfo.DailySummary.CONTENT_URI, STEP_PROJECTION, where, ZERO, ORDER_BY);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// Kept for position lookups; both views are given the same cursor object.
			mStepCursor = cursor;
			mSportHistogramWeek.setCursor(mStepCursor);
			mSportHistogramMonth.setCursor(mStepCursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
			mSportHistogramWeek.setCursor(null);
			mSportHistogramMonth.setCursor(null);
		}
	};
	/**
	 * Same as mTrendCursor, but selects summaries with a nonzero moveCount for the sleep week and
	 * month views.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mSleepCursorInfo = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
			String[] SLEEP_PROJECTION = DailySummaryInfo.PROJECTION;
			String ORDER_BY = "time ASC";
			// show all recorded data
			String where = "moveCount!= ?";
			String[] ZERO = { "0" };
			return new CursorLoader(getApplicationContext(), BraceletInfo.DailySummary.CONTENT_URI, SLEEP_PROJECTION, where, ZERO, ORDER_BY);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mSleepCursor = cursor;
			mSleepHistogramWeek.setCursor(mSleepCursor);
			mSleepHistogramMonth.setCursor(mSleepCursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mSleepHistogramWeek.setCursor(null);
			mSleepHistogramMonth.setCursor(null);
		}

	};

	/**
	 * Loads ECG history rows with mode 1, oldest first. The agility view draws them and reports
	 * marched positions that index this same cursor.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mMoodCursor = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int cursorId, Bundle bundle) {
			final String[] MODE_PROJECTION = new String[] { "_id", "mode", "LF", "HF", "ansAge", "BPM", "TPS", "TPD", "time",
					"measureResult", "measureStatus" };
			String ORDER_BY = "time ASC";
			String where = "mode= ?";
			String[] mMode = { "1" };
			return new CursorLoader(getApplicationContext(), BraceletInfo.ECGHistory.CONTENT_URI, MODE_PROJECTION, where, mMode, ORDER_BY);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mMCursor = cursor;
			mAgilityView.setCursor(mMCursor);
			// Redraws the pointer from the last LF/HF values. Both are 0 before any position is
			// marched, which gives zero rotation.
			updateMoodPointer(mHFValue, mLFValue);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAgilityView.setCursor(null);
		}
	};

	/**
	 * Called by every axis view. The agility view fills the ECG figures; the four week/month views
	 * store the position and fill their tab's figures.
	 */
	@Override
	public void onMarchedContentChanged(View view, int position) {
		switch (view.getId()) {
		case R.id.agilityHistogramView:
			Log.i(TAG, "agilityHistogramView");
			// With no cursor, or a position outside it, the ECG fields show placeholders and the
			// pointer returns to zero rotation.
			if (mMCursor == null || !mMCursor.moveToPosition(position)) {
				updateMoodPointer(ZERO, ZERO);
				mAnsAge.setText("--");
				mAnsAgility.setText("--");
				mBPMValue.setText("--");
				mBPValue.setText("--/--");
				return;
			}
			try {
				int result = mMCursor.getInt(mMCursor.getColumnIndex("measureResult"));
				mLFValue = mMCursor.getFloat(mMCursor.getColumnIndex("LF"));
				mHFValue = mMCursor.getFloat(mMCursor.getColumnIndex("HF"));
				int ansage = mMCursor.getInt(mMCursor.getColumnIndex("ansAge"));
				int mTPSValue = mMCursor.getInt(mMCursor.getColumnIndex("TPS"));
				int mTPDValue = mMCursor.getInt(mMCursor.getColumnIndex("TPD"));
				int bpm = mMCursor.getInt(mMCursor.getColumnIndex("BPM"));
				Log.i("CustomLog", "TAG_TrendsAct_ECGHistory: " + result + ", " + mLFValue + ", " + mHFValue + ", " + ansage + ", " + mTPSValue + ", " + mTPDValue + ", " + bpm);

				// Agility is LF divided by HF, or 0 when HF is 0. For example LF 3.0 and HF 2.0
				// give 1.5, which Utility.formatString1 then formats.
				float agilityF = mHFValue == 0 ? 0 : (mLFValue / mHFValue);
				String agility = Utility.formatString1(agilityF);
				String mAnsAgeString = String.valueOf(ansage);
				String mBPMString = String.valueOf(bpm);
				if (ansage < 0) {
					mAnsAgeString = "--";
				}
				if (bpm < 0) {
					mBPMString = "--";
				}
				String mBPString;
				if (mTPSValue >= 0 && mTPDValue >= 0) {
					// Stored TPS and TPD are halved with integer division before display, so 241
					// and 161 show as "120/80".
					mBPString = new StringBuilder(String.valueOf(String.valueOf(mTPSValue / 2))).append("/").append(String.valueOf(mTPDValue / 2)).toString();
				} else {
					mBPString = "--/--";
				}
				// measureResult decides which figures survive. For 1 and 4, all four are blanked
				// only when Utility.getMeasureResultStatus() is nonzero; 2 always blanks them; 3
				// keeps them.
				switch (result) {
				case 1:
				case 4:
					if (Utility.getMeasureResultStatus() != 0) {
						agility = "--";
						mAnsAgeString = "--";
						mBPMString = "--";
						mBPString = "--/--";
						if (mTPSValue == 0 || mTPDValue == 0) {
							mBPString = "--/--";
						}
					}
					break;
				case 2:
					agility = "--";
					mAnsAgeString = "--";
					mBPMString = "--";
					mBPString = "--/--";
					if (mTPSValue == 0 || mTPDValue == 0) {
						mBPString = "--/--";
					}
					break;
				case 3:
					if (mTPSValue == 0 || mTPDValue == 0) {
						mBPString = "--/--";
					}
					break;
				default:
					break;
				}
				// A negative age, negative HF or negative BPM shows a placeholder whatever the
				// result branch chose.
				if (mAnsAge != null) {
					if (ansage < 0) {
						mAnsAge.setText("--");
					} else {
						mAnsAge.setText(mAnsAgeString);
					}
				}
				if (mAnsAgility != null) {
					if (mHFValue < 0) {
						mAnsAgility.setText("--");
					} else {
						mAnsAgility.setText(agility);
					}
				}
				if (mBPMValue != null) {
					if (bpm < 0) {
						mBPMValue.setText("--");
					} else {
						mBPMValue.setText(mBPMString);
					}
				}
				if (mBPValue != null) {
					mBPValue.setText(mBPString);
				}
				// Pointer values are adjusted after the text is set. Result 1 zeroes them, and
				// result 4 sets -1 when MeasureFragment.callBackMeasureResult is false. Both cases
				// give rate 0 or 1 and so zero rotation, but the values stay in the fields for the
				// next loader delivery.
				if (result == 1) {
					mLFValue = mHFValue = ZERO;
				}
				if (result == 4 && !MeasureFragment.callBackMeasureResult) {
					mLFValue = mHFValue = -1;
				}
				updateMoodPointer(mHFValue, mLFValue);
			} catch (Exception e) {
				mAnsAge.setText("--");
				mAnsAgility.setText("--");
				mBPMValue.setText("--");
				mBPValue.setText("--/--");
			}
			break;
		case R.id.trends_sleep_histogram_week:
			// Remembering the position lets a later tab switch or button press show this same
			// entry again.
			isSleepWeek = true;
			mIndexSleepWeek = position;
			setDataToSleepWeekAxisView(position);
			break;
		case R.id.trends_sleep_histogram_month:
			isSleepMonth = true;
			mIndexSleepMonth = position;
			setDataToSleepMonthAxisView(position);
			break;
		case R.id.trends_sport_histogram_week:
			isStepWeek = true;
			mIndexStepWeek = position;
			setDataToStepWeekAxisView(position);
			break;
		case R.id.trends_sport_histogram_month:
			isStepMonth = true;
			mIndexStepMonth = position;
			setDataToStepMonthAxisView(position);
			break;
		default:
			break;
		}
	}

	/**
	 * position indexes mStepCursor, the nonzero-step summaries ordered oldest first. If
	 * moveToPosition fails, every field keeps its previous text.
	 */
	public void setDataToStepWeekAxisView(int position) {
		if (mStepCursor != null) {
			boolean moveFlag = mStepCursor.moveToPosition(position);
			try {
				if (moveFlag) {
					int completeSportValue = mStepCursor.getInt(mStepCursor.getColumnIndex("step"));
					mStepValue.setText(formatInt(completeSportValue));
					int distanceValue = mStepCursor.getInt(mStepCursor.getColumnIndex("distance"));
					// A zero distance shows "0.00" plus the unit. Otherwise the distance is
					// divided by 1000 and rounded: 2345 shows as 2.35 in MU, and as
					// 2345/1000*0.62137 ≈ 1.46 in IU.
					if (distanceValue == 0) {
						if (Utility.getSharedPreferenceValue(TrendsActivity.this, "unitsset", SETTINGS_UNITS_MU) == SETTINGS_UNITS_MU) {
							mDistanceValue.setText(new StringBuilder(String.valueOf(INITIAL_DISTANCE_VALUE)).append(getString(R.string.distance_unit_mu)).toString());
						} else {
							mDistanceValue.setText(new StringBuilder(String.valueOf(INITIAL_DISTANCE_VALUE)).append(getString(R.string.distance_unit_iu)).toString());
						}
					} else {
						if (Utility.getSharedPreferenceValue(TrendsActivity.this, "unitsset", SETTINGS_UNITS_MU) == SETTINGS_UNITS_MU) {
							String valueString = getSportDistanceString(distanceValue / 1000D);
							mDistanceValue.setText(new StringBuilder(String.valueOf(valueString)).append(getString(R.string.distance_unit_mu)).toString());
						} else {
							String valueString = getSportDistanceString(distanceValue / 1000D * KM_TO_MI);
							mDistanceValue.setText(new StringBuilder(String.valueOf(valueString)).append(getString(R.string.distance_unit_iu)).toString());
						}
					}
					// When the row's goal is 0, the "walk" preference is used instead, defaulting
					// to 5000. The percentage uses integer maths capped at 100: 3200 steps against
					// 5000 gives 320000/5000 = 64%.
					int goalSportValue = mStepCursor.getInt(mStepCursor.getColumnIndex("stepGoalAchievement"));
					if (goalSportValue == 0) {
						goalSportValue = Utility.getSharedPreferenceValue(getApplicationContext(), "walk", 5000);
					}
					if (goalSportValue != 0) {
						if (completeSportValue < goalSportValue) {
							mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(completeSportValue * 100 / goalSportValue))).append("%").toString());
						} else {
							mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(100))).append("%").toString());
						}
					} else {
						mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append("%").toString());
					}
					int activeTimeValue = mStepCursor.getInt(mStepCursor.getColumnIndex("activityTime"));
					mActiveTimeValue.setText(new StringBuilder(String.valueOf(formatInt(activeTimeValue))).append(getString(R.string.bed_time_min)).toString());
					int caloriesValue = mStepCursor.getInt(mStepCursor.getColumnIndex("pedoCalorie"));
					mCaloriesValue.setText(new StringBuilder(String.valueOf(formatInt(caloriesValue))).append(getString(R.string.trends_step_cal)).toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Month figures come from the month view's holder list, not from the cursor; the cursor only
	 * serves as a sign that loader 1 has delivered. position is used directly as an index into
	 * that list.
	 */
	public void setDataToStepMonthAxisView(int position) {
		if (mStepCursor != null) {
			if (getSportMonthInfoList() != null && getSportMonthInfoList().size() >= 1) {
				int completeSportValue = getSportMonthInfoList().get(position).mStep;
				mStepValue.setText(formatInt(completeSportValue));
				int distanceValue = getSportMonthInfoList().get(position).mDistance;
				if (Utility.getSharedPreferenceValue(TrendsActivity.this, "unitsset", SETTINGS_UNITS_MU) == SETTINGS_UNITS_MU) {
					String valueString = getSportDistanceString(distanceValue / 1000D);
					mDistanceValue.setText(new StringBuilder(String.valueOf(valueString)).append(getString(R.string.distance_unit_mu)).toString());
				} else {
					String valueString = getSportDistanceString(distanceValue / 1000D * KM_TO_MI);
					mDistanceValue.setText(new StringBuilder(String.valueOf(valueString)).append(getString(R.string.distance_unit_iu)).toString());
				}
				int goalSportValue = getSportMonthInfoList().get(position).mStepGoalAchievement;
				// The goal comes only from the holder here, with no preference fallback, so a goal
				// of 0 shows 0%.
				if (goalSportValue > 0) {
					if (completeSportValue < goalSportValue) {
						mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(completeSportValue * 100 / goalSportValue))).append("%").toString());
					} else {
						mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(100))).append("%").toString());
					}
				} else {
					mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append("%").toString());
				}
				mActiveTimeValue.setText(new StringBuilder(String.valueOf(formatInt(getSportMonthInfoList().get(position).mActiveTime))).append(getString(R.string.bed_time_min))
						.toString());
				mCaloriesValue.setText(new StringBuilder(String.valueOf(formatInt(getSportMonthInfoList().get(position).mCalories))).append(getString(R.string.trends_step_cal))
						.toString());
			} else {
				// With an empty holder list only the distance is reset; the other fields keep
				// their previous text.
				if (Utility.getSharedPreferenceValue(TrendsActivity.this, "unitsset", SETTINGS_UNITS_MU) == SETTINGS_UNITS_MU) {
					mDistanceValue.setText(new StringBuilder(String.valueOf(INITIAL_DISTANCE_VALUE)).append(getString(R.string.distance_unit_mu)).toString());
				} else {
					mDistanceValue.setText(new StringBuilder(String.valueOf(INITIAL_DISTANCE_VALUE)).append(getString(R.string.distance_unit_iu)).toString());
				}
			}
		} else {
			if (Utility.getSharedPreferenceValue(TrendsActivity.this, "unitsset", SETTINGS_UNITS_MU) == SETTINGS_UNITS_MU) {
				mDistanceValue.setText(new StringBuilder(String.valueOf(INITIAL_DISTANCE_VALUE)).append(getString(R.string.distance_unit_mu)).toString());
			} else {
				mDistanceValue.setText(new StringBuilder(String.valueOf(INITIAL_DISTANCE_VALUE)).append(getString(R.string.distance_unit_iu)).toString());
			}
			mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append("%").toString());
		}
	}

	/**
	 * Reads one nonzero-moveCount summary from mSleepCursor. inBedTime is in minutes, so 445 shows
	 * as 7 and 25 with the hour and minute strings, from 445/60 and 445%60; values under 60 show
	 * minutes only.
	 */
	public void setDataToSleepWeekAxisView(int position) {
		if (mSleepCursor != null) {
			boolean moveFlag = mSleepCursor.moveToPosition(position);
			try {
				if (moveFlag) {
					int completeSleepValue = mSleepCursor.getInt(mSleepCursor.getColumnIndex("inBedTime"));
					if (completeSleepValue == 0) {
						mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append(" ").append(getString(R.string.goal_minites)).toString());
					} else {
						if (completeSleepValue < 60) {
							mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(completeSleepValue))).append(" ").append(getString(R.string.goal_minites)).toString());
						} else if (completeSleepValue >= 60) {
							int hourValue = completeSleepValue / 60;
							int minValue = completeSleepValue % 60;
							mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(hourValue))).append(" ").append(getString(R.string.goal_hour)).append(" ")
									.append(formatInt(minValue)).append(" ").append(getString(R.string.goal_minites)).toString());
						}
					}
					// Daily goal from the "sleep" preference, defaulting to 60. 30 minutes in bed
					// against 60 gives 50%, and any value at or above the goal gives 100%.
					int GoalSleepValue = Utility.getSharedPreferenceValue(TrendsActivity.this, "sleep", 60);
					if (completeSleepValue < GoalSleepValue) {
						mSleepGoalvalue.setText(new StringBuilder(String.valueOf(formatInt(completeSleepValue * 100 / GoalSleepValue))).append("%").toString());
					} else {
						mSleepGoalvalue.setText(new StringBuilder(String.valueOf(formatInt(100))).append("%").toString());
					}
					// The row's moveCount is shown as the total.
					int totalSleepValue = mSleepCursor.getInt(mSleepCursor.getColumnIndex("moveCount"));
					mSleepTotalvalue.setText(formatInt(totalSleepValue));
				}
			} catch (Exception e) {
				Log.i(TAG, "trends_sleep_histogram_week Exception");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Like the week version, but reads the month view's holder for position. Only negative
	 * positions are skipped.
	 */
	public void setDataToSleepMonthAxisView(int position) {
		if (mSleepCursor != null) {
			if (getSleepMonthInfoList() != null && getSleepMonthInfoList().size() >= 1) {
				if (position >= 0 && getSleepMonthInfoList().size() > 0) {
					int completeSleepValue = getSleepMonthInfoList().get(position).mTotalBedTime;
					if (completeSleepValue == 0) {
						mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append(" ").append(getString(R.string.goal_minites)).toString());
					} else {
						if (completeSleepValue < 60) {
							mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(completeSleepValue))).append(" ").append(getString(R.string.goal_minites)).toString());
						} else if (completeSleepValue >= 60) {
							int hourValue = completeSleepValue / 60;
							int minValue = completeSleepValue % 60;
							mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(hourValue))).append(" ").append(getString(R.string.goal_hour)).append(" ")
									.append(formatInt(minValue)).append(" ").append(getString(R.string.goal_minites)).toString());
						}
					}
					// The goal is seven times the daily goal: with the default 60, that is 420, so
					// 210 minutes in bed gives 50%.
					int goalSleepValue = Utility.getSharedPreferenceValue(TrendsActivity.this, "sleep", 60) * 7;
					if (completeSleepValue < goalSleepValue) {
						mSleepGoalvalue.setText(new StringBuilder(String.valueOf(formatInt(completeSleepValue * 100 / goalSleepValue))).append("%").toString());
					} else {
						mSleepGoalvalue.setText(new StringBuilder(String.valueOf(formatInt(100))).append("%").toString());
					}
					int totalSleepValue = getSleepMonthInfoList().get(position).mTotalMoveCount;
					mSleepTotalvalue.setText(formatInt(totalSleepValue));
				}
			}
		} else {
			// No sleep cursor yet: only the bed time resets to 0 minutes.
			mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append(getString(R.string.bed_time_min)).toString());
		}
	}

	/**
	 * Rotates the dial pointer by the ratio of LF (mCurDataValue) to HF (mDataValue). Below 1 the
	 * angle is 90*rate; from 1 up it is 85.5 + 4.5*rate, capped at 180; then 90 is subtracted. So
	 * rate 0.5 gives -45, rate 1 gives 0, rate 3 gives 9, and rate 21 or more gives 90. HF of 0
	 * leaves 90, which becomes 0.
	 */
	private void updateMoodPointer(float mDataValue, float mCurDataValue) {
		// A width of 0 means the pointer has not been laid out yet, so the pivot cannot be
		// computed and nothing is drawn.
		if (mMoodPointer != null && mMoodPointer.getWidth() > 0) {
			float rotation = 90;
			if (mDataValue != 0) {
				float rate = mCurDataValue / mDataValue;
				if (rate >= 1) {
					rotation = (float) (85.5 + 90 * (rate * 0.05));
				} else {
					rotation = (float) (4.5 * (rate * 20));
				}
			}
			if (rotation > 180) {
				rotation = 180;
			}
			int mOldPivotX = mMoodPointer.getWidth() / 2;
			// Pivot at the pointer's horizontal centre and 10dp above its bottom edge, converted
			// to pixels.
			int mOldPivotY = mMoodPointer.getHeight() - Utility.dip2px(getApplicationContext(), 10);

			// offset -90 degree
			rotation = -90 + rotation;
			Log.i(TAG, "updateMoodPointer : rotation:" + rotation + " rotateX:" + mOldPivotX + " rotateY:" + mOldPivotY);
			mMoodPointer.setPivotX(mOldPivotX);
			mMoodPointer.setPivotY(mOldPivotY);
			mMoodPointer.setRotation(rotation);
			mMoodPointer.invalidate();
		} else {
			Log.i(TAG, "updateMoodPointer mMoodPointer is null or width is 0");
		}
	}

	/**
	 * Only the agility view's empty state is handled: the four ECG fields show placeholders, and
	 * the pointer keeps its angle.
	 */
	@Override
	public void onMarchedNothing(View view) {
		switch (view.getId()) {
		case R.id.agilityHistogramView:
			mAnsAgility.setText("--");
			mAnsAge.setText("--");
			mBPMValue.setText("--");
			mBPValue.setText("--/--");
			break;
		default:
			break;
		}
	}

	/**
	 * Plain decimal conversion with no grouping or padding.
	 */
	private String formatInt(int value) {
		String mStringValue = String.valueOf(value);
		return mStringValue;
	}

	@Override
	public void OnScollFlingComplete(View view, int startIdx, int endIdx) {
	}

	@Override
	public void onContentSigleTap(View view, int position) {
	}

	/**
	 * A double tap on an ECG entry opens the delete/display dialog for that cursor position.
	 */
	@Override
	public void onContentDoubleTap(View view, int position) {
		switch (view.getId()) {
		case R.id.agilityHistogramView:
			showDeleteDialog(position);
			break;
		default:
			break;
		}

	}

	/**
	 * Replaces mStatusList with a new empty list and clears mIndexStatusMap; startIdx and endIdx
	 * are only logged.
	 */
	private void onQueryMStatusInfo(int startIdx, int endIdx) {
		mStatusList = new ArrayList<StatusPerson>();
		mStatusList.clear();
		Log.i("Fly", "startIndex===" + startIdx);
		Log.i("Fly", "endIndex===" + endIdx);
		mIndexStatusMap.clear();
		for (int i = startIdx; i <= endIdx; i++) {
		}
	}

	/**
	 * Positions mMCursor on the tapped row and reads its time and _id before the dialog opens. The
	 * handlers then use the copied time and mCursorId, not the cursor position, which may move
	 * later.
	 */
	private void showDeleteDialog(int position) {
		if (mMCursor == null || !mMCursor.moveToPosition(position)) {
			return;
		}
		String mTimeInfo = mMCursor.getString(mMCursor.getColumnIndex("time"));
		// The ECG time column holds epoch milliseconds as text; Long.valueOf parses it, and
		// rebuildDailySummary uses it to find the day.
		final Long time = Long.valueOf(mTimeInfo);
		mBuilder = new AlertDialog.Builder(this);
		mDialogView = LayoutInflater.from(this).inflate(R.layout.double_select_menu_dialog, null);
		TextView mDisplayTime = new TextView(getApplicationContext());
		mDisplayTime = (TextView) mDialogView.findViewById(R.id.daily_report);
		mDeleteReport = (TextView) mDialogView.findViewById(R.id.report_delete);
		mCanceReport = (TextView) mDialogView.findViewById(R.id.report_cance);
		mDisplayReport = (TextView) mDialogView.findViewById(R.id.display_report);
		mDisplayTime.setText(Utility.getDisplayDate(time.longValue(), "yyyy-MM-dd HH:mm:ss"));
		mBuilder.setView(mDialogView);
		if (getApplicationContext() != null) {
			int cursorId = mMCursor.getInt(mMCursor.getColumnIndex("_id"));
			mCursorId = cursorId;
		}
		// Listeners are attached after show(); the views belong to the inflated layout that the
		// shown dialog uses.
		mDialog = mBuilder.show();
		mDeleteReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String whereId = "_id = ?";
				Log.i(TAG, "mCursorId=" + mCursorId);
				// Deletes the ECG row by _id, then rewrites that day's summary from the records
				// that remain.
				getApplicationContext().getContentResolver().delete(BraceletInfo.ECGHistory.CONTENT_URI, whereId, new String[] { String.valueOf(mCursorId) });
				rebuildDailySummary(time);
				mDialog.dismiss();
			}
		});
		mCanceReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDisplayReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "mCursorId=" + mCursorId);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), DisplayResultActivity.class);
				// DisplayResultActivity receives the row id under "cursorid".
				intent.putExtra("cursorid", mCursorId);
				startActivity(intent);
				mDialog.dismiss();
			}
		});

	}

	/**
	 * Recomputes the ECG fields of the daily summary for the day containing time, using the newest
	 * mode-1 record left that day. With none left it writes zeros and measureTimes 0. A negative
	 * time is ignored.
	 */
	public void rebuildDailySummary(long time) {
		if (time < 0) {
			if (DEBUG) {
				Log.d(TAG, "invalid time");
			}
			return;
		}
		int measureTimes = 0;
		int tps = 0;
		int tpd = 0;
		int lf = 0;
		int hf = 0;
		int ansAge = 0;
		int bpm = 0;
		int result = 0;
		// Records come back newest first, so index 0 is the most recent measurement. LF and HF
		// were read as ints, so any fraction is dropped.
		List<ECGHistoryInfo> measureRecordList = loadMeasureRecordForOneDay(time);
		if (measureRecordList != null && measureRecordList.size() > 0) {
			if (DEBUG) {
				Log.d(TAG, "loadMeasureRecordForOneDay size:" + measureRecordList.size());
			}
			measureTimes = measureRecordList.size();
			// last result
			ECGHistoryInfo info = measureRecordList.get(0);
			tps = info.tps;
			tpd = info.tpd;
			lf = info.lf;
			hf = info.hf;
			ansAge = info.ansAge;
			bpm = info.bpm;
			result = info.result;
			if (DEBUG) {
				Log.d(TAG, info.toString());
			}
		} else {
			if (DEBUG) {
				Log.d(TAG, "no measure record");
			}
		}

		// If no summary row exists for that day, nothing is written and the preference is left
		// alone.
		DailySummaryInfo dsInfo = getDailySummaryForOneDay(time);
		if (dsInfo != null) {
			if (DEBUG) {
				Log.d(TAG, dsInfo.toString());
			}
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			String where2 = "time=? ";
			// The update matches the summary row by its exact stored time string, taken from the
			// first row found in that day's window.
			String args2[] = { dsInfo.time };
			values.put("measureTimes", measureTimes);
			values.put("TPS", tps);
			values.put("TPD", tpd);
			values.put("lf", lf);
			values.put("hf", hf);
			values.put("ansAge", ansAge);
			values.put("BPM", bpm);
			resolver.update(BraceletInfo.DailySummary.CONTENT_URI, values, where2, args2);
			// Only a measurement from today updates "key_last_measure_result".
			if (time >= Utility.getTodayStartMillils()) {
				Utility.setSharedPreferenceValue(BraceletApplication.getInstance(), "key_last_measure_result", result);
			}
		}

	}

	/**
	 * Returns a DailySummaryInfo for the first summary whose time lies in the day window, with
	 * only time filled in, or null if there is none. The cursor is closed in finally even if
	 * reading fails.
	 */
	public DailySummaryInfo getDailySummaryForOneDay(long time) {
		DailySummaryInfo item = null;
		ContentResolver resolver = getContentResolver();
		String where = "time >=? AND time <? ";
		long dateStartMillis = Utility.getDateStartMillis(time);
		// The window is one day after Utility.getDateStartMillis: 3600*24*1000 = 86,400,000 ms,
		// which fits in an int.
		long dateEndMillis = dateStartMillis + (3600 * 24 * 1000);
		String[] args = { String.valueOf(dateStartMillis), String.valueOf(dateEndMillis) };
		Cursor cursor = resolver.query(BraceletInfo.DailySummary.CONTENT_URI, new String[] { "time" }, where, args, null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					int columnTime = cursor.getColumnIndex(DailySummaryInfo.PROJECTION[0]);
					item = new DailySummaryInfo();
					item.time = cursor.getString(columnTime);
				}
			} finally {
				cursor.close();
			}
		}
		return item;
	}

	// past all measure record for one day
	public List<ECGHistoryInfo> loadMeasureRecordForOneDay(long time) {
		List<ECGHistoryInfo> measureRecordList = new ArrayList<ECGHistoryInfo>();
		String where = "mode= ? AND time >=? AND time <? ";
		long dateStartMillis = Utility.getDateStartMillis(time);
		long dateEndMillis = dateStartMillis + (3600 * 24 * 1000);
		String[] args = { String.valueOf(1), String.valueOf(dateStartMillis), String.valueOf(dateEndMillis) };
		String ORDER_BY = "time DESC";
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(BraceletInfo.ECGHistory.CONTENT_URI, ECGHistoryInfo.PROJECTION, where, args, ORDER_BY);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ECGHistoryInfo info = new ECGHistoryInfo();
				info.time = cursor.getString(cursor.getColumnIndex("time"));
				info.ansAge = cursor.getInt(cursor.getColumnIndex("ansAge"));
				info.lf = cursor.getInt(cursor.getColumnIndex("LF"));
				info.hf = cursor.getInt(cursor.getColumnIndex("HF"));
				info.tps = cursor.getInt(cursor.getColumnIndex("TPS"));
				info.tpd = cursor.getInt(cursor.getColumnIndex("TPD"));
				info.bpm = cursor.getInt(cursor.getColumnIndex("BPM"));
				info.result = cursor.getInt(cursor.getColumnIndex("measureResult"));
				measureRecordList.add(info);
			}
			cursor.close();
		}
		return measureRecordList;
	}

	/**
	 * Newest-first cursor over the whole daily summary table. Each day-view refresh reopens it and
	 * closes it at the end.
	 */
	private Cursor mDailySummaryCursor;

	/**
	 * Reopens the table and updates mDailySummaryInfoCount. If the query returns null, the count
	 * keeps its previous value.
	 */
	private void getDailySummaryCursor() {
		try {
			String ORDER_BY = "time  DESC";
			mDailySummaryCursor = getApplicationContext().getContentResolver().query(BraceletInfo.DailySummary.CONTENT_URI, null, null, null, ORDER_BY);
			if (mDailySummaryCursor != null) {
				mDailySummaryInfoCount = mDailySummaryCursor.getCount();
			}
		} catch (Resources.NotFoundException e) {
		}
	}

	/**
	 * position is an offset from the newest day. Fills the sport figures and sets mSeletedDayDate
	 * from the row's millisecond time, then loads that day's pedometer rows into the histogram. If
	 * position is past the end, the figures keep their previous text but the histogram still
	 * reloads for the previous mSeletedDayDate.
	 */
	private void showSportDayTrendsInfo(int position) {
		getDailySummaryCursor();
		String mTimeInfo = "";
		if (mDailySummaryInfoCount > 0) {
			if (mDailySummaryCursor != null && mDailySummaryCursor.moveToPosition(position)) {
				try {
					int completeSportValue = mDailySummaryCursor.getInt(mDailySummaryCursor.getColumnIndex("step"));
					mStepValue.setText(formatInt(completeSportValue));
					int distanceValue = mDailySummaryCursor.getInt(mDailySummaryCursor.getColumnIndex("distance"));
					if (Utility.getSharedPreferenceValue(TrendsActivity.this, "unitsset", SETTINGS_UNITS_MU) == SETTINGS_UNITS_MU) {
						String valueString = getSportDistanceString(distanceValue / 1000D);
						mDistanceValue.setText(new StringBuilder(String.valueOf(valueString)).append(getString(R.string.distance_unit_mu)).toString());
					} else {
						String valueString = getSportDistanceString(distanceValue / 1000D * KM_TO_MI);
						mDistanceValue.setText(new StringBuilder(String.valueOf(valueString)).append(getString(R.string.distance_unit_iu)).toString());
					}
					int goalSportValue = mDailySummaryCursor.getInt(mDailySummaryCursor.getColumnIndex("stepGoalAchievement"));
					// Same goal fallback as the week view: the "walk" preference, defaulting to
					// 5000, and a percentage capped at 100.
					if (goalSportValue == 0) {
						goalSportValue = Utility.getSharedPreferenceValue(getApplicationContext(), "walk", 5000);
					}
					if (goalSportValue > 0) {
						if (completeSportValue < goalSportValue) {
							mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(completeSportValue * 100 / goalSportValue))).append("%").toString());
						} else {
							mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(100))).append("%").toString());
						}
					} else {
						mGoalValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append("%").toString());
					}
					int activeTimeValue = mDailySummaryCursor.getInt(mDailySummaryCursor.getColumnIndex("activityTime"));
					mActiveTimeValue.setText(new StringBuilder(String.valueOf(formatInt(activeTimeValue))).append(getString(R.string.bed_time_min)).toString());
					int caloriesValue = mDailySummaryCursor.getInt(mDailySummaryCursor.getColumnIndex("pedoCalorie"));
					mCaloriesValue.setText(new StringBuilder(String.valueOf(formatInt(caloriesValue))).append(getString(R.string.trends_step_cal)).toString());
					// getColumnIndexOrThrow makes a missing time column fail into the catch below
					// instead of reading index -1.
					mTimeInfo = mDailySummaryCursor.getString(mDailySummaryCursor.getColumnIndexOrThrow("time"));
					mSeletedDayDate = Utility.getDisplayDate(Long.valueOf(mTimeInfo), "yy-MM-dd");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			querySeletedSportDayInfo();
			setSportHolder();
		} else {
			if (Utility.getSharedPreferenceValue(TrendsActivity.this, "unitsset", SETTINGS_UNITS_MU) == SETTINGS_UNITS_MU) {
				mDistanceValue.setText(new StringBuilder(String.valueOf(INITIAL_DISTANCE_VALUE)).append(getString(R.string.distance_unit_mu)).toString());
			} else {
				mDistanceValue.setText(new StringBuilder(String.valueOf(INITIAL_DISTANCE_VALUE)).append(getString(R.string.distance_unit_iu)).toString());
			}
		}
		// Closed here because getDailySummaryCursor opens a new cursor on every call.
		if (mDailySummaryCursor != null) {
			mDailySummaryCursor.close();
		}
	}

	/**
	 * Like showSportDayTrendsInfo for sleep. It also works out mSeletedLastDayDate, so the history
	 * query covers 20:00 of the previous day to 19:59:59 of the selected day.
	 */
	private void showSleepDayTrendsInfo(int position) {
		getDailySummaryCursor();
		String mTimeInfo = "";
		if (mDailySummaryInfoCount > 0) {
			if (mDailySummaryCursor != null && mDailySummaryCursor.moveToPosition(position)) {
				try {
					int completeSleepValue = mDailySummaryCursor.getInt(mDailySummaryCursor.getColumnIndex("inBedTime"));
					Log.i("CustomLog", "Bed Time: " + completeSleepValue);
					if (completeSleepValue == 0) {
						mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append(" ").append(getString(R.string.goal_minites)).toString());
					} else {
						if (completeSleepValue < 60) {
							mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(completeSleepValue))).append(" ").append(getString(R.string.goal_minites)).toString());
						} else if (completeSleepValue >= 60) {
							int hourValue = completeSleepValue / 60;
							int minValue = completeSleepValue % 60;
							mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(hourValue))).append(" ").append(getString(R.string.goal_hour)).append(" ")
									.append(formatInt(minValue)).append(" ").append(getString(R.string.goal_minites)).toString());
						}
					}
					int GoalSleepValue = Utility.getSharedPreferenceValue(TrendsActivity.this, "sleep", 60);
					if (completeSleepValue < GoalSleepValue) {
						mSleepGoalvalue.setText(new StringBuilder(String.valueOf(formatInt(completeSleepValue * 100 / GoalSleepValue))).append("%").toString());
					} else {
						mSleepGoalvalue.setText(new StringBuilder(String.valueOf(formatInt(100))).append("%").toString());
					}
					mTimeInfo = mDailySummaryCursor.getString(mDailySummaryCursor.getColumnIndexOrThrow("time"));
					mSeletedDayDate = Utility.getDisplayDate(Long.valueOf(mTimeInfo), "yy-MM-dd");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Two ways to get the previous date. If an older row exists, 86,400,000 ms is
			// subtracted from the selected row's time. At the oldest row, mSeletedDayDate is
			// parsed and moved back one calendar day, for example from the 1st of a month to the
			// last day of the month before.
			if (position < mDailySummaryInfoCount - 1) {
				if (mDailySummaryCursor != null && mDailySummaryCursor.moveToPosition(position + 1)) {
					String lastDayTimeInfo = String.valueOf(Long.valueOf(mTimeInfo) - (60 * 60 * 24 * 1000));
					mSeletedLastDayDate = Utility.getDisplayDate(Long.valueOf(lastDayTimeInfo), "yy-MM-dd");
				}
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
				Date dateTmp = null;
				try {
					dateTmp = sdf.parse(mSeletedDayDate);
					Calendar cal = Calendar.getInstance();
					cal.setTime(dateTmp);
					cal.add(Calendar.DAY_OF_MONTH, -1);
					SimpleDateFormat sdfTmp = new SimpleDateFormat("yy-MM-dd");
					mSeletedLastDayDate = sdfTmp.format(cal.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			querySeletedSleepDayInfo();
			setSleepHolder();
		} else {
			// Empty table: only the bed time resets to 0 minutes.
			mSleepBedValue.setText(new StringBuilder(String.valueOf(formatInt(0))).append(getString(R.string.bed_time_min)).toString());
		}
		if (mDailySummaryCursor != null) {
			mDailySummaryCursor.close();
		}
	}

	/**
	 * Loads the selected day's pedometer rows newest first. Their time column is "yy-MM-dd
	 * HH:mm:ss" text, so LIKE "yy-MM-dd%" matches the whole day; rows whose time fails to parse
	 * are skipped.
	 */
	private void querySeletedSportDayInfo() {
		mSeletedSportDayInfoList = new ArrayList<DayAllInfo>();
		String sortOrder = "time  DESC";
		Cursor mPedoHistoryCursor = getContentResolver().query(BraceletInfo.PedoHistory.CONTENT_URI, null,
				"time like ? ", new String[] { new StringBuilder(String.valueOf(mSeletedDayDate)).append("%").toString() }, sortOrder);
		while (mPedoHistoryCursor != null && mPedoHistoryCursor.moveToNext()) {
			try {
				int stepValue = mPedoHistoryCursor.getInt(mPedoHistoryCursor.getColumnIndexOrThrow("pedoCount"));
				String timeInfo = mPedoHistoryCursor.getString(mPedoHistoryCursor.getColumnIndex("time"));
				SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
				Date date = dateFormat.parse(timeInfo);
				int hour = date.getHours();
				int min = date.getMinutes();
				DayAllInfo dayAllInfo = new DayAllInfo();
				dayAllInfo.hour = hour;
				dayAllInfo.min = min;
				dayAllInfo.count = stepValue;
				mSeletedSportDayInfoList.add(dayAllInfo);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (mPedoHistoryCursor != null) {
			mPedoHistoryCursor.close();
		}
	}

	/**
	 * Loads sleep rows between 20:00:00 of the previous day and 19:59:59 of the selected day,
	 * newest first. BETWEEN compares the text, which orders correctly because the fields are
	 * fixed-width and most significant first. The sum of moveCount becomes the day's total.
	 */
	private void querySeletedSleepDayInfo() {
		mSeletedSleepDayInfoList = new ArrayList<DayAllInfo>();
		String sortOrder = "time  DESC";
		Cursor mSleepHistoryCursor = getContentResolver().query(BraceletInfo.SleepHistory.CONTENT_URI, null,
				"time between ? and ? ", new String[] {
						new StringBuilder(String.valueOf(mSeletedLastDayDate)).append(" 20:00:00").toString(),
						new StringBuilder(String.valueOf(mSeletedDayDate)).append(" 19:59:59").toString() }, sortOrder);
		Log.i("CustomLog", "Today: " + mSeletedDayDate + ", " + "Lastday: " + mSeletedLastDayDate);
		int mAllCount = 0;
		while (mSleepHistoryCursor != null && mSleepHistoryCursor.moveToNext()) {
			try {
				int sleepValue = mSleepHistoryCursor.getInt(mSleepHistoryCursor.getColumnIndexOrThrow("moveCount"));
				mAllCount += sleepValue;
				String timeInfo = mSleepHistoryCursor.getString(mSleepHistoryCursor.getColumnIndex("time"));
				SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
				Log.i("BLEService4Sleep", "get time: " + timeInfo);
				Date date = dateFormat.parse(timeInfo);
				int hour = date.getHours();
				int min = date.getMinutes();
				DayAllInfo dayAllInfo = new DayAllInfo();
				dayAllInfo.hour = hour;
				dayAllInfo.min = min;
				dayAllInfo.count = sleepValue;
				// The first eight characters are the yy-MM-dd date, which setSleepHolder compares
				// with mSeletedDayDate.
				dayAllInfo.time = timeInfo.substring(0, 8);
				mSeletedSleepDayInfoList.add(dayAllInfo);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if (mSleepHistoryCursor != null) {
			mSleepHistoryCursor.close();
		}
		mSleepTotalvalue.setText(formatInt(mAllCount));
	}

	/**
	 * Turns each row's time into a bin index of minutes since midnight divided by 20, then merges
	 * the rows into holders for the day histogram. Color -1 is opaque white as an ARGB int.
	 */
	private void setSportHolder() {
		if (mSeletedSportDayInfoList.size() > 0) {
			int[] seletedId = new int[mSeletedSportDayInfoList.size()];
			for (int i = 0; i < mSeletedSportDayInfoList.size(); i++) {
				int hour = mSeletedSportDayInfoList.get(i).hour;
				int min = mSeletedSportDayInfoList.get(i).min;
				int idX = (hour * 60 + min) / mDayTimeInterval;
				seletedId[i] = idX;
			}
			showTrendsDayHolder(seletedId, mSeletedSportDayInfoList);
			if (mSportHistogram != null) {
				mSportHistogram.setStepTimeList(mTrendsDayHolderList);
				mSportHistogram.setColor(-1);
				mSportHistogram.invalidate();
			}
		} else {
			// A day with no rows hands the view an empty list. This list object is also given to
			// the sleep histogram, so each rebuild replaces what both views hold.
			if (mTrendsDayHolderList != null) {
				mTrendsDayHolderList.clear();
			}
			mSportHistogram.setStepTimeList(mTrendsDayHolderList);
			mSportHistogram.invalidate();
		}
	}

	/**
	 * Rows dated the selected day get 12 + minutes/20, so 02:30 lands in bin 12 + 150/20 = 19.
	 * Previous-day rows count from 20:00, so 23:40 lands in bin 220/20 = 11. The window therefore
	 * spans bins 0 to 71.
	 */
	private void setSleepHolder() {
		if (mSeletedSleepDayInfoList.size() > 0) {
			int[] seletedId = new int[mSeletedSleepDayInfoList.size()];
			for (int i = 0; i < mSeletedSleepDayInfoList.size(); i++) {
				int hour = mSeletedSleepDayInfoList.get(i).hour;
				int min = mSeletedSleepDayInfoList.get(i).min;
				int idX = 0;
				if (mSeletedSleepDayInfoList.get(i).time.contains(mSeletedDayDate)) {
					idX = mSeletedSleepDayInitIdx + (hour * 60 + min) / mDayTimeInterval;
				} else {
					idX = ((hour - mLastSleepDayExtraHour) * 60 + min) / mDayTimeInterval;
				}
				seletedId[i] = idX;
			}
			showTrendsDayHolder(seletedId, mSeletedSleepDayInfoList);
			mSleepHistogram.setStepTimeList(mTrendsDayHolderList);
			mSleepHistogram.setColor(getResources().getColor(R.color.sleep_color));
			mSleepHistogram.invalidate();
		} else {
			if (mTrendsDayHolderList != null) {
				mTrendsDayHolderList.clear();
			}
			mSleepHistogram.setStepTimeList(mTrendsDayHolderList);
			mSleepHistogram.invalidate();
		}
	}

	/**
	 * Rebuilds mTrendsDayHolderList by merging runs of equal adjacent bin indexes and summing
	 * their counts. idX must be non-empty and match specifiedDayInfo index for index. Example:
	 * bins [29,29,28] with counts [10,5,7] give holders (29,15) and (28,7).
	 */
	private void showTrendsDayHolder(int[] idX, ArrayList<DayAllInfo> specifiedDayInfo) {
		if (mTrendsDayHolderList != null) {
			mTrendsDayHolderList.clear();
		}
		int mStepCount = specifiedDayInfo.get(0).count;
		if (idX.length > 1) {
			for (int i = 0; i < idX.length - 1; i++) {
				if (idX[i + 1] == idX[i]) {
					// Because only adjacent indexes merge, a bin stays whole only when its rows
					// arrive together, as they do in the time order the queries above return.
					mStepCount += specifiedDayInfo.get(i + 1).count;
					if (i + 1 == idX.length - 1) {
						TrendsHolder trendsHolder = new TrendsHolder(idX[i + 1], 0, mStepCount);
						mTrendsDayHolderList.add(trendsHolder);
					}
				} else {
					// At the last pair, the pending run and the final row are both emitted. Bins
					// [30,29,29] with counts [4,6,8] give (30,4) at i=0, then (29,14) when i=1
					// ends the loop.
					if (i + 1 == idX.length - 1) {
						TrendsHolder trendsHolder1 = new TrendsHolder(idX[i], 0, mStepCount);
						mTrendsDayHolderList.add(trendsHolder1);
						TrendsHolder trendsHolder2 = new TrendsHolder(idX[i + 1], 0, specifiedDayInfo.get(i + 1).count);
						mTrendsDayHolderList.add(trendsHolder2);
					} else {
						TrendsHolder trendsHolder = new TrendsHolder(idX[i], 0, mStepCount);
						mTrendsDayHolderList.add(trendsHolder);
						mStepCount = specifiedDayInfo.get(i + 1).count;
					}
				}
			}
		} else {
			TrendsHolder trendsHolder = new TrendsHolder(idX[0], 0, mStepCount);
			mTrendsDayHolderList.add(trendsHolder);
		}
	}

	/**
	 * Rounds to two decimals with Math.round(x*100)/100. String.valueOf drops trailing zeros, so
	 * 1.5 shows as "1.5"; zero or negative values show as "0.00".
	 */
	private String getSportDistanceString(double distanceValue) {
		String distanceString;
		if (distanceValue > 0) {
			long valueRound = Math.round(distanceValue * 100);
			double distance = valueRound / 100D;
			distanceString = String.valueOf(distance);
		} else {
			distanceString = INITIAL_DISTANCE_VALUE;
		}
		return distanceString;
	}

	/**
	 * Each helper changes the sport and sleep arrows together, keeping both tabs consistent with
	 * the shared mTrendsDayIdx.
	 */
	private void showLastDayBtn() {
		mLastSportDayBtn.setVisibility(View.VISIBLE);
		mLastSportDayBtn.setClickable(true);
		mLastSleepDayBtn.setVisibility(View.VISIBLE);
		mLastSleepDayBtn.setClickable(true);
	}

	private void hideLastDayBtn() {
		mLastSportDayBtn.setVisibility(View.GONE);
		mLastSportDayBtn.setClickable(false);
		mLastSleepDayBtn.setVisibility(View.GONE);
		mLastSleepDayBtn.setClickable(false);
	}

	private void showNextDayBtn() {
		mNextSportDayBtn.setVisibility(View.VISIBLE);
		mNextSportDayBtn.setClickable(true);
		mNextSleepDayBtn.setVisibility(View.VISIBLE);
		mNextSleepDayBtn.setClickable(true);
	}

	private void hideNextDayBtn() {
		mNextSportDayBtn.setVisibility(View.GONE);
		mNextSportDayBtn.setClickable(false);
		mNextSleepDayBtn.setVisibility(View.GONE);
		mNextSleepDayBtn.setClickable(false);
	}

	/**
	 * Refreshes the day view first, which also updates mDailySummaryInfoCount. At the newest day
	 * it then shows the last-day arrow only when more than one summary exists, and hides the
	 * next-day arrow.
	 */
	private void initSportDayTrends() {
		showSportDayTrendsInfo(mTrendsDayIdx);
		if (mTrendsDayIdx == mInitialDayIdx) {
			if (mDailySummaryInfoCount > 1) {
				mLastSportDayBtn.setVisibility(View.VISIBLE);
				mLastSportDayBtn.setClickable(true);
			}
			if (mNextSportDayBtn.isShown() || mNextSportDayBtn.isClickable()) {
				mNextSportDayBtn.setVisibility(View.GONE);
				mNextSportDayBtn.setClickable(false);
			}
		}
	}

	/**
	 * Sleep counterpart of initSportDayTrends, touching only the sleep arrows.
	 */
	private void initSleepDayTrends() {
		showSleepDayTrendsInfo(mTrendsDayIdx);
		if (mTrendsDayIdx == mInitialDayIdx) {
			if (mDailySummaryInfoCount > 1) {
				mLastSleepDayBtn.setVisibility(View.VISIBLE);
				mLastSleepDayBtn.setClickable(true);
			}
			if (mNextSleepDayBtn.isShown() || mNextSleepDayBtn.isClickable()) {
				mNextSleepDayBtn.setVisibility(View.GONE);
				mNextSleepDayBtn.setClickable(false);
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
	}

	/**
	 * Both dates are yy-MM-dd strings from the latest day-view refresh, and are empty before the
	 * first one.
	 */
	public String getSpecifiedDayDate() {
		return mSeletedDayDate;
	}

	public String getLastDayDate() {
		return mSeletedLastDayDate;
	}

	/**
	 * The month holder list comes from the step month view, which received the cursor from loader
	 * 1.
	 */
	private ArrayList<StepMonthAxisView.SportMonthHolder> getSportMonthInfoList() {
		return mSportHistogramMonth.getMonthInfoList();
	}

	/**
	 * The sleep month view's holder list, built from the cursor that loader 2 delivered.
	 */
	private ArrayList<SleepMonthAxisView.SleepMonthHolder> getSleepMonthInfoList() {
		return mSleepHistogramMonth.getMonthInfoList();
	}
}
