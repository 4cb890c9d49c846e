package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.Bracelet;

/** The bracelet stand-in near the phone, BLEService bound to the screens, and what it was sent. */
public class BraceletTesting {
	public static final String ADDRESS = "C4:7C:8D:6A:12:3B";

	/** BLEService as the screens bind it, connected to the bracelet of the test resources. */
	public static BLEService connect() throws Exception {
		return connect(new File(System.getProperty("bracelet.dir")));
	}

	/** BLEService as the screens bind it, connected to the bracelet whose files are in the folder. */
	public static BLEService connect(File bracelet) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		String dir = System.getProperty("bracelet.dir");
		System.setProperty("bracelet.dir", bracelet.getPath());
		try {
			Bracelet.install();
		} finally {
			System.setProperty("bracelet.dir", dir);
		}
		BLEService service = Robolectric.buildService(BLEService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
				service.onBind(null));
		assertTrue(service.connect(ADDRESS));
		idle(1);
		assertTrue(service.isBTConnected());
		return service;
	}

	/**
	 * A bracelet folder whose records are of today and last night: 1200 steps this morning, in
	 * bed from 23:00 to 06:30 with 6 moves; with older days' step records if given
	 * ("days-ago steps" pairs).
	 */
	public static File today(int battery, int... older) throws IOException {
		File dir = Files.createTempDirectory("bracelet").toFile();
		dir.deleteOnExit();
		write(dir, "device.properties", "name=WithMe-Anna\naddress=" + ADDRESS + "\nbattery=" + battery + "\nversion=1.0.3\n");
		String today = day(0);
		String steps = today + " 07:00:00 700\n" + today + " 07:01:00 500\n";
		for (int i = 0; i < older.length; i += 2) {
			steps += day(older[i]) + " 08:00:00 " + older[i + 1] + "\n";
		}
		write(dir, "steps.txt", steps);
		write(dir, "sleep.txt", day(1) + " 23:30:00 4\n" + today + " 03:00:00 2\n");
		write(dir, "segments.txt", day(1) + " 23:00:00 " + today + " 06:30:00\n");
		return dir;
	}

	private static String day(int daysAgo) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
	}

	private static void write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * No profile, history or events, as on a new phone: the database and the events already
	 * shown outlive a test here (the helper is a process-wide singleton).
	 */
	public static void clearHistory() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (Uri uri : new Uri[] { BraceletInfo.Profile.CONTENT_URI, BraceletInfo.DailySummary.CONTENT_URI, BraceletInfo.Event.CONTENT_URI,
				BraceletInfo.PedoHistory.CONTENT_URI, BraceletInfo.SleepHistory.CONTENT_URI,
				BraceletInfo.SleepSegment.CONTENT_URI, BraceletInfo.ECGHistory.CONTENT_URI }) {
			resolver.delete(uri, null, null);
		}
		BraceletApplication.mAlreadyNotifyEventApp.clear();
	}

	/** Lets the loaders, which query on a worker thread, deliver what they found. */
	/** Home as the partner app starts this one, with its extras, for a user set up and paired before. */
	static HomeActivity startedByThePartner() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Utility.setSharedPreferenceValue(app, "has_set_profile_complete", true);
		Utility.setSharedPreferenceValue(app, "has_connect_wme_once", true);
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
				.putExtra("resource", "com.cdfortis.gophar").putExtra("age", 41).putExtra("tokenid", 7)
				.putExtra("time", "2026-12-17 08:00")).setup().get();
		settle();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
	}

	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			idle(1);
			Thread.sleep(10);
		}
	}

	public static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The last command frame the bracelet was written. */
	public static byte[] lastCommand() {
		List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
				.getBluetoothGatts();
		return shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes();
	}
}
