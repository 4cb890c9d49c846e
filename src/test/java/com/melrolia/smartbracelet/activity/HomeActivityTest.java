/*
 * Exercises HomeActivity under Robolectric with a bracelet connection set up by BraceletTesting.
 * It covers the rings after a sync, the event badge, the left menu and the firmware-update offer.
 * setUp stores the goals and a profile row through the content provider, clears the recorded
 * history and turns off the first-time guide. Background work is advanced with idle and waitFor.
 * The sync helper runs the refresh screen between a pause and a resume of home and feeds its
 * result back. The firmware tests set key_ota_show_remind so home asks for the version on bind and
 * shows the offer dialog.
 */
package com.melrolia.smartbracelet.activity;

import static com.melrolia.smartbracelet.activity.BraceletTesting.idle;
import static com.melrolia.smartbracelet.kiicloud.CloudTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.slidingmenu.SlidingMenu;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.workout.BPMCircleView;
import com.melrolia.smartbracelet.workout.MoodCircleView;
import com.melrolia.smartbracelet.workout.SleepRecordCircleView;
import com.melrolia.smartbracelet.workout.SportRecordCircleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The home screen: today's rings after a sync, the events, their badge, the menus, the firmware update. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ContentResolver mResolver = mApp.getContentResolver();

	/** The profile and goals set up before home is reached, and nothing recorded yet. */
	@Before
	public void setUp() {
		// The goals the rings divide by: 5000 steps, a measure goal of 2 and a workout goal of 120
		// that the workout-ring check multiplies by 60.
		Utility.setSharedPreferenceValue(mApp, "walk", 5000);
		Utility.setSharedPreferenceValue(mApp, "sleep", 360);
		Utility.setSharedPreferenceValue(mApp, "measure", 2);
		Utility.setSharedPreferenceValue(mApp, "workout", 120);
		BraceletTesting.clearHistory();
		ContentValues profile = new ContentValues();
		profile.put("name", "anna");
		profile.put("gender", 1);
		mResolver.insert(BraceletInfo.Profile.CONTENT_URI, profile);
		Utility.setSharedPreferenceValue(mApp, "show_first_time_guide", false);
	}

	/** Sync from the home screen: the refresh screen runs while home waits behind it. */
	private void sync(ActivityController<HomeActivity> home) {
		// Home starts RefreshActivity for a result; home is paused before that screen is built and
		// resumed only after the result comes back.
		home.get().findViewById(R.id.refreshhome).performClick();
		ShadowActivity.IntentForResult toRefresh = shadowOf(home.get()).getNextStartedActivityForResult();
		home.pause();
		RefreshActivity refresh = Robolectric.buildActivity(RefreshActivity.class, toRefresh.intent).setup().get();
		// One idle pass must be enough for the refresh to end, which the next assertion requires.
		idle(1);
		assertTrue(refresh.isFinishing());
		shadowOf(home.get()).receiveResult(toRefresh.intent, shadowOf(refresh).getResultCode(), null);
		home.resume();
		idle(1);
	}

	private String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void ringsShowTodayAfterASync() throws Exception {
		// The argument to today is the bracelet's battery level, as the later test's 15 showing as
		// 15% confirms; 76 is high enough for the rings but is refused for the firmware update.
		BraceletTesting.connect(BraceletTesting.today(76));
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		idle(1);
		sync(controller);
		SportRecordCircleView steps = (SportRecordCircleView) home.findViewById(R.id.sport_circle);
		// 1200 steps against the 5000 goal gives 1200 / 5000 = 0.24, shown as 24% in step0.
		waitFor(() -> steps.getmSteps() == 1200);
		assertEquals("24%", text(home, R.id.step0));
		assertEquals(450, ((SleepRecordCircleView) home.findViewById(R.id.sleep_circle)).getTotalSleepMinutes());

		// a measurement and a workout today, as those screens leave the day's summary
		ContentValues day = new ContentValues();
		day.put("measureTimes", 1);
		day.put("lf", 3);
		day.put("hf", 2);
		day.put("ansAge", 31);
		day.put("TPS", 241);
		day.put("TPD", 161);
		day.put("workoutDuration", 3725);
		mResolver.update(BraceletInfo.DailySummary.CONTENT_URI, day, "time >= ?",
				new String[] { String.valueOf(Utility.getTodayStartMillils()) });
		// Pausing and resuming reloads today's row. The workout time of 3725 seconds shows as
		// 01:02:05 (3600 + 120 + 5). The mood ring reads 0.5 with age 31. The bpm ring reads 3725
		// / 7200, about 0.517, which is the workout goal of 120 minutes taken in seconds.
		controller.pause().resume();
		waitFor(() -> text(home, R.id.bike0).equals("01:02:05"));
		MoodCircleView mood = (MoodCircleView) home.findViewById(R.id.mood_circle);
		assertEquals(0.5f, mood.getProgress(), 0);
		assertEquals(31f, mood.getAnsAge(), 0);
		assertEquals("BP 120/80", text(home, R.id.measure_bp_label));
		assertEquals(3725f / (120 * 60), ((BPMCircleView) home.findViewById(R.id.bpm_circle)).getProgress(), 1e-6);

		// A tap on the sleep ring starts TrendsActivity with the sleep tab chosen through its
		// TABKEY extra.
		home.findViewById(R.id.sleep_circle).performClick();
		Intent trends = shadowOf(home).getNextStartedActivity();
		assertEquals(TrendsActivity.class.getName(), trends.getComponent().getClassName());
		assertEquals(TrendsActivity.TAB_SLEEP, trends.getStringExtra(TrendsActivity.TABKEY));
	}

	@Test
	public void lowBatteryAndSleepGoalShowOnTheBadgeUntilTheRightMenuOpens() throws Exception {
		// At 15% battery the low-battery badge and an event count of 1 show right after start, and
		// the sync brings the count to 2.
		BraceletTesting.connect(BraceletTesting.today(15));
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		idle(1);
		View badge = home.findViewById(R.id.battery_remind_image);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", text(home, R.id.eventnum));
		sync(controller);
		waitFor(() -> text(home, R.id.eventnum).equals("2"));

		// Opening the right menu hides the badge, shows the battery level and lists both events;
		// after a pause, resume and settle the badge stays hidden.
		home.findViewById(R.id.right).performClick();
		idle(1);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals("15%", text(home, R.id.battery_level));
		ListView events = (ListView) home.findViewById(R.id.event_list);
		waitFor(() -> events.getVisibility() == View.VISIBLE);
		assertEquals(2, events.getAdapter().getCount());
		controller.pause().resume();
		BraceletTesting.settle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void leftMenuOpensItsScreensAndTodayClosesIt() throws Exception {
		BraceletTesting.connect();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle(1);
		home.findViewById(R.id.left).performClick();
		SlidingMenu menu = (SlidingMenu) home.findViewById(R.id.slidingMenu);
		// The left button turns the sliding menu to its left page.
		assertEquals(HomeActivity.SHOW_LEFT_VIEW, menu.getCurrentItem());
		ListView entries = (ListView) home.findViewById(R.id.list);
		shadowOf(entries).populateItems();
		// Menu entries 1 to 5 each start the screen at the same index; entry 0 starts nothing and
		// returns the menu to the main view, hence its null.
		Class<?>[] screens = { null, ProfileActivity.class, LevelChooserActivity.class, FriendsActivity.class,
				MyTeamActivity.class, HealthCenterActivity.class };
		for (int i = 1; i < screens.length; i++) {
			entries.performItemClick(entries.getChildAt(i), i, i);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		entries.performItemClick(entries.getChildAt(0), 0, 0);
		assertEquals(HomeActivity.SHOW_MAIN_VIEW, menu.getCurrentItem());
	}

	/** Home asks the bracelet's firmware version when it binds, as the bracelet's screen leaves it to. */
	private HomeActivity homeChecksFirmware() {
		Utility.setSharedPreferenceValue(mApp, "key_ota_show_remind", true);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle(1);
		return home;
	}

	private static AlertDialog offer() {
		// The latest dialog must be showing and offer version V.1.0.10, the version every test
		// here expects.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals("V.1.0.10", ((TextView) offer.findViewById(R.id.ota_version)).getText().toString());
		return offer;
	}

	/** Update chosen on the offer: the progress screen that Home starts. */
	private static ActivityController<UpGradeProgressActivity> update(HomeActivity home) {
		// After yes, idling the main looper lets home start UpGradeProgressActivity, which is then
		// built from that started intent.
		offer().findViewById(R.id.ota_yes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(UpGradeProgressActivity.class, shadowOf(home).getNextStartedActivity()).setup();
	}

	@Test
	public void firmwareUpdateIsOfferedSentAndTaken() throws Exception {
		// At 90% battery, Later dismisses the offer, and a new connection-interval notice makes
		// home ask again so the offer shows once more, as update requires.
		BLEService service = BraceletTesting.connect(BraceletTesting.today(90));
		HomeActivity home = homeChecksFirmware();
		offer().findViewById(R.id.ota_later).performClick();
		service.NotifySBGetConnInterval();
		idle(1);
		ActivityController<UpGradeProgressActivity> updating = update(home).windowFocusChanged(true);
		Activity progress = updating.get();
		// Reads the upgrade view's private updateRunnable, a Thread, through MeasureTesting.field
		// so its end can be checked after the screen is destroyed.
		Thread animation = (Thread) MeasureTesting.field(progress.findViewById(R.id.ota_upgrade_view), "updateRunnable");
		// After 100 ms of main-looper time the progress bar must sit strictly between 0 and 100;
		// one more idle pass lets the transfer finish and the screen close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int percent = ((ProgressBar) progress.findViewById(R.id.ota_progress)).getProgress();
		assertTrue(percent > 0 && percent < 100);
		idle(1);
		assertTrue(progress.isFinishing());
		// the animation ends with the screen
		updating.destroy();
		animation.join(1000);
		assertFalse(animation.isAlive());
		// The success message is searched among all shown dialogs, not just the latest one.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		assertTrue(dialogs.stream().anyMatch(d -> d instanceof AlertDialog && mApp.getString(R.string.ota_upgrade_success)
				.equals(shadowOf((AlertDialog) d).getMessage().toString())));
		// the bracelet runs the image's version: nothing more to offer
		int shown = dialogs.size();
		// Once the image's version is running, another notice must raise no new dialog, so the
		// count of shown dialogs stays the same.
		service.NotifySBGetConnInterval();
		idle(1);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** Started by the partner app on older firmware: the update, then the partner's measurement, once. */
	@Test
	public void partnerMeasurementStartsOnceAfterTheUpdate() throws Exception {
		BraceletTesting.connect(BraceletTesting.today(90));
		// Home is built as the partner app starts it; after the update the measurement screen
		// starts once with isGuest true, and nothing else follows it.
		HomeActivity home = BraceletTesting.startedByThePartner();
		idle(1);
		update(home);
		idle(2);
		Intent measurement = shadowOf(home).getNextStartedActivity();
		assertEquals(PracticeMeasurePrepareActivity.class.getName(), measurement.getComponent().getClassName());
		assertTrue(measurement.getBooleanExtra("isGuest", false));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void firmwareUpdateWaitsForTheBraceletsCharge() throws Exception {
		// At 76% battery, yes shows the charge tip dialog for the bracelet.
		BraceletTesting.connect(BraceletTesting.today(76));
		homeChecksFirmware();
		offer().findViewById(R.id.ota_yes).performClick();
		idle(1);
		assertEquals(mApp.getString(R.string.ota_charge_tip_bracelet),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
