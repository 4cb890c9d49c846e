/*
 * Drives the profile screen end to end under Robolectric. setUp gives every test a fresh cloud
 * account that is signed in, and binds a created BLEService so the activity's bind call succeeds.
 * Each test then edits the profile or goals, picks a photo, or logs out. It checks the outcome in
 * the Profile provider table, shared preferences, the cloud bucket or the next started activity.
 * profileValue reads single columns back, tearDown clears the rows, and waitFor polls for values
 * that change only after an action returns.
 */
package com.melrolia.smartbracelet.activity;

import static com.melrolia.smartbracelet.kiicloud.CloudTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.kiicloud.CloudTesting;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.PhotoChooserUtility;
import com.melrolia.smartbracelet.util.Utility;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The profile and goals screen (ProfileActivity with ProfileBriefFragment). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A new cloud folder with one account and a sign-in as that account, so the screen loads
        // Alice's profile instead of an empty one.
        File cloud = CloudTesting.newCloudFolder();
        CloudTesting.addAccount(cloud, "Alice", "secret", "alice@example.org");
        CloudTesting.signIn(mApp, "Alice", "secret");
        // The created service's binder is handed to any bindService call for BLEService's
        // component, so activities bind to this instance.
        BLEService ble = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BLEService.class),
                ble.onBind(null));
    }

    @After
    public void tearDown() {
        // Rows are cleared after each test so a profile written here does not appear in the next
        // one.
        CloudTesting.clearRows(mApp);
    }

    /**
     * Returns the named column of the first Profile row as a string, or null when the table has no
     * rows; the logout test depends on that null. The cursor is closed in finally even if reading
     * throws.
     */
    private String profileValue(String column) {
        Cursor c = mApp.getContentResolver().query(BraceletInfo.Profile.CONTENT_URI, new String[] { column },
                null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void editedProfileIsSavedAndUploadedAndGoalsAreKept() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText name = (EditText) profile.findViewById(R.id.profile_brief_display_name);
        // The name field fills with the account's name after the activity starts, so the test
        // waits for Alice before editing it.
        waitFor(() -> "Alice".equals(name.getText().toString()));
        name.setText("Ally");
        // The done action commits the name. After the gender click the provider must hold the new
        // name, gender 0 and isUploaded 0, meaning saved locally but not yet sent.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        profile.findViewById(R.id.profile_gender_layout).performClick();
        assertEquals("Ally", profileValue("display_name"));
        assertEquals("0", profileValue("gender"));
        assertEquals("0", profileValue("isUploaded"));

        // runUploads pushes the pending change, and isUploaded turns to 1 only after that. The
        // cloud object, keyed by the lower-case user name, is refreshed before displayName is read
        // so the check sees the server copy.
        CloudTesting.runUploads();
        waitFor(() -> "1".equals(profileValue("isUploaded")));
        KiiObject cloudProfile = Kii.bucket("Profile").object("alice");
        cloudProfile.refresh();
        assertEquals("Ally", cloudProfile.getString("displayName"));

        // goals: 8000 steps, 7 h 30 min of sleep, 3 measurements, 1 h of workout
        profile.findViewById(R.id.right_switch).performClick();
        // The right switch must reveal the goal panel before the seek bars are set.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_goal).getVisibility());
        ((SeekBar) profile.findViewById(R.id.walkseekbar)).setProgress(140);
        ((SeekBar) profile.findViewById(R.id.sleepseekbar)).setProgress(26);
        ((SeekBar) profile.findViewById(R.id.measureseekbar)).setProgress(2);
        ((SeekBar) profile.findViewById(R.id.workoutseekbar)).setProgress(1);
        // Seek bar positions are not the goal values themselves: walk progress 140 must read 8000
        // steps, and sleep progress 26 a minute part of 30.
        assertEquals("8000", ((TextView) profile.findViewById(R.id.goal_walk_value)).getText().toString());
        assertEquals("30", ((TextView) profile.findViewById(R.id.goal_sleep_min_value)).getText().toString());
        profile.findViewById(R.id.profile_goal_save).performClick();
        // Saved preferences hold sleep in minutes (7 h 30 min = 7 × 60 + 30 = 450), measure 3 for
        // progress 2 and workout 60 for progress 1, and saving finishes the activity.
        assertEquals(8000, Utility.getSharedPreferenceValue(mApp, "walk", 0));
        assertEquals(450, Utility.getSharedPreferenceValue(mApp, "sleep", 0));
        assertEquals(3, Utility.getSharedPreferenceValue(mApp, "measure", 0));
        assertEquals(60, Utility.getSharedPreferenceValue(mApp, "workout", 0));
        assertTrue(profile.isFinishing());
    }

    /** A photo picked from the phone (and cropped) shows on the profile and the right menu reopened. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoShowsAgainAfterReopening() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> "Alice".equals(((TextView) profile.findViewById(R.id.profile_brief_display_name)).getText().toString()));
        profile.findViewById(R.id.profile_brief_addphoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_from_phone).performClick();
        // External storage is set to mounted before getTempUri is called, so the temp path is
        // resolved with storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picked = new File(PhotoChooserUtility.getTempUri().getPath());
        // A 170 × 170 red JPEG is written to the temp file; the width 170 is checked on both
        // screens later.
        Bitmap photo = Bitmap.createBitmap(170, 170, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picked);
        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // Two started-for-result activities are answered in order: the picker returns the file's
        // Uri as data, then the next one returns RESULT_OK with no intent.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The image column is filled only once the chosen photo has been stored.
        waitFor(() -> profileValue("image") != null);

        // Newly built ProfileActivity and HomeActivity instances must each load the stored photo
        // on their own.
        ProfileActivity reopened = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (ImageView view : new ImageView[] { (ImageView) reopened.findViewById(R.id.profile_brief_addphoto),
                (ImageView) home.findViewById(R.id.icon_photo_default) }) {
            // The photo is set as the view's background, not its image drawable, so the background
            // is polled and getDrawable must stay null.
            waitFor(() -> view.getBackground() instanceof BitmapDrawable);
            assertEquals(170, ((BitmapDrawable) view.getBackground()).getBitmap().getWidth());
            assertEquals(null, view.getDrawable());
        }
    }

    @Test
    public void logOutClearsThePhoneAndGoesBackToTheWalkthrough() throws Exception {
        // A saved bracelet address that logging out is expected to clear.
        Utility.setSharedPreferenceValue(mApp, "BLE_ADRESS", "C4:7C:8D:6A:12:3B");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the confirm button's handler finish before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(WalkThroughActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        // After logout the Profile table has no row, and the address preference holds an empty
        // string. The default "x" shows the key was set to empty rather than removed.
        assertEquals(null, profileValue("name"));
        assertEquals("", Utility.getSharedPreferenceValue(mApp, "BLE_ADRESS", "x"));
    }
}
