package com.melrolia.smartbracelet.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

/**
 * The profile photo: taken with the camera (request 1) or picked (request 2), then cropped
 * (request 3) into a temporary file.
 */
public class PhotoChooserUtility {
    private static final String TAG = "PhotoChooserUtility";
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PICK = 2;
    private static final int REQUEST_ZOOM = 3;

    public static void takePhotoFromCamera(Fragment fragment, File out) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        fragment.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public static void choosePhotoFromPhone(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, REQUEST_PICK);
    }

    /** Crops the image to a size x size square, written to getTempUri(). */
    public static void startPhotoZoom(Fragment fragment, Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        fragment.startActivityForResult(intent, REQUEST_ZOOM);
    }

    /** The crop's output file, or null when external storage is not mounted. */
    public static Uri getTempUri() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg"));
    }

    /** The decoded image, or null if it cannot be read. */
    public static Bitmap getBitmapFromUri(Uri uri, Activity activity) {
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogApp.Loge(TAG, "getBitmapFromUri " + uri + ": " + e);
            return null;
        }
    }
}
