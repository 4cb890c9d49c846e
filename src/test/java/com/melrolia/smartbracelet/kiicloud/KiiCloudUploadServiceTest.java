/*
 * Checks that one upload pass sends each kind of pending local record to the cloud and marks it
 * sent. The test makes a fresh cloud folder with one account, clears and refills the provider
 * tables, requests one upload per type, runs the queued service starts, and polls until the queue
 * is empty and every row is flagged. It then reads the cloud copies back: the profile converted to
 * display units and one object per local record.
 */
package com.melrolia.smartbracelet.kiicloud;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.melrolia.smartbracelet.provider.BraceletInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KiiCloudUploadServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    /**
     * Pairs alternate column name and value and must be even in length; byte arrays are stored as
     * blobs, anything else as its String.valueOf text, so 67 becomes "67".
     */
    private void insert(Uri uri, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof byte[]) {
                cv.put((String) pairs[i], (byte[]) pairs[i + 1]);
            } else {
                cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        mResolver.insert(uri, cv);
    }

    /**
     * Counts rows matching the selection, all rows for null; the cursor is closed even if getCount
     * throws.
     */
    private int count(Uri uri, String selection) {
        Cursor c = mResolver.query(uri, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Counts objects in the named bucket whose username field equals the lower-case account name
     * this test uses.
     */
    private static int cloudCount(String bucket) throws Exception {
        return Kii.bucket(bucket).query(new KiiQuery(KiiClause.equals("username", "alice"))).getResult().size();
    }

    /** Each screen queues its kind; one pass signs in from the profile row and sends them all. */
    @Test
    public void uploadQueueSendsEachKindOfRecord() throws Exception {
        File cloud = CloudTesting.newCloudFolder();
        CloudTesting.addAccount(cloud, "Alice", "secret", "alice@example.org");
        // the database helper is a process-wide singleton, so rows of earlier tests are still here
        for (Uri uri : new Uri[] { BraceletInfo.Profile.CONTENT_URI, BraceletInfo.ECGHistory.CONTENT_URI,
                BraceletInfo.DailySummary.CONTENT_URI, BraceletInfo.WorkoutHistory.CONTENT_URI }) {
            mResolver.delete(uri, null, null);
        }
        // Height 67 with unit 1 and weight 130 with unit 1 come back as "5 ft 7 in" (67 = 5 × 12 +
        // 7) and "130 lb"; gender 0 comes back as the female constant.
        insert(BraceletInfo.Profile.CONTENT_URI, "name", "Alice", "password", "secret", "gender", 0,
                "height", 67, "height_unit", 1, "weight", 130, "weight_unit", 1, "birthday", "1980/02/03");
        insert(BraceletInfo.ECGHistory.CONTENT_URI, "time", "1000", "mode", 1, "BPM", 70, "isUploaded", 0);
        insert(BraceletInfo.ECGHistory.CONTENT_URI, "time", "2000", "mode", 0, "BPM", 65, "isUploaded", 0);
        insert(BraceletInfo.DailySummary.CONTENT_URI, "time", "2015-03-01", "step", 1234, "isUploaded", 0);
        insert(BraceletInfo.WorkoutHistory.CONTENT_URI, "time", "2015-03-01 10:00:00", "distance", 500, "isUploaded", 0);
        // This queue row becomes the single FTMeasure object, and the queue must be empty
        // afterwards.
        insert(BraceletInfo.KiiUploadQueue.CONTENT_URI, "time", 3000, "BPM", 72, "raw_data", new byte[] { 1, 2, 3 });

        // Requires the type constants from profile to workout to be consecutive integers, each a
        // valid upload type.
        for (int type = KiiCloudUploadService.UPLOAD_TYPE_PROFILE; type <= KiiCloudUploadService.UPLOAD_TYPE_WORKOUT; type++) {
            KiiCloudUtils.uploadToKiiCloud(mApp, type);
        }
        // Each started upload intent is handed to one service instance; other started services are
        // skipped.
        CloudTesting.runUploads();
        // Up to 500 rounds of looper idling and 10 ms sleeps; the test fails with "timed out" if
        // any count stays wrong.
        CloudTesting.waitFor(() -> count(BraceletInfo.KiiUploadQueue.CONTENT_URI, null) == 0
                && count(BraceletInfo.Profile.CONTENT_URI, "isUploaded = 1") == 1
                && count(BraceletInfo.ECGHistory.CONTENT_URI, "isUploaded = 0") == 0
                && count(BraceletInfo.DailySummary.CONTENT_URI, "isUploaded = 0") == 0
                && count(BraceletInfo.WorkoutHistory.CONTENT_URI, "isUploaded = 0") == 0);

        KiiObject profile = Kii.bucket("Profile").object("alice");
        profile.refresh();
        assertEquals("5 ft 7 in", profile.getString("height"));
        assertEquals("130 lb", profile.getString("weight"));
        assertEquals(KiiCloudUserProfile.GENDER_FEMALE, profile.getString("gender"));
        // Both ECG rows, modes 1 and 0, reach the cloud, so the mode does not filter uploads.
        assertEquals(2, cloudCount("ECGHistory"));
        assertEquals(1, cloudCount("DailySummary"));
        assertEquals(1, cloudCount("WorkoutHistory"));
        assertEquals(1, cloudCount("FTMeasure"));
    }
}
