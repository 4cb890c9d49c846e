package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.smartbracelet.service.BLEService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start command's host (not a test; the test command does not run it). Robolectric is the
 * app's host here: this starts the app from its launcher activity with the stand-ins set up (the
 * bracelet near the phone, the cloud folder, the update server on loopback), follows the screens
 * it opens, prints the activity it reaches and the texts on its screen and on a dialog over it,
 * and writes a PNG of them.
 *
 * Options: --bracelet DIR (the bracelet stand-in's input files), --cloud DIR (the cloud folder),
 * --updates DIR (the update server's releases.json; none by default), --out FILE (the PNG).
 */
public class StartApp {
	public static void main(String[] args) throws Exception {
		System.setProperty("start.out", "start.png");
		File updates = Files.createTempDirectory("updates").toFile();
		Files.write(new File(updates, "releases.json").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--bracelet")) {
				System.setProperty("bracelet.dir", new File(args[i + 1]).getAbsolutePath());
			} else if (args[i].equals("--cloud")) {
				System.setProperty("brivelor.cloud.dir", new File(args[i + 1]).getAbsolutePath());
			} else if (args[i].equals("--updates")) {
				updates = new File(args[i + 1]);
			} else if (args[i].equals("--out")) {
				System.setProperty("start.out", args[i + 1]);
			}
		}
		UpdateServer server = new UpdateServer(updates, 0);
		System.setProperty("wme.update.server", server.getBaseUrl());
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Runs inside Robolectric's sandbox. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		@Test
		public void start() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			if (System.getProperty("bracelet.dir") != null) {
				Bracelet.install();
			}
			// the app's service, which Android would create when the screens bind it
			BLEService service = Robolectric.buildService(BLEService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
					service.onBind(null));

			Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = null;
			for (int i = 0; i < 10 && next != null; i++) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
						next).setup().get();
				for (int s = 0; s < 30; s++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(10);
				}
				next = shadowOf(screen).getNextStartedActivity();
			}
			System.out.println("Reached: " + screen.getClass().getName());
			View root = screen.getWindow().getDecorView();
			print(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			// a dialog the screen shows stands over it, as on the phone
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View top = dialog.getWindow().getDecorView();
				print(top);
				canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
				top.draw(canvas);
			}
			File png = new File(System.getProperty("start.out"));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen: " + png.getAbsolutePath());
		}

		private static void print(View view) {
			if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println("  " + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i));
				}
			}
		}
	}
}
