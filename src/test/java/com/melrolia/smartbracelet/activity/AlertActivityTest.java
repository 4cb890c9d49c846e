/*
 * Drives AlertActivity with BLEService connected. Turning on the switch, picking an interval and
 * picking days each write a set-alert frame to the bracelet, and the switch state survives a pause
 * and resume. In the frame, byte 1 carries on or off, byte 2 the interval in minutes, and byte 8
 * the chosen days as bits. Each idle(1) lets the main looper deliver the write before the last
 * frame is read.
 */
package com.melrolia.smartbracelet.activity;

import static com.melrolia.smartbracelet.activity.BraceletTesting.idle;
import static com.melrolia.smartbracelet.activity.BraceletTesting.lastCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The idle alert: switched on, its interval and days set, each sent to the bracelet. */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
	@Test
	public void idleAlertIsSetAndSentToTheBracelet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BraceletTesting.connect();
		ActivityController<AlertActivity> controller = Robolectric.buildActivity(AlertActivity.class).setup();
		AlertActivity alert = controller.get();
		idle(1);

		((Switch) alert.findViewById(R.id.alert_switch)).setChecked(true);
		idle(1);
		byte[] sent = lastCommand();
		assertEquals(BLEService.CMD_SET_ALERT, sent[0]);
		assertEquals(1, sent[1]);
		// Before any interval is picked, byte 2 already holds 5.
		assertEquals(5, sent[2]);
		// After pause and resume, the switch must still be on, and the latest frame must still say
		// on.
		controller.pause().resume();
		idle(1);
		assertTrue(((Switch) alert.findViewById(R.id.alert_switch)).isChecked());
		assertEquals(1, lastCommand()[1]);

		alert.findViewById(R.id.inactive_time).performClick();
		NumberPicker hours = (NumberPicker) alert.findViewById(R.id.hourpicker);
		NumberPicker minutes = (NumberPicker) alert.findViewById(R.id.minutepicker);
		hours.setValue(1);
		// NumberPicker.setValue does not call the change listener, so the test calls it itself
		// with the old and new values.
		shadowOf(hours).getOnValueChangeListener().onValueChange(hours, 0, 1);
		// Minute value 6 comes out as 30 minutes, both in the stored "1 h 30 min" text and in byte
		// 2: 60 + 30 = 90.
		minutes.setValue(6);
		shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 1, 6);
		alert.findViewById(R.id.inactive_done).performClick();
		idle(1);
		assertEquals("1 h 30 min", Utility.getSharedPreferenceValue(app, "menu_alert_time", ""));
		assertEquals(90, lastCommand()[2]);

		alert.findViewById(R.id.week_select).performClick();
		((ToggleButton) ((android.view.ViewGroup) alert.findViewById(R.id.weekGroupOne)).getChildAt(0)).setChecked(true);
		((ToggleButton) ((android.view.ViewGroup) alert.findViewById(R.id.weekGroupTwo)).getChildAt(2)).setChecked(true);
		alert.findViewById(R.id.week_done).performClick();
		idle(1);
		assertEquals("Mon,Sun", ((TextView) alert.findViewById(R.id.show_week)).getText().toString());
		// Mon is bit 0 and Sun is bit 6, so the mask is 1 | 64 = 65.
		assertEquals(1 | 1 << 6, lastCommand()[8]);
	}
}
