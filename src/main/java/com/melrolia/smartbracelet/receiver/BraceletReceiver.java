package com.melrolia.smartbracelet.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Brings the app to the front when one of its notifications is tapped
 * ("com.melrolia.smartbracelet.moveToFront", sent by NotificationService): its running task if
 * there is one, else a new start.
 */
public class BraceletReceiver extends BroadcastReceiver {
	public static final String ACTION_MOVE_TO_FRONT = "com.melrolia.smartbracelet.moveToFront";

	/** An app update that waits for the home screen to come back in front. */
	public static boolean isDelayUpdate = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_MOVE_TO_FRONT.equals(intent.getAction())) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.AppTask> tasks = am.getAppTasks();
			if (!tasks.isEmpty()) {
				tasks.get(0).moveToFront();
			} else {
				Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (launch != null) {
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(launch);
				}
			}
		}
	}
}
