/*
 * Schedules NotificationService to be started repeatedly by AlarmManager, and cancels that
 * schedule. Both methods build the same service intent and PendingIntent, so cancelling matches
 * the alarm set by starting.
 */
package com.melrolia.smartbracelet.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationUtil {
    public static final String ALARMMANAGE_ACTION = "com.melrolia.smartbracelet.notification.alarmmanage";

    public static void startNotificationService(Context mContext) {
        Intent intent = new Intent(mContext, NotificationService.class);
        intent.setAction(ALARMMANAGE_ACTION);  
        // Request code 0 and flags 0 must stay equal in both methods for cancel to match this
        // PendingIntent.
        PendingIntent sender = PendingIntent.getService(mContext, 0, intent, 0);  
 
        // First run comes 120 seconds after now: 120 * 1000 = 120,000 ms.
        long firsttime = System.currentTimeMillis() + 120*1000;
 
        AlarmManager am =(AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Log.d("nsjnsjlog","setRepeating start....");
        // Repeats every 30 * 1000 * 60 = 1,800,000 ms (30 minutes); RTC_WAKEUP uses wall-clock
        // time and wakes the device.
        am.setRepeating(AlarmManager.RTC_WAKEUP, firsttime, 30*1000*60, sender);
    }
    
	public static void cancelNotificationService(Context mContext) {
		Log.d("nsjnsjlog","setRepeating end....");
		Intent intent = new Intent(mContext, NotificationService.class);
		intent.setAction(ALARMMANAGE_ACTION);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getService(mContext, 0, intent, 0);
    	// Cancels only when both the alarm manager and the PendingIntent were obtained.
    	if (am!= null && sender != null){    		
    		am.cancel(sender);
    	}	
	}

}
