package com.melrolia.smartbracelet.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void unitConversions() {
        assertEquals(6.21371f, Utility.KiloMeter2Miles(10f), 0.0001f);
        // 1.5 px a dp, rounded to the nearest pixel
        assertEquals(15, Utility.dip2px(mContext, 10));
        assertEquals(5, Utility.dip2px(mContext, 3));
    }

    @Test
    public void decimalsKeepADotThatParsesBack() {
        Locale.setDefault(Locale.GERMANY);
        assertEquals("42.8", Utility.formatString1(42.75f));
        assertEquals("1.50", Utility.formatString2(1.5f));
    }

    @Test
    public void dayStartsAtLocalMidnight() throws Exception {
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 17:42:10").getTime();
        long start = Utility.getDateStartMillis(time);
        assertEquals("2024-03-05 00:00:00", Utility.getDisplayDate(start, "yyyy-MM-dd HH:mm:ss"));
        assertEquals(start, Utility.dateToMillisecond(new Date(time)));
        assertEquals(Utility.getDateStartMillis(System.currentTimeMillis()),
                Utility.getTodayStartMillils());
    }

    @Test
    public void ageCountsWholeYearsFromTheBirthday() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        assertEquals(30, Utility.getAge(format.format(birthday.getTime())));
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, Utility.getAge(format.format(birthday.getTime())));
        assertEquals(0, Utility.getAge(null));
        assertEquals(0, Utility.getAge("unknown"));
    }

    @Test
    public void wrappersAndGetSharedPreferencesShareOneFile() {
        Utility.setSharedPreferenceValue(mContext, "BLE_NAME", "W2-1234");
        assertEquals("W2-1234", Utility.getSharedPreferences(mContext).getString("BLE_NAME", "W2"));
    }
}
