/*
 * Exercises the content provider through the resolver: a write and read-back with change
 * notification to an open cursor, rowid URIs for a table without _id, selection handling in update
 * and delete, and batches that apply as a whole.
 */
package com.melrolia.smartbracelet.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The provider as the app reaches it: through the ContentResolver, registered by the manifest. */
@RunWith(RobolectricTestRunner.class)
public class BraceletProviderTest {
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues day(String time, int step) {
        ContentValues v = new ContentValues();
        v.put("time", time);
        v.put("step", step);
        return v;
    }

    private static ContentValues profile(String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("gender", 1);
        return v;
    }

    private String[] column(Uri uri, String column, String selection, String[] args) {
        Cursor c = mResolver.query(uri, null, selection, args, null);
        String[] values = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            // Values come back in cursor order; the joined-string assertions rely on rows
            // returning in insertion order when no sort is given.
            values[i] = c.getString(c.getColumnIndex(column));
        }
        c.close();
        return values;
    }

    @Test
    public void rowWrittenIsReadBackAndWatchingCursorsAreNotified() {
        Cursor watched = mResolver.query(BraceletInfo.DailySummary.CONTENT_URI, null, null, null, null);
        final boolean[] changed = {false};
        // A null handler makes onChange run on the delivering thread, so the flag can be checked
        // as soon as insert returns.
        watched.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        mResolver.insert(BraceletInfo.DailySummary.CONTENT_URI, day("1000", 42));
        assertTrue(changed[0]);
        assertEquals("42", column(BraceletInfo.DailySummary.CONTENT_URI, "step", "time=? ", new String[] {"1000"})[0]);

        // PedoHistory has no _id: the row gets its rowid.
        ContentValues pedo = new ContentValues();
        pedo.put("time", "15-03-02 10:00:00");
        pedo.put("pedoCount", 7);
        Uri row = mResolver.insert(BraceletInfo.PedoHistory.CONTENT_URI, pedo);
        // The returned URI ends in the new row's rowid, 1 because it is the table's first row.
        assertEquals("1", row.getLastPathSegment());
        assertEquals("7", column(BraceletInfo.PedoHistory.CONTENT_URI, "pedoCount", "time like ? ",
                new String[] {"15-03-02%"})[0]);
    }

    @Test
    public void updateAndDeleteTakeTheSelectionAndNullMeansEveryRow() {
        Uri uri = BraceletInfo.DailySummary.CONTENT_URI;
        mResolver.insert(uri, day("1000", 1));
        mResolver.insert(uri, day("2000", 2));
        mResolver.insert(uri, day("3000", 3));
        ContentValues v = new ContentValues();
        v.put("step", 9);
        // Only the row with time "2000" changes; the read-back "1 9 3" shows the others untouched.
        assertEquals(1, mResolver.update(uri, v, "time=? ", new String[] {"2000"}));
        assertEquals("1 9 3", String.join(" ", column(uri, "step", null, null)));
        v.put("step", 5);
        // A null selection updates all three rows.
        assertEquals(3, mResolver.update(uri, v, null, null));
        // Only the row with time "3000" falls in the half-open range from "3000" to "4000".
        assertEquals(1, mResolver.delete(uri, "time >=? AND time <? ", new String[] {"3000", "4000"}));
        assertEquals(2, mResolver.delete(uri, null, null));
        assertEquals(0, column(uri, "step", null, null).length);
    }

    @Test
    public void batchReplacesTheProfileAtOnceOrNotAtAll() throws Exception {
        Uri uri = BraceletInfo.Profile.CONTENT_URI;
        mResolver.insert(uri, profile("old"));
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(uri).build());
        ops.add(ContentProviderOperation.newInsert(uri).withValues(profile("new")).build());
        // The delete and insert run in order, so only the new profile is left.
        mResolver.applyBatch(BraceletInfo.AUTHORITY, ops);
        assertEquals("new", String.join(" ", column(uri, "name", null, null)));

        // The insert fails (name is NOT NULL), so the delete before it is undone.
        ops.set(1, ContentProviderOperation.newInsert(uri).withValue("gender", 1).build());
        try {
            mResolver.applyBatch(BraceletInfo.AUTHORITY, ops);
            fail();
        } catch (OperationApplicationException expected) {
        }
        // The failed batch leaves the table as it was before the batch started.
        assertEquals("new", String.join(" ", column(uri, "name", null, null)));
    }
}
