/*
 * Drives LoginActivity and ChangePasswordActivity under Robolectric against a cloud folder made by
 * CloudTesting. The first test stores a profile in the Profile bucket under a signed-in account
 * and then logs out. It then logs in through the screen and follows the profile into the local
 * provider, the setup screen and back up to the cloud. The second test follows a
 * forgotten-password mail through to a changed password. Dialog messages are read from the latest
 * AlertDialog, and asynchronous cloud results are awaited by polling toasts or started activities.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.kiicloud.CloudTesting;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.provider.BraceletInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Message of the most recent AlertDialog, where both screens show their local validation
     * errors.
     */
    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** On a new phone: the profile comes down in lb and ft-in, the setup screen shows it, Next sends it. */
    @Test
    public void logInWithAStoredAccountPullsTheCloudProfile() throws Exception {
        File cloud = CloudTesting.newCloudFolder();
        CloudTesting.addAccount(cloud, "Alice", "secret", "alice@example.org");
        // Signs in directly to seed the cloud profile, then logs out so that the login screen
        // performs the sign-in itself.
        KiiUser.logIn("Alice", "secret");
        KiiObject profile = Kii.bucket("Profile").object("alice");
        profile.set("username", "alice");
        profile.set("gender", "Male");
        // Height and weight are stored as text in feet-inches and pounds; 5 ft 7 in is 5 × 12 + 7
        // = 67 inches, the height the login passes on.
        profile.set("height", "5 ft 7 in");
        profile.set("weight", "150 lb");
        profile.set("birthday", "1980/2/3");
        profile.set("displayName", "Ally");
        profile.set("MD5", "5d41402a");
        profile.save();
        profile.uploadBody(File.createTempFile("photo", ".jpg"), "image/jpeg");
        KiiUser.logOut();

        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.button_log_in).performClick();
        // Empty fields are refused with a dialog before any cloud call is made.
        assertEquals(activity.getString(R.string.login_empty_desc), latestDialogMessage());

        type(activity, R.id.username_entry, "Alice");
        type(activity, R.id.password_entry, "wrong");
        activity.findViewById(R.id.button_log_in).performClick();
        String refused = activity.getString(R.string.kiicloud_error_invalid_username_password);
        // A wrong password shows the invalid-credentials toast, once the asynchronous login
        // returns.
        CloudTesting.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

        type(activity, R.id.password_entry, "secret");
        activity.findViewById(R.id.button_log_in).performClick();
        CloudTesting.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(67, next.getIntExtra("height", 0));
        Cursor row = activity.getContentResolver().query(BraceletInfo.Profile.CONTENT_URI,
                new String[] { "name", "gender", "height", "height_unit", "weight", "birthday", "isUploaded" },
                null, null, null);
        assertTrue(row.moveToFirst());
        // The local row holds name Alice as typed rather than the stored lowercase username,
        // gender Male as 1, height 67 with unit 1, weight 150, a birthday padded to 1980/02/03 and
        // isUploaded 1.
        assertEquals("Alice 1 67 1 150 1980/02/03 1", row.getString(0) + " " + row.getInt(1) + " " + row.getInt(2)
                + " " + row.getInt(3) + " " + row.getInt(4) + " " + row.getString(5) + " " + row.getInt(6));
        row.close();

        ProfileLoginActivity setup = Robolectric.buildActivity(ProfileLoginActivity.class, next).setup().get();
        // The setup screen shows 67 inches as 5' 7'' and the weight as 150; the two texts are
        // joined here into one string.
        assertEquals("5' 7'' 150", ((TextView) setup.findViewById(R.id.login_height_text)).getText().toString()
                + ((TextView) setup.findViewById(R.id.login_weight_text)).getText());
        // Next starts ConnectSearchActivity; runUploads then pushes the profile, and the poll
        // refreshes the cloud object until appVersion appears, counting any error as not yet.
        setup.findViewById(R.id.profile_next).performClick();
        assertEquals(ConnectSearchActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        CloudTesting.runUploads();
        CloudTesting.waitFor(() -> {
            try {
                profile.refresh();
                return profile.getString("appVersion") != null;
            } catch (Exception e) {
                return false;
            }
        });
        // the photo and the name stay for the next phone and the friends
        assertEquals("5 ft 7 in 150 lb Ally 5d41402a", profile.getString("height") + " " + profile.getString("weight")
                + " " + profile.getString("displayName") + " " + profile.getString("MD5"));
    }

    @Test
    public void forgottenPasswordIsMailedThenChanged() throws Exception {
        File cloud = CloudTesting.newCloudFolder();
        CloudTesting.addAccount(cloud, "Alice", "secret", "alice@example.org");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Forgot password opens a dialog for the email; confirming writes a temporary password to
        // that address's file under mail in the cloud folder and starts ChangePasswordActivity.
        login.findViewById(R.id.forget_pwd).performClick();
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) forgot.findViewById(R.id.edit_text)).setText("alice@example.org");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CloudTesting.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        List<String> mail = Files.readAllLines(new File(cloud, "mail/alice@example.org.txt").toPath(), StandardCharsets.UTF_8);
        // The temporary password is the last line of the mail file.
        String temporary = mail.get(mail.size() - 1);

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        assertEquals(change.getString(R.string.reset_pwd_send), latestDialogMessage());
        type(change, R.id.user_name, "Alice");
        type(change, R.id.reset_password, temporary);
        // With no new password filled in, the change is refused locally with please_write_info.
        change.findViewById(R.id.button_ensure).performClick();
        assertEquals(change.getString(R.string.please_write_info), latestDialogMessage());

        type(change, R.id.new_password, "newsecret");
        type(change, R.id.reset_password, "secret");
        // The original password in the reset field fails with the invalid-credentials toast, so
        // only the mailed temporary password is accepted.
        change.findViewById(R.id.button_ensure).performClick();
        String failed = change.getString(R.string.kiicloud_error_invalid_username_password);
        CloudTesting.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        type(change, R.id.reset_password, temporary);
        // With the temporary password the change succeeds and the screen finishes;
        // KiiCloudUtils.login then accepts the new password.
        change.findViewById(R.id.button_ensure).performClick();
        String changed = change.getString(R.string.change_password_success);
        CloudTesting.waitFor(() -> changed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(change.isFinishing());
        assertEquals(KiiCloudUtils.RESULT_OK, KiiCloudUtils.login("Alice", "newsecret"));
    }
}
