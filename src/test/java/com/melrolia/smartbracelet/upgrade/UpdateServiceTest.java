/*
 * Runs UpdateService against an UpdateServer that serves files from a temporary folder; its base
 * URL reaches the service through the AppClient.SERVER_SETTING system property. Each test writes
 * releases.json, starts the service with check, and polls with await until the dialog activity is
 * launched or the service stops itself. The dialog intent carries the offered version, the change
 * log and a ret code, which is 2 when an update is offered and 1 when it is forced. Accepting the
 * dialog starts the service again, and it downloads the file to external storage.
 */
package com.melrolia.smartbracelet.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.melrolia.smartbracelet.activity.UpdateDialogActivity;
import com.jallania.WMe2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.UpdateServer;

/** The update check and download against the stand-in update server (the installed app is 1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private UpdateServer mServer;

    @Before
    public void startServer() throws Exception {
        // The property must be set before check runs so the service's client targets this server.
        mServer = new UpdateServer(mFolder.getRoot(), 0);
        System.setProperty(AppClient.SERVER_SETTING, mServer.getBaseUrl());
    }

    @After
    public void stopServer() {
        // Clearing the property keeps the next test from inheriting this server's URL.
        System.clearProperty(AppClient.SERVER_SETTING);
        mServer.stop();
    }

    /**
     * Writes the release list the server returns, encoded as UTF-8 and replacing any earlier list.
     */
    private void releases(String json) throws Exception {
        Files.write(new File(mFolder.getRoot(), "releases.json").toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
     * results posted from background threads are delivered. On timeout it returns quietly and
     * leaves the assertions to fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ServiceController<UpdateService> check() {
        // Creates the service and delivers one start command with start id 1.
        return Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 1);
    }

    @Test
    public void newerVersionIsOfferedAndDownloadedOnUpdate() throws Exception {
        // Of the three entries, 1.2.0 is expected to be offered: it is the newest of type 0, and
        // the type 1 entry with the higher version is not chosen.
        releases("[{\"type\":0,\"version\":\"1.2.0\",\"compatibleVersion\":\"0.9.0\",\"fileUrl\":\"files/WME-1.2.0.apk\","
                + "\"changeLog\":\"Faster sync\",\"publishDate\":\"2015-06-01\"},"
                + "{\"type\":0,\"version\":\"1.1.0\",\"fileUrl\":\"files/WME-1.1.0.apk\"},"
                + "{\"type\":1,\"version\":\"9.0.0\",\"fileUrl\":\"store.apk\"}]");
        // 10000 bytes with a non-zero last byte, so a truncated download fails the array
        // comparison.
        byte[] apk = new byte[10000];
        apk[9999] = 7;
        new File(mFolder.getRoot(), "files").mkdir();
        Files.write(new File(mFolder.getRoot(), "files/WME-1.2.0.apk").toPath(), apk);

        ServiceController<UpdateService> service = check();
        Intent[] dialog = new Intent[1];
        // getNextStartedActivity consumes the intent, so the array keeps it once it is found.
        await(() -> (dialog[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(UpdateDialogActivity.class.getName(), dialog[0].getComponent().getClassName());
        assertEquals("1.2.0", dialog[0].getStringExtra("version"));
        assertEquals("Faster sync", dialog[0].getStringExtra("log"));
        assertEquals(2, dialog[0].getIntExtra("ret", 0));

        UpdateDialogActivity prompt = Robolectric.buildActivity(UpdateDialogActivity.class, dialog[0]).setup().get();
        // The right button is expected to start UpdateService again. That intent goes to the same
        // controller with start id 2, and the download counts as done when the service stops
        // itself.
        prompt.findViewById(R.id.btn_right).performClick();
        service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
        File file = new File(Environment.getExternalStorageDirectory(), "WME/update/WME.apk");
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // The file is saved as WME/update/WME.apk under external storage, whatever file name the
        // release gives.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void updateIsForcedBelowTheCompatibleVersionAndNotOfferedWhenCurrent() throws Exception {
        // The compatible version 1.5.0 is above the installed one, so the dialog gets ret 1 and
        // the service flags a forced upgrade.
        releases("[{\"type\":0,\"version\":\"2.0.0\",\"compatibleVersion\":\"1.5.0\",\"fileUrl\":\"WME.apk\"}]");
        check();
        Intent[] dialog = new Intent[1];
        await(() -> (dialog[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(1, dialog[0].getIntExtra("ret", 0));
        assertTrue(UpdateService.isMustUpgrade());

        // A release equal to the installed version makes the service stop itself without launching
        // any activity.
        releases("[{\"type\":0,\"version\":\"1.0.0\",\"fileUrl\":\"WME.apk\"}]");
        ServiceController<UpdateService> current = check();
        await(() -> shadowOf(current.get()).isStoppedBySelf());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
