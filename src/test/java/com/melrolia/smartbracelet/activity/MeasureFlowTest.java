/*
 * Runs the HRV measurement, breathing coaching, resting-rate check, blood-pressure calibration,
 * guide paging and ECG report screens end to end, with the bracelet connected and streaming ECG.
 * Each flow chains MeasureTesting's helpers: prepared() waits out the prepare screen, and
 * measured() runs the measurement to its end and returns the started intent. The test then builds
 * the result screen from that intent and waits for its background analysis. Results are checked
 * against the newest ECGHistory row and against the shared preferences the screens write.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.kiicloud.CloudTesting;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.PartnerServer;

/**
 * The measurement, coaching and calibration jobs through their screens, with the bracelet
 * stand-in streaming ECG.
 */
public class MeasureFlowTest extends MeasureTesting {
	/**
	 * Sorting by "_id DESC" makes the first row the latest insert; the callers read the columns by
	 * index in this order: 0 mode, 1 BPM, 2 SDNN, 3 LF, 4 HF, 5 level, 6 cycle, 7 hit, 8
	 * measureResult.
	 */
	private Cursor newestRow() {
		Cursor c = mApp.getContentResolver().query(BraceletInfo.ECGHistory.CONTENT_URI,
				new String[] { "mode", "BPM", "SDNN", "LF", "HF", "level", "cycle", "hit", "measureResult" },
				null, null, "_id DESC");
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void hrvMeasurementFromPrepareToResult() throws Exception {
		connectBracelet();
		Intent result = measured(prepared(new Intent(mApp, PracticeMeasurePrepareActivity.class)
				.putExtra("key_practice_measure_type", "measure")));
		// A plain HRV measurement lasts 75 seconds.
		assertEquals(75, result.getIntExtra("measure_time", 0));
		ActivityController<SummaryActivity> shown = Robolectric.buildActivity(SummaryActivity.class, result).setup();
		// turned while the analysis runs
		shown.configurationChange(turned());
		SummaryActivity summary = shown.get();
		// The result views may not be laid out yet after the rotation, so the view's presence is
		// checked before its text is read.
		waitFor(() -> summary.findViewById(R.id.bpm_result_value) != null
				&& !text(summary, R.id.bpm_result_value).isEmpty());

		Cursor row = newestRow();
		// Mode 1 marks a measurement; the coaching row below has mode 0.
		assertEquals(1, row.getInt(0));
		// The recording gives 20 beats in 16 seconds, so 75 with a tolerance of 1 accepts 74 to
		// 76.
		assertEquals(75, row.getInt(1), 1);
		assertTrue(row.getFloat(2) > 0 && row.getFloat(3) > 0 && row.getFloat(4) > 0);
		assertEquals(row.getString(1), text(summary, R.id.bpm_result_value));
		// The agility value is LF divided by HF, formatted by formatString1.
		assertEquals(Utility.formatString1(row.getFloat(3) / row.getFloat(4)), text(summary, R.id.agility_result_value));
		assertEquals(mApp.getString(R.string.mesaure_result_completed),
				text(summary, R.id.display_measure_result_status_text));
		// no blood-pressure calibration yet: no pressure
		assertEquals(3, row.getInt(8));
		assertEquals("--/--", text(summary, R.id.bp_result_value));
		row.close();
	}

	/**
	 * Copying the current configuration means the orientation is the only thing that changes.
	 */
	private Configuration turned() {
		Configuration turned = new Configuration(mApp.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		return turned;
	}

	/** Launched by the partner app: Home's guest measurement goes back to it, not to the user's history. */
	@Test
	public void partnerMeasurementGoesBackToThePartner() throws Exception {
		File cloud = CloudTesting.newCloudFolder();
		CloudTesting.addAccount(cloud, "Anna", "secret", "anna@example.org");
		CloudTesting.signIn(mApp, "Anna", "secret");
		PartnerServer partner = new PartnerServer(0);
		// The app reads this property for the partner server's base URL, so the result is posted
		// to this local server.
		System.setProperty("wme.partner.server", partner.getBaseUrl());
		connectBracelet();
		HomeActivity home = BraceletTesting.startedByThePartner();
		idle(1000);
		SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class,
				measured(prepared(next(home, PracticeMeasurePrepareActivity.class)))).setup().get();
		// In partner mode the summary screen finishes itself once it has sent the result back.
		waitFor(summary::isFinishing);

		Intent back = shadowOf(summary).getNextStartedActivity();
		assertEquals("com.cdfortis.gophar.wme.measure.result", back.getAction());
		assertEquals(7, back.getIntExtra("tokenid", 0));
		assertEquals("2026-12-17 08:00", back.getStringExtra("time"));
		// The heart rate handed back must match the recording's 75 within 1.
		assertEquals(75, back.getIntExtra("hr", 0), 1);
		CloudTesting.runUploads();
		File bucket = new File(cloud, "buckets/FTMeasure");
		// Both the post to the partner and the cloud upload must land before anything is read.
		waitFor(() -> partner.getReceived().size() == 1 && bucket.list() != null);
		partner.stop();
		File[] sent = bucket.listFiles();
		assertEquals(1, sent.length);
		JSONObject posted = partner.getReceived().get(0);
		assertEquals(7, posted.getInt("tokenId"));
		assertEquals("2026-12-17 08:00", posted.getString("time"));
		// The intent carries the raw data as array text with ", " separators, and the JSON array
		// prints with bare commas, so the commas are widened before comparing.
		assertEquals(back.getStringExtra("rawData"), posted.getJSONArray("rawData").toString().replace(",", ", "));
		JSONObject stored = new JSONObject(new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8));
		assertEquals("Anna", stored.getString("name"));
		assertEquals(back.getIntExtra("hr", 0), stored.getInt("BPM"));
		assertEquals(back.getIntExtra("ansAge", 0), stored.getInt("ansAge"));
		// After a partner measurement the partner flag is cleared and no history row is kept.
		assertFalse(mApp.getSharedPreferences("weiwenzhen", 0).getBoolean("isweiwenzhenmeasure", true));
		assertFalse(mApp.getContentResolver().query(BraceletInfo.ECGHistory.CONTENT_URI, null, null, null, null).moveToFirst());
	}

	@Test
	public void measureGuidePagesOnToThePrepareScreen() {
		MeasureGuideActivity guide = Robolectric.buildActivity(MeasureGuideActivity.class).setup().get();
		assertEquals(mApp.getString(R.string.measure_guide_step1_title), text(guide, R.id.guide_title));
		// After 3 seconds the guide is on step 2, with the second indicator selected and the first
		// one cleared.
		idle(3000);
		assertEquals(mApp.getString(R.string.measure_guide_step2_title), text(guide, R.id.guide_title));
		assertTrue(guide.findViewById(R.id.indicator_p1).isSelected());
		assertFalse(guide.findViewById(R.id.indicator_p0).isSelected());
		// By 9 seconds in total the guide has started the prepare screen in "measure" mode and
		// finished itself.
		idle(6000);
		assertEquals("measure", next(guide, PracticeMeasurePrepareActivity.class)
				.getStringExtra("key_practice_measure_type"));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void pausedGuideWaitsUntilItIsBackInFront() {
		ActivityController<MeasureGuideActivity> guide = Robolectric.buildActivity(MeasureGuideActivity.class).setup();
		guide.pause();
		// While paused, the guide starts nothing, even well past its usual 9 seconds.
		idle(9000);
		assertNull(shadowOf(guide.get()).getNextStartedActivity());
		guide.resume();
		idle(10000);
		next(guide.get(), PracticeMeasurePrepareActivity.class);
	}

	@Test
	public void restingHeartRateIsCheckedOnceTypedOrMeasured() throws Exception {
		connectBracelet();
		RestHeartRateActivity rest = Robolectric.buildActivity(RestHeartRateActivity.class).setup().get();
		idle(100);
		EditText bpm = (EditText) rest.findViewById(R.id.bpm);
		// With nothing stored, the field shows 80.
		assertEquals("80", bpm.getText().toString());
		bpm.performClick();
		bpm.setText("120");
		rest.findViewById(R.id.done).performClick();
		// A typed 120 is refused, so the screen stays open.
		assertFalse(rest.isFinishing());

		rest.findViewById(R.id.measure_now).performClick();
		Intent measure = prepared(next(rest, PracticeMeasurePrepareActivity.class));
		// The "measure now" button goes through the prepare screen to the simple measurement.
		assertEquals(SimpleMeasureActivity.class.getName(), measure.getComponent().getClassName());
		bpm.setText("65");
		rest.findViewById(R.id.done).performClick();
		assertTrue(rest.isFinishing());
		// An accepted value is stored as "default_bpm".
		assertEquals(65, Utility.getSharedPreferenceValue(mApp, "default_bpm", 0));
	}

	@Test
	public void coachingFromLevelChooserToResult() throws Exception {
		connectBracelet();
		LevelChooserActivity chooser = Robolectric.buildActivity(LevelChooserActivity.class).setup().get();
		idle(100);
		chooser.findViewById(R.id.level1_item).performClick();
		BreathingPracticeActivity intro = Robolectric.buildActivity(BreathingPracticeActivity.class,
				next(chooser, BreathingPracticeActivity.class)).setup().get();
		idle(100);
		((ViewPager) intro.findViewById(R.id.viewpager)).setCurrentItem(2);
		intro.findViewById(R.id.breath_start_button).performClick();
		Intent coach = prepared(next(intro, PracticeMeasurePrepareActivity.class));
		assertEquals(CoachingActivity.class.getName(), coach.getComponent().getClassName());

		// level 1: inhale 1, exhale 2 and a second's rest, 20 times
		CoachingActivity coaching = Robolectric.buildActivity(CoachingActivity.class, coach).setup().get();
		// The 85 one-second steps give the 80-second session some slack and stop as soon as the
		// screen finishes.
		for (int i = 0; i < 85 && !coaching.isFinishing(); i++) {
			pass(1000);
		}
		Intent result = next(coaching, SummaryActivity.class);
		// For level 1 each cycle takes 1 + 2 + 1 = 4 seconds, and 20 cycles take 80.
		assertEquals(80, result.getIntExtra("measure_time", 0));
		SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, result).setup().get();
		waitFor(() -> summary.findViewById(R.id.cycle_value) != null
				&& !text(summary, R.id.cycle_value).isEmpty());

		Cursor row = newestRow();
		assertEquals(0, row.getInt(0));
		assertEquals("1", row.getString(5));
		assertEquals(20, row.getInt(6));
		assertEquals("20", text(summary, R.id.cycle_value));
		assertEquals(row.getString(7), text(summary, R.id.hit_value));
		// The hit rate shown is getHitRate(hit, 20) followed by a percent sign.
		assertEquals(Utility.getHitRate(row.getInt(7), 20) + "%", text(summary, R.id.hitrate_value));
		assertEquals(mApp.getString(R.string.level) + " 1 " + mApp.getString(R.string.complete),
				text(summary, R.id.practice_result_prompt));
		row.close();
	}

	/**
	 * Fills in one cuff reading, clicks that step's next button and lets the posted step change
	 * run.
	 */
	private static void reading(Activity activity, int sp, int dp, int next, String systolic, String diastolic) {
		((EditText) activity.findViewById(sp)).setText(systolic);
		((EditText) activity.findViewById(dp)).setText(diastolic);
		activity.findViewById(next).performClick();
		idle(10);
	}

	/**
	 * The rest step's countdown runs in the fragment's mTask; it is ticked once a second until the
	 * step's next button is enabled.
	 */
	private static void rest(Activity activity, int next) throws Exception {
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.single_fragment);
		tick(fragment, "mTask", 1000, () -> activity.findViewById(next).isEnabled());
		activity.findViewById(next).performClick();
		idle(10);
	}

	@Test
	public void bloodPressureCalibration() throws Exception {
		connectBracelet();
		PWVCalibrationActivity calibration = Robolectric.buildActivity(PWVCalibrationActivity.class).setup().get();
		calibration.findViewById(R.id.calibration_prepare_next_btn).performClick();
		idle(10);
		calibration.findViewById(R.id.calibration_reference_data_start_btn).performClick();
		idle(10);
		// a reading out of range is refused
		reading(calibration, R.id.calibration_firstmeasure_sp_text, R.id.calibration_firstmeasure_dp_text,
				R.id.calibration_firstmeasure_next_btn, "230", "80");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		reading(calibration, R.id.calibration_firstmeasure_sp_text, R.id.calibration_firstmeasure_dp_text,
				R.id.calibration_firstmeasure_next_btn, "120", "80");
		rest(calibration, R.id.calibration_first_short_rest_next_btn);
		reading(calibration, R.id.calibration_secondmeasure_sp_text, R.id.calibration_secondmeasure_dp_text,
				R.id.calibration_secondmeasure_next_btn, "126", "84");
		rest(calibration, R.id.calibration_second_short_rest_next_btn);
		reading(calibration, R.id.calibration_thirdmeasure_sp_text, R.id.calibration_thirdmeasure_dp_text,
				R.id.calibration_thirdmeasure_next_btn, "123", "80");
		// The saved averages are (120 + 126 + 123) / 3 = 123 and (80 + 84 + 80) / 3 = 81.33, kept
		// as 81.
		assertEquals(123, Utility.getSharedPreferenceValue(mApp, "perference_pwv_measure_sp_ave", 0));
		assertEquals(81, Utility.getSharedPreferenceValue(mApp, "perference_pwv_measure_dp_ave", 0));

		Intent result = measured(prepared(next(calibration, PracticeMeasurePrepareActivity.class)));
		assertEquals(PWVCalibrationResultActivity.class.getName(), result.getComponent().getClassName());
		PWVCalibrationResultActivity done = Robolectric.buildActivity(PWVCalibrationResultActivity.class, result)
				.setup().configurationChange(turned()).get();
		waitFor(() -> done.findViewById(R.id.calibration_result_success_start_btn) != null);
		// kept doubled, as the measurements' pressures are
		assertEquals(246, Utility.getSharedPreferenceValue(mApp, "perference_pwv_measure_calibration_sp", 0));
		assertEquals(162, Utility.getSharedPreferenceValue(mApp, "perference_pwv_measure_calibration_dp", 0));
	}

	@Test
	public void ecgReportOfAStoredMeasurement() throws Exception {
		ContentValues values = new ContentValues();
		// This row is built by hand, so the display values can be derived exactly; ecgData holds
		// three samples written as array text with newlines.
		values.put("time", "1425291630000");
		values.put("mode", 1);
		values.put("measure_time", 75);
		values.put("ansAge", 38);
		values.put("BPM", 72);
		values.put("SDNN", 45);
		values.put("VLF", 100f);
		values.put("LF", 300f);
		values.put("HF", 200f);
		values.put("TP", 600f);
		values.put("TPS", 240);
		values.put("TPD", 160);
		values.put("measureResult", 0);
		values.put("ecgData", "[\n128,\n130,\n128\n]".getBytes());
		Uri uri = mApp.getContentResolver().insert(BraceletInfo.ECGHistory.CONTENT_URI, values);
		// The display screen looks the row up by the _id taken from the inserted row's URI.
		Intent in = new Intent(mApp, DisplayResultActivity.class).putExtra("cursorid",
				Integer.parseInt(uri.getLastPathSegment()));
		DisplayResultActivity display = Robolectric.buildActivity(DisplayResultActivity.class, in).setup().get();
		waitFor(() -> !text(display, R.id.bpm_result_value).isEmpty());
		// LF / HF = 300 / 200 = 1.5.
		assertEquals("1.5", text(display, R.id.agility_result_value));
		// The stored pressures 240 and 160 are shown halved, as 120/80.
		assertEquals("120/80", text(display, R.id.bp_result_value));

		display.findViewById(R.id.display_mood_point_layout).performClick();
		ECGReportActivity report = Robolectric.buildActivity(ECGReportActivity.class,
				next(display, ECGReportActivity.class)).setup().get();
		waitFor(() -> !text(report, R.id.ecg_report_bpm_value).isEmpty()
				&& !text(report, R.id.ecg_report_name_value).isEmpty());
		assertEquals("72", text(report, R.id.ecg_report_bpm_value));
		assertEquals("1.50", text(report, R.id.ecg_report_lf_hf_value));
		assertEquals("120", text(report, R.id.ecg_report_tps_value));
		// The name comes from the profile row that MeasureTesting.setUp inserts.
		assertEquals("anna", text(report, R.id.ecg_report_name_value));

		report.mRight.performClick();
		String saved = next(report, SaveECGReportLogActivity.class).getStringExtra("ecgreport_string");
		// The saved text shows SDNN with two decimals, so 45 becomes 45.00.
		assertTrue(saved, saved.contains("SDNN:45.00\n"));
		String vlf = text(report, R.id.ecg_report_vlf) + ":";
		// The VLF label appears in the saved text once, since its first and last positions match.
		assertEquals(saved, saved.indexOf(vlf), saved.lastIndexOf(vlf));
		// The ECG samples end the text one per line, with the brackets and commas gone and a
		// trailing space.
		assertTrue(saved, saved.endsWith("\n128\n130\n128 "));
	}

	@Test
	public void prepareGivesUpAfterAMinuteWithoutAClearSignal() throws Exception {
		PracticeMeasurePrepareActivity prepare = Robolectric.buildActivity(PracticeMeasurePrepareActivity.class)
				.setup().get();
		idle(100);
		// No bracelet is connected, so the prepare countdown runs until its timeout dialog appears
		// without starting anything.
		tick(prepare, "mTimerTask", 1000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(prepare.isFinishing());
		assertNull(shadowOf(prepare).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);
		// Declining the dialog closes the prepare screen.
		assertTrue(prepare.isFinishing());
	}
}
