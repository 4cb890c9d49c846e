package com.melrolia.smartbracelet;

import android.app.Application;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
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
	/** Firmware image version offered in the OTA prompt: the first line of the image. */
	public static String mImageVersionApp;
	/**
	 * The firmware image BLEService sends to the bracelet, res/raw/firmware.bin. No real firmware
	 * of the bracelet exists anywhere: the file is a plain placeholder that says so.
	 */
	public static byte[] mImageApp;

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
		try {
			InputStream in = getResources().openRawResource(R.raw.firmware);
			mImageApp = new byte[in.available()];
			new DataInputStream(in).readFully(mImageApp);
			in.close();
			mImageVersionApp = new String(mImageApp, "UTF-8").split("\n")[0];
		} catch (IOException e) {
			LogApp.Loge("BraceletApplication", "no firmware image: " + e);
		}
	}
}
