package com.melrolia.smartbracelet.kiicloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brivelor.cloud.storage.KiiUser;
import com.melrolia.smartbracelet.provider.BraceletInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** A fresh cloud folder for a test, accounts added as its administrator would, and waiting. */
public class CloudTesting {
    public static File newCloudFolder() throws IOException {
        File dir = Files.createTempDirectory("cloud").toFile();
        System.setProperty("brivelor.cloud.dir", dir.getPath());
        KiiUser.logOut();
        return dir;
    }

    /** As the README says: users/NAME.json with the user name, password and e-mail. */
    public static void addAccount(File cloud, String name, String password, String email) throws IOException {
        File f = new File(cloud, "users/" + name.toLowerCase() + ".json");
        f.getParentFile().mkdirs();
        String json = "{\"username\":\"" + name + "\",\"password\":\"" + password + "\",\"email\":\"" + email + "\"}";
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** The phone's profile row (born 1986/05/04, male, 70 kg) and the cloud session are this user's. */
    public static void signIn(Context context, String name, String password) throws Exception {
        context.getContentResolver().delete(BraceletInfo.Profile.CONTENT_URI, null, null);
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("password", password);
        cv.put("gender", 1);
        cv.put("birthday", "1986/05/04");
        cv.put("weight", 70);
        cv.put("weight_unit", 0);
        context.getContentResolver().insert(BraceletInfo.Profile.CONTENT_URI, cv);
        KiiUser.logIn(name, password);
    }

    /** The database outlives a test (its helper is a singleton): drop the rows a test made. */
    public static void clearRows(Context context) {
        for (Uri uri : new Uri[] { BraceletInfo.Profile.CONTENT_URI, BraceletInfo.HealthCenter.CONTENT_URI,
                BraceletInfo.WorkoutHistory.CONTENT_URI, BraceletInfo.DailySummary.CONTENT_URI }) {
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /** Runs the uploads the screens asked for, as Android would start KiiCloudUploadService for them. */
    public static void runUploads() {
        KiiCloudUploadService upload = Robolectric.setupService(KiiCloudUploadService.class);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(KiiCloudUploadService.class.getName())) {
                upload.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
