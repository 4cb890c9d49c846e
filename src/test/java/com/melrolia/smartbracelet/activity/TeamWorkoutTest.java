package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.fentanex.rt.lib.rootiRTService;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.kiicloud.CloudTesting;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The team workout through FriendViewActivity: the bracelet stand-in gives the heart rate, the
 * cloud folder the team, and the real-time server's stand-in (node, stubs/rtserver) carries the
 * live data between the app and a friend, who is a plain socket.io client here. The user has
 * measured before, as a new user of the app would, and the workout starts its ECG analysis anew.
 */
public class TeamWorkoutTest extends MeasureTesting {
    private static String sServerUrl;
    private final List<JSONObject> mBobReceived = new CopyOnWriteArrayList<JSONObject>();
    private Socket mBob;
    private rootiRTService mRt;

    /** The stand-in server, started once for the run (the app reads its setting once). */
    private static synchronized String serverUrl() throws Exception {
        if (sServerUrl == null) {
            Process node = new ProcessBuilder("node", "server.js", "0").directory(new File("stubs/rtserver"))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
            String line = new BufferedReader(new InputStreamReader(node.getInputStream())).readLine();
            assertTrue("rt server: " + line + " (npm ci in stubs/rtserver?)", line != null && line.startsWith("rt server at "));
            sServerUrl = line.substring("rt server at ".length());
            System.setProperty("wme.rt.server", sServerUrl);
        }
        return sServerUrl;
    }

    @Before
    public void signInWithTeam() throws Exception {
        serverUrl();
        CloudTesting.clearRows(mApp);
        File cloud = CloudTesting.newCloudFolder();
        CloudTesting.addAccount(cloud, "Alice", "secret", "alice@example.org");
        CloudTesting.signIn(mApp, "Alice", "secret");
        KiiObject team = Kii.bucket("FriendInfo").object();
        team.set("type", "alice_FriendList");
        team.set("list", new JSONObject().put("bob", 1));
        team.save();

        connectBracelet();
        mRt = Robolectric.buildService(rootiRTService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, rootiRTService.class),
                new ComponentName(mApp, rootiRTService.class), mRt.onBind(null));
    }

    @After
    public void signOutBob() {
        // socket.io gives the next test's service this same socket for Alice: it is to start closed
        mRt.onDestroy();
        if (mBob != null) {
            mBob.disconnect();
        }
        CloudTesting.clearRows(mApp);
    }

    /** Bob's phone: signed in to the server with Alice on his team, receiving. */
    private void connectBob() throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        mBob = IO.socket(sServerUrl + "/?token=t&userId=bob", options);
        mBob.on(Socket.EVENT_CONNECT, args -> {
            try {
                mBob.emit("friends:init", new JSONObject().put("friendIds", new JSONArray().put("alice")));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            mBob.emit("my-start:receive:start");
        });
        mBob.on("my-start:data", args -> mBobReceived.add((JSONObject) args[0]));
        mBob.connect();
    }

    /** Bob sends his data (5.4 km/h) until the shown text reads his heart rate. */
    private void bobSends(String bpm, Callable<String> shown) throws Exception {
        int[] tries = { 0 };
        waitFor(() -> {
            if (tries[0]++ % 20 == 0) {
                mBob.emit("my-start:data", new JSONObject().put("bpm", bpm).put("hr_zone", "2").put("speed", "5.4")
                        .put("duration", "42").put("lat", "25.03").put("lon", "121.56").put("timestamp", "1"));
            }
            return bpm.equals(shown.call());
        });
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void heartRateIsSharedWithTheTeamLiveAfterAMeasurement() throws Exception {
        measured(prepared(new Intent(mApp, PracticeMeasurePrepareActivity.class)
                .putExtra("key_practice_measure_type", "measure")));
        MyTeamActivity myTeam = Robolectric.buildActivity(MyTeamActivity.class).setup().get();
        ListView members = (ListView) myTeam.findViewById(R.id.list);
        waitFor(() -> members.getAdapter().getCount() == 1);
        assertEquals("bob", text(members.getAdapter().getView(0, null, members), R.id.name));
        myTeam.findViewById(R.id.view).performClick();
        Intent start = shadowOf(myTeam).getNextStartedActivity();
        assertTrue(myTeam.isFinishing());
        FriendViewActivity workout = Robolectric.buildActivity(FriendViewActivity.class, start).setup().get();
        ListView team = (ListView) workout.findViewById(R.id.all_friends_list);
        waitFor(() -> team.getAdapter().getCount() == 2);
        connectBob();
        // Bob's data reaches Alice's team list once she receives
        bobSends("88", () -> text(team.getAdapter().getView(1, null, team), R.id.bpm));
        assertEquals("00:00:42", text(team.getAdapter().getView(1, null, team), R.id.duration));

        // the bracelet's ECG (75 a minute) gives Alice a heart rate, which Bob receives
        TextView bpm = (TextView) workout.findViewById(R.id.bpm_value);
        for (int i = 0; i < 40 && !bpm.getText().toString().matches("\\d+"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        int heartRate = Integer.parseInt(bpm.getText().toString());
        assertEquals(75, heartRate, 5);
        waitFor(() -> mBobReceived.stream().anyMatch(d -> "alice".equals(d.optString("friendId"))
                && String.valueOf(heartRate).equals(d.optString("bpm"))));

        // stopping saves the team workout
        workout.findViewById(R.id.stop_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(BraceletInfo.WorkoutHistory.CONTENT_URI) == 1);
        Cursor row = mApp.getContentResolver().query(BraceletInfo.WorkoutHistory.CONTENT_URI,
                new String[] { "type", "name" }, null, null, null);
        row.moveToFirst();
        assertEquals(WorkoutExerciseUtils.NAME_EXCERCISE_MODE[9], row.getString(0));
        assertEquals("Alice", row.getString(1));
        row.close();
        waitFor(() -> count(BraceletInfo.DailySummary.CONTENT_URI) == 1);
    }

    /** Bob in focus, in miles: his data stays live over a dropped link, and a profile change keeps six zones. */
    @Test
    public void focusedFriendStaysLiveInMilesOverAReconnect() throws Exception {
        Utility.setSharedPreferenceValue(mApp, "key_units", "units_iu");
        FriendViewActivity workout = Robolectric.buildActivity(FriendViewActivity.class).setup().get();
        ListView team = (ListView) workout.findViewById(R.id.all_friends_list);
        waitFor(() -> team.getAdapter().getCount() == 2);
        connectBob();
        bobSends("88", () -> text(team.getAdapter().getView(1, null, team), R.id.bpm));
        // the photo ring dragged down one place
        View photos = workout.findViewById(R.id.photoLayout);
        float down = 10 + photos.getHeight() * 0.3f;
        photos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, down, 0));
        photos.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, down, 0));
        assertEquals("bob", text(workout, R.id.name));
        assertEquals("88", text(workout, R.id.bpm_value));
        assertEquals("3.4 mph", text(workout, R.id.speed_value));

        // the link drops: the app connects again and sends its team anew
        mRt.disconnect();
        bobSends("91", () -> text(workout, R.id.bpm_value));

        List<Integer> zones = new ArrayList<Integer>(workout.mThrArr);
        ContentValues younger = new ContentValues();
        younger.put("birthday", "1996/05/04");
        mApp.getContentResolver().update(BraceletInfo.Profile.CONTENT_URI, younger, null, null);
        waitFor(() -> !workout.mThrArr.equals(zones));
        assertEquals(6, workout.mThrArr.size());
    }

    private int count(android.net.Uri uri) {
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
