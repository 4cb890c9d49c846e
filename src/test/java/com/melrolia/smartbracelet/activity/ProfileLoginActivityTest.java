/*
 * Walks ProfileLoginActivity through a first sign-in: the empty form is refused, then gender,
 * height, weight and birthday are picked through dialogs, the profile row is saved and
 * ConnectSearchActivity is started. The test then runs the profile upload service it requested and
 * reads the profile back from a local cloud folder. choose() clicks a row and returns the dialog
 * it opened, and count() returns how many profile rows are stored.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.kiicloud.CloudTesting;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUploadService;
import com.melrolia.smartbracelet.provider.BraceletInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileLoginActivityTest {
    private static Dialog choose(ProfileLoginActivity a, int row) {
        a.findViewById(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static int count(ProfileLoginActivity a) {
        Cursor c = a.getContentResolver().query(BraceletInfo.Profile.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void profileSetupConvertsUnitsRefusesZeroAndUploads() throws Exception {
        // Profile rows are cleared first, so the count below starts at 0 and moveToFirst reads
        // this test's row.
        BraceletTesting.clearHistory();
        File cloud = CloudTesting.newCloudFolder();
        CloudTesting.addAccount(cloud, "Alice", "secret", "alice@example.org");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileLoginActivity.class)
                .putExtra("profilename", "Alice").putExtra("password", "secret");
        ProfileLoginActivity a = Robolectric.buildActivity(ProfileLoginActivity.class, intent).setup().get();
        // A screen opened with a name and password is titled as a log-in.
        assertEquals(a.getString(R.string.log_in), a.mTitle.getText().toString());

        a.findViewById(R.id.profile_next).performClick();
        // A bare next click shows the "info null" toast and stores nothing.
        assertEquals(a.getString(R.string.info_null_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(a));

        // Gender opens no dialog; the row below stores 0 for it.
        a.findViewById(R.id.login_gender_layout).performClick();
        Dialog height = choose(a, R.id.login_height_layout);
        ((NumberPicker) height.findViewById(R.id.chooser_value)).setValue(170);
        height.findViewById(R.id.done).performClick();
        Dialog weight = choose(a, R.id.login_weight_layout);
        ((NumberPicker) weight.findViewById(R.id.chooser_unit)).setValue(1);
        ((NumberPicker) weight.findViewById(R.id.chooser_value)).setValue(154);
        weight.findViewById(R.id.done).performClick();
        assertEquals("5' 6'' ", ((TextView) a.findViewById(R.id.login_height_text)).getText().toString());
        Dialog birthday = choose(a, R.id.login_birthday_layout);
        ((DatePicker) birthday.findViewById(R.id.chooser_date)).updateDate(1980, 1, 3);
        birthday.findViewById(R.id.done).performClick();
        a.findViewById(R.id.profile_next).performClick();
        assertEquals(ConnectSearchActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Cursor row = a.getContentResolver().query(BraceletInfo.Profile.CONTENT_URI,
                new String[] { "gender", "height", "height_unit", "weight", "weight_unit", "birthday" }, null, null, null);
        assertTrue(row.moveToFirst());
        // The picked 170 is stored as 66 with unit 1, since 170 / 2.54 = 66.9 is kept as 66; the
        // weight stays 154 in unit 1.
        assertEquals("0 66 1 154 1 1980/02/03", row.getInt(0) + " " + row.getInt(1) + " " + row.getInt(2) + " "
                + row.getInt(3) + " " + row.getInt(4) + " " + row.getString(5));
        row.close();

        // Saving the profile starts the upload service with the profile action.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KiiCloudUploadService.ACTION_UPLOAD_PROFILE, upload.getAction());
        // The service is run directly with the captured intent, because Robolectric does not start
        // it.
        Robolectric.buildService(KiiCloudUploadService.class, upload).create().startCommand(0, 1);
        KiiObject cloudProfile = Kii.bucket("Profile").object("alice");
        // The refresh fails until the upload has written the object, so success means the profile
        // has reached the bucket.
        CloudTesting.waitFor(() -> {
            try {
                cloudProfile.refresh();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // The cloud copy keeps readable text with units (5 ft 6 in, 154 lb) and the gender as a
        // word, not the row's codes.
        assertEquals("5 ft 6 in 154 lb 1980/02/03 Female", cloudProfile.getString("height") + " "
                + cloudProfile.getString("weight") + " " + cloudProfile.getString("birthday") + " "
                + cloudProfile.getString("gender"));
    }
}
