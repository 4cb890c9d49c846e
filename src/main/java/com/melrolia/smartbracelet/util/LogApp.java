package com.melrolia.smartbracelet.util;

import android.util.Log;

/**
 * The app's log calls. They go to android.util.Log; the one-argument forms use the app's tag.
 */
public class LogApp {
    private static final String TAG = "SmartBracelet";

    public static void Logd(String msg) {
        Log.d(TAG, msg);
    }

    public static void Logd(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void Loge(String msg) {
        Log.e(TAG, msg);
    }

    public static void Loge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void Logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void Logw(String tag, String msg) {
        Log.w(tag, msg);
    }
}
