/*
 * Checks the schema the SQLite helper creates and what its upgrade does, reading sqlite_master and
 * row counts directly rather than through the provider.
 */
package com.melrolia.smartbracelet.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BraceletSQLiteHelperTest {
    /**
     * Each name here must exist; extra tables in the database do not fail the test.
     */
    private static final String[] TABLES = {"profile", "measure", "coaching", "daycoaching", "DailySummary",
            "ECGHistory", "Event", "EventType", "KiiUploadQueue", "PedoHistory", "SleepHistory", "SleepSegment",
            "WorkoutHistory", "Friends", "FriendPhoto", "HealthCenter"};

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new HashSet<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    private static int count(SQLiteDatabase db, String table) {
        // The table name is joined into the SQL, so callers pass only fixed names.
        Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void newDatabaseHasEveryTableAndTheEventTypes() {
        SQLiteDatabase db = new BraceletSQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Set<String> names = tables(db);
        for (String t : TABLES) {
            assertTrue(t, names.contains(t));
        }
        // A new database holds 13 seeded event types, and id 3 is BatteryLowEvent.
        assertEquals(13, count(db, "EventType"));
        Cursor c = db.rawQuery("SELECT Name FROM EventType WHERE _id=3", null);
        c.moveToFirst();
        assertEquals("BatteryLowEvent", c.getString(0));
        c.close();
    }

    @Test
    public void upgradeFromTheFirstVersionRebuildsEmptyTables() {
        BraceletSQLiteHelper helper = new BraceletSQLiteHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO Event(time, type) VALUES ('1', 1)");
        db.execSQL("CREATE TABLE Obsolete(x INTEGER)");
        // Called directly on the open database: afterwards Event is empty, the 13 event types are
        // back and the added table is gone, so the upgrade drops even tables outside its schema
        // and rebuilds.
        helper.onUpgrade(db, 301, 309);
        assertEquals(0, count(db, "Event"));
        assertEquals(13, count(db, "EventType"));
        assertTrue(!tables(db).contains("Obsolete"));
    }
}
