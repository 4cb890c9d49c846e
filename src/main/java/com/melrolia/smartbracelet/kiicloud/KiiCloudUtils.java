package com.melrolia.smartbracelet.kiicloud;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;

import java.io.File;
import java.io.InterruptedIOException;

/**
 * The app's side of the cloud: sign-in, password reset and change, the cloud profile, and the
 * uploads that KiiCloudUploadService runs. Each record goes to an app-scope bucket as one object
 * whose id is the lower-cased user name (and, for records, the row's time), so a record sent
 * again replaces its cloud copy.
 */
public class KiiCloudUtils {
    private static final String TAG = "WME@KiiCloudUtils";

    /** Results of login, resetPassword and changePassword, as the screens map them. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_TIMEOUT = 2;
    public static final int RESULT_INVALID_USER = 5;
    public static final int RESULT_USER_NOT_FOUND = 7;

    private static final String BUCKET_PROFILE = "Profile";
    private static final String BUCKET_MEASURE = "ECGHistory";
    private static final String BUCKET_DAILYREPORT = "DailySummary";
    private static final String BUCKET_FTMEASURE = "FTMeasure";
    private static final String BUCKET_WORKOUT = "WorkoutHistory";

    /** KiiCloudUploadService's action for each upload type, by UPLOAD_TYPE_* index. */
    private static final String[] UPLOAD_ACTIONS = { null,
            KiiCloudUploadService.ACTION_UPLOAD_PROFILE, KiiCloudUploadService.ACTION_UPLOAD_MEASURE,
            KiiCloudUploadService.ACTION_UPLOAD_COACHING, KiiCloudUploadService.ACTION_UPLOAD_DAILYREPORT,
            KiiCloudUploadService.ACTION_UPLOAD_FTMEASURE, KiiCloudUploadService.ACTION_UPLOAD_WORKOUT,
            KiiCloudUploadService.ACTION_UPLOAD_ALL };

    private static int errorCode(Exception e) {
        if (e instanceof UnauthorizedException) {
            return RESULT_INVALID_USER;
        } else if (e instanceof NotFoundException) {
            return RESULT_USER_NOT_FOUND;
        } else if (e instanceof InterruptedIOException) {
            return RESULT_TIMEOUT;
        }
        return RESULT_FAIL;
    }

    /** Synchronous; run it on a worker thread. */
    public static int login(String userName, String password) {
        try {
            KiiUser.logIn(userName, password);
            return RESULT_OK;
        } catch (Exception e) {
            Log.e(TAG, "login " + userName + " failed: " + e);
            return errorCode(e);
        }
    }

    /** Signs in with the name and password of the profile row, when it holds both. */
    public static void autoLogin(Context context) {
        Cursor cursor = context.getContentResolver().query(BraceletInfo.Profile.CONTENT_URI,
                new String[] { "name", "password" }, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))
                    && !TextUtils.isEmpty(cursor.getString(1))) {
                login(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
    }

    /** The signed-in user, or null. */
    public static KiiUser getKiiUser() {
        return KiiUser.getCurrentUser();
    }

    /** The signed-in user's access token, or null. */
    public static String queryBearerToken() {
        KiiUser user = KiiUser.getCurrentUser();
        return user == null ? null : user.getAccessToken();
    }

    /** Mails a temporary password to the account with this e-mail. */
    public static int resetPassword(String email) {
        try {
            KiiUser.resetPassword(email);
            return RESULT_OK;
        } catch (Exception e) {
            Log.e(TAG, "resetPassword failed: " + e);
            return errorCode(e);
        }
    }

    /** Signs in with the old (e-mailed) password, then sets the new one. */
    public static int changePassword(String userName, String oldPassword, String newPassword) {
        try {
            KiiUser.logIn(userName, oldPassword).changePassword(newPassword, oldPassword);
            return RESULT_OK;
        } catch (Exception e) {
            Log.e(TAG, "changePassword failed: " + e);
            return errorCode(e);
        }
    }

    /** Queues an upload of one KiiCloudUploadService.UPLOAD_TYPE_* in the upload service. */
    public static void uploadToKiiCloud(Context context, int type) {
        if (type <= 0 || type >= UPLOAD_ACTIONS.length) {
            return;
        }
        Intent intent = new Intent(context, KiiCloudUploadService.class);
        intent.setAction(UPLOAD_ACTIONS[type]);
        context.startService(intent);
    }

    /** The health-center ids are part of the profile, so the profile is sent again. */
    public static void onHealthCenterInfoChanged(Context context) {
        uploadToKiiCloud(context, KiiCloudUploadService.UPLOAD_TYPE_PROFILE);
    }

    /**
     * The user's cloud profile, its photo downloaded to the app's files; null when the user has
     * none yet (or it can't be read).
     */
    public static KiiCloudUserProfile getUserProfileFromKiiCloud(Context context, KiiUser kiiUser) {
        if (kiiUser == null) {
            return null;
        }
        try {
            String name = kiiUser.getUsername().toLowerCase();
            KiiObject object = Kii.bucket(BUCKET_PROFILE).object(name);
            object.refresh();
            KiiCloudUserProfile profile = new KiiCloudUserProfile(object.getString("username"),
                    object.getString("displayName"), object.getString("gender"),
                    object.getString("height"), object.getString("weight"),
                    object.getString("birthday"), object.getString("agreement"),
                    object.getString("idNumber"), object.getString("appVersion"),
                    object.getString("fwVersion"), null, object.getString("MD5"));
            if (!TextUtils.isEmpty(profile.mImageMD5)) {
                File photo = new File(context.getFilesDir(), name + ".jpg");
                object.downloader(context, photo).transfer(null);
                profile.mImagePath = photo.getAbsolutePath();
            }
            return profile;
        } catch (Exception e) {
            Log.e(TAG, "getUserProfileFromKiiCloud failed: " + e);
            return null;
        }
    }

    /**
     * Sends the profile row with its photo. Height and weight go as text with their units
     * ("170 cm", "5 ft 7 in", "65 kg", "143 lb").
     */
    public static boolean uploadUserProfileToKiiCloud(Context context, KiiUser kiiUser) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(BraceletInfo.Profile.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            String name = kiiUser.getUsername().toLowerCase();
            KiiObject object = Kii.bucket(BUCKET_PROFILE).object(name);
            object.set("username", name);
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            if (displayName != null) {
                object.set("displayName", displayName);
            }
            object.set("gender", cursor.getInt(cursor.getColumnIndex("gender")) == 1
                    ? KiiCloudUserProfile.GENDER_MALE : KiiCloudUserProfile.GENDER_FEMALE);
            int height = cursor.getInt(cursor.getColumnIndex("height"));
            if (cursor.getInt(cursor.getColumnIndex("height_unit")) == KiiCloudUserProfile.UNIT_IU) {
                object.set("height", height / 12 + " " + KiiCloudUserProfile.UNIT_IU_HEIGHT + " "
                        + height % 12 + " " + KiiCloudUserProfile.UNIT_IU_HEIGHT_IN);
            } else {
                object.set("height", height + " " + KiiCloudUserProfile.UNIT_MU_HEIGHT);
            }
            object.set("weight", cursor.getInt(cursor.getColumnIndex("weight")) + " "
                    + (cursor.getInt(cursor.getColumnIndex("weight_unit")) == KiiCloudUserProfile.UNIT_IU
                    ? KiiCloudUserProfile.UNIT_IU_WEIGHT : KiiCloudUserProfile.UNIT_MU_WEIGHT));
            object.set("birthday", cursor.getString(cursor.getColumnIndex("birthday")));
            object.set("agreement", Utility.getSharedPreferenceValue(context, "HEALTH_CENTER_AGREEMENT", ""));
            object.set("idNumber", Utility.getSharedPreferenceValue(context, "HEALTH_CENTER_ID", ""));
            object.set("appVersion", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String imageMD5 = cursor.getString(cursor.getColumnIndex("image_md5"));
            boolean hasPhoto = !TextUtils.isEmpty(image) && new File(image).isFile();
            if (hasPhoto && imageMD5 != null) {
                object.set("MD5", imageMD5);
            }
            // the fields not set here (the photo's MD5, the display name) stay as the cloud has them
            object.save();
            if (hasPhoto) {
                object.uploadBody(new File(image), "image/jpeg");
            }
            ContentValues cv = new ContentValues();
            cv.put("isUploaded", 1);
            cr.update(BraceletInfo.Profile.CONTENT_URI, cv, null, null);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "uploadUserProfileToKiiCloud failed: " + e);
            return false;
        } finally {
            cursor.close();
        }
    }

    /** Measurements and coaching sessions not sent yet. */
    public static void uploadDataToKiiCloud(Context context, KiiUser kiiUser) {
        uploadRows(context, BraceletInfo.ECGHistory.CONTENT_URI, BUCKET_MEASURE,
                kiiUser.getUsername().toLowerCase(), false);
    }

    public static void uploadDailySummaryToKiiCloud(Context context, String userName) {
        uploadRows(context, BraceletInfo.DailySummary.CONTENT_URI, BUCKET_DAILYREPORT, userName, false);
    }

    public static void uploadWorkoutToKiiCloud(Context context, String userName) {
        uploadRows(context, BraceletInfo.WorkoutHistory.CONTENT_URI, BUCKET_WORKOUT, userName, false);
    }

    /** Drains the queue of partner measurements. */
    public static void uploadFTDataToKiiCloud(Context context, KiiUser kiiUser) {
        uploadRows(context, BraceletInfo.KiiUploadQueue.CONTENT_URI, BUCKET_FTMEASURE,
                kiiUser.getUsername().toLowerCase(), true);
    }

    /**
     * Sends each pending row of a table as one object with all its columns, then marks the row
     * uploaded, or deletes it from the queue. It stops at the first failure; the rest waits for
     * the next upload.
     */
    private static void uploadRows(Context context, Uri uri, String bucketName, String userName,
            boolean isQueue) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, isQueue ? null : "isUploaded = 0", null, null);
        if (cursor == null) {
            return;
        }
        KiiBucket bucket = Kii.bucket(bucketName);
        try {
            while (cursor.moveToNext()) {
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String sector = isQueue ? cursor.getString(cursor.getColumnIndex("dataSector")) : null;
                KiiObject object = bucket.object(userName + "_" + time + (isQueue ? "_" + sector : ""));
                object.set("username", userName);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    if ("_id".equals(column) || "isUploaded".equals(column)) {
                        continue;
                    }
                    switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        object.set(column, cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        object.set(column, cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        object.set(column, cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        object.set(column, cursor.getBlob(i));
                        break;
                    }
                }
                object.saveAllFields(true);
                if (isQueue) {
                    cr.delete(uri, "time = ? AND dataSector = ?", new String[] { time, sector });
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("isUploaded", 1);
                    cr.update(uri, cv, "time = ?", new String[] { time });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "upload to " + bucketName + " failed: " + e);
        } finally {
            cursor.close();
        }
    }

    /** The profile object of a user holding a photo, or null. */
    public static KiiObject queryFriendPhoto(String userName) {
        try {
            KiiObject object = Kii.bucket(BUCKET_PROFILE).object(userName.toLowerCase());
            object.refresh();
            return TextUtils.isEmpty(object.getString("MD5")) ? null : object;
        } catch (Exception e) {
            Log.e(TAG, "queryFriendPhoto " + userName + " failed: " + e);
            return null;
        }
    }
}
