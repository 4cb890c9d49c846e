/*
 * Exercises BLEService end to end under Robolectric. setUp grants the Bluetooth permissions,
 * enables the adapter, installs the Bracelet and registers the created service's binder, so
 * activities that bind to BLEService get this same instance. Each test then drives one feature:
 * pairing from the list or on demand, reconnecting, renaming, history sync, battery updates or ECG
 * streaming. It advances the main looper with idle so the service's posted callbacks and timers
 * run. Messages sent to mRecorder are copied into mMessages so their what codes and bundles can be
 * checked in arrival order.
 */
package com.melrolia.smartbracelet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.jallania.WMe2.R;
import com.melrolia.cwtlib.ECGValueobject;
import com.melrolia.smartbracelet.activity.PairActivity;
import com.melrolia.smartbracelet.activity.PairListActivity;
import com.melrolia.smartbracelet.activity.RefreshActivity;
import com.melrolia.smartbracelet.activity.WorkoutBaseActivity;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import standin.Bracelet;

/** The bracelet jobs, through the real BLEService and the bracelet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BraceletLinkTest {
	/**
	 * Address passed to connect, and expected in the BLE_ADRESS preference after pairing.
	 */
	private static final String ADDRESS = "C4:7C:8D:6A:12:3B";
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<Message> mMessages = new ArrayList<Message>();
	/**
	 * Collects every message posted to a handler set with setCallbackHandler or
	 * setBatteryCallbackHandler. Message.obtain(msg) takes a copy because the looper recycles the
	 * original once handleMessage returns.
	 */
	private final Handler mRecorder = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mMessages.add(Message.obtain(msg));
		}
	};
	private BLEService mService;
	private Bracelet mBracelet;

	@Before
	public void setUp() throws Exception {
		// Grants the runtime Bluetooth permissions and turns the shadow adapter on before the
		// service is created, so its Bluetooth calls run against an enabled adapter.
		shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		mBracelet = Bracelet.install();
		mService = Robolectric.buildService(BLEService.class).create().get();
		// From here on, binding to BLEService by ComponentName returns this service's binder, so
		// the activities and the test share one service instance.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BLEService.class),
				mService.onBind(null));
	}

	/**
	 * Advances the main looper's clock by the given seconds and runs every task that falls due
	 * within that span.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Connects to ADDRESS and asserts the link is up after one simulated second.
	 */
	private void connect() {
		assertTrue(mService.connect(ADDRESS));
		idle(1);
		assertTrue(mService.isBTConnected());
	}

	/**
	 * Returns the what code of the index-th recorded message; throws IndexOutOfBoundsException if
	 * fewer messages arrived.
	 */
	private int what(int index) {
		return mMessages.get(index).what;
	}

	@Test
	public void pairListConnectsTheChosenBracelet() {
		PairListActivity list = Robolectric.buildActivity(PairListActivity.class).setup().get();
		idle(1);
		ListView names = (ListView) list.findViewById(R.id.connect_pair_nameslist);
		// Exactly one bracelet is expected in the names list. populateItems creates the row views
		// so the first row's connect button exists to be clicked.
		assertEquals(1, names.getAdapter().getCount());
		shadowOf(names).populateItems();
		names.getChildAt(0).findViewById(R.id.connect_button).performClick();
		idle(1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
		// Choosing the bracelet stores its address and name in shared preferences under these
		// keys.
		assertEquals(ADDRESS, Utility.getSharedPreferenceValue(mApp, "BLE_ADRESS", ""));
		assertEquals("WithMe-Anna", Utility.getSharedPreferenceValue(mApp, "BLE_NAME", ""));
	}

	@Test
	public void pairOnDemandConnectsAndFinishes() {
		// With auto_finish set, the activity is expected to finish with RESULT_OK once the service
		// has connected.
		Intent intent = new Intent(mApp, PairActivity.class).putExtra("auto_finish", true);
		PairActivity pair = Robolectric.buildActivity(PairActivity.class, intent).setup().get();
		idle(1);
		assertTrue(mService.isBTConnected());
		assertEquals(Activity.RESULT_OK, shadowOf(pair).getResultCode());
		assertTrue(pair.isFinishing());
	}

	@Test
	public void pairOnDemandTimesOutOrNeedsBluetooth() {
		// With the bracelet out of range and an address stored, PairActivity is still open after
		// 19 seconds and has RESULT_TIMEOUT by 20.
		mBracelet.setInRange(false);
		Utility.setSharedPreferenceValue(mApp, "BLE_ADRESS", ADDRESS);
		PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
		idle(19);
		assertFalse(pair.isFinishing());
		idle(1);
		assertEquals(PairActivity.RESULT_TIMEOUT, shadowOf(pair).getResultCode());
		// the attempt is dropped: a later autoConnect tries again
		mBracelet.setInRange(true);
		assertTrue(mService.autoConnect());
		idle(1);
		assertTrue(mService.isBTConnected());

		// With the adapter off, the activity sets RESULT_NO_BLUETOOTH and finishes during setup,
		// before any idle.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		pair = Robolectric.buildActivity(PairActivity.class).setup().get();
		assertEquals(PairActivity.RESULT_NO_BLUETOOTH, shadowOf(pair).getResultCode());
		assertTrue(pair.isFinishing());
	}

	@Test
	public void workoutReconnectsToTheStoredBracelet() {
		connect();
		ActivityController<WorkoutBaseActivity> workout = Robolectric.buildActivity(WorkoutBaseActivity.class).setup();
		idle(1);
		// Six seconds out of range drops the link in the service and in the activity's view of it.
		// Once back in range, one second is enough to reconnect without any connect call from the
		// test.
		mBracelet.setInRange(false);
		idle(6);
		assertFalse(mService.isBTConnected());
		assertFalse(workout.get().isBaseBLEConnected());
		mBracelet.setInRange(true);
		idle(1);
		assertTrue(mService.isBTConnected());
		assertTrue(workout.get().isBaseBLEConnected());
	}

	@Test
	public void renameIsWrittenToTheBraceletAndKept() {
		connect();
		mService.setCallbackHandler(mRecorder);
		// The reply arrives as MSG_DEVICE_NAME, carrying the name with a prefix added, and that
		// full name is also saved as BLE_NAME.
		mService.NotifySBupdateFriendlyName("Bob");
		idle(1);
		assertEquals(BLEService.MSG_DEVICE_NAME, what(0));
		assertEquals("WithMe-Bob", mMessages.get(0).getData().getString("ble_device_name"));
		assertEquals("WithMe-Bob", Utility.getSharedPreferenceValue(mApp, "BLE_NAME", ""));
		// After disconnect no device is reported. After autoConnect, the reconnected device itself
		// carries the new name.
		mService.disconnect();
		idle(1);
		assertNull(mService.getConnectedBLEdevices());
		assertTrue(mService.autoConnect());
		idle(1);
		assertEquals("WithMe-Bob", mService.getConnectedBLEdevices().getName());
	}

	@Test
	public void syncFillsTheHistoryAndClosesTheRefreshScreen() {
		connect();
		RefreshActivity refresh = Robolectric.buildActivity(RefreshActivity.class).setup().get();
		idle(1);
		// Stops the service's timer before the dump command. The sync flag is set as soon as the
		// command is issued and is cleared once the dump has been processed, within one second.
		mService.stopTimer();
		mService.sendDumpMemoryInfoCommend();
		assertTrue(mService.isSyncRunning());
		idle(1);
		assertTrue(refresh.isFinishing());
		assertFalse(mService.isSyncRunning());
		// Pedometer and sleep history rows are found by their time text; the sleep segment is
		// found by its start time and its end time is checked.
		assertEquals("120", value(BraceletInfo.PedoHistory.CONTENT_URI, "pedoCount", "time=?", "24-05-01 08:00:00"));
		assertEquals("7", value(BraceletInfo.SleepHistory.CONTENT_URI, "moveCount", "time=?", "24-05-02 06:30:00"));
		assertEquals("24-05-02 06:45:00",
				value(BraceletInfo.SleepSegment.CONTENT_URI, "endTime", "startTime=?", "24-05-01 22:45:00"));
		// GregorianCalendar months are zero-based. These values are local midnight in
		// milliseconds, which is the key the DailySummary rows are looked up by.
		String may1 = String.valueOf(new GregorianCalendar(2024, 4, 1).getTimeInMillis());
		String may2 = String.valueOf(new GregorianCalendar(2024, 4, 2).getTimeInMillis());
		// Per-day summaries: steps, activity time, move count and in-bed time. The first day has
		// no in-bed time and the second has 480.
		assertEquals("215", value(BraceletInfo.DailySummary.CONTENT_URI, "step", "time=?", may1));
		assertEquals("2", value(BraceletInfo.DailySummary.CONTENT_URI, "activityTime", "time=?", may1));
		assertEquals("0", value(BraceletInfo.DailySummary.CONTENT_URI, "inBedTime", "time=?", may1));
		assertEquals("210", value(BraceletInfo.DailySummary.CONTENT_URI, "step", "time=?", may2));
		assertEquals("11", value(BraceletInfo.DailySummary.CONTENT_URI, "moveCount", "time=?", may2));
		assertEquals("480", value(BraceletInfo.DailySummary.CONTENT_URI, "inBedTime", "time=?", may2));
		// A finished sync leaves a non-empty sync_time preference.
		assertFalse(Utility.getSharedPreferenceValue(mApp, "sync_time", "").isEmpty());
	}

	@Test
	public void batteryLevelReachesBothHandlers() {
		connect();
		mService.setCallbackHandler(mRecorder);
		mService.setBatteryCallbackHandler(mRecorder);
		// Both handlers are mRecorder, so enabling auto update records a battery message for each
		// handler, then a step count message. The second message carries level 76, which is also
		// saved as battery_level.
		mService.setBatteryLevelAndDataAutoUpdateEnable(true);
		idle(1);
		assertEquals(BLEService.MSG_BATTERY_LEVEL, what(0));
		assertEquals(BLEService.MSG_BATTERY_LEVEL, what(1));
		assertEquals(76, mMessages.get(1).getData().getInt("battery_level_value"));
		assertEquals(BLEService.MSG_STEP_COUNT, what(2));
		assertEquals(76, Utility.getSharedPreferenceValue(mApp, "battery_level", 0));
	}

	@Test
	public void ecgFeedsTheAnalysisWhileItStreams() {
		connect();
		// After setECGNull, isNoiseData starts true. Two seconds of streaming fill the shared
		// ECGValueobject with at least 1024 samples and clear the noise flag, and stopping the
		// stream sets the flag again.
		mService.setECGType(0);
		mService.setECGNull();
		assertTrue(mService.isNoiseData());
		mService.NotifyECGStart(true, 75);
		idle(2);
		assertTrue(ECGValueobject.getInstance().getEcgArray().size() >= 1024);
		assertFalse(mService.isNoiseData());
		mService.NotifyECGStart(false);
		idle(2);
		assertTrue(mService.isNoiseData());
	}

	/**
	 * Queries one column of the first matching row through the content resolver and returns it as
	 * text, or null when no row matches. The cursor is closed before returning.
	 */
	private String value(Uri uri, String column, String selection, String arg) {
		Cursor c = mApp.getContentResolver().query(uri, new String[] { column }, selection, new String[] { arg }, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}
}
