package com.melrolia.smartbracelet.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melrolia.smartbracelet.activity.PairActivity;
import com.melrolia.smartbracelet.entity.UserProfile;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUserProfile;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.upgrade.UpdateService;
import com.jallania.WMe2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {
    private static final String TAG = "Utility";

    /** The app's own settings file (the partner and notification settings keep their own). */
    private static final String PREFERENCES_NAME = "com.melrolia.smartbracelet_preferences";

    private static final String BATTERY_LOW_EVENT = "BatteryLowEvent";
    /** Events of one type written since today's midnight. */
    private static final String TODAY_TYPE = "time >= ? AND type = ?";

    /** 0 while the current measurement is valid, 1 once it has failed. */
    private static volatile int sMeasureResultStatus = 0;

    // ---- preferences

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getSharedPreferenceValue(Context context, String key, int defValue) {
        return getSharedPreferences(context).getInt(key, defValue);
    }

    public static boolean getSharedPreferenceValue(Context context, String key, boolean defValue) {
        return getSharedPreferences(context).getBoolean(key, defValue);
    }

    public static String getSharedPreferenceValue(Context context, String key, String defValue) {
        return getSharedPreferences(context).getString(key, defValue);
    }

    public static void setSharedPreferenceValue(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setSharedPreferenceValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    // ---- dates and formats

    /** "7" gives "07"; two digits stay as they are. */
    public static String addZeroBeforeString(String value) {
        return value.length() < 2 ? "0" + value : value;
    }

    /** One decimal, with a '.' whatever the locale, so the result parses back as a float. */
    public static String formatString1(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /** Two decimals, as formatString1. */
    public static String formatString2(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    public static String getDisplayDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /** Local midnight at the start of the day that holds millis. */
    public static long getDateStartMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long getTodayStartMillils() {
        return getDateStartMillis(System.currentTimeMillis());
    }

    /** Local midnight at the start of the date's day. */
    public static long dateToMillisecond(Date date) {
        return getDateStartMillis(date.getTime());
    }

    /**
     * Whole years from a "yyyy/MM/dd" birthday to today; 0 when there is no readable birthday. A
     * birthday in the future gives a negative age.
     */
    public static int getAge(String birthday) {
        if (birthday == null) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(new SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(birthday));
        } catch (ParseException e) {
            LogApp.Loge(TAG, "getAge: bad birthday " + birthday);
            return 0;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    // ---- unit conversions

    public static float KiloMeter2Miles(float km) {
        return km * 0.621371f;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    // ---- events (tables Event and EventType)

    /** The EventType id of that name, as a String; null for an unknown name. */
    public static String getEventType(Context context, String typeName) {
        Cursor cursor = context.getContentResolver().query(BraceletInfo.EventType.CONTENT_URI,
                new String[] {"_id"}, "Name = ?", new String[] {typeName}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The name of that EventType id; null for an unknown id. */
    public static String getEventTypeName(Context context, int typeId) {
        Cursor cursor = context.getContentResolver().query(BraceletInfo.EventType.CONTENT_URI,
                new String[] {"Name"}, "_id = ?", new String[] {String.valueOf(typeId)}, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The step, sleep, measure and workout goal events. */
    public static boolean isGoalEvent(String typeName) {
        return typeName != null && typeName.endsWith("GoalReachedEvent");
    }

    private static String[] todayTypeArgs(Context context, String typeName) {
        return new String[] {String.valueOf(getTodayStartMillils()),
                getEventType(context, typeName)};
    }

    /** Whether an event of that type was written today, deleted by the user or not. */
    public static boolean isTodayEventExists(Context context, Uri eventUri, String typeName) {
        Cursor cursor = context.getContentResolver().query(eventUri, new String[] {"_id"},
                TODAY_TYPE, todayTypeArgs(context, typeName), null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Type names of today's unread events (isDeleted 0), one per event. A null filter lists every
     * event. Otherwise the filter names the one kind of reminder that is on: battery
     * (BatteryLowEvent) or goals (a goal event); any other filter lists neither. Notification
     * events are listed in every case.
     */
    public static ArrayList<String> getTodayEventList(Context context, Uri eventUri,
            String filter) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(eventUri, new String[] {"type"},
                "time >= ? AND isDeleted = 0",
                new String[] {String.valueOf(getTodayStartMillils())}, "time ASC");
        try {
            while (cursor.moveToNext()) {
                String name = getEventTypeName(context, cursor.getInt(0));
                if (name == null) {
                    continue;
                }
                boolean shown;
                if (filter == null || name.equals(filter)) {
                    shown = true;
                } else if (isGoalEvent(name)) {
                    shown = isGoalEvent(filter);
                } else {
                    shown = !BATTERY_LOW_EVENT.equals(name);
                }
                if (shown) {
                    list.add(name);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Deletes today's events of that type and returns how many there were. */
    public static int deleteEventInfo(Context context, String typeName) {
        return context.getContentResolver().delete(BraceletInfo.Event.CONTENT_URI, TODAY_TYPE,
                todayTypeArgs(context, typeName));
    }

    /** Marks today's events of that type as deleted by the user (isDeleted 1). */
    public static void saveDeleteEventInfo(Context context, String typeName) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", 1);
        context.getContentResolver().update(BraceletInfo.Event.CONTENT_URI, values, TODAY_TYPE,
                todayTypeArgs(context, typeName));
    }

    /** How many of today's events of that type the user deleted; 0 if none. */
    public static int getDeleteEventInfo(Context context, String typeName) {
        Cursor cursor = context.getContentResolver().query(BraceletInfo.Event.CONTENT_URI,
                new String[] {"_id"}, TODAY_TYPE + " AND isDeleted = 1",
                todayTypeArgs(context, typeName), null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Writes an event of that type now, with its value and the goal it is measured against. */
    public static void saveEventInfo(Context context, String typeName, int value, int goal) {
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());
        values.put("type", getEventType(context, typeName));
        values.put("value", value);
        values.put("goalAchievementValue", goal);
        values.put("isDeleted", 0);
        context.getContentResolver().insert(BraceletInfo.Event.CONTENT_URI, values);
    }

    /** Sets the value and goal of today's events of that type. */
    public static void updateEventInfoNew(Context context, String typeName, int value, int goal) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        values.put("goalAchievementValue", goal);
        context.getContentResolver().update(BraceletInfo.Event.CONTENT_URI, values, TODAY_TYPE,
                todayTypeArgs(context, typeName));
    }

    /** Whole seconds since today's latest event of that type; 0 if there is none. */
    public static int getEventRemindTime(Context context, String typeName) {
        Cursor cursor = context.getContentResolver().query(BraceletInfo.Event.CONTENT_URI,
                new String[] {"time"}, TODAY_TYPE, todayTypeArgs(context, typeName),
                "time DESC");
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return (int) ((System.currentTimeMillis() - cursor.getLong(0)) / 1000L);
        } finally {
            cursor.close();
        }
    }

    // ---- profile (the profile table holds the signed-in user's one row)

    private static String getProfileValue(Context context, String column) {
        Cursor cursor = context.getContentResolver().query(BraceletInfo.Profile.CONTENT_URI,
                new String[] {column}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The profile's name, which is the account's login name; null without a profile. */
    public static String getCurrentProfileName(Context context) {
        return getProfileValue(context, "name");
    }

    public static String getUserName(Context context) {
        return getProfileValue(context, "name");
    }

    public static UserProfile getUserProfile(Context context) {
        return new UserProfile(getProfileValue(context, "name"));
    }

    /** The profile's "yyyy/MM/dd" birthday; null without a profile. */
    public static String getUserBirthday(Context context) {
        return getProfileValue(context, "birthday");
    }

    // ---- account input and network

    /** A user name of 3 to 64 letters, digits, '.', '_' or '-'. */
    public static boolean validateInput(String input) {
        return input != null && input.matches("[A-Za-z0-9._-]{3,64}");
    }

    public static boolean validateEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String makeMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- cloud profile values: "170 cm" or "5 ft 7 in", "65 kg" or "143 lb"

    /** 1 (ft/in and lb) for a height in feet, else 0 (cm and kg). */
    public static int getUnitFromProfile(String height) {
        return height != null && height.contains(KiiCloudUserProfile.UNIT_IU_HEIGHT) ? 1 : 0;
    }

    /** The height in cm, or in total inches for unit 1. */
    public static int getHeightFromProfile(String height, int unit) {
        int[] n = getNumbers(height);
        return unit == 1 ? n[0] * 12 + n[1] : n[0];
    }

    /** The weight in kg, or in lb for unit 1, converted when the text has the other unit. */
    public static int getWeightFromProfile(String weight, int unit) {
        int value = getNumbers(weight)[0];
        boolean inPounds = weight != null && weight.contains(KiiCloudUserProfile.UNIT_IU_WEIGHT);
        if (inPounds != (unit == 1)) {
            return (int) Math.round(inPounds ? value * 0.45359 : value * 2.2046);
        }
        return value;
    }

    private static int[] getNumbers(String text) {
        int[] numbers = new int[2];
        Matcher m = Pattern.compile("\\d+").matcher(text == null ? "" : text);
        for (int i = 0; i < numbers.length && m.find(); i++) {
            numbers[i] = Integer.parseInt(m.group());
        }
        return numbers;
    }

    /** A birthday as "yyyy/MM/dd" (from "yyyy/M/d" or "yyyy-MM-dd"); "1970/01/01" when unreadable. */
    public static String formatBirthdayString(String birthday) {
        String[] parts = birthday == null ? new String[0] : birthday.trim().split("[/.-]");
        try {
            return String.format(Locale.US, "%04d/%02d/%02d", Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return "1970/01/01";
        }
    }

    /** The birthday as shown in TW, CN, JP, KR and HK: "yyyy/MM/dd". */
    public static String getBirthdayShow(String birthday) {
        return formatBirthdayString(birthday);
    }

    /** "yyyy/MM/dd" as shown elsewhere: "MM/dd/yyyy". */
    public static String changeBirthdayFormat(String birthday) {
        return birthday.substring(5) + "/" + birthday.substring(0, 4);
    }

    // ---- status of the current measurement

    public static int getMeasureResultStatus() {
        return sMeasureResultStatus;
    }

    public static boolean isMeasureFailed() {
        return sMeasureResultStatus != 0;
    }

    public static void setMeasureFail() {
        sMeasureResultStatus = 1;
    }

    public static void resetMeasureResultStatus() {
        sMeasureResultStatus = 0;
    }

    // ---- alarm and idle alert

    /**
     * The days the idle alert (type 0) or the alarm (type 1) repeats on, from the day flags:
     * "Mon,Wed", every_day for all seven, no_title for none.
     */
    public static String getDayRepeat(Context context, int type) {
        String[] tags = type == 0 ? Constants.mAlertWeekButtonTag : Constants.mAlarmWeekButtonTag;
        String[] days = context.getResources().getStringArray(R.array.week_button_array);
        StringBuilder repeat = new StringBuilder();
        int count = 0;
        for (int i = 0; i < tags.length; i++) {
            if (getSharedPreferenceValue(context, tags[i], false)) {
                repeat.append(count++ == 0 ? "" : ",").append(days[i]);
            }
        }
        if (count == tags.length) {
            return context.getString(R.string.every_day);
        }
        return count == 0 ? context.getString(R.string.no_title) : repeat.toString();
    }

    /** Whether a measure screen's fragment is still shown; its timer thread stops once not. */
    public static boolean isFragmentLive(Fragment fragment) {
        Activity activity = fragment.getActivity();
        return fragment.isAdded() && activity != null && !activity.isFinishing();
    }

    /** Hits in percent of the cycles, 0 without cycles. */
    public static int getHitRate(int hit, int cycle) {
        return cycle > 0 ? hit * 100 / cycle : 0;
    }

    /**
     * Leaving a measurement that the partner app ("weiwenzhen", see MainActivity) asked for ends
     * that request: the app is on its own again.
     */
    public static void checkWeiWenZhen(Activity activity) {
        SharedPreferences partner = activity.getSharedPreferences("weiwenzhen", Context.MODE_PRIVATE);
        if (partner.getBoolean("isweiwenzhenmeasure", false)) {
            partner.edit().putBoolean("isweiwenzhenmeasure", false).commit();
        }
    }

    // ---- sharing and printing a view

    public static void shareViewScreenShot(Activity activity, View view) {
        shareBitmap(activity, getViewBitmap(activity, view), "share.png");
    }

    /** As shareViewScreenShot, for the ECG report; it may run off the main thread. */
    public static void shareViewECGScreenShot(Activity activity, View view) {
        shareBitmap(activity, getViewBitmap(activity, view), "ecg_report.png");
    }

    public static void printImage(Activity activity, View view) {
        PrintHelper printHelper = new PrintHelper(activity);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        printHelper.printBitmap("ECG report", getViewBitmap(activity, view));
    }

    /**
     * The whole view drawn on white. A view that is not laid out is laid out at the window's width;
     * on the main thread a laid-out one is laid out again at its full height, which its parent may
     * have cut to the screen's (off it, the UI thread may be laying the view out at the same time).
     */
    private static Bitmap getViewBitmap(Activity activity, View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0
                || activity.getMainLooper().getThread() == Thread.currentThread()) {
            int width = view.getWidth() > 0 ? view.getWidth()
                    : activity.getWindow().getDecorView().getWidth();
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /** Saves the picture in the app's folder and offers it to the apps that can send an image. */
    private static void shareBitmap(Activity activity, Bitmap bitmap, String fileName) {
        File file = new File(Constants.APP_SDCARD_PATH, fileName);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogApp.Loge(TAG, "shareBitmap: " + e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.share_label)));
    }

    // ---- bracelet link

    /** The app's process is not the one the user sees now. */
    public static boolean isBackgroundProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean isActivityLive(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Asks the user to turn Bluetooth on, when the phone has it and it is off. */
    public static void startBTEnable(Activity activity, BluetoothAdapter adapter, int requestCode) {
        if (adapter != null && !adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        }
    }

    /**
     * A tip over the activity, by type: 5 where the bracelet is searched for, 6 where it is
     * renamed. The listener (may be null) runs on OK.
     */
    public static void showAlertDialog(Activity activity, int type, DialogInterface.OnClickListener listener) {
        int message = type == 5 ? R.string.connect_dialog_text : R.string.rename_device;
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    /** A tip over the activity: the string "stringId" of the bundle, with OK. */
    public static void startAlertDialogActivity(Activity activity, Bundle bundle) {
        new AlertDialog.Builder(activity).setMessage(bundle.getInt("stringId"))
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Pairing on demand (PairActivity); the context is the activity that gets the result. */
    public static void startPairedForResult(Context context, int requestCode, boolean autoFinish) {
        Intent intent = new Intent(context, PairActivity.class);
        intent.putExtra("auto_finish", autoFinish);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /** Pairing on demand, answered with request code 101. */
    public static void startPairedForResult(Context context, boolean autoFinish) {
        startPairedForResult(context, 101, autoFinish);
    }

    /** The picture in that file; null when it cannot be read. */
    public static Bitmap decodePhoto(String path) {
        return BitmapFactory.decodeFile(path);
    }

    // ---- app update check

    /** Starts upgrade.UpdateService, which asks the update server for a newer version. */
    public static void startUpdateService(Context context) {
        context.startService(new Intent(context, UpdateService.class));
    }

    /** Checks again a day later; UpdateService calls this when it ends. */
    public static void scheduleNextCheck(Context context) {
        PendingIntent operation = PendingIntent.getService(context, 0,
                new Intent(context, UpdateService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, operation);
    }

    // ---- team workout and health centres

    /**
     * Calories burnt in the given hours at a heart rate, by the heart-rate formula of Keytel et al.
     * (kJ per minute by sex, heart rate, weight in kg and age, turned into kcal per hour).
     */
    public static int getCalories(boolean isMale, int heartRate, int weight, int age, float hours) {
        double kcalPerMinute = isMale
                ? (-55.0969 + 0.6309 * heartRate + 0.1988 * weight + 0.2017 * age) / 4.184
                : (-20.4022 + 0.4472 * heartRate - 0.1263 * weight + 0.074 * age) / 4.184;
        return (int) Math.round(kcalPerMinute * 60 * hours);
    }

    /** The health-centre ids linked to the user, as kept in the HEALTH_CENTER_AGREEMENT setting. */
    public static HashSet<String> getHealthCenterAgreement(String agreements) {
        HashSet<String> ids = new HashSet<String>();
        for (String id : agreements.split(",")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The ids joined as the HEALTH_CENTER_AGREEMENT setting keeps them: "a,b,c". */
    public static String getHealthCenterAgreementString(Set<String> ids) {
        return TextUtils.join(",", ids);
    }
}
