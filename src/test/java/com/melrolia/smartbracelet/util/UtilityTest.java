/*
 * Checks Utility's helpers under Robolectric: unit and density conversions, decimal formatting,
 * day boundaries, age, shared preferences, and the event table used for reminders. Event tests
 * insert rows into BraceletInfo.Event through the content resolver with insertEvent and read them
 * back through Utility's queries. The default locale is saved when the instance is created and
 * restored after each test, because one test switches it to German.
 */
package com.melrolia.smartbracelet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.melrolia.smartbracelet.provider.BraceletInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Captured before any test changes it, so restoreLocale can put it back.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void unitConversions() {
        // 10 km at about 0.621371 miles per km is 6.21371 miles.
        assertEquals(6.21371f, Utility.KiloMeter2Miles(10f), 0.0001f);
        // 1.5 px a dp, rounded to the nearest pixel
        assertEquals(15, Utility.dip2px(mContext, 10));
        // 3 dp gives 4.5 px, which rounds up to 5.
        assertEquals(5, Utility.dip2px(mContext, 3));
    }

    @Test
    public void decimalsKeepADotThatParsesBack() {
        // The German locale uses a comma for decimals, so these dotted results show the formatters
        // ignore the default locale. 42.75 rounds to one place as 42.8, and 1.5 is padded to two
        // places as 1.50.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("42.8", Utility.formatString1(42.75f));
        assertEquals("1.50", Utility.formatString2(1.5f));
    }

    @Test
    public void dayStartsAtLocalMidnight() throws Exception {
        // Parsed in the default time zone, so the day start is checked as local midnight.
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 17:42:10").getTime();
        long start = Utility.getDateStartMillis(time);
        assertEquals("2024-03-05 00:00:00", Utility.getDisplayDate(start, "yyyy-MM-dd HH:mm:ss"));
        assertEquals(start, Utility.dateToMillisecond(new Date(time)));
        // getTodayStartMillils must agree with getDateStartMillis applied to the current time.
        assertEquals(Utility.getDateStartMillis(System.currentTimeMillis()),
                Utility.getTodayStartMillils());
    }

    @Test
    public void ageCountsWholeYearsFromTheBirthday() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Calendar birthday = Calendar.getInstance();
        // A birthday thirty years ago today gives 30. One day later it has not yet come round this
        // year, giving 29. Null or unparsable text yields 0.
        birthday.add(Calendar.YEAR, -30);
        assertEquals(30, Utility.getAge(format.format(birthday.getTime())));
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, Utility.getAge(format.format(birthday.getTime())));
        assertEquals(0, Utility.getAge(null));
        assertEquals(0, Utility.getAge("unknown"));
    }

    @Test
    public void wrappersAndGetSharedPreferencesShareOneFile() {
        // The wrapper writes to the same file getSharedPreferences returns, so the default W2 is
        // not used.
        Utility.setSharedPreferenceValue(mContext, "BLE_NAME", "W2-1234");
        assertEquals("W2-1234", Utility.getSharedPreferences(mContext).getString("BLE_NAME", "W2"));
    }

    /**
     * Inserts one event row. The type column holds the id string that getEventType maps the name
     * to, and isDeleted marks rows the user removed.
     */
    private void insertEvent(String typeName, long time, int isDeleted) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("type", Utility.getEventType(mContext, typeName));
        values.put("isDeleted", isDeleted);
        mContext.getContentResolver().insert(BraceletInfo.Event.CONTENT_URI, values);
    }

    @Test
    public void eventTypesAreLookedUpInBothDirections() {
        // Names map to id strings and ids map back to names; only the goal events count as goals.
        assertEquals("3", Utility.getEventType(mContext, "BatteryLowEvent"));
        assertEquals("SleepGoalReachedEvent", Utility.getEventTypeName(mContext, 2));
        assertTrue(Utility.isGoalEvent("WorkoutGoalReachedEvent"));
        assertFalse(Utility.isGoalEvent("BatteryLowEvent"));
    }

    @Test
    public void onlyTodaysEventsCountAndDeleteReturnsTheirNumber() {
        Uri uri = BraceletInfo.Event.CONTENT_URI;
        // One millisecond before today's start falls on the previous day, so it does not count as
        // today.
        insertEvent("StepGoalReachedEvent", Utility.getTodayStartMillils() - 1, 0);
        assertFalse(Utility.isTodayEventExists(mContext, uri, "StepGoalReachedEvent"));
        Utility.saveEventInfo(mContext, "BatteryLowEvent", 15, 20);
        assertTrue(Utility.isTodayEventExists(mContext, uri, "BatteryLowEvent"));

        // a user-deleted event still exists for the day, so it is not written again
        Utility.saveDeleteEventInfo(mContext, "BatteryLowEvent");
        assertEquals(1, Utility.getDeleteEventInfo(mContext, "BatteryLowEvent"));
        assertTrue(Utility.isTodayEventExists(mContext, uri, "BatteryLowEvent"));

        // deleteEventInfo returns the number of rows it deleted: none for the step goal, which is
        // dated the previous day, and one for the battery event.
        assertEquals(0, Utility.deleteEventInfo(mContext, "StepGoalReachedEvent"));
        assertEquals(1, Utility.deleteEventInfo(mContext, "BatteryLowEvent"));
        assertFalse(Utility.isTodayEventExists(mContext, uri, "BatteryLowEvent"));
    }

    @Test
    public void todayEventListFollowsTheReminderSwitches() {
        // Four events one millisecond apart; the sleep goal one is marked deleted and is absent
        // from every list, and the lists keep insertion time order.
        long now = System.currentTimeMillis();
        insertEvent("BatteryLowEvent", now, 0);
        insertEvent("StepGoalReachedEvent", now + 1, 0);
        insertEvent("Notification10000StepsEvent", now + 2, 0);
        insertEvent("SleepGoalReachedEvent", now + 3, 1);
        Uri uri = BraceletInfo.Event.CONTENT_URI;
        assertEquals(Arrays.asList("BatteryLowEvent", "StepGoalReachedEvent",
                "Notification10000StepsEvent"), Utility.getTodayEventList(mContext, uri, null));
        // Each non-null third argument yields a different subset. BatteryLowEvent keeps the
        // battery event and drops the step goal, StepGoalReachedEvent does the reverse, and
        // event_notification keeps only the 10000-steps notification, which appears in every list.
        assertEquals(Arrays.asList("BatteryLowEvent", "Notification10000StepsEvent"),
                Utility.getTodayEventList(mContext, uri, "BatteryLowEvent"));
        assertEquals(Arrays.asList("StepGoalReachedEvent", "Notification10000StepsEvent"),
                Utility.getTodayEventList(mContext, uri, "StepGoalReachedEvent"));
        assertEquals(Arrays.asList("Notification10000StepsEvent"),
                Utility.getTodayEventList(mContext, uri, "event_notification"));
    }
}
