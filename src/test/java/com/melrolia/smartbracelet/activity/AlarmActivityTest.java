/*
 * Walks one alarm through AlarmActivity and AlarmSetActivity under Robolectric, with BLEService
 * connected through BraceletTesting. The add button opens the editor, and the saved 07:30 alarm
 * then shows in the list. Its switch writes set-alarm frames to the bracelet, and delete clears
 * the stored alarm from shared preferences. The list activity is paused while the editor is built
 * and resumed after the editor finishes, as the system would order it. Each idle(1) lets the main
 * looper run queued work before anything is checked.
 */
package com.melrolia.smartbracelet.activity;

import static com.melrolia.smartbracelet.activity.BraceletTesting.idle;
import static com.melrolia.smartbracelet.activity.BraceletTesting.lastCommand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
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

/** The alarm: added through its editor, listed, switched on and off on the bracelet, deleted. */
@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void alarmIsAddedListedSwitchedAndDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BraceletTesting.connect();
		ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class).setup();
		AlarmActivity alarm = controller.get();
		idle(1);
		alarm.findViewById(R.id.add_alarm).performClick();
		// The intent the add button started is used to build the editor, so any extras it carries
		// reach AlarmSetActivity.
		Intent toSet = shadowOf(alarm).getNextStartedActivity();
		assertEquals(AlarmSetActivity.class.getName(), toSet.getComponent().getClassName());
		controller.pause();
		AlarmSetActivity set = Robolectric.buildActivity(AlarmSetActivity.class, toSet).setup().get();
		TimePicker picker = (TimePicker) set.findViewById(R.id.time_picker);
		// Hour 7 on the picker comes back in the row as "07" with "AM".
		picker.setHour(7);
		picker.setMinute(30);
		((ToggleButton) ((ViewGroup) set.findViewById(R.id.weekGroupOne)).getChildAt(0)).setChecked(true);
		set.findViewById(R.id.right).performClick();
		assertTrue(set.isFinishing());
		controller.resume();
		idle(1);

		ListView list = (ListView) alarm.findViewById(R.id.alarm_list);
		// populateItems lays out the adapter's rows, so getChildAt(0) returns the new alarm's row
		// rather than null.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("07", text(row, R.id.alarm_hour));
		assertEquals("30", text(row, R.id.alarm_minute));
		assertEquals("AM", text(row, R.id.alarm_period));
		assertEquals("Mon", text(row, R.id.alarm_week_selete));
		assertTrue(row.findViewById(R.id.alarm_week_selete).getHeight() > 0);
		Switch on = (Switch) row.findViewById(R.id.alarm_switch);
		on.setChecked(true);
		idle(1);
		// The frame reads as byte 0 the command, byte 1 the on flag (1), byte 2 the hour (7), byte
		// 3 the minute (30) and byte 4 the day value (1 with only the first day chosen).
		assertEquals(BLEService.CMD_SET_ALARM, lastCommand()[0]);
		assertEquals(1, lastCommand()[1]);
		assertEquals(7, lastCommand()[2]);
		assertEquals(30, lastCommand()[3]);
		assertEquals(1, lastCommand()[4]);
		on.setChecked(false);
		idle(1);
		// Switching off writes a new frame whose on byte is 0.
		assertEquals(0, lastCommand()[1]);

		row.findViewById(R.id.delete_btn).performClick();
		idle(1);
		assertNotNull(alarm.findViewById(R.id.add_alarm));
		// After delete, the pending-add flag reads false and the stored hour reads -1 rather than
		// the default of 0 passed here.
		assertFalse(Utility.getSharedPreferenceValue(app, "need_to_add_alarm", true));
		assertEquals(-1, Utility.getSharedPreferenceValue(app, "time_picker_hour", 0));
	}
}
