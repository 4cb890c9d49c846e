package com.melrolia.smartbracelet;

import android.app.Application;

import com.melrolia.smartbracelet.util.Utility;

import java.util.HashSet;

/**
 * The app's Application. getInstance() serves as a Context from anywhere once the process runs.
 */
public class BraceletApplication extends Application {
	private static BraceletApplication sInstance;

	/** Names of the event types already shown to the user, kept for the life of the process. */
	public static HashSet<String> mAlreadyNotifyEventApp = new HashSet<String>();
	/** An OTA firmware repair is pending. */
	public static boolean mIsNeedOTARepair = false;
	/** Firmware image version offered in the OTA prompt. */
	public static String mImageVersionApp;

	public static BraceletApplication getInstance() {
		return sInstance;
	}

	/** Starts the app-update check (upgrade.UpdateService). */
	public void startUpdateService() {
		Utility.startUpdateService(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}
}
