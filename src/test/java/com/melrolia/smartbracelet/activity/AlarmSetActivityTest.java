/*
 * Checks that AlarmSetActivity's save button stores the picked 19:45 time in shared preferences,
 * along with a flag for each day button and a comma-separated summary of the checked days. It then
 * checks that a new instance shows those choices again, and that saving from it leaves the time
 * unchanged.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.melrolia.smartbracelet.util.Constants;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmSetActivityTest {
    /**
     * Returns the button at the index within one of the two rows of day buttons.
     */
    private static CompoundButton day(AlarmSetActivity a, int group, int index) {
        return (CompoundButton) ((ViewGroup) a.findViewById(group)).getChildAt(index);
    }

    @Test
    public void saveStoresTheTimeTheDaysAndTheirSummary() {
        AlarmSetActivity a = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
        // mAlarmTimePicker is a static field, so the test sets the time on it directly, and the
        // second instance's time is read from the same field.
        AlarmSetActivity.mAlarmTimePicker.setCurrentHour(19);
        AlarmSetActivity.mAlarmTimePicker.setCurrentMinute(45);
        // Button 1 of the first row and button 2 of the second give "Tue,Sun", and Sun's flag is
        // tag index 6.
        day(a, R.id.weekGroupOne, 1).setChecked(true);
        day(a, R.id.weekGroupTwo, 2).setChecked(true);
        a.mRight.performClick();
        assertTrue(a.isFinishing());
        assertTrue(Utility.getSharedPreferenceValue(a, "need_to_add_alarm", false));
        assertEquals(19, Utility.getSharedPreferenceValue(a, "time_picker_hour", -1));
        assertEquals(45, Utility.getSharedPreferenceValue(a, "time_picker_minute", -1));
        assertEquals("Tue,Sun", Utility.getSharedPreferenceValue(a, "alarm_selete_week_string", ""));
        assertTrue(Utility.getSharedPreferenceValue(a, Constants.mAlarmWeekButtonTag[6], false));
        assertFalse(Utility.getSharedPreferenceValue(a, Constants.mAlarmWeekButtonTag[0], true));

        // A fresh instance must restore the checked day and the hour from the values just saved.
        AlarmSetActivity again = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
        assertTrue(day(again, R.id.weekGroupOne, 1).isChecked());
        assertEquals(19, (int) AlarmSetActivity.mAlarmTimePicker.getCurrentHour());
        again.mRight.performClick();
        // Saving again without changes keeps 19 and 45.
        assertEquals(19, Utility.getSharedPreferenceValue(a, "time_picker_hour", -1));
        assertEquals(45, Utility.getSharedPreferenceValue(a, "time_picker_minute", -1));
    }
}
