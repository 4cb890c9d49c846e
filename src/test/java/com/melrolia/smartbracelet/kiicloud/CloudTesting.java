package com.melrolia.smartbracelet.kiicloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.cloud.storage.KiiUser;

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
