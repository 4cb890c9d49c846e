package com.melrolia.smartbracelet.provider;

import android.net.Uri;

/**
 * Contract of the bracelet's content provider: one content URI per table of bracelet.db
 * (see BraceletSQLiteHelper). The path of each URI is the table's name.
 */
public final class BraceletInfo {
    /**
     * BraceletProvider registers every table path under this authority, so a URI with any other
     * authority matches no table and getTable throws.
     */
    public static final String AUTHORITY = "com.jallania.WMe2.provider";

    private static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    /**
     * The provider registers no id paths, so a URI with an id appended to one of these, like those
     * insert returns, matches no table and getTable throws.
     */
    public static final class Profile {
        public static final Uri CONTENT_URI = uri("profile");
    }

    public static final class Measure {
        public static final Uri CONTENT_URI = uri("measure");
    }

    public static final class Coaching {
        public static final Uri CONTENT_URI = uri("coaching");
    }

    public static final class DayCoaching {
        public static final Uri CONTENT_URI = uri("daycoaching");
    }

    /**
     * Paths are matched by exact text, so the capitalised names from here on must keep the case of
     * their TABLES entries.
     */
    public static final class DailySummary {
        public static final Uri CONTENT_URI = uri("DailySummary");
    }

    public static final class ECGHistory {
        public static final Uri CONTENT_URI = uri("ECGHistory");
    }

    public static final class Event {
        public static final Uri CONTENT_URI = uri("Event");
    }

    public static final class EventType {
        public static final Uri CONTENT_URI = uri("EventType");
    }

    public static final class KiiUploadQueue {
        public static final Uri CONTENT_URI = uri("KiiUploadQueue");
    }

    public static final class PedoHistory {
        public static final Uri CONTENT_URI = uri("PedoHistory");
    }

    public static final class SleepHistory {
        public static final Uri CONTENT_URI = uri("SleepHistory");
    }

    public static final class SleepSegment {
        public static final Uri CONTENT_URI = uri("SleepSegment");
    }

    public static final class WorkoutHistory {
        public static final Uri CONTENT_URI = uri("WorkoutHistory");
    }

    public static final class Friends {
        public static final Uri CONTENT_URI = uri("Friends");
    }

    public static final class FriendPhoto {
        public static final Uri CONTENT_URI = uri("FriendPhoto");
        /** Used as a collection URI with a login_name selection, like CONTENT_URI. */
        public static final Uri CONTENT_ID_URI_BASE = uri("FriendPhoto/");
    }

    public static final class HealthCenter {
        public static final Uri CONTENT_URI = uri("HealthCenter");
    }
}
