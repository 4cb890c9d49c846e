/*
 * Builds and migrates the app's on-device SQLite database of bracelet data: profile, heart-rate
 * and ECG measurements, coaching, daily summaries, events, step, sleep and workout history,
 * friends, health-center records and an upload queue. getInstance hands out one shared helper, and
 * SQLiteOpenHelper calls onCreate on a fresh install or onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate runs createTables, whose create methods already contain every column
 * the upgrade steps add, so a new install starts at the current layout. onUpgrade either wipes and
 * rebuilds very old databases or applies cumulative ALTER TABLE steps, one block per old version,
 * in ascending order.
 */
package com.melrolia.smartbracelet.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BraceletSQLiteHelper extends SQLiteOpenHelper {
    private static final String TAG = "BraceletSQLiteHelper";

    /**
     * File name passed to SQLiteOpenHelper; the helper opens or creates the file lazily, only when
     * a caller first asks it for a readable or writable database.
     */
    private static final String DATABASE_NAME = "bracelet.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     * Each raise needs a matching block in onUpgrade and the same change in the create methods,
     * because fresh installs run only onCreate.
     */
    private static final int DATABASE_VERSION = 309;
    /**
     * Set on the first getInstance call and kept for the rest of the process.
     */
    private static BraceletSQLiteHelper sSingleton = null;
    /**
     * Databases at or below this version are not migrated column by column; onUpgrade drops every
     * table and rebuilds the schema, so their rows are lost.
     */
    private static final int DB_INIT_VERSION = 301; // the version we init the db

    /**
     * Creates an unopened helper for DATABASE_NAME at DATABASE_VERSION with the default cursor
     * factory (null).
     */
    public BraceletSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads cannot both see null and build separate helpers. Only the
     * Context from the first call is used; later arguments are ignored once the instance exists.
     */
    public synchronized static BraceletSQLiteHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new BraceletSQLiteHelper(context);
        }
        return sSingleton;
    }

    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet; onUpgrade also calls
     * it directly after dropping every table of an old database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Creates every table, index and default row for the current version in one pass. Each CREATE
     * is plain execSQL without IF NOT EXISTS, so an existing table throws SQLException and stops
     * the remaining steps; the schema must be empty when this runs.
     */
    private void createTables(SQLiteDatabase db) {
        createProfileTable(db);

        createMeasureTable(db);

        createCoachingTable(db);

        createDayCoachingTable(db);

        createDailySummaryTable(db);

        createECGHistoryTable(db);

        // Event
        createEventTable(db);

        createEventTypeTable(db);

        // Must come after createEventTypeTable because it inserts into that table.
        insertEventTypeDefaultValues(db);

        createKiiUploadQueueTable(db);

        //pedo and sleep
        createPedoHistoryTable(db);
        // In each create/index pair the index comes second, because CREATE INDEX needs its table
        // to exist.
        createPedoHistoryIndex(db);

        createSleepHistoryTable(db);
        createSleepHistoryIndex(db);

        createSleepSegmentTable(db);
        createSleepSegmentIndex(db);

        createWorkoutHistoryTable(db);
        createWorkoutHistoryIndex(db);
        createFriendsTable(db);
        createFriendsPhotoTable(db);
        createHealthCenterInfoTable(db);
    }

    /**
     * _id INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert without _id gets a new id.
     * SQLite does not enforce sizes such as INTEGER(128) anywhere in this schema, and BOOLEAN gets
     * numeric affinity.
     */
    private void createProfileTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE profile(" +
                "_id INTEGER PRIMARY KEY ," +
                "name TEXT NOT NULL," +
                "gender BOOLEAN NOT NULL," +
                "weight INTEGER," +
                "weight_unit INTEGER," +
                "height INTEGER," +
                "height_unit INTEGER," +
                "birthday TEXT," +
                "image TEXT," +
                "password TEXT," +
                "display_name TEXT," +
                "data4 TEXT," +
                "data5 TEXT," +
                "isUploaded INTEGER(128) DEFAULT ( 0 )," +
                "image_md5 TEXT)";

        db.execSQL(sql);
    }

    /**
     * Rows point to a profile by profile_name text rather than by profile _id. No foreign key is
     * declared, so SQLite does not check that the name exists. Under SQLite's type-name rules LONG
     * gets NUMERIC affinity, so integer timestamps in time stay integers.
     */
    private void createMeasureTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE measure(" +
                "_id INTEGER PRIMARY KEY ," +
                "profile_name TEXT NOT NULL," +
                "ansAge INTEGER," +
                "agility INTEGER," +
                "bpm INTEGER," +
                "sdnn INTEGER," +
                "ageHF FLOAT," +
                "agedLF FLOAT," +
                "status INTEGER," +
                "type TEXT," +
                "time LONG," +
                "data1 TEXT," +
                "data2 TEXT," +
                "data3 TEXT," +
                "data4 TEXT," +
                "data5 TEXT)";

        db.execSQL(sql);
    }

    private void createCoachingTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE coaching(" +
                "_id INTEGER PRIMARY KEY ," +
                "profile_name TEXT NOT NULL," +
                "level TEXT NOT NULL," +
                "cycle INTEGER," +
                "hit INTEGER," +
                "type TEXT," +
                "agility INTEGER," +
                "ansAge INTEGER," +
                "sdnn INTEGER," +
                "ageHF FLOAT," +
                "agedLF FLOAT," +
                "status INTEGER," +
                "bpm INTEGER," +
                "time LONG," +
                "data1 TEXT," +
                "data2 TEXT," +
                "data3 TEXT," +
                "data4 TEXT," +
                "data5 TEXT)";

        db.execSQL(sql);
    }

    /**
     * Holds one date string with five numbered cycle/hit pairs plus an M pair. date is NOT NULL
     * but not UNIQUE, so the schema allows several rows for one date.
     */
    private void createDayCoachingTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE daycoaching(" +
                "_id INTEGER PRIMARY KEY ," +
                "date TEXT NOT NULL," +
                "time LONG," +
                "cycle1 INTEGER," +
                "hit1 INTEGER," +
                "cycle2 INTEGER," +
                "hit2 INTEGER," +
                "cycle3 INTEGER," +
                "hit3 INTEGER," +
                "cycle4 INTEGER," +
                "hit4 INTEGER," +
                "cycle5 INTEGER," +
                "hit5 INTEGER," +
                "cycleM INTEGER," +
                "hitM INTEGER," +
                "data1 TEXT," +
                "data2 TEXT," +
                "data3 TEXT," +
                "data4 TEXT," +
                "data5 TEXT)";

        db.execSQL(sql);
    }

    /**
     * time is UNIQUE NOT NULL, so there is at most one summary row per time key. An INSERT OR
     * REPLACE on an existing key deletes the old row, and any column it leaves out falls back to
     * its default. Most counters default to 0, but workoutActivityType, CoachingHit, CoachingCycle
     * and CoachingLevel default to NULL.
     */
    private void createDailySummaryTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE DailySummary "
                + "(_id INTEGER PRIMARY KEY ,"
                + "time TEXT UNIQUE NOT NULL,"
                + "step INTEGER(128) DEFAULT ( 0 ),"
                + "distance INTEGER(128) DEFAULT ( 0 ),"
                + "activityTime INTEGER(128) DEFAULT ( 0 ),"
                + "pedoCalorie INTEGER(128) DEFAULT ( 0 ),"
                + "stepGoalAchievement INTEGER(128) DEFAULT ( 0 ),"
                + "inBedTime INTEGER(128) DEFAULT ( 0 ),"
                + "moveCount INTEGER(128) DEFAULT ( 0 ),"
                + "deepSleep INTEGER(128) DEFAULT ( 0 ),"
                + "lightSleep INTEGER(128) DEFAULT ( 0 ),"
                + "awakeTimes INTEGER(128) DEFAULT ( 0 ),"
                + "sleepEffecienty INTEGER(128) DEFAULT ( 0 ),"
                + "sleepGoalAchievement INTEGER(128) DEFAULT ( 0 ),"
                + "agility1 INTEGER(128) DEFAULT ( 0 ),"
                + "agility2 INTEGER(128) DEFAULT ( 0 ),"
                + "ansAge INTEGER(128) DEFAULT ( 0 ),"
                + "BPM INTEGER(128) DEFAULT ( 0 ),"
                + "measureTimes INTEGER(128) DEFAULT ( 0 ),"
                + "workoutDuration INTEGER(128) DEFAULT ( 0 ),"
                + "workoutDistance INTEGER(128) DEFAULT ( 0 ),"
                + "workoutCalorie INTEGER(128) DEFAULT ( 0 ),"
                + "workoutBPM INTEGER(128) DEFAULT ( 0 ),"
                + "workoutActivityType TEXT(128),"
                + "lf FLOAT(128) DEFAULT ( 0 ),"
                + "hf FLOAT(128) DEFAULT ( 0 ),"
                + "isUploaded INTEGER(128) DEFAULT ( 0 ),"
                + "TPS INTEGER(128) DEFAULT ( 0 ),"
                + "TPD INTEGER(128) DEFAULT ( 0 ),"
                + "CoachingHit INTEGER(128),"
                + "CoachingCycle INTEGER(128),"
                + "CoachingLevel INTEGER(128),"
                + "CoachingBpm INTEGER(128) DEFAULT ( 0 ),"
                + "SleepTimeTwo INTEGER(128) DEFAULT ( 0 ));";
        db.execSQL(sql);
    }

    /**
     * One row per measurement, unique on time. The BLOB(1280000) sizes are not limits in SQLite,
     * so waveform and peak data of any length up to the library's own blob limit are accepted.
     * Rows inserted without measure_time get 75.
     */
    private void createECGHistoryTable(SQLiteDatabase db) {
        //ECGHistory
        final String ECGHistoryTableSql = "" +
                "CREATE TABLE ECGHistory(" +
                "_id INTEGER PRIMARY KEY ," +
                "time TEXT(128) UNIQUE NOT NULL," +
                "measure_time INTEGER DEFAULT ( 75 ),"+
                "mode INTEGER,"+
                "agility1 INTEGER(128) DEFAULT ( 0 )," +
                "agility2 INTEGER(128) DEFAULT ( 0 )," +
                "ansAge INTEGER(128) DEFAULT ( 0 )," +
                "LF FLOAT(128) DEFAULT ( 0 )," +
                "VLF FLOAT(128) DEFAULT ( 0 )," +
                "HF FLOAT(128) DEFAULT ( 0 )," +
                "measureResult INTEGER(128) DEFAULT ( 0 )," +
                "SDNN INTEGER(128) DEFAULT ( 0 )," +
                "BPM INTEGER(128) DEFAULT ( 0 )," +
                "TP FLOAT(128) DEFAULT ( 0 )," +
                "TPS INTEGER(128)," +
                "TPD INTEGER(128)," +
                "hit INTEGER(128)," +
                "cycle INTEGER(128)," +
                "hitRate FLOAT(128)," +
                "level INTEGER(128)," +
                "name TEXT(128)," +
                "gender TEXT(128)," +
                "age INTEGER(128)," +
                "ecgData BLOB(1280000)," +
                "rPeakData BLOB(1280000)," +
                "tPeakData BLOB(1280000)," +
                "qPeakData BLOB(1280000)," +
                "sPeakData BLOB(1280000)," +
                "R_index BLOB(128)," +
                "isUploaded INTEGER(128) DEFAULT ( 0 )," +
                "measureStatus INTEGER(128) DEFAULT ( 0 ));";
        db.execSQL(ECGHistoryTableSql);

        // CREATE UNIQUE INDEX fails if an index with this name exists. onCreate can therefore run
        // only once the old tables, and the indexes that go with them, are gone.
        final String ECGHistoryIndexSql = "CREATE UNIQUE INDEX ECGHistoryIndex ON ECGHistory(time ASC );";
        db.execSQL(ECGHistoryIndexSql);
    }

    /**
     * AUTOINCREMENT makes SQLite record the largest _id ever used in sqlite_sequence, so ids of
     * deleted rows are never handed out again. The columns from name through age_float are the
     * ones onUpgrade adds for old versions up to 303 and 306.
     */
    private void createEventTable(SQLiteDatabase db) {
        //Event
        db.execSQL("CREATE TABLE Event(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, time TEXT(128) NOT NULL, type INTEGER(128) NOT NULL, value INTEGER(128) NOT NULL DEFAULT ( '0' ), goalAchievementValue INTEGER(128) NOT NULL DEFAULT ( 0 ), isDeleted INTEGER(128) NOT NULL DEFAULT ( 0 ), name TEXT, step INTEGER(128), bedtime INTEGER(128), age INTEGER(128), lf INTEGER(128), hf INTEGER(128),age_float FLOAT);");
    }

    /**
     * The default rows get explicit ids from insertEventTypeDefaultValues. Because the table uses
     * AUTOINCREMENT, sqlite_sequence then holds 13, and a later insert without an id gets 14 or
     * higher.
     */
    private void createEventTypeTable(SQLiteDatabase db) {
        //EventType
        db.execSQL("CREATE TABLE EventType(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Name CHAR( 128 ) );");
    }

    /**
     * Inserts thirteen rows, ids 1 to 13, in one statement built from SELECT ... UNION SELECT.
     * UNION drops duplicate rows, which changes nothing here because every id differs. SQLite
     * reads each double-quoted word as a string literal because it matches no column name.
     */
    private void insertEventTypeDefaultValues(SQLiteDatabase db) {
        // Insert EventType table default values
        db.execSQL("INSERT INTO EventType(_id,Name) "
                + "SELECT 1,\"StepGoalReachedEvent\" "
                + "UNION SELECT 2,\"SleepGoalReachedEvent\" "
                + "UNION SELECT 3,\"BatteryLowEvent\" "
                + "UNION SELECT 4,\"MeasureGoalReachedEvent\" "
                + "UNION SELECT 5,\"WorkoutGoalReachedEvent\" "
                + "UNION SELECT 6,\"NotificationComeBackEvent\" "
                + "UNION SELECT 7,\"NotificationNontinue3DaysEvent\" "
                + "UNION SELECT 8,\"NotificationNontinue5DaysEvent\" "
                + "UNION SELECT 9,\"NotificationNontinue7DaysEvent\" "
                + "UNION SELECT 10,\"Notification10000StepsEvent\" "
                + "UNION SELECT 11,\"NotificationHrvAgeEvent\" "
                + "UNION SELECT 12,\"NotificationWorkoutBackEvent\" "
                + "UNION SELECT 13,\"NotificationAverageAllEvent\" ");
    }

    /**
     * The queue's time is NOT NULL and dataSector defaults to 0; the other measurement columns are
     * optional. The tab after time parses like a space.
     */
    private void createKiiUploadQueueTable(SQLiteDatabase db) {
        //KiiUploadQueue
        String KiiUploadQueueTableSql = "CREATE TABLE KiiUploadQueue(_id INTEGER PRIMARY KEY ," +
                "time\tINTEGER NOT NULL," +
                "name TEXT," +
                "type INTEGER," +
                "ansAge INTEGER DEFAULT( 0 )," +
                "LF INTEGER DEFAULT( 0 )," +
                "VLF INTEGER DEFAULT( 0 )," +
                "HF INTEGER DEFAULT( 0 )," +
                "SDNN INTEGER DEFAULT( 0 )," +
                "BPM INTEGER DEFAULT( 0 )," +
                "TP INTEGER DEFAULT( 0 )," +
                "TPS INTEGER," +
                "TPD INTEGER," +
                "hit INTEGER," +
                "cycle INTEGER," +
                "hitRate FLOAT," +
                "LFoverHF FLOAT," +
                "level INTEGER," +
                "raw_data BLOB," +
                "R_index BLOB," +
                "dataSector INTEGER NOT NULL DEFAULT ( 0 )," +
                " agreement TEXT);";
        db.execSQL(KiiUploadQueueTableSql);

        // Composite unique index: rows may share a time if their dataSector differs, but a plain
        // INSERT repeating an existing (time, dataSector) pair fails with a constraint error.
        String KiiUploadQueueIndexSql = "CREATE UNIQUE INDEX KiiUploadQueueIndex ON KiiUploadQueue( time,dataSector);";
        db.execSQL(KiiUploadQueueIndexSql);
    }

    /**
     * Step counts are keyed by time text. A PRIMARY KEY on a TEXT column makes the key unique but
     * does not alias the rowid.
     */
    private void createPedoHistoryTable(SQLiteDatabase db) {
        //PedoHistory
        final String PedoHistoryTableSql = "CREATE TABLE PedoHistory(time TEXT( 128 ) PRIMARY KEY,pedoCount INTEGER( 128 ) DEFAULT ( 0 ))";
        db.execSQL(PedoHistoryTableSql);
    }

    private void createPedoHistoryIndex(SQLiteDatabase db) {
        final String PedoHistoryIndexSql = "CREATE UNIQUE INDEX PedoHistoryIndex ON PedoHistory(time ASC)";
        db.execSQL(PedoHistoryIndexSql);
    }

    private void createSleepHistoryTable(SQLiteDatabase db) {
        //SleepHistory
        final String SleepHistoryTableSql = "CREATE TABLE SleepHistory(time TEXT( 128 ) PRIMARY KEY,moveCount INTEGER( 128 ) DEFAULT ( 0 ))";
        db.execSQL(SleepHistoryTableSql);
    }

    private void createSleepHistoryIndex(SQLiteDatabase db) {
        final String SleepHistoryIndexSql = "CREATE UNIQUE INDEX SleepHistoryIndex ON SleepHistory(time ASC)";
        db.execSQL(SleepHistoryIndexSql);
    }

    /**
     * Each sleep segment is keyed by its start time. endTime may be NULL, so the schema accepts a
     * segment that has no end yet.
     */
    private void createSleepSegmentTable(SQLiteDatabase db) {
        //SleepSegment
        final String SleepSegmentTableSql = "CREATE TABLE SleepSegment(startTime TEXT PRIMARY KEY NOT NULL,endTime TEXT)";
        db.execSQL(SleepSegmentTableSql);
    }

    private void createSleepSegmentIndex(SQLiteDatabase db) {
        final String SleepSegmentIndexSql = "CREATE UNIQUE INDEX SleepSegmentIndex ON SleepSegment(startTime ASC)";
        db.execSQL(SleepSegmentIndexSql);
    }

    /**
     * Workout rows are keyed by time text. DEFAULT ( 0 ) on locations and HeartRateResults stores
     * the integer 0, not an empty blob, when an insert leaves them out. staticHR, isUploaded and
     * HeartRateTime are the columns onUpgrade adds for old versions up to 305 and 308.
     */
    private void createWorkoutHistoryTable(SQLiteDatabase db) {
        //WorkoutHistory
        final String WorkoutHistoryTableSql = "CREATE TABLE WorkoutHistory(time TEXT( 128 ) PRIMARY KEY," +
                "name TEXT( 128 )," +
                "age INTEGER( 128 )," +
                "gender TEXT( 128 )," +
                "type TEXT( 128 )," +
                "distance INTEGER( 128 ) DEFAULT ( 0 )," +
                "duration INTEGER( 128 ) DEFAULT ( 0 )," +
                "AvgHeartRate INTEGER( 128 ) DEFAULT ( 0 )," +
                "MaxHeartRate INTEGER( 128 ) DEFAULT ( 0 )," +
                "AvgSpeed FLOAT( 128 ) DEFAULT ( 0 )," +
                "MaxSpeed FLOAT( 128 ) DEFAULT ( 0 )," +
                "locations BLOB( 1280000 ) DEFAULT ( 0 )," +
                "calorie INTEGER( 128 ) DEFAULT ( 0 )," +
                "HeartRateResults BLOB( 1280000 ) DEFAULT ( 0 )," +
                "GoalAchievement INTEGER( 128 ) DEFAULT ( 0 )," +
                "LF FLOAT( 128 ) DEFAULT ( 0 )," +
                "VLF FLOAT( 128 )," +
                "HF FLOAT( 128 ) DEFAULT ( 0 )," +
                "SDNN FLOAT( 128 )," +
                "TP FLOAT( 128 )," +
                "TPS INTEGER( 128 )," +
                "TPD INTEGER( 128 )," +
                "ansAge FLOAT( 128 )," +
                "agility1 INTEGER( 128 )," +
                "agility2 INTEGER( 128 )," +
                "ecgData BLOB( 1280000 )," +
                "rPeakData BLOB( 1280000 )," +
                "tPeakData BLOB( 1280000 )," +
                "qPeakData BLOB( 1280000 )," +
                "sPeakData BLOB( 1280000 )," +
                "warmUpDuration INTEGER( 128 )," +
                "heartZoneDuration INTEGER( 128 )," +
                "fitnessDuration INTEGER( 128 )," +
                "aerobicDuration INTEGER( 128 )," +
                "anaerobivDuration INTEGER( 128 )," +
                "redLineDuration INTEGER( 128 )," +
                "R_index BLOB( 1280000 )," +
                "staticHR INTEGER( 128 ) DEFAULT ( 0 )," +
                "isUploaded INTEGER( 128 ) DEFAULT ( 0 )," +
                "HeartRateTime BLOB( 1280000 ))";
        db.execSQL(WorkoutHistoryTableSql);
    }

    private void createWorkoutHistoryIndex(SQLiteDatabase db) {
        final String WorkoutHistoryIndexSql = "CREATE UNIQUE INDEX  WorkoutHistoryIndex ON WorkoutHistory(time ASC)";
        db.execSQL(WorkoutHistoryIndexSql);
    }

    private void createWorkoutHistoryTrigger(SQLiteDatabase db) {
        final String workHistoryToDailySummarySql = "CREATE TRIGGER workHistoryToDailySummary "
                + "AFTER INSERT ON WorkoutHistory "
                + "BEGIN "
                + "INSERT OR REPLACE INTO DailySummary (time,step,distance,activityTime,pedoCalorie,stepGoalAchievement,inBedTime,moveCount,deepSleep,lightSleep,awakeTimes,sleepEffecienty,sleepGoalAchievement,agility1,agility2,ansAge,BPM,workoutDuration,workoutDistance,workoutCalorie,workoutBPM,workoutActivityType,lf,hf,measureTimes,isUploaded ) "
                + "VALUES (  "
                + "substr( new.time, 1, 10 ), "
                + "( SELECT step FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT distance FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT activityTime FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT pedoCalorie FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT stepGoalAchievement FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT inBedTime FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT moveCount FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT deepSleep FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT lightSleep FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT awakeTimes FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT sleepEffecienty FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT sleepGoalAchievement FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT agility1 FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT agility2 FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT ansAge FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT BPM FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ),"
                + "( SELECT TOTAL( duration ) FROM WorkoutHistory WHERE time BETWEEN substr( new.time, 1, 10 ) || ' 00:00:00' AND substr( new.time, 1, 10 ) || ' 23:59:00' ), "
                + "( SELECT TOTAL( distance ) FROM WorkoutHistory WHERE time BETWEEN substr( new.time, 1, 10 ) || ' 00:00:00' AND substr( new.time, 1, 10 ) || ' 23:59:00' ), "
                + "( SELECT TOTAL( calorie ) FROM WorkoutHistory WHERE time BETWEEN substr( new.time, 1, 10 ) || ' 00:00:00' AND substr( new.time, 1, 10 ) || ' 23:59:00' ), "
                + "new.AvgHeartRate, "
                + "new.type, "
                + "new.LF,"
                + "new.HF,"
                + " (  SELECT COUNT( * ) FROM ECGHistory WHERE time BETWEEN substr( new.time, 1, 10 ) || ' 00:00:00' AND substr( new.time, 1, 10 ) || ' 23:59:00' ), "
                + " (  SELECT isUploaded FROM DailySummary WHERE time = substr( new.time, 1, 10 ) ) "
                + "); "
                + "END;";
        db.execSQL(workHistoryToDailySummarySql);
    }
    /**
     * Friend rows use a rowid-alias _id. login_name is required but not unique, and gender, height
     * and weight are TEXT here, while profile stores them as BOOLEAN and INTEGER.
     */
    private void createFriendsTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE Friends(" +
                "_id INTEGER PRIMARY KEY ," +
                "user_id INTEGER," +
                "login_name TEXT NOT NULL," +
                "display_name TEXT," +
                "type INTEGER," +
                "disabled BOOLEAN," +
                "email TEXT," +
                "phone TEXT," +
                "gender TEXT," +
                "height TEXT," +
                "weight TEXT," +
                "birthday TEXT," +
                "image TEXT," +
                "country TEXT," +
                "data1 TEXT, " +
                "data2 TEXT, " +
                "data3 TEXT)";

        db.execSQL(sql);
    }

    /**
     * Keeps a local file path and image_md5 per login_name. login_name is not unique, so a lookup
     * by it can match several rows.
     */
    private void createFriendsPhotoTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE FriendPhoto(" +
                "_id INTEGER PRIMARY KEY ," +
                "login_name TEXT NOT NULL," +
                "local_path TEXT," +
                "image_md5 TEXT," +
                "data1 TEXT, " +
                "data2 TEXT, " +
                "data3 TEXT)";
        db.execSQL(sql);
    }

    /**
     * _id is a TEXT primary key with NOT NULL, so unlike the rowid tables every insert must supply
     * it. onUpgrade also calls this for version 302 after dropping the old table.
     */
    private void createHealthCenterInfoTable(SQLiteDatabase db) {
        final String sql = "CREATE TABLE HealthCenter(" +
                "_id TEXT PRIMARY KEY NOT NULL," +
                "agreement TEXT NOT NULL," +
                "name TEXT," +
                "username TEXT," +
                "password TEXT," +
                "address TEXT,"+
                "url TEXT,"+
                "introduction TEXT,"+
                "logo TEXT,"+
                "icon TEXT,"+
                "contract TEXT," +
                "priority TEXT)";
         db.execSQL(sql);
    }

    /**
     * Runs inside the transaction SQLiteOpenHelper opens for a version change. Versions up to
     * DB_INIT_VERSION are wiped and rebuilt. Newer ones pass through a chain of independent ifs,
     * so each block whose bound is at or above oldVersion runs, in order. Example: oldVersion 305
     * runs the 305 block (WorkoutHistory staticHR and isUploaded), then 306 (Event age_float), 307
     * (ECGHistory measure_time) and 308 (WorkoutHistory HeartRateTime).
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading..... oldVersion= " + oldVersion + " newVersion" + newVersion);
        // Example: oldVersion 301 takes this branch and returns, so none of the ALTER blocks below
        // run. onCreate has already created those columns.
        if (oldVersion <= DB_INIT_VERSION) {
            List<String> tables = new ArrayList<String>();
            // Get all table names
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM sqlite_master WHERE type='table';", null);
            // Table names are collected first and dropped only after the cursor is closed, so the
            // schema does not change while sqlite_master is still being read.
            if (cursor != null) {
                // On an empty result moveToFirst leaves isAfterLast true, so the loop body is
                // skipped and nothing is dropped.
                cursor.moveToFirst();
                while (cursor != null && !cursor.isAfterLast()) {
                    // Column 1 of sqlite_master is name; its columns are type, name, tbl_name,
                    // rootpage and sql.
                    String tableName = cursor.getString(1);
                    // android_metadata is kept because the Android framework stores the database
                    // locale there; sqlite_sequence is an internal SQLite table that cannot be
                    // dropped.
                    if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence") ) {
                        tables.add(tableName);
                    }
                    cursor.moveToNext();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            for (String tableName : tables) {
                Log.d(TAG, "tableName= " + tableName);
                // Dropping a table also drops its indexes and triggers, so the CREATE INDEX
                // statements in onCreate do not collide with old ones.
                db.execSQL("DROP TABLE IF EXISTS " + tableName);

            }
            // Afterwards the only rows are the EventType defaults; no data from the old database
            // remains.
            onCreate(db);
            // The freshly created schema is already current
            return;
        }
        else if(oldVersion == 302) {
            // Only oldVersion exactly 302 reaches this branch: 301 and below returned above, and
            // 303 and later skip it. HealthCenter is dropped and recreated, so its rows are
            // discarded and its layout now matches createHealthCenterInfoTable.
            db.execSQL("DROP TABLE IF EXISTS HealthCenter");
            createHealthCenterInfoTable(db);
            // A failing ALTER here is caught and logged rather than thrown, so control still moves
            // on to the later version blocks.
            db.beginTransaction();
            try{
                db.execSQL("ALTER TABLE ECGHistory ADD COLUMN measureResult INTEGER(128) DEFAULT ( 0 );");
                db.setTransactionSuccessful();
            }catch (SQLException e){
                Log.d(TAG, "OTA fail, oldVersion=" + oldVersion);
            }finally{
                db.endTransaction();
            }
        }
        // Runs for oldVersion 302 and 303. It adds six Event columns and
        // DailySummary.SleepTimeTwo. Unlike the later blocks it has no try/catch, so an
        // SQLException from any of these statements propagates out of onUpgrade.
        if (oldVersion <= 303) {
            Log.d("nsjunsjlog", "addColumn2EventTable start");
            addColumn2EventTable(db);
            Log.d("nsjunsjlog", "addColumn2EventTable end");
            // SQLite accepts ADD without the COLUMN keyword. No default is given, so existing
            // summary rows read NULL for SleepTimeTwo.
            String sql = " ALTER TABLE DailySummary ADD SleepTimeTwo INTEGER ";
            db.execSQL(sql);
        }
        // Existing ECG rows get measureStatus 0 from the column default.
        if (oldVersion <= 304) {
            String sql = " ALTER TABLE ECGHistory ADD measureStatus INTEGER(128) DEFAULT ( 0 ) ";
            db.execSQL(sql);
        }
        // Both WorkoutHistory columns go through one transaction, and setTransactionSuccessful is
        // reached only if both ALTERs succeed.
        if(oldVersion <= 305) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE WorkoutHistory ADD COLUMN staticHR INTEGER(128) DEFAULT ( 0 );");
                db.execSQL("ALTER TABLE WorkoutHistory ADD COLUMN isUploaded INTEGER( 128 ) DEFAULT ( 0 );");
                db.setTransactionSuccessful();
            } catch(SQLException e) {
                Log.d(TAG, "OTA fail, oldVersion=" + oldVersion);
            } finally{
                db.endTransaction();
            }
        }
        // Example: oldVersion 306 runs this block and the two after it, ending with HeartRateTime
        // on WorkoutHistory.
        if(oldVersion <= 306) {
            try {
                db.beginTransaction();
                db.execSQL("ALTER TABLE Event ADD COLUMN age_float FLOAT;");
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Log.d(TAG, "Altet event table fail, oldVersion=" + oldVersion);
            } finally {
                db.endTransaction();
            }
        }
       // Existing ECG rows get 75 for measure_time from the column default, the same value new
       // rows get when an insert leaves it out.
       if(oldVersion <= 307) {
           try {
               db.beginTransaction();
               db.execSQL("ALTER TABLE ECGHistory ADD COLUMN measure_time INTEGER DEFAULT ( 75 );");
               db.setTransactionSuccessful();
           } catch (SQLException e) {
               Log.d(TAG, "Altet event table fail, oldVersion=" + oldVersion);
           } finally {
               db.endTransaction();
           }
       }
       // Last step for DATABASE_VERSION 309; the next version needs its own block after this one.
       if(oldVersion <= 308) {
          try{
              db.beginTransaction();
              db.execSQL("ALTER TABLE WorkoutHistory ADD COLUMN HeartRateTime BLOB( 1280000 );");
              db.setTransactionSuccessful();
          }catch (SQLException e){
              Log.d(TAG, "Altet event table fail, oldVersion=" + oldVersion);
          }finally {
              db.endTransaction();
          }
       }
    }

    /**
     * Adds six Event columns one statement at a time with no defaults, so existing events read
     * NULL for each. Each ALTER fails if its column already exists. onUpgrade calls this only for
     * oldVersion 302 and 303, because lower versions return earlier.
     */
    private void addColumn2EventTable(SQLiteDatabase db) {
        String sql1 = " ALTER TABLE Event ADD name TEXT ";
        String sql2 = " ALTER TABLE Event ADD step INTEGER ";
        String sql3 = " ALTER TABLE Event ADD bedtime INTEGER ";
        String sql4 = " ALTER TABLE Event ADD age INTEGER ";
        String sql5 = " ALTER TABLE Event ADD lf INTEGER ";
        String sql6 = " ALTER TABLE Event ADD hf INTEGER ";
        db.execSQL(sql1);
        db.execSQL(sql2);
        db.execSQL(sql3);
        db.execSQL(sql4);
        db.execSQL(sql5);
        db.execSQL(sql6);
    }
}
