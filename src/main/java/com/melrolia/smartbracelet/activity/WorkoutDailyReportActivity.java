/*
 * Shows one day's stored activity summary, picked by the "time" string passed in the launching
 * intent. onCreate binds the views, reads the unit preference and calls loadDailySummary. That
 * method queries the daily-summary content provider for the row whose time equals mTime and copies
 * its columns into a DailySummaryInfo. fillData then sends those values to the four circle views
 * and formats them into the text labels. The format helpers replace any non-positive value with
 * the "none" string, and the share button screenshots mShareLayout only when a time is present.
 */
package com.melrolia.smartbracelet.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.dailysummary.DailySummaryInfo;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.workout.BPMCircleView;
import com.melrolia.smartbracelet.workout.MoodCircleView;
import com.melrolia.smartbracelet.workout.SleepRecordCircleView;
import com.melrolia.smartbracelet.workout.SportRecordCircleView;
import com.jallania.WMe2.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Report screen for a single day. mLeft and mRight are inherited from CustomActionBarActivity, and
 * click handling reaches onClick through the base class.
 */
public class WorkoutDailyReportActivity extends CustomActionBarActivity {

    LinearLayout mContentLayout;

    View mShareLayout;

    TextView mSportStepsView;
    TextView mSportDistanceView;
    TextView mSportTimeView;
    TextView mSportCaloriesView;

    TextView mSleepInbedTimesView;
    TextView mSleepAwakeTimesView;

    TextView mMeasureAnsAgeView;
    TextView mMeasureAnsAgilityView;
    TextView mMeasureBPMView;
    TextView mMeasureBPView;

    TextView mWorkoutDurationView;
    TextView mWorkoutBPMView;
    TextView mWorkoutCaloriesView;

    SportRecordCircleView mSportRecordCircleView;
    SleepRecordCircleView mSleepRecordCircleView;
    MoodCircleView mMoodCircleView;
    BPMCircleView mBPMCircleView;

    TextView mShareStepsView;
    TextView mShareSleepView;
    TextView mShareAnsView;
    TextView mShareWorkoutDurationView;
    TextView mShareDateView;

    TextView mDateView;

    /**
     * Day key from the intent. It serves both as the exact-match query argument and as epoch
     * milliseconds for getRecordTime and getTitleDateStr, so it must be a numeric string when it
     * is not empty.
     */
    String mTime;

    /**
     * Distance unit preference. It stays "units_mu" (metric in formatDistances) until onCreate
     * reads the stored value.
     */
    private String mUnitType = "units_mu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_daily_report);
        mLeft.setVisibility(View.VISIBLE);
        mLeft.setImageResource(R.drawable.ic_menu_back);
        mRight.setVisibility(View.GONE);
        // This may be null if the extra is missing. fillData and onClick check it with
        // TextUtils.isEmpty before using it as a date or for sharing.
        mTime = getIntent().getStringExtra("time");
        mContentLayout = (LinearLayout) findViewById(R.id.content);

        mShareLayout = findViewById(R.id.share_layout);

        mSportStepsView = (TextView) findViewById(R.id.sport_steps);
        mSportDistanceView = (TextView) findViewById(R.id.sport_distance);
        mSportTimeView = (TextView) findViewById(R.id.sport_time);
        mSportCaloriesView = (TextView) findViewById(R.id.sport_calories);

        mSleepInbedTimesView = (TextView) findViewById(R.id.sleep_inbed_time);
        mSleepAwakeTimesView = (TextView) findViewById(R.id.sleep_awake_times);

        mMeasureAnsAgeView = (TextView) findViewById(R.id.measure_ans_age);
        mMeasureAnsAgilityView = (TextView) findViewById(R.id.measure_ans_agility);
        mMeasureBPMView = (TextView) findViewById(R.id.measure_bpm);
        mMeasureBPView = (TextView) findViewById(R.id.measure_bp);

        mWorkoutDurationView = (TextView) findViewById(R.id.workout_duraion);
        mWorkoutBPMView = (TextView) findViewById(R.id.workout_bpm);
        mWorkoutCaloriesView = (TextView) findViewById(R.id.workout_calories);

        mSportRecordCircleView = (SportRecordCircleView) findViewById(R.id.sport_circle);
        mSleepRecordCircleView = (SleepRecordCircleView) findViewById(R.id.sleep_circle);
        mMoodCircleView = (MoodCircleView) findViewById(R.id.mood_circle);
        mBPMCircleView = (BPMCircleView) findViewById(R.id.bpm_circle);

        mShareStepsView = (TextView) findViewById(R.id.share_steps_values);
        mShareSleepView = (TextView) findViewById(R.id.share_sleep_values);
        mShareAnsView = (TextView) findViewById(R.id.share_ans_values);
        mShareWorkoutDurationView = (TextView) findViewById(R.id.share_bpm_duration_values);
        mShareDateView = (TextView) findViewById(R.id.timestamp_label);

        mDateView = (TextView) findViewById(R.id.item_date_label);

        // Each circle view is told to show its goal-reached state before any data arrives from
        // loadDailySummary.
        mSportRecordCircleView.setShowReachedEnable(true);
        mSleepRecordCircleView.setShowReachedEnable(true);
        mMoodCircleView.setShowReachedEnable(true);
        mBPMCircleView.setShowReachedEnable(true);
        // This has to run before loadDailySummary, because fillData calls formatDistances, which
        // reads mUnitType to choose between metres/kilometres and miles.
        mUnitType = Utility.getSharedPreferenceValue(this,
                "key_units",
                "units_mu");
        loadDailySummary();
    }

    public void loadDailySummary() {
        ContentResolver resolver = getContentResolver();
        String selection = "time=? ";
        // The selection matches the stored time string exactly, so the intent must pass the same
        // text that was written to the table.
        String selectionArgs[] = { mTime };
        Cursor cursor = resolver.query(BraceletInfo.DailySummary.CONTENT_URI,
                DailySummaryInfo.PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            // Only the first matching row is used. If there is none, fillData is never called and
            // every view keeps its layout default.
            if (cursor.moveToNext()) {
                DailySummaryInfo sdInfo = new DailySummaryInfo();
                // Each PROJECTION index is tied to one DailySummaryInfo field here by position.
                // Reordering or inserting entries in PROJECTION silently moves values into the
                // wrong fields.
                sdInfo.time = cursor.getString(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[0]));
                sdInfo.step = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[1]));
                sdInfo.distance = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[2]));
                sdInfo.activityTime = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[3]));
                sdInfo.pedoCalorie = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[4]));
                sdInfo.stepGoalAchievement = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[5]));
                sdInfo.inbadTime = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[6]));
                sdInfo.deepSleep = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[7]));
                sdInfo.lightSleep = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[8]));
                sdInfo.awakeTimes = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[9]));
                sdInfo.sleepEffecienty = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[10]));
                sdInfo.sleepGoalAchievement = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[11]));
                sdInfo.agility1 = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[12]));
                sdInfo.agility2 = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[13]));
                sdInfo.ansAge = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[14]));
                sdInfo.bpm = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[15]));
                sdInfo.measureTimes = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[16]));
                sdInfo.workoutDuration = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[17]));
                sdInfo.workoutDistance = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[18]));
                sdInfo.workCalorie = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[19]));
                sdInfo.workoutBPM = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[20]));
                sdInfo.workoutActivityType = cursor.getString(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[21]));
                // LF and HF are read as floats because fillData divides them to get the agility
                // ratio.
                sdInfo.nameLF = cursor.getFloat(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[22]));
                sdInfo.nameHF = cursor.getFloat(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[23]));
                sdInfo.isUploaded = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[24]));
                sdInfo.tps = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[25]));
                sdInfo.tpd = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[26]));
                sdInfo.moveCount = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[27]));
                sdInfo.coachingBpm = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[28]));
                sdInfo.coachingLevel = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[29]));
                sdInfo.coachingCycle = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[30]));
                sdInfo.coachingHit = cursor.getInt(cursor
                        .getColumnIndex(DailySummaryInfo.PROJECTION[31]));
                fillData(sdInfo);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    }

    public void fillData(DailySummaryInfo info) {
        mSportRecordCircleView.setSteps(info.step);
        // A stored step goal of 0 means the day has no goal of its own. The "walk" preference is
        // used instead, with 1000 as its default.
        if (info.stepGoalAchievement == 0) {
            mSportRecordCircleView.setGoalSteps(Utility.getSharedPreferenceValue(
                    this, "walk", 1000));
        } else {
            mSportRecordCircleView.setGoalSteps(info.stepGoalAchievement);
        }
        mSleepRecordCircleView.setTotalSleepMinutes(info.inbadTime);
        // Same fallback as for steps: a stored sleep goal of 0 takes the "sleep" preference,
        // default 1.
        if (info.sleepGoalAchievement == 0) {
            mSleepRecordCircleView.setGoalSleepMinutes(Utility.getSharedPreferenceValue(
                    this, "sleep", 1));
        } else {
            mSleepRecordCircleView.setGoalSleepMinutes(info.sleepGoalAchievement);
        }
        mMoodCircleView.setMeasureTimes(info.measureTimes);
        mMoodCircleView.setGoalMeasureTimes(Utility.getSharedPreferenceValue(
                this, "measure", 1));
        // The guard keeps float division by zero out of the agility ratio, which would otherwise
        // yield Infinity or NaN instead of an exception. Example: LF 3.0 and HF 1.5 give 1.5 / 3.0
        // reversed, i.e. 3.0 / 1.5 = 2.0.
        if (info.nameHF != 0) {
            mMoodCircleView.setAgility(info.nameLF / info.nameHF);
        } else {
            mMoodCircleView.setAgility(0);
        }
        mMoodCircleView.setAnsAge(info.ansAge);
        mBPMCircleView.setWorkoutDuration(info.workoutDuration);
        mBPMCircleView.setWorkoutBPM(info.workoutBPM);
        mBPMCircleView.setGoalWorkout(Utility.getSharedPreferenceValue(this,
                "workout", 1));
        mBPMCircleView.setActivityType(info.workoutActivityType);
        mBPMCircleView.setCoachingBpm(info.coachingBpm);
        mBPMCircleView.setCoachingLevel(info.coachingLevel);
        mBPMCircleView.setCoachingCycle(info.coachingCycle);
        mBPMCircleView.setCoachingHits(info.coachingHit);

        mSportStepsView.setText(formatNumberValue(info.step));
        mShareStepsView.setText(formatNumberValue(info.step));
        mSportDistanceView.setText(formatDistances(info.distance));
        mSportTimeView.setText(formatTimes(info.activityTime));
        mSportCaloriesView.setText(formatCalories(info.pedoCalorie));

        mSleepInbedTimesView.setText(formatTimes(info.inbadTime));
        mShareSleepView.setText(formatTimes(info.inbadTime));
        // The awake-times label shows moveCount, not awakeTimes.
        mSleepAwakeTimesView.setText(formatNumberValue(info.moveCount));

        mMeasureAnsAgeView.setText(formatNumberValue(info.ansAge));
        mShareAnsView.setText(formatNumberValue(info.ansAge));
        mMeasureAnsAgilityView.setText(formatNumberValue(info.getAnsAgility()));
        mMeasureBPMView.setText(formatNumberValue(info.bpm));
        // Both stored pressure values are halved before display, and each half is rounded
        // separately. Example: tps 240 and tpd 160 give "120/80". If either value is 0, its side
        // shows the "none" string.
        mMeasureBPView.setText(formatNumberIntValue(info.tps / 2F) + "/"
                + formatNumberIntValue(info.tpd / 2F));

        // workoutDuration is split as seconds. Example: 3725 gives 1 hour, 3725 % 3600 = 125 and
        // 125 / 60 = 2 minutes, 3725 % 60 = 5 seconds, shown as "01:02:05".
        long hours = info.workoutDuration / 3600;
        long minutes = (info.workoutDuration % 3600) / 60;
        long seconds = info.workoutDuration % 60;
        mWorkoutDurationView.setText(timeToString(hours) + ":"
                + timeToString(minutes) + ":" + timeToString(seconds));
        mShareWorkoutDurationView.setText(timeToString(hours) + ":"
                + timeToString(minutes) + ":" + timeToString(seconds));
        mWorkoutBPMView.setText(formatNumberValue(info.workoutBPM));
        mWorkoutCaloriesView.setText(formatCalories(info.workCalorie));

        // Dates are set only when mTime is non-empty, because both helpers parse it with
        // Long.parseLong.
        if (!TextUtils.isEmpty(mTime)) {
            mShareDateView.setText(getRecordTime(mTime));
            mDateView.setText(getTitleDateStr(mTime));
        }
    }

    /**
     * Builds a share-card date from two locale-aware patterns, month name with day and full
     * weekday, joined by ", ". The result looks like "March 5, Tuesday" in an English locale. A
     * non-numeric time throws NumberFormatException.
     */
    public String getRecordTime(String time) {
        Date date = new Date(Long.parseLong(time));

        String mDateFormat1 = DateFormat.getBestDateTimePattern(
                Locale.getDefault(), "MMMMd");
        String mDateFormat2 = DateFormat.getBestDateTimePattern(
                Locale.getDefault(), "EEEE");

        return new StringBuilder(DateFormat.format(mDateFormat1, date)
                .toString())
                .append(", ").append(DateFormat.format(mDateFormat2, date))
                .toString();
    }

    /**
     * The title date always uses the fixed yyyy-MM-dd layout, formatted in the device's default
     * time zone.
     */
    public String getTitleDateStr(String time) {
        Date date = new Date(Long.parseLong(time));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        return sdf.format(date);
    }

    /**
     * Pads a single digit with a leading zero so duration parts are two characters wide. Example:
     * 7 becomes "07" and 12 stays "12". Values of 100 or more are not truncated, and negative
     * values are not padded.
     */
    private String timeToString(long time) {
        String string = String.valueOf(time);
        if (time < 10) {
            string = new StringBuilder("0").append(string).toString();
        }
        return string;
    }

    /**
     * The input is minutes. Zero or negative gives the "none" string, and under 60 uses the
     * minutes-only resource. Example: 45 gives the 45-minute string, while 135 gives hours 2 and
     * minutes 15 through the hours-and-minutes resource.
     */
    public String formatTimes(int minutes) {
        String timeString = getString(R.string.value_none);
        if (minutes > 0) {
            if (minutes < 60) {
                timeString = getString(R.string.value_time_miutes, minutes);
            } else {
                int hours = minutes / 60;
                minutes = minutes % 60;
                timeString = getString(R.string.value_time_hm, hours, minutes);
            }
        }
        return timeString;
    }

    /**
     * The input is metres. Under metric units, values below 1000 are shown as metres and larger
     * ones as kilometres. Example: 2500 becomes 2.5 km, formatted by Utility.formatString2. Under
     * any other unit setting, every positive distance, even a short one, is converted to miles
     * from kilometres.
     */
    public String formatDistances(int distance) {
        String distanceStr = getString(R.string.value_none);
        if (distance > 0) {
            if ("units_mu".equals(mUnitType)) {
                if (distance < 1000) {
                    distanceStr = getString(R.string.value_distance_m, distance);
                } else {
                    String decimal = Utility.formatString2(distance / 1000f);
                    distanceStr = getString(R.string.value_distance_km, decimal);
                }
            } else {
                String decimal = Utility.formatString2(Utility
                        .KiloMeter2Miles(distance / 1000f));
                distanceStr = getString(R.string.value_distance_mile, decimal);
            }
        }
        return distanceStr;
    }

    /**
     * Positive calories are shown with the kcal resource; zero or negative gives the "none"
     * string.
     */
    public String formatCalories(int calories) {
        String pedoCaloriesString = getString(R.string.value_none);
        if (calories > 0) {
            pedoCaloriesString = getString(R.string.value_calories_kcal,
                    calories);
        }
        return pedoCaloriesString;
    }

    /**
     * Integer labels: only positive values are printed, so a real zero reading also shows as
     * "none".
     */
    public String formatNumberValue(int value) {
        String valueStr = getString(R.string.value_none);
        if (value > 0) {
            valueStr = String.valueOf(value);
        }
        return valueStr;
    }

    /**
     * Float overload with one decimal place. Locale.US keeps a dot as the decimal separator in
     * every locale. Example: 2.345 gives "2.3", and 0 gives "none".
     */
    public String formatNumberValue(float value) {
        String valueStr = getString(R.string.value_none);
        if (value > 0) {
            valueStr = String.format(Locale.US, "%.1f", value);
        }
        return valueStr;
    }

    /**
     * Rounds a positive float to a whole number with DecimalFormat's default half-even rounding.
     * Example: 120.4 gives "120" and 120.5 also gives "120".
     */
    public String formatNumberIntValue(float value) {
        String valueStr = getString(R.string.value_none);
        if (value > 0) {
            DecimalFormat df = new DecimalFormat("0");
            valueStr = df.format(value);
        }
        return valueStr;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; only the share button is handled here.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.share:
            // Sharing is skipped when there is no day key, since the screen then has no loaded
            // data or date to capture.
            if (!TextUtils.isEmpty(mTime)) {
                Utility.shareViewScreenShot(this, mShareLayout);
            }
            break;
        default:
            break;
        }
    }
}
