package com.melrolia.smartbracelet.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melrolia.cwtlib.ECGValueobject;
import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.upgrade.UpdateService;
import com.melrolia.smartbracelet.util.Constants;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Keeps the Bluetooth LE link to the bracelet: finds bracelets by their "WithMe-"/"W2-" names,
 * connects and reconnects to the stored one, sends the commands of the screens, and turns what the
 * bracelet reports into handler messages, preferences and provider rows.
 *
 * The protocol is the project's own. The bracelet offers one GATT service with a write
 * characteristic for commands and a notify characteristic for what it reports. A frame is an
 * opcode byte followed by little-endian fields; times are seconds since 1970 on the bracelet's
 * clock.
 * <pre>
 * to the bracelet                             from the bracelet
 * 0x01 battery?                               0x81 u8 percent
 * 0x02 steps today?                           0x82 u32 steps
 * 0x03 firmware version?                      0x83 text
 * 0x04 name?                                  0x84 text (whole name, also after 0x05)
 * 0x05 set name: text as typed
 * 0x06 connection interval?                   0x86 u16 ms
 * 0x07 set connection interval: u16 ms
 * 0x08 alarm: on, hour, minute, days          (days: bit i = weekday flag i of Constants)
 * 0x09 idle alert: on, u16 minutes, start hour, minute, end hour, minute, days
 * 0x0A goal: u8 type, i32 value (-1 = off)
 * 0x0B ECG: on, u16 seconds (0 = until off)   0x8B i16 samples, 512 a second
 * 0x0C history dump: 1 start, 0 stop          0x8C step record: u32 time, u16 steps
 *                                             0x8D sleep record: u32 time, u16 moves
 *                                             0x8E sleep segment: u32 start, u32 end
 *                                             0x8F end of the dump
 * 0x0D firmware update accepted: u16 connection interval in ms, u32 image bytes
 * 0x0E firmware update end: u16 sequence (the blocks sent), u32 checksum (CRC-32 of the image)
 * 0x0F vibrate (heart rate alarm)
 * 0x10 firmware block: u16 sequence, up to 16 bytes of the image
 *                                             0x90 firmware update state: u8 state (OTA_*), then
 *                                                  u8 percent for OTA_PROGRESS
 * </pre>
 * A firmware update: after 0x0D the bracelet reports OTA_STARTED (or OTA_NEED_CHARGE); the image
 * goes in 0x10 blocks, one a connection interval; the bracelet reports OTA_PROGRESS as they come
 * and OTA_SENT after the last; the app ends with 0x0E, and the bracelet checks the blocks and the
 * checksum and reports OTA_SUCCESS, and runs the new version from then on, or OTA_FAIL.
 */
public class BLEService extends Service {
	private static final String TAG = "BLEService";

	public static final UUID SERVICE_UUID = UUID.fromString("6b7a0001-3c1d-4e58-9f3a-2b9c8e5d7a10");
	public static final UUID COMMAND_UUID = UUID.fromString("6b7a0002-3c1d-4e58-9f3a-2b9c8e5d7a10");
	public static final UUID REPORT_UUID = UUID.fromString("6b7a0003-3c1d-4e58-9f3a-2b9c8e5d7a10");
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final byte CMD_GET_BATTERY = 0x01;
	public static final byte CMD_GET_STEPS = 0x02;
	public static final byte CMD_GET_VERSION = 0x03;
	public static final byte CMD_GET_NAME = 0x04;
	public static final byte CMD_SET_NAME = 0x05;
	public static final byte CMD_GET_CONN_INTERVAL = 0x06;
	public static final byte CMD_SET_CONN_INTERVAL = 0x07;
	public static final byte CMD_SET_ALARM = 0x08;
	public static final byte CMD_SET_ALERT = 0x09;
	public static final byte CMD_SET_GOAL = 0x0A;
	public static final byte CMD_ECG = 0x0B;
	public static final byte CMD_DUMP = 0x0C;
	public static final byte CMD_OTA_ACK = 0x0D;
	public static final byte CMD_OTA_END = 0x0E;
	public static final byte CMD_VIBRATE = 0x0F;
	public static final byte CMD_OTA_BLOCK = 0x10;
	private static final int OTA_BLOCK_BYTES = 16;
	/** A report carries the opcode of its request with the top bit set. */
	public static final int REPORT = 0x80;
	public static final byte RSP_STEP_RECORD = (byte) 0x8C;
	public static final byte RSP_SLEEP_RECORD = (byte) 0x8D;
	public static final byte RSP_SLEEP_SEGMENT = (byte) 0x8E;
	public static final byte RSP_DUMP_END = (byte) 0x8F;
	public static final byte RSP_OTA = (byte) 0x90;
	public static final int OTA_PROGRESS = 0, OTA_STARTED = 1, OTA_NEED_CHARGE = 2, OTA_SUCCESS = 3,
			OTA_FAIL = 4, OTA_SECOND = 5, OTA_SENT = 6;
	/** Handler message of each OTA state, by state. */
	private static final int[] OTA_MESSAGES = { 0, 47, 49, 50, 51, 52, 53 };

	public static final String NAME_TITLE = "WithMe-";
	public static final String NAME_TITLE_WP2 = "W2-";

	public static final int MSG_CONNECT_RESULT = 11;
	public static final int MSG_DISCONNECT_RESULT = 12;
	public static final int MSG_DEVICE_NAME = 13;
	/** A bracelet found by the scan; obj is its BluetoothDevice. */
	public static final int MSG_DEVICE_FOUND = 14;
	public static final int MSG_SCAN_FINISHED = 15;
	public static final int MSG_BATTERY_LEVEL = 43;
	public static final int MSG_STEP_COUNT = 45;
	public static final int MSG_OTA_ACK = 46;
	public static final int MSG_OTA_CHECK_DONE = 55;
	public static final int MSG_SYNC_COMPLETE = 90;

	public static final String STEP_COUNT_VALUE = "step_count_value";
	public static final String ACTION_OTA_PROGRESS = "intent.action.ota.update.progress";

	private static final long SCAN_PERIOD = 10 * 1000;
	private static final long EVENT_PERIOD = 60 * 1000;
	private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
	/** The sleep of a day runs from 20:00 the day before, so its records move 4 h forward. */
	private static final long SLEEP_DAY_SHIFT = 4 * 60 * 60 * 1000L;
	private static final int ECG_SAMPLES_PER_SECOND = 512;
	/** Peak to peak of one second below this is a flat line (no skin contact), above it noise. */
	private static final int ECG_MIN_RANGE = 20;
	private static final int ECG_MAX_RANGE = 4000;
	private static final int CONN_INTERVAL_FAST = 20;
	private static final int CONN_INTERVAL_IDLE = 500;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static boolean mIsStartEventTimer = false;
	public static int mOTAConnInterval = 20;

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Handler mCallbackHandler;
	private Handler mBatteryHandler;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCommandCharacteristic;
	private boolean mIsConnected;
	private boolean mIsScanning;
	private final ArrayList<String> mFoundAddresses = new ArrayList<String>();
	private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
	private boolean mIsWriting;

	private boolean mIsAutoUpdate;
	private boolean mIsSyncRunning;
	/** The next block of the firmware image to send; after the last, the blocks sent. */
	private int mOtaSequence;
	private final TreeSet<Long> mStepDays = new TreeSet<Long>();
	private final TreeSet<Long> mSleepDays = new TreeSet<Long>();
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US);

	private int mEcgType;
	private int mEcgCount;
	private int mEcgMin;
	private int mEcgMax;
	private boolean mIsNoise = true;
	private long mLastEcgTime;

	public class LocalBinder extends Binder {
		public BLEService getService() {
			return BLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// COMMAND_START only keeps the service running after the screens unbind.
		if (intent != null && "com.melrolia.smartbracelet.COMMAND_ACTION".equals(intent.getAction())
				&& "CMD_EXTRA_HRV_ALARM".equals(intent.getStringExtra("COMMAND_EXTRA"))) {
			send(CMD_VIBRATE);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopTimer();
		scanLeDevice(false);
		close();
		super.onDestroy();
	}

	/**
	 * Gets the Bluetooth adapter; false when the phone has no Bluetooth.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		}
		if (mBluetoothManager != null && mBluetoothAdapter == null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the stored bracelet. True when it is connected or being connected.
	 */
	public boolean autoConnect() {
		if (mBluetoothGatt != null) {
			return true;
		}
		return connect(Utility.getSharedPreferenceValue(this, "BLE_ADRESS", ""));
	}

	public boolean connect(String address) {
		if (!initialize() || !mBluetoothAdapter.isEnabled()
				|| !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		close();
		LogApp.Logd(TAG, "connect " + address);
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mIsConnected) {
			mBluetoothGatt.disconnect();
		} else {
			// an attempt still under way is dropped
			close();
		}
	}

	public boolean isBTConnected() {
		return mIsConnected;
	}

	/**
	 * The connected bracelet, or null.
	 */
	public BluetoothDevice getConnectedBLEdevices() {
		return mIsConnected ? mBluetoothGatt.getDevice() : null;
	}

	/**
	 * Looks for bracelets for SCAN_PERIOD; each one found goes to the callback handler as
	 * MSG_DEVICE_FOUND, the end as MSG_SCAN_FINISHED.
	 */
	public void scanLeDevice(boolean enable) {
		BluetoothLeScanner scanner = (initialize() && mBluetoothAdapter.isEnabled())
				? mBluetoothAdapter.getBluetoothLeScanner() : null;
		mHandler.removeCallbacks(mStopScan);
		if (enable && scanner != null) {
			mFoundAddresses.clear();
			mIsScanning = true;
			mHandler.postDelayed(mStopScan, SCAN_PERIOD);
			scanner.startScan(mScanCallback);
		} else if (mIsScanning) {
			mIsScanning = false;
			if (scanner != null) {
				scanner.stopScan(mScanCallback);
			}
			sendMessage(mCallbackHandler, MSG_SCAN_FINISHED, null, null);
		}
	}

	private final Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothDevice device = result.getDevice();
					String name = device.getName();
					if (mIsScanning && name != null && !mFoundAddresses.contains(device.getAddress())
							&& (name.startsWith(NAME_TITLE) || name.startsWith(NAME_TITLE_WP2))) {
						mFoundAddresses.add(device.getAddress());
						sendMessage(mCallbackHandler, MSG_DEVICE_FOUND, device, null);
					}
				}
			});
		}
	};

	public void setCallbackHandler(Handler handler) {
		mCallbackHandler = handler;
	}

	public void setBatteryCallbackHandler(Handler handler) {
		mBatteryHandler = handler;
	}

	/**
	 * While enabled (the home screen is in front), steps are asked for along with the battery.
	 */
	public void setBatteryLevelAndDataAutoUpdateEnable(boolean enable) {
		mIsAutoUpdate = enable;
		if (enable) {
			send(CMD_GET_BATTERY);
			send(CMD_GET_STEPS);
		}
	}

	/**
	 * The camera of the phone is (not) in use; the protocol has no camera remote, so it is only
	 * logged.
	 */
	public void reSetCameraState(boolean state) {
		LogApp.Logd(TAG, "camera state " + state);
	}

	/**
	 * The home screen is going away: its battery handler and the step updates go with it (the
	 * callback slot may hold the next screen's handler already).
	 */
	public void UserLeaveAction() {
		mIsAutoUpdate = false;
		mBatteryHandler = null;
	}

	/**
	 * The event timer asks for the battery (and the steps, see
	 * setBatteryLevelAndDataAutoUpdateEnable) every EVENT_PERIOD while connected. Long transfers
	 * (ECG, sync, firmware update) stop it.
	 */
	public void initEventTimer() {
		stopTimer();
		mIsStartEventTimer = true;
		mHandler.post(mEventTimer);
	}

	public void stopTimer() {
		mIsStartEventTimer = false;
		mHandler.removeCallbacks(mEventTimer);
	}

	private final Runnable mEventTimer = new Runnable() {
		@Override
		public void run() {
			send(CMD_GET_BATTERY);
			if (mIsAutoUpdate) {
				send(CMD_GET_STEPS);
			}
			mHandler.postDelayed(this, EVENT_PERIOD);
		}
	};

	public boolean isSyncRunning() {
		return mIsSyncRunning;
	}

	public void sendDumpMemoryInfoCommend() {
		mIsSyncRunning = true;
		mStepDays.clear();
		mSleepDays.clear();
		send(CMD_DUMP, (byte) 1);
	}

	public void sendDumpMemoryInfoCommendStop() {
		mIsSyncRunning = false;
		send(CMD_DUMP, (byte) 0);
	}

	public void NotifySBGetVersion() {
		send(CMD_GET_VERSION);
	}

	/**
	 * The start of the firmware check: the interval, then the version.
	 */
	public void NotifySBGetConnInterval() {
		send(CMD_GET_CONN_INTERVAL);
	}

	public void NotifySBSetConnInterval(String mode) {
		int interval = "key_connection_mode_fast".equals(mode) ? CONN_INTERVAL_FAST : CONN_INTERVAL_IDLE;
		send(frame(3).put(CMD_SET_CONN_INTERVAL).putShort((short) interval));
	}

	public void NotifySBOTAAck() {
		send(frame(7).put(CMD_OTA_ACK).putShort((short) mOTAConnInterval).putInt(BraceletApplication.mImageApp.length));
	}

	/** Sends the next block of the firmware image, one a connection interval, until all are sent. */
	private final Runnable mOtaBlock = new Runnable() {
		@Override
		public void run() {
			byte[] image = BraceletApplication.mImageApp;
			int start = mOtaSequence * OTA_BLOCK_BYTES;
			int length = Math.min(OTA_BLOCK_BYTES, image.length - start);
			send(frame(3 + length).put(CMD_OTA_BLOCK).putShort((short) mOtaSequence++).put(image, start, length));
			if (start + length < image.length) {
				mHandler.postDelayed(this, mOTAConnInterval);
			}
		}
	};

	public void NotifySBOTAEnd(int sequence, long checksum) {
		send(frame(7).put(CMD_OTA_END).putShort((short) sequence).putInt((int) checksum));
	}

	/**
	 * The bracelet keeps its own prefix and takes the text as the rest of its name.
	 */
	public void NotifySBupdateFriendlyName(CharSequence name) {
		byte[] text = name.toString().getBytes(UTF8);
		send(frame(1 + text.length).put(CMD_SET_NAME).put(text));
	}

	public void sendGoalToDevcie(int type, int value) {
		send(frame(6).put(CMD_SET_GOAL).put((byte) type).putInt(value));
	}

	public void setAlarmNotification() {
		int hour = Utility.getSharedPreferenceValue(this, "time_picker_hour", -1);
		int minute = Utility.getSharedPreferenceValue(this, "time_picker_minute", -1);
		boolean on = Utility.getSharedPreferenceValue(this, "alarm_enable", false) && hour >= 0;
		send(CMD_SET_ALARM, (byte) (on ? 1 : 0), (byte) Math.max(hour, 0), (byte) Math.max(minute, 0),
				weekDays(Constants.mAlarmWeekButtonTag));
	}

	public void wmeAlarmEnableNotification() {
		setAlarmNotification();
	}

	public void setAlertNotification() {
		boolean on = Utility.getSharedPreferenceValue(this, "alert_enable", false);
		int minutes = Utility.getSharedPreferenceValue(this, "inactive_time_hour", 0) * 60
				+ Utility.getSharedPreferenceValue(this, "inactive_time_min", 5);
		send(frame(9).put(CMD_SET_ALERT).put((byte) (on ? 1 : 0)).putShort((short) minutes)
				.put((byte) Utility.getSharedPreferenceValue(this, "state_time_picker_hour", 0))
				.put((byte) Utility.getSharedPreferenceValue(this, "state_time_picker_minute", 0))
				.put((byte) Utility.getSharedPreferenceValue(this, "end_time_picker_hour", 0))
				.put((byte) Utility.getSharedPreferenceValue(this, "end_time_picker_minute", 0))
				.put(weekDays(Constants.mAlertWeekButtonTag)));
	}

	public void wmeAlertEnableNotification() {
		setAlertNotification();
	}

	private byte weekDays(String[] tags) {
		int days = 0;
		for (int i = 0; i < tags.length; i++) {
			if (Utility.getSharedPreferenceValue(this, tags[i], false)) {
				days |= 1 << i;
			}
		}
		return (byte) days;
	}

	/**
	 * 0 for the measure screens, 1 for workouts: the second argument of InputECGRawdata.
	 */
	public void setECGType(int type) {
		mEcgType = type;
	}

	/**
	 * A workout streams until it stops the ECG, whatever the seconds asked.
	 */
	public void NotifyECGStart(boolean start, int seconds) {
		mEcgCount = 0;
		mIsNoise = true;
		send(frame(4).put(CMD_ECG).put((byte) (start ? 1 : 0)).putShort((short) (mEcgType == 1 ? 0 : seconds)));
	}

	public void NotifyECGStart(boolean start) {
		NotifyECGStart(start, 0);
	}

	/**
	 * Drops the ECG of the screen before; the next sample starts a new ECGValueobject.
	 */
	public void setECGNull() {
		ECGValueobject.getInstance().finish();
	}

	/**
	 * True when the last second of ECG was flat or out of range, or no ECG came for a second.
	 */
	public boolean isNoiseData() {
		return mIsNoise || SystemClock.uptimeMillis() - mLastEcgTime > 1000;
	}

	private static ByteBuffer frame(int length) {
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void send(ByteBuffer frame) {
		send(frame.array());
	}

	/**
	 * Queues a frame for the command characteristic. GATT takes one write at a time, so the next
	 * one goes when the bracelet has taken the last. Nothing is sent while not connected.
	 */
	private void send(byte... frame) {
		if (!mIsConnected) {
			LogApp.Logd(TAG, "not connected, command " + frame[0] + " dropped");
			return;
		}
		mWriteQueue.add(frame);
		writeNext();
	}

	private void writeNext() {
		while (!mIsWriting && !mWriteQueue.isEmpty() && mCommandCharacteristic != null) {
			mCommandCharacteristic.setValue(mWriteQueue.poll());
			mIsWriting = mBluetoothGatt.writeCharacteristic(mCommandCharacteristic);
		}
	}

	private void close() {
		mHandler.removeCallbacks(mOtaBlock);
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mCommandCharacteristic = null;
		mIsConnected = false;
		mIsWriting = false;
		mWriteQueue.clear();
	}

	/**
	 * GATT calls come on a binder thread; each is handed to the main thread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt != mBluetoothGatt) {
						return;
					}
					if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
						gatt.discoverServices();
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						onLinkLost();
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BluetoothGattService service = gatt.getService(SERVICE_UUID);
					if (gatt != mBluetoothGatt || service == null) {
						LogApp.Loge(TAG, "no bracelet service");
						gatt.disconnect();
						return;
					}
					BluetoothGattCharacteristic report = service.getCharacteristic(REPORT_UUID);
					gatt.setCharacteristicNotification(report, true);
					BluetoothGattDescriptor config = report.getDescriptor(CLIENT_CONFIG_UUID);
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(config);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (gatt == mBluetoothGatt) {
						onReady();
					}
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mIsWriting = false;
					writeNext();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final byte[] value = characteristic.getValue().clone();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onReport(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
				}
			});
		}
	};

	private void onReady() {
		BluetoothDevice device = mBluetoothGatt.getDevice();
		LogApp.Logd(TAG, "connected to " + device.getAddress());
		mCommandCharacteristic = mBluetoothGatt.getService(SERVICE_UUID).getCharacteristic(COMMAND_UUID);
		mIsConnected = true;
		Utility.setSharedPreferenceValue(this, "BLE_ADRESS", device.getAddress());
		Utility.setSharedPreferenceValue(this, "ble_services_discovered", true);
		Utility.setSharedPreferenceValue(this, "first_connection", true);
		sendMessage(mCallbackHandler, MSG_CONNECT_RESULT, null, null);
		send(CMD_GET_NAME);
		initEventTimer();
	}

	private void onLinkLost() {
		LogApp.Logd(TAG, "disconnected");
		close();
		stopTimer();
		Utility.setSharedPreferenceValue(this, "ble_services_discovered", false);
		sendMessage(mCallbackHandler, MSG_DISCONNECT_RESULT, null, null);
		// The sync screen only closes on MSG_SYNC_COMPLETE, so a lost sync ends here.
		if (mIsSyncRunning) {
			mIsSyncRunning = false;
			sendMessage(mCallbackHandler, MSG_SYNC_COMPLETE, null, null);
		}
	}

	private void onReport(ByteBuffer report) {
		byte opcode = report.get();
		Bundle data = new Bundle();
		switch (opcode) {
		case (byte) (REPORT | CMD_GET_BATTERY):
			int level = report.get() & 0xff;
			Utility.setSharedPreferenceValue(this, "battery_level", level);
			data.putInt("battery_level_value", level);
			sendMessage(mCallbackHandler, MSG_BATTERY_LEVEL, null, data);
			sendMessage(mBatteryHandler, MSG_BATTERY_LEVEL, null, data);
			break;
		case (byte) (REPORT | CMD_GET_STEPS):
			data.putInt(STEP_COUNT_VALUE, report.getInt());
			sendMessage(mBatteryHandler, MSG_STEP_COUNT, null, data);
			break;
		case (byte) (REPORT | CMD_GET_VERSION):
			// An image newer than the bracelet's firmware is offered to the user (numbers compared).
			String version = text(report);
			String image = BraceletApplication.mImageVersionApp;
			LogApp.Logd(TAG, "firmware " + version + ", image " + image);
			boolean offer = image != null && UpdateService.compareVersion(image, version) > 0;
			sendMessage(mCallbackHandler, offer ? MSG_OTA_ACK : MSG_OTA_CHECK_DONE, null, null);
			break;
		case (byte) (REPORT | CMD_GET_NAME):
			String name = text(report);
			Utility.setSharedPreferenceValue(this, "BLE_NAME", name);
			data.putString("ble_device_name", name);
			sendMessage(mCallbackHandler, MSG_DEVICE_NAME, null, data);
			break;
		case (byte) (REPORT | CMD_GET_CONN_INTERVAL):
			LogApp.Logd(TAG, "connection interval " + report.getShort());
			send(CMD_GET_VERSION);
			break;
		case (byte) (REPORT | CMD_ECG):
			while (report.remaining() >= 2) {
				onEcgSample(report.getShort());
			}
			break;
		case RSP_STEP_RECORD:
			long time = (report.getInt() & 0xffffffffL) * 1000;
			ContentValues step = new ContentValues();
			step.put("time", mTimeFormat.format(new Date(time)));
			step.put("pedoCount", report.getShort() & 0xffff);
			save(BraceletInfo.PedoHistory.CONTENT_URI, "time", step);
			mStepDays.add(Utility.getDateStartMillis(time));
			break;
		case RSP_SLEEP_RECORD:
			time = (report.getInt() & 0xffffffffL) * 1000;
			ContentValues sleep = new ContentValues();
			sleep.put("time", mTimeFormat.format(new Date(time)));
			sleep.put("moveCount", report.getShort() & 0xffff);
			save(BraceletInfo.SleepHistory.CONTENT_URI, "time", sleep);
			mSleepDays.add(Utility.getDateStartMillis(time + SLEEP_DAY_SHIFT));
			break;
		case RSP_SLEEP_SEGMENT:
			time = (report.getInt() & 0xffffffffL) * 1000;
			ContentValues segment = new ContentValues();
			segment.put("startTime", mTimeFormat.format(new Date(time)));
			segment.put("endTime", mTimeFormat.format(new Date((report.getInt() & 0xffffffffL) * 1000)));
			save(BraceletInfo.SleepSegment.CONTENT_URI, "startTime", segment);
			mSleepDays.add(Utility.getDateStartMillis(time + SLEEP_DAY_SHIFT));
			break;
		case RSP_DUMP_END:
			TreeSet<Long> days = new TreeSet<Long>(mStepDays);
			days.addAll(mSleepDays);
			for (long day : days) {
				saveDailySummary(day);
			}
			Utility.setSharedPreferenceValue(this, "sync_time", String.valueOf(System.currentTimeMillis()));
			mIsSyncRunning = false;
			LogApp.Logd(TAG, "sync complete, days " + days);
			sendMessage(mCallbackHandler, MSG_SYNC_COMPLETE, null, null);
			initEventTimer();
			break;
		case RSP_OTA:
			onOtaState(report.get(), report);
			break;
		default:
			LogApp.Loge(TAG, "unknown report " + opcode);
			break;
		}
	}

	private static String text(ByteBuffer report) {
		return new String(report.array(), report.position(), report.remaining(), UTF8);
	}

	private void onOtaState(int state, ByteBuffer report) {
		if (state == OTA_PROGRESS) {
			sendOtaProgress(report.get() & 0xff);
			return;
		}
		Bundle data = new Bundle();
		if (state == OTA_STARTED) {
			mOtaSequence = 0;
			mHandler.post(mOtaBlock);
		} else if (state == OTA_SENT) {
			CRC32 checksum = new CRC32();
			checksum.update(BraceletApplication.mImageApp);
			data.putInt("bundle_ota_package_sequence", mOtaSequence);
			data.putLong("bundle_ota_package_checksum", checksum.getValue());
		} else if (state == OTA_SUCCESS) {
			sendOtaProgress(100);
		} else if (state == OTA_FAIL) {
			sendOtaProgress(-1);
		}
		sendMessage(mCallbackHandler, OTA_MESSAGES[state], null, data);
	}

	private void sendOtaProgress(float percent) {
		Intent intent = new Intent(ACTION_OTA_PROGRESS);
		intent.putExtra("bundle_ota_upgrade_progress", percent);
		sendBroadcast(intent);
	}

	/**
	 * Each sample goes to the ECGValueobject of the moment (screens drop it with setECGNull);
	 * every second of samples decides isNoiseData.
	 */
	private void onEcgSample(int sample) {
		ECGValueobject.getInstance().InputECGRawdata(sample, mEcgType);
		mLastEcgTime = SystemClock.uptimeMillis();
		if (mEcgCount == 0) {
			mEcgMin = sample;
			mEcgMax = sample;
		}
		mEcgMin = Math.min(mEcgMin, sample);
		mEcgMax = Math.max(mEcgMax, sample);
		if (++mEcgCount == ECG_SAMPLES_PER_SECOND) {
			int range = mEcgMax - mEcgMin;
			mIsNoise = range < ECG_MIN_RANGE || range > ECG_MAX_RANGE;
			mEcgCount = 0;
		}
	}

	/**
	 * A record synced again replaces the one kept.
	 */
	private void save(Uri uri, String key, ContentValues values) {
		ContentResolver resolver = getContentResolver();
		if (resolver.update(uri, values, key + "=?", new String[] { values.getAsString(key) }) == 0) {
			resolver.insert(uri, values);
		}
	}

	/**
	 * Sums the history of one day into its DailySummary row, which measures and workouts may
	 * already have made. Distance and calories come from the profile (stride 0.415 of the height;
	 * 1.036 kcal per kg and km walked).
	 */
	private void saveDailySummary(long dayStart) {
		ContentResolver resolver = getContentResolver();
		SimpleDateFormat dayFormat = new SimpleDateFormat("yy-MM-dd", Locale.US);
		String day = dayFormat.format(new Date(dayStart));
		String[] sleepDay = { dayFormat.format(new Date(dayStart - ONE_DAY)) + " 20:00:00", day + " 19:59:59" };
		int steps = 0;
		int activeMinutes = 0;
		int moves = 0;
		long inBed = 0;
		Cursor cursor = resolver.query(BraceletInfo.PedoHistory.CONTENT_URI, new String[] { "pedoCount" },
				"time like ?", new String[] { day + "%" }, null);
		while (cursor != null && cursor.moveToNext()) {
			steps += cursor.getInt(0);
			activeMinutes += cursor.getInt(0) > 0 ? 1 : 0;
		}
		close(cursor);
		cursor = resolver.query(BraceletInfo.SleepHistory.CONTENT_URI, new String[] { "moveCount" },
				"time between ? and ?", sleepDay, null);
		while (cursor != null && cursor.moveToNext()) {
			moves += cursor.getInt(0);
		}
		close(cursor);
		cursor = resolver.query(BraceletInfo.SleepSegment.CONTENT_URI, new String[] { "startTime", "endTime" },
				"startTime between ? and ?", sleepDay, null);
		while (cursor != null && cursor.moveToNext()) {
			try {
				inBed += mTimeFormat.parse(cursor.getString(1)).getTime() - mTimeFormat.parse(cursor.getString(0)).getTime();
			} catch (ParseException e) {
				LogApp.Loge(TAG, "bad sleep segment " + cursor.getString(0));
			}
		}
		close(cursor);

		int height = 170;
		int weight = 60;
		cursor = resolver.query(BraceletInfo.Profile.CONTENT_URI, null, null, null, null);
		if (cursor != null && cursor.moveToLast()) {
			int h = cursor.getInt(cursor.getColumnIndex("height"));
			int w = cursor.getInt(cursor.getColumnIndex("weight"));
			// unit 1 is inches and pounds
			boolean imperialHeight = cursor.getInt(cursor.getColumnIndex("height_unit")) == 1;
			boolean imperialWeight = cursor.getInt(cursor.getColumnIndex("weight_unit")) == 1;
			height = h > 0 ? (imperialHeight ? (int) (h * 2.54f) : h) : height;
			weight = w > 0 ? (imperialWeight ? (int) (w * 0.45359236f) : w) : weight;
		}
		close(cursor);
		int distance = (int) (steps * height * 0.415f / 100);

		ContentValues values = new ContentValues();
		values.put("step", steps);
		values.put("distance", distance);
		values.put("activityTime", activeMinutes);
		values.put("pedoCalorie", (int) (weight * distance / 1000f * 1.036f));
		values.put("stepGoalAchievement", Utility.getSharedPreferenceValue(this, "walk", 5000));
		values.put("inBedTime", (int) (inBed / 60000));
		values.put("moveCount", moves);
		values.put("sleepGoalAchievement", Utility.getSharedPreferenceValue(this, "sleep", 360));
		values.put("isUploaded", 0);
		String[] dayRange = { String.valueOf(dayStart), String.valueOf(dayStart + ONE_DAY) };
		if (resolver.update(BraceletInfo.DailySummary.CONTENT_URI, values, "time >=? AND time <? ", dayRange) == 0) {
			values.put("time", String.valueOf(dayStart));
			resolver.insert(BraceletInfo.DailySummary.CONTENT_URI, values);
		}
	}

	private static void close(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	private static void sendMessage(Handler handler, int what, Object obj, Bundle data) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what, obj);
			if (data != null) {
				msg.setData(data);
			}
			handler.sendMessage(msg);
		}
	}
}
