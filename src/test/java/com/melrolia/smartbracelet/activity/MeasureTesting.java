package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.jallania.WMe2.R;
import com.melrolia.cwtlib.ECGValueobject;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import standin.Bracelet;

/**
 * What the measure screens' tests share. The bracelet stand-in streams ECG; the screens count with
 * java.util.Timer, which keeps the wall clock that Robolectric does not drive: tick() stops a
 * screen's timer and runs its task once a period of Robolectric's clock instead.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeasureTesting {
	protected final Application mApp = RuntimeEnvironment.getApplication();
	private String mBraceletDir;
	private BLEService mService;

	@Before
	public void setUp() {
		mBraceletDir = System.getProperty("bracelet.dir");
		// the ECG of an earlier test (the app keeps it in a static) is dropped, as the prepare
		// screen does
		ECGValueobject.getInstance().finish();
		// the screens' sound: Robolectric's player is told the clip is playable (and longer than
		// a test, as a looped clip's every end doubles the player's events)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ContentValues profile = new ContentValues();
		profile.put("name", "anna");
		profile.put("gender", 0);
		profile.put("birthday", "1985/03/02");
		mApp.getContentResolver().insert(BraceletInfo.Profile.CONTENT_URI, profile);
		mService = Robolectric.buildService(BLEService.class).create().get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BLEService.class),
				mService.onBind(null));
	}

	/** The app's database outlives a test (its helper is a singleton): the rows go. */
	@After
	public void tearDown() {
		System.setProperty("bracelet.dir", mBraceletDir);
		for (Uri uri : new Uri[] { BraceletInfo.Profile.CONTENT_URI,
				BraceletInfo.ECGHistory.CONTENT_URI, BraceletInfo.DailySummary.CONTENT_URI }) {
			mApp.getContentResolver().delete(uri, null, null);
		}
	}

	/**
	 * The bracelet, connected, playing bracelet-hrv/ecg.txt: 20 beats in 16 seconds (75 a
	 * minute), their intervals swinging at 0.0625 Hz (LF) and 0.25 Hz (HF).
	 */
	void connectBracelet() throws Exception {
		System.setProperty("bracelet.dir", new File(new File(mBraceletDir).getParentFile(), "bracelet-hrv").getPath());
		shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Bracelet.install();
		assertTrue(mService.connect("C4:7C:8D:6A:12:3B"));
		idle(1000);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Moves Robolectric's clock on; on the phone the ECG analysis thread of each second ends
	 * within that second, so it is let finish.
	 */
	static void pass(long millis) throws Exception {
		idle(millis);
		ECGValueobject ecg = ECGValueobject.getInstance();
		Field done = ECGValueobject.class.getDeclaredField("indexcount");
		done.setAccessible(true);
		for (int w = 0; w < 1000 && (Integer) done.get(ecg) < ecg.getEcgIndex() - 7; w++) {
			Thread.sleep(2);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Runs the screen's timer task once a period, its timer stopped, until done. */
	static void tick(Object screen, String task, long period, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 3000 && !done.call(); i++) {
			Timer timer = (Timer) field(screen, "mTimer");
			if (timer != null) {
				timer.cancel();
			}
			TimerTask run = (TimerTask) field(screen, task);
			if (run != null) {
				run.run();
			}
			pass(period);
		}
		assertTrue(done.call());
	}

	/** Lets the screen's background work and what it posts run, until it is done. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	static Intent next(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The prepare screen, once ten clean seconds have passed, and what it started. */
	static Intent prepared(Intent in) throws Exception {
		PracticeMeasurePrepareActivity prepare = Robolectric.buildActivity(PracticeMeasurePrepareActivity.class, in)
				.setup().get();
		idle(1000);
		tick(prepare, "mTimerTask", 1000, prepare::isFinishing);
		return shadowOf(prepare).getNextStartedActivity();
	}

	/** The measurement to its end, and what it started. */
	static Intent measured(Intent in) throws Exception {
		MeasureActivity measure = Robolectric.buildActivity(MeasureActivity.class, in).setup().get();
		idle(100);
		Fragment fragment = measure.getFragmentManager().findFragmentByTag("MeasureFragment");
		tick(fragment, "mTimerTask", 100, measure::isFinishing);
		assertEquals("00:00", text(measure, R.id.time_label));
		return shadowOf(measure).getNextStartedActivity();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

}
