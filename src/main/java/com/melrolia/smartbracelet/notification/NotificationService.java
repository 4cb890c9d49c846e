/*
 * Runs on each start of this IntentService and posts up to six kinds of local health notifications
 * from bracelet data read through content provider queries. Nothing happens unless the current
 * time is between today's 9:00 and 22:00. Each check keeps the time it last posted in the private
 * preferences file and is skipped while that time falls within today, so each kind posts at most
 * once per calendar day. showNotification both posts and records an event row through
 * insertNoti2DB. The HRV and weekly checks store their computed values in instance fields that
 * insertNoti2DB reads back, so those fields must be set before showNotification is called with id
 * 5 or 7.
 */
package com.melrolia.smartbracelet.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 本地Notification推送策略服务
 */
public class NotificationService extends IntentService
{
    private static final String TAG = "NotificationService";
    /**
     * 86,400,000 ms held as an int; the largest product taken here, ONE_DAY * 7 = 604,800,000, is
     * still below Integer.MAX_VALUE, so the window arithmetic does not overflow before it is
     * widened to long.
     */
    private final int ONE_DAY = 24 * 60 * 60 * 1000;//1天的毫秒值
    //昵称，步数，在床时间，ans,TPS,TPD
    private String mUseName;
    /**
     * Filled by getAllDataAverage; onHandleIntent formats them into the weekly message and
     * insertNoti2DB copies them into the id 7 event row, so they hold the values of the last
     * average that completed.
     */
    private int mStepAvg;
    /**
     * Formatted after a float division by 60, so an average of 450 appears as 7.5 in the message.
     */
    private int mBedTimeAvg;
    private float mAnsAvg;
    private int mTpsAvg;
    private int mTpdAvg;
    /**
     * Assigned just before showNotification is called with id 5, so the age written for id 5 is
     * always the one computed in the same run.
     */
    private int hrvansage = -1; //最近一次推送的HRV年龄，需要传给insertNoti2DB使用
    private String mNotiTitle = "W/Me2"; //通知推送的Title

    // 用于记录各类通知推送时间的SP常量
    public static final String PREFERENCE_NAME = "notification_native";
    public static final String PREFERENCE_UNUSED_KEY = "isHas3DaysUnused";
    public static final String PREFERENCE_CONTINUE_KEY = "isHasDaysContinue";
    public static final String PREFERENCE_OVER_10000_KEY = "isHasOver10000StepToday";
    public static final String PREFERENCE_HRV_MEASURE_KEY = "isHRVMeasure";
    public static final String PREFERENCE_WORKOUT_KEY = "isWorkOutMeasure";
    public static final String PREFERENCE_WEEK_AVERAGE_KEY = "isEveryWeekAllAverage";


    /**
     * IntentService需要以工作线程的名字调用父类构造函数
     */
    public NotificationService()
    {
        // IntentService delivers queued intents one by one on this single worker thread, so two
        // onHandleIntent calls never overlap and the read-then-write on each preference key is not
        // interleaved.
        super("com.melrolia.smartbracelet.notification.alarmmanage");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Constant true, so every guarded Log.d below always runs; setting it false only silences
        // that logging.
        final boolean test = true;
        Context context = getApplicationContext();
        //每天9点到22点才推送满足条件的Notification。
        Calendar c = Calendar.getInstance();// 当时的日期和时间
        // Only hour, minute and second are changed, so the date stays today and the milliseconds
        // of the current time are kept in both bounds.
        c.set(Calendar.HOUR_OF_DAY, 9); //小时
        c.set(Calendar.MINUTE, 0); //分钟
        c.set(Calendar.SECOND, 0); //秒
        long hour9millis = c.getTimeInMillis(); //获得时间毫秒数

        if (test)
        {
            Log.d("nsjnsjlog", "onHandleIntent test...hour9millis()." + hour9millis);
        }

        // Reuses the same Calendar, still on today's date, to build the upper bound.
        c.set(Calendar.HOUR_OF_DAY, 22); //小时
        c.set(Calendar.MINUTE, 0); //分钟
        c.set(Calendar.SECOND, 0); //秒
        long hour22millis = c.getTimeInMillis(); //获得时间毫秒数

        if (test)
        {
            Log.d("nsjnsjlog", "onHandleIntent test...hour9millis()." + hour22millis);
        }

        // Outside the window the method returns without posting or touching preferences; for
        // example at 8:59 or 22:30 nothing runs.
        if (System.currentTimeMillis() >= hour9millis && System.currentTimeMillis() <= hour22millis)
        {
            /*连续三天未使用
              通过SharedPreferences 来存储推送的时间，
	    		超过3天未使用时推送，每天最多推送一次。*/
            SharedPreferences pref = getSharedPreferences("notification_native", MODE_PRIVATE);
            // 取得记录
            long isHas3DaysUnused = pref.getLong("isHas3DaysUnused", 0);
            if (test)
            {
                Log.d("nsjnsjlog", "isHas3DaysUnused=" + isHas3DaysUnused);
            }
            //今天已经推送过就不推送了
            if (!isToday(isHas3DaysUnused))
            {
                if (isHas3DaysUnused())
                {
                    if (test)
                    {
                        Log.d("nsjnsjlog", "getString(R.string.notification_come_back)=" + getString(R.string.notification_come_back));
                    }
                    //写入时间戳
                    isHas3DaysUnused = System.currentTimeMillis();
                    //里面存放.建立SharedPreferences.Editor存放数据
                    SharedPreferences.Editor editor = getSharedPreferences("notification_native", MODE_PRIVATE).edit();
                    editor.putLong("isHas3DaysUnused", isHas3DaysUnused);
                    //提交存放的数据.
                    editor.commit();

                    if (test)
                    {
                        Log.d("nsjnsjlog", "onReceive.onReceive........isHas3DaysUnused=" + isHas3DaysUnused);
                    }

                    //推送通知
                    showNotification(context, 0, mNotiTitle, getString(R.string.notification_come_back));
                }
            }

    		/*连续3天、5天、7天，每天步数都达到步数目标，每天最多推送一次*/
            long isHasDaysContinue = pref.getLong("isHasDaysContinue", 0);
            if (test)
            {
                Log.d("nsjnsjlog", "isHasDaysContinue(time)=" + isHasDaysContinue);
            }
            if (!isToday(isHasDaysContinue))
            {
                boolean isHasDaysUsed = false;
                //连续7天
                if (isHasCountDaysUsedAndEnoughStep(7))
                {
                    isHasDaysUsed = true;
                    showNotification(context, 1, mNotiTitle, getString(R.string.notification_continue_7_days));
                    //连续5天
                } else if (isHasCountDaysUsedAndEnoughStep(5))
                {
                    isHasDaysUsed = true;
                    showNotification(context, 2, mNotiTitle, getString(R.string.notification_continue_5_days));
                    //连续3天
                } else if (isHasCountDaysUsedAndEnoughStep(3))
                {
                    isHasDaysUsed = true;
                    showNotification(context, 3, mNotiTitle, getString(R.string.notification_continue_3_days));
                }

                //如果推送成功，更新推送时间
                //写入时间戳
                if (isHasDaysUsed)
                {
                    isHasDaysContinue = System.currentTimeMillis();
                    //里面存放.建立SharedPreferences.Editor存放数据
                    SharedPreferences.Editor editor = getSharedPreferences("notification_native", MODE_PRIVATE).edit();
                    editor.putLong("isHasDaysContinue", isHasDaysContinue);
                    //提交存放的数据.
                    editor.commit();
                }
            }

    		/*每天步数超过一万步，每天最多推送一次*/
            long isHasOver10000StepToday = pref.getLong("isHasOver10000StepToday", 0);
            if (test)
            {
                Log.d("nsjnsjlog", "isHasOver10000StepToday(time)=" + isHasOver10000StepToday);
            }
            if (!isToday(isHasOver10000StepToday))
            {
                // True when any of today's summary rows has at least 10000 steps.
                if (isHasOver10000StepToday())
                {
                    //写入时间戳
                    isHasOver10000StepToday = System.currentTimeMillis();
                    //里面存放.建立SharedPreferences.Editor存放数据
                    SharedPreferences.Editor editor = getSharedPreferences("notification_native", MODE_PRIVATE).edit();
                    editor.putLong("isHasOver10000StepToday", isHasOver10000StepToday);
                    //提交存放的数据.
                    editor.commit();

                    //推送通知
                    showNotification(context, 4, mNotiTitle, getString(R.string.notification_10000_step));
                }
            }

    		/*HRV血管年龄，在周五20点到周六13点之间有结果时推送，每天最多推送一次*/
            long isHRVMeasure = pref.getLong("isHRVMeasure", 0);
            // Computed on every run, outside the daily guard; it returns 0 outside the Friday
            // 20:00 to Saturday 13:00 window and on any query failure.
            int ages = HRVANSAge();
            if (test)
            {
                Log.d("nsjnsjlog", "isHRVMeasure(time)=" + isHRVMeasure + ",ages=" + ages);
            }
            if (!isToday(isHRVMeasure))
            {
                // Only a positive difference posts: ANS ages 40 and 44 average 42, and with a real
                // age of 35 the result 7 posts, while an average at or below the real age never
                // does.
                if (ages > 0)
                {
                    //写入时间戳
                    isHRVMeasure = System.currentTimeMillis();
                    //里面存放.建立SharedPreferences.Editor存放数据
                    SharedPreferences.Editor editor = getSharedPreferences("notification_native", MODE_PRIVATE).edit();
                    editor.putLong("isHRVMeasure", isHRVMeasure);
                    //提交存放的数据.
                    editor.commit();
                    hrvansage = ages;
                    //推送通知
                    showNotification(context, 5, mNotiTitle, getString(R.string.notification_hrv_age, ages));
                }
            }

    		/*最近7天无健身锻炼记录时推送，每天最多推送一次*/
            long isWorkOutMeasure = pref.getLong("isWorkOutMeasure", 0);
            if (test)
            {
                Log.d("nsjnsjlog", "isWorkOutMeasure(time)=" + isWorkOutMeasure);
            }
            if (!isToday(isWorkOutMeasure))
            {
                // True when the newest workout record is older than seven days or there is none.
                if (isWorkoutUnuseWeek())
                {
                    //写入时间戳
                    isWorkOutMeasure = System.currentTimeMillis();
                    //里面存放.建立SharedPreferences.Editor存放数据
                    SharedPreferences.Editor editor = getSharedPreferences("notification_native", MODE_PRIVATE).edit();
                    editor.putLong("isWorkOutMeasure", isWorkOutMeasure);
                    //提交存放的数据.
                    editor.commit();

                    //推送通知
                    showNotification(context, 6, mNotiTitle, getString(R.string.notification_workout_back));
                }
            }

    		/*每周周日12点到22点推送一周步数、在床时间、ANS年龄和TPS/TPD平均值*/
            long isEveryWeekAllAverage = pref.getLong("isEveryWeekAllAverage", 0);
            if (test)
            {
                Log.d("nsjnsjlog", "isEveryWeekAllAverage(time)=" + isEveryWeekAllAverage);
            }
            if (!isToday(isEveryWeekAllAverage))
            {
                // getAllDataAverage runs first and fills the average fields; mUseName is set here
                // because insertNoti2DB writes it into the id 7 row.
                boolean isEveryWeekAllAverageBoolean = getAllDataAverage();
                String strUsername = mUseName = getUserName();
                // With an empty or null name nothing is posted and no time is stored, so the check
                // repeats on later runs that day.
                if (isEveryWeekAllAverageBoolean && !TextUtils.isEmpty(strUsername))
                {
                    //写入时间戳
                    isEveryWeekAllAverage = System.currentTimeMillis();
                    //里面存放.建立SharedPreferences.Editor存放数据
                    SharedPreferences.Editor editor = getSharedPreferences("notification_native", MODE_PRIVATE).edit();
                    editor.putLong("isEveryWeekAllAverage", isEveryWeekAllAverage);
                    //提交存放的数据.
                    editor.commit();

                    //推送通知
                    showNotification(context, 7, mNotiTitle, getString(R.string.notification_average_all
                            , mStepAvg, (float) mBedTimeAvg / 60, mAnsAvg, mTpsAvg, mTpdAvg));
                }
            }
        }
    }

    /**
     * 通知推送
     */
    public void showNotification(Context context, int id, String contentTitle, String contentText)
    {
        // Notifying with the same id replaces any notification of that kind still shown, while the
        // distinct streak ids 1 to 3 can coexist.
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap notifyIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.health_ic_home);

        NotificationCompat.BigTextStyle mBigTextStyle = new NotificationCompat.BigTextStyle();
        //下拉后的效果
        mBigTextStyle.setBigContentTitle(contentTitle).bigText(contentText);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets this broadcast reach receivers of an application in
        // the stopped state. Every notification builds an equal intent with request code 0, so
        // they share one PendingIntent, and FLAG_UPDATE_CURRENT keeps it current.
        Intent intentNoti = new Intent("com.melrolia.smartbracelet.moveToFront");
        intentNoti.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(context, 0, intentNoti, PendingIntent.FLAG_UPDATE_CURRENT);
        // setDefaults(~0) sets every bit, turning on all default behaviours such as sound,
        // vibration and lights.
        Notification mNotification = new NotificationCompat.Builder(context)
                .setLargeIcon(notifyIcon) // Sets the large icon
                .setSmallIcon(R.drawable.notification_small_icon) // Sets the small icon of notification
                .setContentTitle(contentTitle) // Set Notification Title
                .setContentText(contentText) // Set content
                .setStyle(mBigTextStyle) // Set Big Text
                .setContentIntent(resultPendingIntent) //点击内容
                .setAutoCancel(true) //点击后自动取消
                .setDefaults(~0)
                .build(); // Build the notification and returns the notification.

        // id must be in 0 to 7, because insertNoti2DB uses it directly as an index into its
        // event-name array.
        mNotificationManager.notify(id, mNotification);

        //数据库保存
        insertNoti2DB(context, id);
    }

    /**
     * 数据库保存EVENT
     */
    private void insertNoti2DB(Context context, int id)
    {
        //event name
        final String[] sEvents = {
                "NotificationComeBackEvent", //3天未使用
                "NotificationNontinue7DaysEvent",//连续7天步数达成
                "NotificationNontinue5DaysEvent", //连续5天步数达成
                "NotificationNontinue3DaysEvent", //连续3天步数达成
                "Notification10000StepsEvent", //一天万步达成
                "NotificationHrvAgeEvent", //HRV血管年龄
                "NotificationWorkoutBackEvent", //上次健身锻炼距今过久
                "NotificationAverageAllEvent", //所有数据平均值
        };
        // sEvents is indexed by the notification id, so its order must match the ids used in
        // onHandleIntent: 0 come back, 1 to 3 the 7, 5 and 3 day streaks, 4 ten thousand steps, 5
        // HRV age, 6 workout, 7 weekly average.
        Uri uri = BraceletInfo.Event.CONTENT_URI;

        ContentValues values = new ContentValues();
        // Only the weekly row carries the averages; the TPS and TPD averages go into the columns
        // named lf and hf.
        if (id == 7)
        {
            //昵称,步数,床时间,ANS,LF,HF
            values.put("name", mUseName);
            values.put("step", mStepAvg);
            values.put("bedtime", mBedTimeAvg);
            values.put("age_float", mAnsAvg);
            values.put("lf", mTpsAvg);
            values.put("hf", mTpdAvg);
        }
        //血管年龄
        if (id == 5)
        {
            values.put("age", hrvansage);
        }

        values.put("time", System.currentTimeMillis());
        // type holds whatever Utility.getEventType returns for the event name; the row is stored
        // with isDeleted 0.
        values.put("type",
                Utility.getEventType(context, sEvents[id]));
        values.put("isDeleted", 0);

        // The Uri returned by insert is not used.
        context.getContentResolver().insert(uri, values);

        Log.d("nsjnsjlloeve", "eventInfo.insertNoti2DB=");
    }

    /**
     * 当前时间-3天是否大于记录的最近使用时间，大于说明3天内没有使用了
     */
    private boolean isHas3DaysUnused()
    {
        // Reads a last-use time from a key other than the one onHandleIntent writes for this
        // reminder; when that key is absent the default 0 is older than any cutoff, so the method
        // returns true.
        boolean result = false;

        SharedPreferences pref = getSharedPreferences("notification_native", MODE_PRIVATE);
        long isHas3DaysUnused = pref.getLong("isOver3DaysUnused", 0);

        Log.d("nsjnsjlog", "isHas3DaysUnused2222 isOver3DaysUnused=" + isHas3DaysUnused);

        //是否3天未使用
        if (isHas3DaysUnused < System.currentTimeMillis() - ONE_DAY * 3)
        {
            result = true;
        }

        Log.d("nsjnsjlog", "result=" + result);

        return result;
    }

    /**
     * 最近dayCount天每天都有记录，且每天步数都达到步数目标
     */
    public boolean isHasCountDaysUsedAndEnoughStep(int dayCount)
    {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        Cursor cursorDs = null;
        //统计天数
        int hasCount = -1;
        boolean result = false;
        long todayMillis = Utility.getTodayStartMillils();
        // Fallback goal for rows whose stepGoalAchievement is 0.
        int currentGoalStep = Utility.getSharedPreferenceValue(this, "walk", 5000);

        try
        {
            cursorDs = resolver.query(BraceletInfo.DailySummary.CONTENT_URI, null,
                    "time between " + (todayMillis - ONE_DAY * (dayCount - 1)) + " and " + (todayMillis + ONE_DAY),
                    null, "time DESC");
            if (cursorDs != null)
            {
                hasCount = cursorDs.getCount();
            }

            Log.d("nsjnsjlog", "isHasDaysUsed date=" + Utility.dateToMillisecond(new Date()) + ",currentGoalStep=" + currentGoalStep);

            if (hasCount == dayCount && cursorDs != null && cursorDs.moveToFirst())
            {
                do
                {
                    int step = cursorDs.getInt(cursorDs.getColumnIndex("step"));
                    int goalStep = cursorDs.getInt(cursorDs.getColumnIndex("stepGoalAchievement"));

                    if (goalStep == 0)
                    {
                        goalStep = currentGoalStep;
                    }

                    if (step < goalStep)
                    {
                        break;
                    } else
                    {
                        Log.d("nsjnsjlog", "isHasDaysUsed hasCount dayCount--= " + dayCount + ",step=" + step + " ,goalStep=" + goalStep);
                        // dayCount doubles as the count of days still to confirm.
                        dayCount--;
                    }
                } while (cursorDs != null && cursorDs.moveToNext());
            }

            Log.d("nsjnsjlog", "isHasDaysUsed hasCount = " + hasCount + ",dayCount=" + dayCount + ",hasEnoughStep=");

            //当剩余的差值为0，说明这几天用户都使用了，并且每天的步数达到目标值。
            if (dayCount == 0)
            {
                result = true;
            }

        } catch (Exception e)
        {
            Log.d("nsjnsjlog", "isHasCountDaysUsedAndEnoughStep1 e = " + e.toString());
        } finally
        {
            if (cursorDs != null)
                cursorDs.close();
        }

        Log.d("nsjnsjlog", "isHasCountDaysUsedAndEnoughStep dayCount=" + dayCount + " result=" + result);

        return result;
    }

    /**
     * 当日步数是否达到一万步
     */
    public boolean isHasOver10000StepToday()
    {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        Cursor cursorDs = null;
        //统计天数
        int hasCount = -1;
        boolean isOver10000Steps = false;
        long todayMillis = Utility.getTodayStartMillils();

        try
        {
            cursorDs = resolver.query(BraceletInfo.DailySummary.CONTENT_URI, null,
                    "time between " + todayMillis + " and " + (todayMillis + ONE_DAY),
                    null, "time DESC");
            if (cursorDs != null)
            {
                hasCount = cursorDs.getCount();
            }

            Log.d("nsjnsjlog", "isHasOver10000StepToday date=" + Utility.dateToMillisecond(new Date()) + ",hasCount=" + hasCount);

            if (cursorDs != null && cursorDs.moveToFirst())
            {
                do
                {
                    int step = cursorDs.getInt(cursorDs.getColumnIndex("step"));

                    Log.d("nsjnsjlog", "isHasOver10000StepToday step = " + step);

                    if (step >= 10000)
                    {
                        isOver10000Steps = true;
                    }
                } while (cursorDs != null && cursorDs.moveToNext());
            }

        } catch (Exception e)
        {
            Log.d("nsjnsjlog", "isHasOver10000StepToday e = " + e.toString());
        } finally
        {
            if (cursorDs != null)
                cursorDs.close();
        }

        Log.d("nsjnsjlog", "isHasOver10000StepToday isOver10000Steps=" + isOver10000Steps);

        return isOver10000Steps;
    }

    /**
     * 判断即将写入的状态时间是否在今天这个区间
     *
     * @param timeValue
     */
    private boolean isToday(long timeValue)
    {
        // The day is treated as the half-open range [start, start + ONE_DAY), so a time stored
        // exactly at tomorrow's start is not today, and the default 0 never is.
        long todayMillis = Utility.getTodayStartMillils();
        long todayEndMillis = todayMillis + ONE_DAY;

        boolean result = false;
        if (timeValue >= todayMillis && timeValue < todayEndMillis)
        {
            result = true;
        } else
        {
            result = false;
        }

        Log.d("nsjnsjlog", "isToday(" + timeValue + ")=" + result);
        return result;
    }

    /**
     * 判断日期是否为周日
     */
    private boolean isSunday(Calendar c)
    {
        boolean result = false;
        // Calendar numbers Sunday as 1, Friday as 6 and Saturday as 7; the helpers compare the
        // string form of that value.
        int week = c.get(Calendar.DAY_OF_WEEK);
        if ("1".equals(String.valueOf(week)))
        {
            result = true;
        }
        return result;
    }

    /**
     * 判断日期是否为周五
     */
    private boolean isFriday(Calendar c)
    {
        boolean result = false;
        int week = c.get(Calendar.DAY_OF_WEEK);
        if ("6".equals(String.valueOf(week)))
        {
            result = true;
        }
        return result;
    }

    /**
     * 判断日期是否为周六
     */
    private boolean isSaturday(Calendar c)
    {
        boolean result = false;
        int week = c.get(Calendar.DAY_OF_WEEK);
        if ("7".equals(String.valueOf(week)))
        {
            result = true;
        }
        return result;
    }

    /**
     * HRV血管年龄：在周五20点到周六13点之间，取最近7天的ANS年龄平均值减去真实年龄，其他时间返回0
     */
    public int HRVANSAge()
    {
        long friday20HoursTimeStamp = 0;
        //周五20点到周六13点的时长
        long HOURS17_TIMEMILLS = 17 * 60 * 60 * 1000;

        int result = 0;

        Calendar c = Calendar.getInstance();

        //只在周五和周六计算
        if (!isFriday(c) && !isSaturday(c))
            return 0;

        // A day cannot be both Friday and Saturday, so exactly one of the two blocks sets the
        // window start; on Saturday, 13:00 minus 17 hours lands on Friday 20:00.
        if (isFriday(c))
        {
            c.set(Calendar.HOUR_OF_DAY, 20); //小时
            c.set(Calendar.MINUTE, 0); //分钟
            c.set(Calendar.SECOND, 0); //秒
            friday20HoursTimeStamp = c.getTimeInMillis(); //获得时间毫秒数
        }
        //周六从13点倒推17小时，得到周五20点
        if (isSaturday(c))
        {
            c.set(Calendar.HOUR_OF_DAY, 13); //小时
            c.set(Calendar.MINUTE, 0); //分钟
            c.set(Calendar.SECOND, 0); //秒
            friday20HoursTimeStamp = c.getTimeInMillis() - HOURS17_TIMEMILLS;
        }

        List<Integer> ansAgeList = new ArrayList<Integer>();
        int ageTrue = 0;
        long todayMillils = Utility.getTodayStartMillils();

        //不在周五20点到周六13点之间时不计算
        if (System.currentTimeMillis() < friday20HoursTimeStamp
                || System.currentTimeMillis() > friday20HoursTimeStamp + HOURS17_TIMEMILLS)
            return result;

        /*取血管年龄：
		  * 1.从Profile取出生日，计算真实年龄
		  * 2.将最近7天心电表中的ANS年龄数据取出放入List
		  * 3.结果 = ANS年龄平均值 - 真实年龄
		  * */

        ContentResolver resolver = getApplicationContext().getContentResolver();
        Cursor cursorProfile = null;

        //计算出实际年龄
        try
        {
            // Only the first profile row is used; without one, ageTrue stays 0 and the result is
            // the plain ANS average.
            cursorProfile = resolver.query(BraceletInfo.Profile.CONTENT_URI, null, null, null, null, null);
            if (cursorProfile != null && cursorProfile.moveToFirst() && !cursorProfile.isAfterLast())
            {
                String ageTrueDate = cursorProfile.getString(cursorProfile.getColumnIndex("birthday"));
                Log.d("nsjnsjlog", " ageTrueRaw = " + ageTrueDate);
                ageTrue = Utility.getAge(ageTrueDate);
                Log.d("nsjnsjlog", " ageTrue = " + ageTrue);
            }
        } catch (Exception e)
        {
            Log.d("nsjnsjlog", " Read Profile Info Exception! e=" + e.toString());
        } finally
        {
            if (cursorProfile != null)
                cursorProfile.close();
        }

        Cursor cursorECG = null;

        //计算出不超过7天的ANS年龄平均值
        try
        {
            // Covers seven calendar days including today; unlike getAllDataAverage there is no
            // mode filter, and zero ansAge values are counted.
            cursorECG = resolver.query(BraceletInfo.ECGHistory.CONTENT_URI, new String[]{"time", "ansAge", "age"}, "time between " + (todayMillils - ONE_DAY * 6) + " and " + (todayMillils + ONE_DAY), null, "time DESC");
            if (cursorECG != null && cursorECG.getCount() > 0 && cursorECG.moveToFirst())
            {
                Log.d("nsjnsjlog", "cursor.getCount()=" + cursorECG.getCount());
                do
                {
                    //心电ANS年龄
                    int ansage = cursorECG.getInt(cursorECG.getColumnIndex("ansAge"));
                    ansAgeList.add(ansage);
                } while (cursorECG.moveToNext());
            }

            //计算ANS年龄总和
            int ageTotal = 0;
            int ageCount = ansAgeList.size();
            Log.d("nsjnsjlog", "ansListCount=" + ageCount);
            for (int i = 0; i < ageCount; i++)
            {
                Log.d("nsjnsjlog", "ansAgeList.get(" + i + ")=" + String.valueOf(ansAgeList.get(i)));
                ageTotal += ansAgeList.get(i);
            }

            // ANS年龄平均值 - 实际年龄，无数据时除零异常，结果保持为0
            Log.d("nsjnsjlog", "HRVANSAge ansTotal=-" + ageTotal + ",ansListCount=" + ageCount + ",ageTrue=" + ageTrue);
            // Integer division truncates: a total of 125 over 3 rows gives 41, and minus a real
            // age of 35 gives 6.
            result = ageTotal / ageCount - ageTrue;

        } catch (Exception e)
        {
            Log.d("nsjnsjlog", " Read Profile Info Exception! e=" + e.toString());
        } finally
        {
            if (cursorECG != null)
                cursorECG.close();
        }

        return result;
    }

    /**
     * 最近一次健身锻炼记录是否在7天以前，没有记录也返回true
     */
    public boolean isWorkoutUnuseWeek()
    {
        boolean result = false;
        ContentResolver resolver = getApplicationContext().getContentResolver();
        Cursor cursor = null;

        try
        {
            cursor = resolver.query(BraceletInfo.WorkoutHistory.CONTENT_URI, null, null, null, "time DESC");
            if (cursor != null && cursor.moveToFirst())
            {
                String lastTime = cursor.getString(cursor.getColumnIndex("time"));
                Log.d("nsjnsjlog", "isWorkoutUnuseWeek1111 lastTime=" + lastTime);
                // The time column is read as a string and parsed; a value that fails to parse
                // lands in the catch, which returns false.
                if (Long.parseLong(lastTime) < System.currentTimeMillis() - ONE_DAY * 7)
                {
                    result = true;
                } else
                {
                    result = false;
                }
            } else
            {
                Log.d("nsjnsjlog", "isWorkoutUnuseWeek00000");
                result = true;
            }
        } catch (Exception e)
        {
            // The finally block still closes the cursor after this return.
            return result;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * 周日12点到22点之间，计算最近7天步数、在床时间、ANS年龄、TPS、TPD的平均值
     *
     * @return 是否计算成功
     */
    public boolean getAllDataAverage()
    {
        Calendar c = Calendar.getInstance();

        // Moving to the Sunday of the calendar's current week leaves the window on today's date
        // only when today is Sunday; on other days now never lies inside it.
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        c.set(Calendar.HOUR_OF_DAY, 12); //小时
        c.set(Calendar.MINUTE, 0); //分钟
        c.set(Calendar.SECOND, 0); //秒
        long sunday12HourTimeStamp = c.getTimeInMillis(); //获得时间毫秒数

        c.set(Calendar.HOUR_OF_DAY, 22); //小时
        c.set(Calendar.MINUTE, 0); //分钟
        c.set(Calendar.SECOND, 0); //秒
        long sunday22HourTimeStamp = c.getTimeInMillis(); //获得时间毫秒数

        long todayMillils = Utility.getTodayStartMillils();

        if (System.currentTimeMillis() >= sunday12HourTimeStamp
                && System.currentTimeMillis() <= sunday22HourTimeStamp)
        {

            ContentResolver resolver = getApplicationContext().getContentResolver();
            Cursor cursorDS = null;
            Cursor cursorECG = null;
            List<Integer> stepList = new ArrayList<Integer>(); //每日步数
            List<Integer> inBedtimeList = new ArrayList<Integer>(); //每日在床时间
            List<Integer> ansAgeList = new ArrayList<Integer>(); //每日ans年龄
            List<Float> tpsList = new ArrayList<Float>(); //每日LF
            List<Float> tpdList = new ArrayList<Float>(); //每日HF

            /**
             * 1.取出最近7天的步数、在床时间、ans年龄、TPS、TPD的值
             * 2.将以上所有数据做和，得出一个total，把total和对应的count做除法得出平均值。
             * */

            try
            {
                //步数和在床时间
                cursorDS = resolver.query(BraceletInfo.DailySummary.CONTENT_URI, new String[]{"time", "step", "inBedTime", "ansAge"}, "time between " + (todayMillils - ONE_DAY * 6) + " and " + (todayMillils + ONE_DAY), null, "time DESC");
                // Step and in-bed values of 0 are kept, since only negatives are skipped, so days
                // with zero steps lower the average.
                if (cursorDS != null && cursorDS.moveToFirst())
                {
                    do
                    {
                        int step = cursorDS.getInt(cursorDS.getColumnIndex("step"));
                        int inBedTime = cursorDS.getInt(cursorDS.getColumnIndex("inBedTime"));

                        if (step >= 0)
                            stepList.add(step);

                        if (inBedTime >= 0)
                            inBedtimeList.add(inBedTime);

                        Log.d("nsjnsjlog", "getAllDataAverage ,\n" + "cursorDS step=" + step + ",inBedTime=" + inBedTime);
                    } while (cursorDS != null && cursorDS.moveToNext());
                }

                /*
                  ans年龄、TPS、TPD，只取mode为1的记录
                */
                cursorECG = resolver.query(BraceletInfo.ECGHistory.CONTENT_URI, new String[]{"time", "mode", "ansAge", "TPS", "TPD"}, "time between " + (todayMillils - ONE_DAY * 6) + " and " + (todayMillils + ONE_DAY) + " and mode = 1", null, "time DESC");
                // Only mode 1 records are read, and only positive ansAge, TPS and TPD values are
                // averaged.
                if (cursorECG != null && cursorECG.moveToFirst())
                {
                    do
                    {
                        int ansAge = cursorECG.getInt(cursorECG.getColumnIndex("ansAge"));
                        float tps = cursorECG.getFloat(cursorECG.getColumnIndex("TPS"));
                        float tpd = cursorECG.getFloat(cursorECG.getColumnIndex("TPD"));
                        if (ansAge > 0)
                            ansAgeList.add(ansAge);
                        if (tps > 0)
                            tpsList.add(tps);
                        if (tpd > 0)
                            tpdList.add(tpd);
                        Log.d("nsjnsjlog", "getAllDataAverage ,\n" + "cursorECG ansAge=" + ansAge + ",tps=" + tps + ",tpd=" + tpd);
                    } while (cursorECG != null && cursorECG.moveToNext());
                }


                //总步数   
                int stepTotal = 0;
                for (int i = 0, size = stepList.size(); i < size; i++)
                {
                    stepTotal += stepList.get(i);
                }

                //总在床时间
                int bedTimeTotal = 0;
                for (int i = 0, size = inBedtimeList.size(); i < size; i++)
                {
                    bedTimeTotal += inBedtimeList.get(i);
                }

                //血管年龄总
                float ansAgeTotal = 0;
                for (int i = 0, size = ansAgeList.size(); i < size; i++)
                {
                    ansAgeTotal += ansAgeList.get(i);
                }

                //LF总
                float tpsTotal = 0;
                for (int i = 0, size = tpsList.size(); i < size; i++)
                {
                    tpsTotal += tpsList.get(i);
                }

                //HF总
                float tpdTotal = 0;
                for (int i = 0, size = tpdList.size(); i < size; i++)
                {
                    tpdTotal += tpdList.get(i);
                }

                Log.d("nsjnsjlog", "getAllDataAverage ,stepTotal=" + stepTotal + ",bedTotal=" + bedTimeTotal + ",ansTotal=" + ansAgeTotal
                        + ",tpsTotal=" + tpsTotal + ",tpdTotal=" + tpdTotal);

                Log.d("nsjnsjlog", "getAllDataAverage ,stepCount=" + stepList.size() + ",bedCount=" + inBedtimeList.size() + ",ansCount=" + ansAgeList.size()
                        + ",tpsCount=" + tpsList.size() + ",tpdCount=" + tpdList.size());

                //平均步数
                mStepAvg = stepList.size() == 0 ? 0 : stepTotal / stepList.size();
                // 平均在床时间
                mBedTimeAvg = inBedtimeList.size() == 0 ? 0 : bedTimeTotal / inBedtimeList.size();
                // 平均AnsAge
                mAnsAvg = ansAgeList.size() == 0 ? 0 : ansAgeTotal / ansAgeList.size();
                // 平均TPS
                mTpsAvg = tpsList.size() == 0 ? 0 : (int) tpsTotal / tpsList.size() / 2;
                // 平均TPD
                mTpdAvg = tpdList.size() == 0 ? 0 : (int) tpdTotal / tpdList.size() / 2;

                // The finally block still closes both cursors after this return.
                return true;

            } catch (Exception e)
            {
                Log.d("nsjnsjlog", "getAllDataAverage Exception=" + e.toString());
            } finally
            {
                if (cursorDS != null)
                    cursorDS.close();
                if (cursorECG != null)
                    cursorECG.close();
            }

        }

        return false;
    }


    /**
     * 从Profile中获取昵称
     */
    public String getUserName()
    {
        String mUserName = "";
        ContentResolver resolver = getApplicationContext().getContentResolver();
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(BraceletInfo.Profile.CONTENT_URI, new String[]{"name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                // A NULL name column comes back as null, which the TextUtils.isEmpty check in
                // onHandleIntent treats the same as empty.
                mUserName = cursor.getString(cursor.getColumnIndex("name"));
            }
        } catch (Exception e)
        {
            return mUserName;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }

        return mUserName;
    }

}
