/*
 * Runs the quick measurement with the bracelet connected through MeasureTesting's helpers. The
 * measure fragment's timer is driven until the screen finishes. The result screen is then built
 * from the intent the measure screen started, and the heart rate it shows must match the
 * default_bpm preference, which is expected near 75.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.util.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The quick heart-rate measurement, its result kept as the resting heart rate. */
public class SimpleMeasureTest extends MeasureTesting {
	@Test
	public void heartRateIsMeasuredAndKept() throws Exception {
		connectBracelet();
		SimpleMeasureActivity simple = Robolectric.buildActivity(SimpleMeasureActivity.class,
				new Intent(mApp, SimpleMeasureActivity.class)).setup().get();
		idle(100);
		Fragment fragment = simple.getFragmentManager().findFragmentByTag("SimpleMeasureFragment");
		// Drives the fragment's mTimerTask until the measure activity is finishing; the remaining
		// time must then read 00:00.
		tick(fragment, "mTimerTask", 100, simple::isFinishing);
		assertEquals("00:00", text(simple, R.id.remain_time));
		SimpleMeasureResultActivity result = Robolectric.buildActivity(SimpleMeasureResultActivity.class,
				next(simple, SimpleMeasureResultActivity.class)).setup().get();
		waitFor(() -> !text(result, R.id.simple_measure_result_bpm).isEmpty());

		// A delta of 2 allows for the computed rate around 75, while the shown text must equal the
		// stored value exactly.
		assertEquals(75, Utility.getSharedPreferenceValue(mApp, "default_bpm", 0), 2);
		assertEquals(String.valueOf(Utility.getSharedPreferenceValue(mApp, "default_bpm", 0)),
				text(result, R.id.simple_measure_result_bpm));
		assertEquals(mApp.getString(R.string.simple_measure_result_good), text(result, R.id.measure_result));
		result.findViewById(R.id.continue_button).performClick();
		assertTrue(result.isFinishing());
	}
}
