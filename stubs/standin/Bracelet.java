package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.melrolia.smartbracelet.service.BLEService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.CRC32;

/**
 * Stand-in for the bracelet, a Bluetooth LE device that can't be had here. It answers BLEService
 * through Robolectric's Bluetooth shadows: it shows in LE scans, takes GATT connections, reads the
 * command frames BLEService writes (the project's own protocol, described in BLEService) and
 * notifies its reports.
 *
 * What it reports is read from the folder named by the system property "bracelet.dir":
 * device.properties (name, address, battery, version), steps.txt and sleep.txt (a record a line:
 * "yyyy-MM-dd HH:mm:ss count"), segments.txt ("start end", both in that form) and ecg.txt
 * (samples, 512 a second, played over again while the ECG is on). A missing file is no data.
 * A history dump sends all the records kept; its stop clears them, as the bracelet frees the
 * memory it has handed over. Settings (alarm, alert, goal, interval) are only logged.
 * A firmware update is refused below 80% battery; otherwise it takes the image's blocks, checks
 * their number and checksum at the end, and then runs the image's version (its first line), which
 * it reports when asked.
 */
public class Bracelet {
	private static final String TAG = "Bracelet";
	private static final long ECG_TICK = 125;
	private static final int ECG_SAMPLES_PER_TICK = 64;
	private static final int ECG_SAMPLES_PER_FRAME = 8;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int OTA_MIN_BATTERY = 80;

	private final BluetoothDevice mDevice;
	private final int mBattery;
	private String mVersion;
	private final List<long[]> mSteps;
	private final List<long[]> mSleep;
	private final List<long[]> mSegments;
	private final List<Integer> mEcg = new ArrayList<Integer>();
	private int mEcgPosition;
	private long mEcgEnd;
	private int mConnInterval = 500;
	private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
	private int mImageSize;
	private int mImageBlocks;
	private boolean mInRange = true;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mApp;
	private BluetoothGattCharacteristic mReport;

	/**
	 * Puts the bracelet near the phone. Bluetooth must be on, for it to show in scans.
	 */
	public static Bracelet install() throws IOException {
		return new Bracelet(new File(System.getProperty("bracelet.dir")));
	}

	private Bracelet(File dir) throws IOException {
		Properties device = new Properties();
		FileInputStream in = new FileInputStream(new File(dir, "device.properties"));
		try {
			device.load(in);
		} finally {
			in.close();
		}
		mBattery = Integer.parseInt(device.getProperty("battery"));
		mVersion = device.getProperty("version");
		mSteps = records(new File(dir, "steps.txt"));
		mSleep = records(new File(dir, "sleep.txt"));
		mSegments = records(new File(dir, "segments.txt"));
		File ecg = new File(dir, "ecg.txt");
		if (ecg.exists()) {
			for (String sample : new String(Files.readAllBytes(ecg.toPath()), UTF8).trim().split("\\s+")) {
				mEcg.add(Integer.valueOf(sample));
			}
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		mDevice = adapter.getRemoteDevice(device.getProperty("address"));
		ShadowBluetoothDevice shadow = Shadow.extract(mDevice);
		shadow.setName(device.getProperty("name"));
		shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt gatt) {
				attach(gatt);
			}
		});
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		((ShadowBluetoothLeScanner) Shadow.extract(scanner)).addScanResult(
				new ScanResult(mDevice, null, -60, SystemClock.elapsedRealtimeNanos()));
	}

	/**
	 * Out of range the link drops and new connections wait; back in range the last one waiting
	 * is taken.
	 */
	public void setInRange(boolean inRange) {
		mInRange = inRange;
		if (mGatt == null) {
			return;
		}
		if (!inRange) {
			stopEcg();
			((ShadowBluetoothGatt) Shadow.extract(mGatt)).notifyDisconnection(mDevice.getAddress());
		} else {
			connectLater();
		}
	}

	/**
	 * Each line a time and a count ("yyyy-MM-dd HH:mm:ss n"), or two times.
	 */
	private static List<long[]> records(File file) throws IOException {
		List<long[]> records = new ArrayList<long[]>();
		if (!file.exists()) {
			return records;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		for (String line : Files.readAllLines(file.toPath(), UTF8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] words = line.trim().split("\\s+");
			try {
				long time = format.parse(words[0] + " " + words[1]).getTime() / 1000;
				records.add(new long[] { time, words.length == 4
						? format.parse(words[2] + " " + words[3]).getTime() / 1000 : Long.parseLong(words[2]) });
			} catch (ParseException e) {
				throw new IOException(file + ": " + line, e);
			}
		}
		return records;
	}

	private void attach(BluetoothGatt gatt) {
		mGatt = gatt;
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		BluetoothGattService service = new BluetoothGattService(BLEService.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BLEService.COMMAND_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		mReport = new BluetoothGattCharacteristic(BLEService.REPORT_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		mReport.addDescriptor(new BluetoothGattDescriptor(BLEService.CLIENT_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(command);
		service.addCharacteristic(mReport);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(mReport);
		mApp = shadow.getGattCallback();
		shadow.setGattCallback(new Link());
		if (mInRange) {
			connectLater();
		}
	}

	private void connectLater() {
		final BluetoothGatt gatt = mGatt;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				gatt.connect();
			}
		});
	}

	/** Hands the app what GATT tells it, and reads each command written. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				stopEcg();
			}
			mApp.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mApp.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mApp.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] command = characteristic.getValue().clone();
			mApp.onCharacteristicWrite(gatt, characteristic, status);
			receive(ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN));
		}
	}

	private void receive(ByteBuffer command) {
		byte opcode = command.get();
		byte reply = (byte) (BLEService.REPORT | opcode);
		switch (opcode) {
		case BLEService.CMD_GET_BATTERY:
			report(reply, (byte) mBattery);
			break;
		case BLEService.CMD_GET_STEPS:
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String today = day.format(new Date());
			int steps = 0;
			for (long[] record : mSteps) {
				if (day.format(new Date(record[0] * 1000)).equals(today)) {
					steps += record[1];
				}
			}
			report(frame(5).put(reply).putInt(steps).array());
			break;
		case BLEService.CMD_GET_VERSION:
			report(text(reply, mVersion));
			break;
		case BLEService.CMD_SET_NAME:
			// the bracelet keeps its prefix: "WithMe-", or "W2-" and seven characters
			String name = mDevice.getName();
			String prefix = name.startsWith(BLEService.NAME_TITLE) ? BLEService.NAME_TITLE : name.substring(0, 10);
			((ShadowBluetoothDevice) Shadow.extract(mDevice)).setName(prefix
					+ new String(command.array(), 1, command.remaining(), UTF8));
			report(text((byte) (BLEService.REPORT | BLEService.CMD_GET_NAME), mDevice.getName()));
			break;
		case BLEService.CMD_GET_NAME:
			report(text(reply, mDevice.getName()));
			break;
		case BLEService.CMD_GET_CONN_INTERVAL:
			report(frame(3).put(reply).putShort((short) mConnInterval).array());
			break;
		case BLEService.CMD_SET_CONN_INTERVAL:
			mConnInterval = command.getShort();
			break;
		case BLEService.CMD_ECG:
			stopEcg();
			if (command.get() == 1) {
				int seconds = command.getShort();
				mEcgEnd = seconds == 0 ? Long.MAX_VALUE : SystemClock.uptimeMillis() + seconds * 1000L;
				mHandler.post(mEcgTick);
			}
			break;
		case BLEService.CMD_DUMP:
			if (command.get() == 1) {
				for (long[] record : mSteps) {
					report(frame(7).put(BLEService.RSP_STEP_RECORD).putInt((int) record[0]).putShort((short) record[1]).array());
				}
				for (long[] record : mSleep) {
					report(frame(7).put(BLEService.RSP_SLEEP_RECORD).putInt((int) record[0]).putShort((short) record[1]).array());
				}
				for (long[] record : mSegments) {
					report(frame(9).put(BLEService.RSP_SLEEP_SEGMENT).putInt((int) record[0]).putInt((int) record[1]).array());
				}
				report(BLEService.RSP_DUMP_END);
			} else {
				mSteps.clear();
				mSleep.clear();
				mSegments.clear();
			}
			break;
		case BLEService.CMD_OTA_ACK:
			mConnInterval = command.getShort();
			mImageSize = command.getInt();
			mImage.reset();
			mImageBlocks = 0;
			report(BLEService.RSP_OTA, (byte) (mBattery < OTA_MIN_BATTERY ? BLEService.OTA_NEED_CHARGE : BLEService.OTA_STARTED));
			break;
		case BLEService.CMD_OTA_BLOCK:
			command.getShort();
			mImage.write(command.array(), command.position(), command.remaining());
			mImageBlocks++;
			report(mImage.size() < mImageSize ? new byte[] { BLEService.RSP_OTA, BLEService.OTA_PROGRESS,
					(byte) (mImage.size() * 100 / mImageSize) } : new byte[] { BLEService.RSP_OTA, BLEService.OTA_SENT });
			break;
		case BLEService.CMD_OTA_END:
			CRC32 checksum = new CRC32();
			checksum.update(mImage.toByteArray());
			if (command.getShort() == mImageBlocks && command.getInt() == (int) checksum.getValue()) {
				mVersion = new String(mImage.toByteArray(), UTF8).split("\n")[0];
				report(BLEService.RSP_OTA, (byte) BLEService.OTA_SUCCESS);
			} else {
				report(BLEService.RSP_OTA, (byte) BLEService.OTA_FAIL);
			}
			break;
		default:
			Log.i(TAG, "command " + opcode + " kept, " + command.remaining() + " bytes");
			break;
		}
	}

	private final Runnable mEcgTick = new Runnable() {
		@Override
		public void run() {
			if (mEcg.isEmpty()) {
				return;
			}
			for (int i = 0; i < ECG_SAMPLES_PER_TICK / ECG_SAMPLES_PER_FRAME; i++) {
				ByteBuffer frame = frame(1 + 2 * ECG_SAMPLES_PER_FRAME).put((byte) (BLEService.REPORT | BLEService.CMD_ECG));
				for (int j = 0; j < ECG_SAMPLES_PER_FRAME; j++) {
					frame.putShort((short) (int) mEcg.get(mEcgPosition++ % mEcg.size()));
				}
				report(frame.array());
			}
			if (SystemClock.uptimeMillis() + ECG_TICK <= mEcgEnd) {
				mHandler.postDelayed(this, ECG_TICK);
			}
		}
	};

	private void stopEcg() {
		mHandler.removeCallbacks(mEcgTick);
	}

	private static ByteBuffer frame(int length) {
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] text(byte opcode, String text) {
		byte[] bytes = text.getBytes(UTF8);
		return frame(1 + bytes.length).put(opcode).put(bytes).array();
	}

	/** Notifies a report, as the radio does, after what runs now. */
	private void report(final byte... frame) {
		final BluetoothGatt gatt = mGatt;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (gatt == mGatt && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected()) {
					mReport.setValue(frame);
					mApp.onCharacteristicChanged(gatt, mReport);
				}
			}
		});
	}
}
