package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.os.Looper;

import com.melrolia.smartbracelet.service.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import standin.Bracelet;

/** The bracelet stand-in near the phone, BLEService bound to the screens, and what it was sent. */
public class BraceletTesting {
	public static final String ADDRESS = "C4:7C:8D:6A:12:3B";

	/** BLEService as the screens bind it, connected to the bracelet. */
	public static BLEService connect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Bracelet.install();
		BLEService service = Robolectric.buildService(BLEService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
				service.onBind(null));
		assertTrue(service.connect(ADDRESS));
		idle(1);
		assertTrue(service.isBTConnected());
		return service;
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
