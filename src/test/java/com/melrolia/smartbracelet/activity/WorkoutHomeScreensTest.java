/*
 * Checks the workout screens reached from Home: the workout chooser, the monitor list with a row
 * opened and one deleted, and the daily report. setUp grants the Bluetooth permissions, enables
 * the adapter, installs the Bracelet class and binds a connected BLEService. tearDown empties the
 * four provider tables. The helpers insert workout rows, read one column for a given time, and
 * advance the main looper by 500 ms so posted work runs.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import standin.Bracelet;

/**
 * The workout screens Home opens: the choice of a workout, the monitor's list (a row opened, one
 * deleted) and the daily report.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutHomeScreensTest {
	/**
	 * Calendar months start at 0, so index 4 is the fifth month. DAY is midnight of that day in
	 * the default time zone and is the time key for every row the tests insert.
	 */
	private static final long DAY = new GregorianCalendar(2024, 4, 1).getTimeInMillis();
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Permissions are granted and the adapter enabled before the service is created and asked
		// to connect, and connect must return true.
		shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Bracelet.install();
		// The service's binder is registered for bindService on its component so the activities
		// under test bind to this instance.
		BLEService service = Robolectric.buildService(BLEService.class).create().get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BLEService.class),
				service.onBind(null));
		assertTrue(service.connect("C4:7C:8D:6A:12:3B"));
		idle();
	}

	@After
	public void tearDown() {
		// the database helper outlives the test
		mApp.getContentResolver().delete(BraceletInfo.WorkoutHistory.CONTENT_URI, null, null);
		mApp.getContentResolver().delete(BraceletInfo.ECGHistory.CONTENT_URI, null, null);
		mApp.getContentResolver().delete(BraceletInfo.DailySummary.CONTENT_URI, null, null);
		mApp.getContentResolver().delete(BraceletInfo.Profile.CONTENT_URI, null, null);
	}

	/**
	 * Inserts a WorkoutHistory row whose heart-rate results are a JSON array holding bpm twice,
	 * stored as bytes, with an empty locations blob. heartZoneDuration equals the whole duration;
	 * for example, the yoga row with 90 and 600 later shows as 90 bpm and 00:10:00.
	 */
	private void workout(long time, String type, int bpm, int seconds) {
		ContentValues v = new ContentValues();
		v.put("time", String.valueOf(time));
		v.put("type", type);
		v.put("age", 60);
		v.put("AvgHeartRate", bpm);
		v.put("duration", seconds);
		v.put("heartZoneDuration", seconds);
		v.put("HeartRateResults", ("[\n" + bpm + ",\n" + bpm + "\n]").getBytes());
		v.put("locations", "".getBytes());
		mApp.getContentResolver().insert(BraceletInfo.WorkoutHistory.CONTENT_URI, v);
	}

	/**
	 * Returns the column of the first row whose time equals the given text, or null when no row
	 * matches; time is compared as a string because the rows store it that way.
	 */
	private String value(Uri uri, String column, String time) {
		Cursor c = mApp.getContentResolver().query(uri, new String[] { column }, "time=?", new String[] { time }, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Advances the main looper by 500 ms of simulated time, running everything posted or delayed
	 * up to then.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void workoutOfTheChosenKindStartsWithTheProfilesAgeAndRestingRate() {
		ContentValues profile = new ContentValues();
		profile.put("name", "Anna");
		profile.put("gender", 0);
		// A birthday on January 1, 61 years before the current year, makes the age exactly 61 on
		// any day of the year.
		profile.put("birthday", (Calendar.getInstance().get(Calendar.YEAR) - 61) + "/01/01");
		mApp.getContentResolver().insert(BraceletInfo.Profile.CONTENT_URI, profile);
		Utility.setSharedPreferenceValue(mApp, "default_bpm", 58);
		WorkoutActivity choose = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
		idle();
		// The reminder dialog shown on opening is confirmed and must close; the chooser then shows
		// the resting rate 58 taken from default_bpm.
		Dialog remind = ShadowDialog.getLatestDialog();
		remind.findViewById(R.id.button_ConfirmRemind).performClick();
		assertFalse(remind.isShowing());
		assertEquals("58", text(choose, R.id.bpm_text));

		// the first kind is the music walk: its level comes first, and it has no team workout
		assertFalse(choose.findViewById(R.id.workout_team_start).isEnabled());
		choose.findViewById(R.id.workout_my_start).performClick();
		assertEquals(WorkoutMuiscWalkLevel.class.getName(),
				shadowOf(choose).getNextStartedActivity().getComponent().getClassName());

		((ViewPager) choose.findViewById(R.id.exercise_mode)).setCurrentItem(3);
		// Page 3 is aerobics, which enables the team start. My start opens the HRV recording
		// screen with the type, resting rate, age and name as extras, and the chooser finishes.
		assertTrue(choose.findViewById(R.id.workout_team_start).isEnabled());
		choose.findViewById(R.id.workout_my_start).performClick();
		Intent start = shadowOf(choose).getNextStartedActivity();
		assertEquals(WorkoutHRVRecordingActivity.class.getName(), start.getComponent().getClassName());
		assertEquals("aerobics", start.getStringExtra("workout_type"));
		assertEquals(58, start.getIntExtra("bpm_value", 0));
		assertEquals(61, start.getIntExtra("age_value", 0));
		assertEquals("Anna", start.getStringExtra("name"));
		assertTrue(choose.isFinishing());
	}

	@Test
	public void monitorListsTheWorkoutsAndADeleteRebuildsTheDay() {
		// A morning run of 1800 s and an evening yoga of 600 s on DAY, plus a ride the day before.
		// A coaching ECG row at noon has level 2 and 8 hits, and the DAY summary has
		// workoutDuration 2400 = 1800 + 600.
		long morning = DAY + 8 * 3600000L;
		long evening = DAY + 18 * 3600000L;
		workout(morning, "running", 130, 1800);
		workout(evening, "yoga", 90, 600);
		workout(DAY - 86400000L, "biking", 120, 3600);
		ContentValues coaching = new ContentValues();
		coaching.put("time", String.valueOf(DAY + 12 * 3600000L));
		coaching.put("mode", 0);
		coaching.put("BPM", 70);
		coaching.put("level", "2");
		coaching.put("hit", 8);
		coaching.put("cycle", 10);
		mApp.getContentResolver().insert(BraceletInfo.ECGHistory.CONTENT_URI, coaching);
		ContentValues day = new ContentValues();
		day.put("time", String.valueOf(DAY));
		day.put("workoutDuration", 2400);
		mApp.getContentResolver().insert(BraceletInfo.DailySummary.CONTENT_URI, day);

		WorkoutMonitorActivity monitor = Robolectric.buildActivity(WorkoutMonitorActivity.class).setup().get();
		idle();
		ListView list = (ListView) monitor.findViewById(R.id.workout_monitor_list);
		// Four rows, newest first: the three workouts and the coaching session. Row 0 shows the
		// yoga's 600 s as 00:10:00 and row 1 the coaching level 2.
		assertEquals(4, list.getAdapter().getCount());
		// newest first: the yoga of the evening, the coaching at noon, the morning run, the day before
		assertEquals("00:10:00", ((TextView) list.getChildAt(0).findViewById(R.id.record_duration_label)).getText().toString());
		assertEquals("2", ((TextView) list.getChildAt(1).findViewById(R.id.record_duration_label)).getText().toString());

		// a tap opens the stored workout
		long down = SystemClock.uptimeMillis();
		// Touches use half of the first row's height so they hit row 0.
		int y = list.getChildAt(0).getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 20, y, 0));
		idle();
		// The down/up pair 50 ms apart is a tap on row 0; the stored workout it opens shows the
		// yoga's 90 bpm and 00:10:00.
		Intent open = shadowOf(monitor).getNextStartedActivity();
		WorkoutResultActivity result = Robolectric.buildActivity(WorkoutResultActivity.class, open).setup().get();
		assertEquals("90", ((TextView) result.findViewById(R.id.bmp_result)).getText().toString());
		assertEquals("00:10:00", ((TextView) result.findViewById(R.id.result_healthy_heart)).getText().toString());

		// swipe the evening's yoga aside and delete it: the day keeps the run and the coaching
		int width = list.getWidth();
		down = SystemClock.uptimeMillis();
		// A drag from near the right edge to the middle of the row reveals its delete button.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width - 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, width / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, width / 2, y, 0));
		idle();
		// Deleting the yoga removes its row and recomputes the day: workoutDuration drops from
		// 2400 to 1800, workoutBPM becomes the run's 130, and CoachingHit keeps the coaching's 8.
		list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
		idle();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(null, value(BraceletInfo.WorkoutHistory.CONTENT_URI, "type", String.valueOf(evening)));
		assertEquals("1800", value(BraceletInfo.DailySummary.CONTENT_URI, "workoutDuration", String.valueOf(DAY)));
		assertEquals("130", value(BraceletInfo.DailySummary.CONTENT_URI, "workoutBPM", String.valueOf(DAY)));
		assertEquals("8", value(BraceletInfo.DailySummary.CONTENT_URI, "CoachingHit", String.valueOf(DAY)));
	}

	@Test
	public void dailyReportShowsTheDaysTotals() {
		// Stored values and the forms expected on screen: distance 2500 as 2.50 km, 135 minutes in
		// bed as 2 h 15 min, 3725 s as 01:02:05 (3600 + 2 × 60 + 5), and TPS/TPD 240/160 as
		// 120/80.
		ContentValues day = new ContentValues();
		day.put("time", String.valueOf(DAY));
		day.put("step", 4200);
		day.put("distance", 2500);
		day.put("inBedTime", 135);
		day.put("TPS", 240);
		day.put("TPD", 160);
		day.put("workoutDuration", 3725);
		day.put("workoutBPM", 125);
		mApp.getContentResolver().insert(BraceletInfo.DailySummary.CONTENT_URI, day);
		Intent in = new Intent(mApp, WorkoutDailyReportActivity.class).putExtra("time", String.valueOf(DAY));
		WorkoutDailyReportActivity report = Robolectric.buildActivity(WorkoutDailyReportActivity.class, in).setup().get();
		assertEquals("4200", text(report, R.id.sport_steps));
		assertEquals("2.50 km", text(report, R.id.sport_distance));
		assertEquals("2 h 15 min", text(report, R.id.sleep_inbed_time));
		assertEquals("120/80", text(report, R.id.measure_bp));
		assertEquals("01:02:05", text(report, R.id.workout_duraion));
		assertEquals("125", text(report, R.id.workout_bpm));
		assertEquals("2024-05-01", text(report, R.id.item_date_label));
		// Share must start a chooser intent rather than a particular app.
		report.findViewById(R.id.share).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(report).getNextStartedActivity().getAction());
	}

	/**
	 * Reads a TextView's text by id in any activity; a view of another type there makes the cast
	 * throw.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
