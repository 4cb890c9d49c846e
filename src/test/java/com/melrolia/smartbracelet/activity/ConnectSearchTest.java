/*
 * Runs the pairing path under Robolectric. With the adapter off, ConnectSearchActivity asks for
 * Bluetooth to be enabled; with it on, it opens PairListActivity for a result, and that screen's
 * connect button pairs through the bound BLEService. The OK result leads to RenameDeviceActivity,
 * where saving renames the connected device, stores the name and opens HomeActivity with the task
 * cleared. Bracelet.install and the bind-service registration come before any activity is built,
 * so every screen binds this same BLEService instance.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Bracelet;

/** Search and pair a bracelet, then rename it: ConnectSearch, PairList, RenameDevice, Home. */
@RunWith(RobolectricTestRunner.class)
public class ConnectSearchTest {
	/**
	 * Advances the main looper's clock by the given seconds, running posted and delayed work that
	 * falls due.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void searchPairsAndRenamesTheBracelet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions are granted and the adapter enabled before Bracelet.install and the service
		// are created.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Bracelet.install();
		BLEService service = Robolectric.buildService(BLEService.class).create().get();
		// Registering the binder makes any bindService call for BLEService receive this service's
		// binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
				service.onBind(null));

		// With the adapter off, search must show the toast and request enabling instead of opening
		// the pair list.
		shadowOf(adapter).setEnabled(false);
		ConnectSearchActivity search = Robolectric.buildActivity(ConnectSearchActivity.class).setup().get();
		ShadowActivity searchShadow = shadowOf(search);
		search.findViewById(R.id.search_button).performClick();
		assertEquals(search.getString(R.string.open_bluetooth_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, searchShadow.getNextStartedActivity().getAction());
		// Exactly one activity was started, so the pair list was not opened while Bluetooth was
		// off.
		assertEquals(null, searchShadow.getNextStartedActivity());

		shadowOf(adapter).setEnabled(true);
		search.findViewById(R.id.search_button).performClick();
		ShadowActivity.IntentForResult toList = searchShadow.getNextStartedActivityForResult();
		// The pair list is started for a result with request code 100, and the same code comes
		// back through receiveResult below.
		assertEquals(100, toList.requestCode);
		PairListActivity list = Robolectric.buildActivity(PairListActivity.class, toList.intent).setup().get();
		idle(1);
		ListView names = (ListView) list.findViewById(R.id.connect_pair_nameslist);
		shadowOf(names).populateItems();
		names.getChildAt(0).findViewById(R.id.connect_button).performClick();
		idle(1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

		// Each activity is built on its own, so the pair list's OK result is handed to the search
		// activity by hand.
		searchShadow.receiveResult(toList.intent, Activity.RESULT_OK, null);
		Intent toRename = searchShadow.getNextStartedActivity();
		assertEquals(RenameDeviceActivity.class.getName(), toRename.getComponent().getClassName());
		assertTrue(Utility.getSharedPreferenceValue(app, "has_connect_wme_once", false));
		RenameDeviceActivity rename = Robolectric.buildActivity(RenameDeviceActivity.class, toRename).setup().get();
		idle(2);
		EditText name = (EditText) rename.findViewById(R.id.edit_name);
		// The field shows the device name without the part before its hyphen. Saving adds that
		// part back, so the full name lands both in BLE_NAME and on the connected device.
		assertEquals("Anna", name.getText().toString());
		name.setText("Bob");
		rename.findViewById(R.id.save_rename).performClick();
		idle(1);
		assertEquals("WithMe-Bob", Utility.getSharedPreferenceValue(app, "BLE_NAME", ""));
		assertEquals("WithMe-Bob", service.getConnectedBLEdevices().getName());
		Intent home = shadowOf(rename).getNextStartedActivity();
		assertEquals("com.melrolia.smartbracelet.activity.HomeActivity", home.getComponent().getClassName());
		// The FLAG_ACTIVITY_CLEAR_TASK bit must be set on the intent that opens Home.
		assertNotEquals(0, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// a "W2-" name too short for its seven-character part, none stored: the field stays empty
		Utility.setSharedPreferenceValue(app, "BLE_NAME", "");
		((ShadowBluetoothDevice) Shadow.extract(service.getConnectedBLEdevices())).setName("W2-AB12");
		// The same intent builds a fresh rename screen, so only the cleared preference and the new
		// device name differ from the first run.
		RenameDeviceActivity shortName = Robolectric.buildActivity(RenameDeviceActivity.class, toRename).setup().get();
		idle(2);
		assertEquals("", ((EditText) shortName.findViewById(R.id.edit_name)).getText().toString());
	}
}
