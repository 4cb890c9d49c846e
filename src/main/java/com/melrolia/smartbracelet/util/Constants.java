package com.melrolia.smartbracelet.util;

import android.os.Environment;

import java.io.File;

public class Constants {
    /** The app's folder on external storage, ending with its separator. */
    public static final String APP_SDCARD_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + ".com.jallania.WMe2" + File.separator;

    /**
     * Breathing practice levels: 1 to 5 are preset, then the custom level ("cus", which the
     * coaching result names in words) and the high level.
     */
    public static final String[] PRACTICE_LEVEL_NAME = {"1", "2", "3", "4", "5", "cus", "7"};
    /** Inhale, hold and exhale seconds of the preset levels. */
    public static final int[][] PRACTICE_ACTION_DURATION = {
            {1, 0, 2}, {2, 0, 4}, {2, 1, 6}, {3, 1, 8}, {4, 1, 10}};
    /** Minutes of a preset level's 20 cycles. */
    public static final int[] PRACTICE_ACTION_TOTAL_DURATION = {1, 2, 3, 4, 5};

    /** Preference keys of the alarm's and the idle alert's repeat days, one per week day button. */
    public static final String[] mAlarmWeekButtonTag = {"alarm_week_0", "alarm_week_1",
            "alarm_week_2", "alarm_week_3", "alarm_week_4", "alarm_week_5", "alarm_week_6"};
    public static final String[] mAlertWeekButtonTag = {"alert_week_0", "alert_week_1",
            "alert_week_2", "alert_week_3", "alert_week_4", "alert_week_5", "alert_week_6"};

    /** Checked state of those buttons while a setting screen is open. */
    public static Boolean[] mAlarmWeekButtonCheckedState = {false, false, false, false, false,
            false, false};
    public static Boolean[] mAlertWeekButtonCheckedState = {false, false, false, false, false,
            false, false};
}
