/*
 * Runs the notification service the way its scheduled alarm would and checks that three days in a
 * row at or over the step goal raise notification 3 and log one event. runAlarm shifts the default
 * time zone so local time is noon, schedules the service through the util class, pulls the intent
 * from the next scheduled alarm and handles it directly.
 */
package com.melrolia.smartbracelet.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/** The half-hourly notification check, run at noon local time. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction and restored after each test, since runAlarm changes the JVM-wide
     * default zone.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    private void day(long time, int step) {
        ContentValues v = new ContentValues();
        v.put("time", String.valueOf(time));
        v.put("step", step);
        v.put("stepGoalAchievement", 5000);
        mApp.getContentResolver().insert(BraceletInfo.DailySummary.CONTENT_URI, v);
    }

    /** Runs the service the way its alarm does, in a zone where it is now 12:xx. */
    private void runAlarm() {
        // The UTC hour of now; the offset 12 − hour makes local time 12:xx, e.g. at 09:xx UTC
        // "GMT+03:00", at 20:xx UTC "GMT-08:00".
        long hour = System.currentTimeMillis() / 3600000 % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
        NotificationUtil.startNotificationService(mApp);
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        Intent intent = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildIntentService(NotificationService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void stepGoalStreakOfThreeDaysIsNotifiedAndLoggedAsEvent() {
        // With no summary rows yet, this first run must not raise notification 3.
        runAlarm();
        long today = Utility.getTodayStartMillils();
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(3));
        // Each time is one second into its local day: today, yesterday and the day before, with
        // the middle day exactly at the 5000 goal.
        day(today + 1000, 6000);
        day(today - DAY + 1000, 5000);
        day(today - 2 * DAY + 1000, 8000);
        // Clears the service's saved preferences so the second run starts from no stored state.
        mApp.getSharedPreferences(NotificationService.PREFERENCE_NAME, 0).edit().clear().commit();
        runAlarm();
        assertNotNull(shadowOf(nm).getNotification(3));
        assertNull(shadowOf(nm).getNotification(2));
        Cursor c = mApp.getContentResolver().query(BraceletInfo.Event.CONTENT_URI, null, "type = ?",
                new String[] {Utility.getEventType(mApp, "NotificationNontinue3DaysEvent")}, null);
        // Exactly one event of the three-day type is logged.
        assertEquals(1, c.getCount());
        c.close();
    }
}
