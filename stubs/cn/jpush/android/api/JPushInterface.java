package cn.jpush.android.api;

import android.content.Context;

/**
 * Plain stand-in for the JPush client (its Android SDK can't be had): no push service runs here,
 * so resume and pause have nothing to report; the action names the broadcast a custom message
 * would arrive in.
 */
public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";

	private JPushInterface() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
