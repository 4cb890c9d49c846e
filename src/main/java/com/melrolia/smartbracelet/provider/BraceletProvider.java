package com.melrolia.smartbracelet.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Serves the tables of bracelet.db under the BraceletInfo URIs (path = table name). Selections
 * are passed to SQLite as given, so a null selection means every row.
 */
public class BraceletProvider extends ContentProvider {
    private static final String[] TABLES = {"profile", "measure", "coaching", "daycoaching",
            "DailySummary", "ECGHistory", "Event", "EventType", "KiiUploadQueue", "PedoHistory",
            "SleepHistory", "SleepSegment", "WorkoutHistory", "Friends", "FriendPhoto", "HealthCenter"};
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            sUriMatcher.addURI(BraceletInfo.AUTHORITY, TABLES[i], i);
        }
    }

    private BraceletSQLiteHelper mHelper;

    @Override
    public boolean onCreate() {
        // Providers start before any activity, so the helper's singleton gets a real Context here.
        mHelper = BraceletSQLiteHelper.getInstance(getContext());
        return true;
    }

    private static String getTable(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(getTable(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Tables without _id return their rowid.
        long rowId = mHelper.getWritableDatabase().insert(getTable(uri), null, values);
        if (rowId < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * All operations of a batch commit together, so a table replaced by delete then insert is
     * never seen empty, and a failing operation leaves the tables as they were.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
