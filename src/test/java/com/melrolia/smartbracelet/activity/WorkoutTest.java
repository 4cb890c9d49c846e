/*
 * Drives a workout recording and the walk-tempo screen through the app's real screens under
 * Robolectric, with a connected bracelet service supplying ECG. The first test seeds today's
 * summary and runs a short ECG measurement. It then opens the recording screen, waits for the
 * heart rate and elapsed time, unlocks and stops the recording, and checks both the extras passed
 * to the result screen and the workout and day rows it stores. The second test checks how the
 * level screen's buttons and picker set the pace it hands on.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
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

import java.time.Duration;

/**
 * The workout jobs through the real screens, the bracelet stand-in streaming its ECG (a beat every
 * half second, R waves of 139, which the workout analysis takes: 120 BPM, read as 119, as it counts
 * 510 samples a second). The recording screen's one-second tick is a java.util.Timer, which runs
 * on the wall clock, so the recording itself takes a few real seconds; the ECG and the screens'
 * handlers run on Robolectric's clock, advanced alongside.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private BLEService mService;

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so each test starts with the service the connect helper returns;
		// the first test streams its ECG through it.
		mService = BraceletTesting.connect();
	}

	@After
	public void tearDown() {
		// the database helper outlives the test
		mApp.getContentResolver().delete(BraceletInfo.WorkoutHistory.CONTENT_URI, null, null);
		// A null selection deletes every row of both tables, so the next test starts without this
		// test's workout and day rows.
		mApp.getContentResolver().delete(BraceletInfo.DailySummary.CONTENT_URI, null, null);
	}

	private static void idle(long millis) {
		// Runs the main looper's tasks due within the next millis of Robolectric time, advancing
		// only that clock and not the wall clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Real time and Robolectric's clock advance together until the text shows. */
	private static void runUntil(TextView view, String text) throws InterruptedException {
		// At most 300 rounds of 100 ms real sleep plus 100 ms simulated time, about 30 s of each;
		// if the text never shows, the assertion below fails and reports the last text seen.
		for (int i = 0; i < 300 && !text.equals(view.getText().toString()); i++) {
			Thread.sleep(100);
			idle(100);
		}
		assertEquals(text, view.getText().toString());
	}

	private static String value(Uri uri, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column },
				null, null, null);
		// With no sort order, the first row is whatever the provider returns first; an empty
		// result gives null, which the polling loop below relies on.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private static MotionEvent touch(int action, float x, float y) {
		// Down time 0, event time now and meta state 0; the three calls below send a down, move
		// and up at these coordinates as one drag.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	// age 60, resting 60: zones from 115, 125, ... so 119 BPM is the healthy-heart zone
	@Test
	public void workoutIsRecordedStoppedAndSummedIntoTheDay() throws Exception {
		// Today's row already holds 600 seconds of workout, so after a 5-second recording the day
		// total must read 605.
		ContentValues day = new ContentValues();
		day.put("time", String.valueOf(Utility.getTodayStartMillils()));
		day.put("workoutDuration", 600);
		mApp.getContentResolver().insert(BraceletInfo.DailySummary.CONTENT_URI, day);
		// a measurement just before leaves its ECG analysis behind
		mService.setECGType(0);
		mService.NotifyECGStart(true, 75);
		// Two seconds of simulated time let the stream deliver about four beats at its half-second
		// rate.
		idle(2000);
		mService.NotifyECGStart(false);
		// The resting rate and age extras give the zones in the comment above the test.
		Intent start = new Intent(mApp, WorkoutHRVRecordingActivity.class).putExtra("bpm_value", 60)
				.putExtra("age_value", 60).putExtra("name", "Anna").putExtra("gender", 0)
				.putExtra("workout_type", "aerobics");
		WorkoutHRVRecordingActivity rec = Robolectric.buildActivity(WorkoutHRVRecordingActivity.class, start)
				.setup().get();
		// Lets the screen's posted work run for 12 s of Robolectric time before polling for the
		// heart-rate text.
		idle(12000);
		runUntil((TextView) rec.findViewById(R.id.workout_heart_bpm), "119");
		rec.findViewById(R.id.recording_start_layer).performClick();
		// The recording timer runs on the wall clock, so reaching five seconds takes about five
		// real seconds of this loop.
		runUntil((TextView) rec.findViewById(R.id.workout_record_time), "00:00:05");
		assertEquals(rec.getString(R.string.workout_result_heart_zone_label),
				((TextView) rec.findViewById(R.id.recording_tip)).getText().toString());

		// locked 4 s after the start: slide the handle half the width or more, then stop
		idle(4000);
		View slide = rec.findViewById(R.id.recording_slide_layer);
		assertEquals(View.VISIBLE, slide.getVisibility());
		// The drag runs along the vertical middle, from x 30 to 430, a move of 400 pixels, which
		// must be at least half the layer's width.
		float y = slide.getHeight() / 2f;
		slide.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, y));
		slide.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30 + 400, y));
		slide.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30 + 400, y));
		// Gone after the drag means the lock is released, so the stop button can take the click.
		assertEquals(View.GONE, slide.getVisibility());
		rec.findViewById(R.id.recording_stop_button).performClick();
		assertTrue(rec.isFinishing());

		Intent result = shadowOf(rec).getNextStartedActivity();
		long seconds = result.getLongExtra("DurationTime", 0);
		// At least 5 because the clock already read 00:00:05 before the stop.
		assertTrue(seconds >= 5);
		// Every recorded second was at 119 BPM, inside the healthy-heart zone, so the zone time
		// equals the whole duration.
		assertEquals(seconds, result.getLongExtra("HealthyHeartTime", 0));
		WorkoutResultActivity shown = Robolectric.buildActivity(WorkoutResultActivity.class, result).setup().get();
		assertEquals("119", ((TextView) shown.findViewById(R.id.bmp_result)).getText().toString());
		// Polls up to 50 times at 50 ms, about 2.5 s, for the day row's workoutBPM; after that the
		// assertions run anyway and fail if it is still missing.
		for (int i = 0; i < 50 && value(BraceletInfo.DailySummary.CONTENT_URI, "workoutBPM") == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("aerobics", value(BraceletInfo.WorkoutHistory.CONTENT_URI, "type"));
		assertEquals("119", value(BraceletInfo.WorkoutHistory.CONTENT_URI, "AvgHeartRate"));
		assertEquals(String.valueOf(seconds), value(BraceletInfo.WorkoutHistory.CONTENT_URI, "heartZoneDuration"));
		// The recorded seconds are added to the seeded 600, not written over them.
		assertEquals(String.valueOf(600 + seconds), value(BraceletInfo.DailySummary.CONTENT_URI, "workoutDuration"));
		assertEquals("119", value(BraceletInfo.DailySummary.CONTENT_URI, "workoutBPM"));
	}

	@Test
	public void musicWalkLevelPicksTheTempo() {
		// Resting rate 60 and age 60 give a default pace of 80, 110 after the fast button and 120
		// after the picker's value 1 is confirmed.
		Intent in = new Intent(mApp, WorkoutMuiscWalkLevel.class).putExtra("bpm_value", 60).putExtra("age_value", 60);
		WorkoutMuiscWalkLevel level = Robolectric.buildActivity(WorkoutMuiscWalkLevel.class, in).setup().get();
		assertEquals("80", ((TextView) level.findViewById(R.id.walk_pace_text)).getText().toString());
		level.findViewById(R.id.fast).performClick();
		assertEquals("110", ((TextView) level.findViewById(R.id.walk_pace_text)).getText().toString());
		level.findViewById(R.id.workpace).performClick();
		((NumberPicker) level.findViewById(R.id.walkpace_picker_fast)).setValue(1);
		level.findViewById(R.id.done).performClick();
		assertEquals("120", ((TextView) level.findViewById(R.id.walk_pace_text)).getText().toString());
		// Start launches the recording screen with the musicWalking type, the chosen pace and the
		// resting rate, sets RESULT_OK and finishes this screen.
		level.findViewById(R.id.start).performClick();
		Intent walk = shadowOf(level).getNextStartedActivity();
		assertEquals(WorkoutHRVRecordingActivity.class.getName(), walk.getComponent().getClassName());
		assertEquals("musicWalking", walk.getStringExtra("workout_type"));
		assertEquals(120, walk.getIntExtra("walk_pace", 0));
		assertEquals(60, walk.getIntExtra("bpm_value", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(level).getResultCode());
		assertTrue(level.isFinishing());
	}
}
