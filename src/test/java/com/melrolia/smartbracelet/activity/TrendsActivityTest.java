/*
 * Fills today's history from a connected bracelet and two inserted ECG rows, then walks
 * TrendsActivity's sport, sleep and mood tabs. It checks the day, week and month values, and that
 * deleting the newest measurement by double tap updates the daily summary and the agility value.
 * BraceletTesting supplies the connection, history clearing and idling. measurement writes ECG
 * rows straight into the provider, and tap sends a down/up pair at mid-height of a view.
 */
package com.melrolia.smartbracelet.activity;

import static com.melrolia.smartbracelet.activity.BraceletTesting.idle;
import static com.melrolia.smartbracelet.kiicloud.CloudTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.TimeAxisView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Trends: the days, weeks and months of steps and sleep, and the measurements with their menu. */
@RunWith(RobolectricTestRunner.class)
public class TrendsActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	private static String text(TrendsActivity trends, int id) {
		return ((TextView) trends.findViewById(id)).getText().toString();
	}

	/**
	 * Inserts an ECGHistory row with mode 1 and fixed BPM, TPS and TPD values; only time, LF and
	 * HF vary, and time is stored as a string of milliseconds.
	 */
	private void measurement(long time, int lf, int hf) {
		ContentValues ecg = new ContentValues();
		ecg.put("time", String.valueOf(time));
		ecg.put("mode", 1);
		ecg.put("LF", lf);
		ecg.put("HF", hf);
		ecg.put("ansAge", 30);
		ecg.put("BPM", 70);
		ecg.put("TPS", 240);
		ecg.put("TPD", 160);
		mApp.getContentResolver().insert(BraceletInfo.ECGHistory.CONTENT_URI, ecg);
	}

	/**
	 * Sends a down and an up 50 ms later at x, at half the view's height; two calls 100 ms apart
	 * form the double tap.
	 */
	private static void tap(View v, long at, float x) {
		MotionEvent down = MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2, 0);
		MotionEvent up = MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, v.getHeight() / 2, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}

	@Test
	public void stepAndSleepHistoryByDayWeekMonthAndAMeasurementDeleted() throws Exception {
		BraceletTesting.clearHistory();
		BLEService service = BraceletTesting.connect(BraceletTesting.today(76, 7, 3000, 14, 2000));
		// The service timer is stopped and the dump command sent, then the looper idles, before
		// the trends screen reads the history.
		service.stopTimer();
		service.sendDumpMemoryInfoCommend();
		idle(1);
		long today = Utility.getTodayStartMillils();
		// Two measurements today, at 8:00 and 9:00, with LF/HF 3/2 and 4/2. The agility values
		// expected below equal LF divided by HF of the newest remaining row: 4/2 = 2.0, then 3/2 =
		// 1.5 after the delete.
		measurement(today + 8 * 3600000L, 3, 2);
		measurement(today + 9 * 3600000L, 4, 2);

		Intent intent = new Intent(mApp, TrendsActivity.class).putExtra(TrendsActivity.TABKEY, TrendsActivity.TAB_SPORT);
		TrendsActivity trends = Robolectric.buildActivity(TrendsActivity.class, intent).setup().get();
		TimeAxisView steps = (TimeAxisView) trends.findViewById(R.id.trends_sport_histogram_month);
		TimeAxisView sleep = (TimeAxisView) trends.findViewById(R.id.trends_sleep_histogram_month);
		// The month histograms load asynchronously; their max index settles at 3 for steps and 1
		// for sleep once the data is in.
		waitFor(() -> steps.getMaxIndex() == 3 && sleep.getMaxIndex() == 1);
		assertEquals("1200", text(trends, R.id.step_sport_value));
		assertEquals("24%", text(trends, R.id.goal_sport_value));
		// The previous day shows 3000 steps. The next-day button returns to today before the range
		// switches to week and month, which both must read 1200.
		trends.findViewById(R.id.last_day_btn).performClick();
		assertEquals("3000", text(trends, R.id.step_sport_value));
		trends.findViewById(R.id.next_day_btn).performClick();
		trends.findViewById(R.id.trends_sport_week_btn).performClick();
		assertEquals("1200", text(trends, R.id.step_sport_value));
		trends.findViewById(R.id.trends_sport_month_btn).performClick();
		assertEquals("1200", text(trends, R.id.step_sport_value));

		TabHost tabs = (TabHost) trends.findViewById(R.id.trends_detail_tabhost);
		tabs.setCurrentTabByTag(TrendsActivity.TAB_SLEEP);
		// Sleep time in bed is shown in hours and minutes and must stay 7 h 30 min for day, week
		// and month.
		assertEquals("7 h 30 min", text(trends, R.id.sleep_bed_time));
		assertEquals("6", text(trends, R.id.sleep_total_step));
		trends.findViewById(R.id.trends_sleep_week_btn).performClick();
		assertEquals("7 h 30 min", text(trends, R.id.sleep_bed_time));
		trends.findViewById(R.id.trends_sleep_month_btn).performClick();
		assertEquals("7 h 30 min", text(trends, R.id.sleep_bed_time));

		// the newest measurement is under the line; a double tap on it offers to delete it
		tabs.setCurrentTabByTag(TrendsActivity.TAB_MOOD);
		waitFor(() -> !text(trends, R.id.ans_agility_value).isEmpty());
		assertEquals("2.0", text(trends, R.id.ans_agility_value));
		View chart = trends.findViewById(R.id.agilityHistogramView);
		// The newest point lies at the chart's right edge minus the axis's right margin, so both
		// taps land on it.
		float x = chart.getWidth() - chart.getResources().getDimension(R.dimen.timeaxis_right_margin);
		long now = SystemClock.uptimeMillis();
		tap(chart, now, x);
		tap(chart, now + 100, x);
		// Choosing delete removes the newer measurement, leaving the day's summary with one
		// measurement and LF 3.
		ShadowDialog.getLatestDialog().findViewById(R.id.report_delete).performClick();
		idle(1);
		Cursor day = mApp.getContentResolver().query(BraceletInfo.DailySummary.CONTENT_URI,
				new String[] { "measureTimes", "lf" }, "time >= ?", new String[] { String.valueOf(today) }, null);
		day.moveToFirst();
		assertEquals(1, day.getInt(0));
		assertEquals(3, day.getInt(1));
		day.close();
		// the chart's loader reloads on a worker thread
		waitFor(() -> text(trends, R.id.ans_agility_value).equals("1.5"));
	}
}
