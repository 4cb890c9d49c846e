/*
 * Runs an Android bound service that keeps one Socket.IO connection to a realtime server. It turns
 * caller requests about a friend list and live readings (bpm, speed, position and so on) into
 * socket messages, and reports each outcome as a numbered Message sent to up to two Handlers. Each
 * request method checks the connection, refuses a duplicate by looking for a pending CommandTimer
 * under the request's key, emits the message and starts a five-second timer under that key. Server
 * replies arrive through listeners from setSocketEvents and go to handleCmdResponse, which stops
 * the matching timer, updates friendStatusMap and dispatches a result event; if the timer fires
 * first, handleTimeout sends a failure through the same method. The connection counts as up only
 * after EVENT_CONNECT stores the user id and a later user:confirm echoes that id back, and
 * resetConnection tears all of this down.
 */
package com.fentanex.rt.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rootiRTService extends Service implements RTServiceFunction {

    /**
     * Tracks one outstanding request: while an instance sits in commandTimers, its command key
     * counts as pending, and when the countdown ends the request is reported as failed.
     */
    class CommandTimer
    {
        CountDownTimer timer;
        /**
         * Lookup key for the request, compared by exact equality in findCommandTimer. Friend
         * requests append "_" and the friend id, so each friend has its own key.
         */
        String command;

        CommandTimer(String cmd, int timeout) {
            command = cmd;
            // Counts down from the timeout (always 5000 ms, from getCommandTimeout) and ticks once
            // a second, so onTick only logs about five times before onFinish.
            timer = new CountDownTimer(timeout, 1000) {
                public void onTick(long millisUntilFinished) {
                    logDebug("cmd "+command+": timeout timer: " + millisUntilFinished);
                }

                public void onFinish() {
                    handleTimeout();
                }
            }.start();
        }

        /**
         * Reports this request as failed. The countdown calls it when it ends, and
         * clearCommandTimers calls it during a reset. For friend requests the friend id is
         * recovered from the key so the failure event names the friend and handleCmdResponse can
         * rebuild the same key to remove this timer. Every other command gets one placeholder
         * argument, which its failure branch ignores.
         */
        public void handleTimeout() {
            // Cancelling first matters when clearCommandTimers calls this while the countdown is
            // still running; without it, onFinish would later report the same failure a second
            // time.
            timer.cancel();
            logDebug("Command Timeout: " + command);

            String cmd = "";
            if (command.contains("friend:add")) {
                cmd = "friend:add";
            } else if (command.contains("friend:remove")) {
                cmd = "friend:remove";
            }

            // cmd stays empty for any key that contains neither friend command, such as
            // "try_connect" or "friends:init", and those keys take the else branch.
            if (!cmd.equals("")) {
                String key = cmd + "_";
                JSONArray dataArray = new JSONArray();
                // Example: command "friend:add_u42" and key "friend:add_" (11 characters) give
                // friendId "u42". A bare "friend:add_" is no longer than the key, so no id is
                // added and an empty argument array is passed.
                if (command.length() > key.length()) {
                    String friendId = command.substring(key.length(), command.length());
                    dataArray.put(friendId);
                }
                handleCmdResponse(cmd, false, dataArray.length() > 0 ? new Object[]{dataArray.opt(0)} : new Object[0]);
            } else {
                // Non-friend failure branches in handleCmdResponse never read their arguments, so
                // any single object works here.
                Object tmp = new Object();
                handleCmdResponse(command, false, tmp);
            }
        }

        public void cancelTimer() {
            timer.cancel();
        }
    }

    /**
     * Receivers for every dispatched event; each one that is non-null gets its own Message.
     * Nothing in this class assigns them, and they are cleared only by the release methods.
     */
    protected Handler primaryHandler;
    protected Handler secondaryHandler;
    /**
     * Friend id to status, filled from friends:init, friends:check, friend:add, friend:remove and
     * friend:status:update replies. The same map object is returned to callers and placed in
     * result bundles, so holders see later changes.
     */
    HashMap<String,String> friendStatusMap;

    /**
     * Copy-on-write because clearCommandTimers iterates the list while handleTimeout, through
     * handleCmdResponse and stopCommandTimer, removes entries; iteration runs over a snapshot, so
     * removal during the loop does not throw.
     */
    private CopyOnWriteArrayList<CommandTimer> commandTimers;

    /**
     * Replaced on every accepted connect call; stays null until the first one.
     */
    private Socket socket;
    /**
     * Set to true only in handleCmdResponse after the server confirms the user id, and set to
     * false only in resetConnection. Every request method except connect requires it.
     */
    private boolean connected = false;
    /**
     * Set from the connect uid only when EVENT_CONNECT fires, and cleared by resetConnection. The
     * user:confirm check compares against it.
     */
    private String userId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        logDebug("onCreate");
        // Created here, so calls made before onCreate would find null; the timer helpers log and
        // return in that case.
        commandTimers = new CopyOnWriteArrayList<CommandTimer>();
        friendStatusMap = new HashMap<String, String>();
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Lets a client in the same process bind and call the service's methods on the instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public rootiRTService getService() {
            return rootiRTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        logDebug("onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logDebug("onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy(){
        logDebug("onDestroy");
        // Disconnecting before the handlers are released lets the disconnect and timeout events
        // still reach them. Listeners have already been removed by disconnect when a socket
        // exists, so the second removal does nothing new.
        disconnect();
        removeSocketEvents();
        releasePrimaryHandler();
        releaseSecondaryHandler();
        super.onDestroy();
    }

    @Override
    public String getVersion() {
        return "v1.0.2";
    }

    @Override
    public Boolean isReleaseVersion() {
        return true;
    }

    @Override
    public Boolean isConnected() {
        return connected;
    }

    @Override
    public String getUserId_2() {
        return userId;
    }

    /**
     * Returns true as soon as a connection attempt has started, not when it succeeds. The result
     * comes later as an event, either confirmed through user:confirm or failed when the
     * "try_connect" timer runs out or a token:error arrives.
     */
    @Override
    public boolean connect(String hostUrl, String uid) {
        boolean res = false;

        Log.d("RTService", "connect: "+hostUrl+", "+uid);
        if (this.connected) {
            Log.w("RTService", "Fail to start connection: already connected");
            return res;
        }

        if (hostUrl == null || hostUrl.equals("")) {
            Log.w("RTService", "Fail to start connection: hostUrl is null");
            return res;
        }

        if (uid == null || uid.equals("")) {
            Log.w("RTService", "Fail to start connection: uid is null");
            return res;
        }

        // A pending "try_connect" timer marks an attempt still waiting for confirmation, which the
        // connected flag does not yet show.
        String cmdKey = "try_connect";
        if (isCommandPending(cmdKey)) {
            Log.w("RTService", "Fail to start connection: already started");
            return res;
        }

        String socketURL = buildSocketUrl(hostUrl, uid);
        try {
            socket = IO.socket(socketURL);
        } catch (URISyntaxException e) {
            this.logDebug(e.toString());
            Log.w("RTService", "Fail to start connection: hostUrl is null");
            return res;
        }
        // Sent before any socket work, so handlers learn of the attempt even if it later times
        // out.
        dispatchEvent(10001); // connecting
        startCommandTimer(cmdKey);
        // Listeners are registered before connect() so the first connect and confirm events cannot
        // be missed. The timer is started before connect() so a confirmation always finds it to
        // stop.
        setSocketEvents(uid);
        socket.connect();

        return true;
    }

    /**
     * Safe to call when nothing was started: resetConnection skips the socket when it is null and
     * sends the disconnected event only if a connection had been confirmed.
     */
    @Override
    public void disconnect() {
        resetConnection();
    }

    /**
     * Sends the whole friend id list to the server. The reply replaces friendStatusMap and is
     * reported as event 10006, and a timeout reports the same event with false.
     */
    @Override
    public boolean initFriendList(ArrayList<String> friends) {
        boolean res = false;

        if (!connected) {
            Log.w("RTService", "Fail to init friend list: not connected");
            return res;
        }

        if (friends == null || friends.size() == 0) {
            Log.w("RTService", "Fail to init friend list: input is nil");
            return res;
        }

        String cmdKey = "friends:init";
        if (isCommandPending(cmdKey)) {
            Log.w("RTService", "Fail to init friend list: initFriendList is in progress");
            return res;
        }

        // The list becomes a JSON array under "friendIds", for example ["a","b"] gives
        // {"friendIds":["a","b"]}.
        JSONArray friendArray = new JSONArray(friends);
        JSONObject msgObj = new JSONObject();
        try {
            msgObj.put("friendIds", friendArray);
        } catch (JSONException e) {
            Log.w("RTService", "Fail to init friend list: " + e.toString());
            return res;
        }

        // Emitting before starting the timer is harmless because replies come on socket callbacks;
        // the timer exists only to catch a missing reply.
        socket.emit(cmdKey, msgObj);
        startCommandTimer(cmdKey);
        return true;
    }

    /**
     * Asks the server for current statuses without sending ids. The reply rebuilds friendStatusMap
     * and is reported as event 10007.
     */
    @Override
    public boolean checkFriendList() {
        boolean res = false;
        if (!connected) {
            Log.w("RTService", "Fail to check friend list: not connected");
            return res;
        }

        String cmdKey = "friends:check";
        if (isCommandPending(cmdKey)) {
            Log.w("RTService", "Fail to check friend list: checkFriendList is in progress");
            return res;
        }

        socket.emit(cmdKey);
        startCommandTimer(cmdKey);

        res = true;
        return res;
    }

    @Override
    public HashMap<String, String> getFriendListWithStatus() {
        return friendStatusMap;
    }

    /**
     * Requests one friend addition. The pending key is per friend, so adds for different friends
     * may overlap but a second add for the same friend is refused until a reply or timeout.
     */
    @Override
    public boolean addFriend(String friendId) {
        boolean res = false;

        if (!connected) {
            Log.w("RTService", "Fail to add friend: not connected");
            return res;
        }

        if (friendId == null || friendId.equals("")) {
            Log.w("RTService", "Fail to add friend: input is nil");
            return res;
        }

        String cmdKey = "friend:add";
        // Example: friendId "u42" gives "friend:add_u42", which handleTimeout and
        // handleCmdResponse later rebuild to find this timer.
        String cmdKey_add = buildCmdKey(cmdKey, friendId);
        if (isCommandPending(cmdKey_add)) {
            Log.w("RTService", "Fail to add friend: add friend is in progress");
            return res;
        }

        JSONObject msgObj = new JSONObject();
        try {
            msgObj.put("friendId", friendId);
        } catch (JSONException e) {
            Log.w("RTService", "Fail to add friend: " + e.toString());
            return res;
        }

        socket.emit(cmdKey, msgObj);
        startCommandTimer(cmdKey_add);
        res = true;

        return res;
    }

    /**
     * Mirror of addFriend for removal, keyed per friend as "friend:remove_" plus the id, and
     * reported as event 10009.
     */
    @Override
    public boolean removeFriend(String friendId) {
        boolean res = false;

        if (!connected) {
            Log.w("RTService", "Fail to remove friend: not connected");
            return res;
        }

        if (friendId == null || friendId.equals("")) {
            Log.w("RTService", "Fail to remove friend: input is nil");
            return res;
        }

        String cmdKey = "friend:remove";
        String cmdKey_remove = buildCmdKey(cmdKey, friendId);
        if (isCommandPending(cmdKey_remove)) {
            Log.w("RTService", "Fail to remove friend: remove friend is in progress");
            return res;
        }

        JSONObject msgObj = new JSONObject();
        try {
            msgObj.put("friendId", friendId);
        } catch (JSONException e) {
            Log.w("RTService", "Fail to remove friend: " + e.toString());
            return res;
        }

        socket.emit(cmdKey, msgObj);
        startCommandTimer(cmdKey_remove);
        res = true;

        return res;
    }

    /**
     * Asks the server to start forwarding friends' data; the server's yes or no arrives as event
     * 10011. Forwarded readings then arrive on "my-start:data".
     */
    @Override
    public boolean startReceiveFriendsData() {
        boolean res = false;

        if (!connected) {
            Log.w("RTService", "Fail to start receive data: not connected");
            return res;
        }

        String cmdKey = "my-start:receive:start";
        if (isCommandPending(cmdKey)) {
            Log.w("RTService", "Fail to start receive data: already in progress");
            return res;
        }

        socket.emit(cmdKey);
        startCommandTimer(cmdKey);
        res = true;

        return res;
    }

    /**
     * Counterpart of startReceiveFriendsData, reported as event 10012. Start and stop have
     * separate keys, so both can be pending at once.
     */
    @Override
    public boolean stopReceiveFriendsData() {
        boolean res = false;

        if (!connected) {
            Log.w("RTService", "Fail to stop receive data: not connected");
            return res;
        }

        String cmdKey = "my-start:receive:stop";
        if (isCommandPending(cmdKey)) {
            Log.w("RTService", "Fail to stop receive data: already in progress");
            return res;
        }

        socket.emit(cmdKey);
        startCommandTimer(cmdKey);

        res = true;
        return res;
    }

    /**
     * Fire-and-forget: no timer is started and the method can be called at any rate while
     * connected. All values are sent as strings under their own keys, and a true result means only
     * that the message was emitted.
     */
    @Override
    public boolean sendDataToFriends(String bpm, String hr_zone, String speed, String duration, String lat, String lon, String timestamp) {
        boolean res = false;

        if (!connected) {
            Log.w("RTService", "Fail to send data: not connected");
            return res;
        }

        logDebug("send bpm:"+bpm+", hr_zone:"+hr_zone+", speed:"+speed+", duration:"+duration+", lat:"+lat+", lon:"+lon+" timestamp:"+timestamp);

        String cmdKey = "my-start:data";
        JSONObject msgObj = new JSONObject();

        try {
            msgObj.put("bpm", bpm);
            msgObj.put("hr_zone", hr_zone);
            msgObj.put("speed", speed);
            msgObj.put("duration", duration);
            msgObj.put("lat", lat);
            msgObj.put("lon", lon);
            msgObj.put("timestamp", timestamp);
        } catch (JSONException e) {
            Log.w("RTService", "Fail to add friend: " + e.toString());
            return res;
        }

        socket.emit(cmdKey, msgObj);
        res = true;

        return res;
    }

    /**
     * Returns the service to its unconnected state. Step order matters: timers are failed first,
     * so their failure events go out while listeners are still attached, and the disconnected
     * event goes out last and only if a connection had been confirmed.
     */
    private void resetConnection() {
        // Each pending request is reported as failed here. For a pending "try_connect" that
        // failure path calls resetConnection again, which finds the remaining timers and state
        // already cleared.
        clearCommandTimers();

        userId = "";

        if (socket != null) {
            socket.disconnect();
            // Removing listeners right after the socket disconnects keeps late events from this
            // socket from changing state for a later connection.
            removeSocketEvents();
        }

        friendStatusMap.clear();

        if (connected) {
            connected = false;
            dispatchEvent(10004); // disconnected
        }

    }

    /**
     * Builds the handshake URL by appending a fixed query (account, token, version 0.2) and the
     * user id to hostUrl as given, with "/?" between them. The id is not encoded, so it should
     * hold only URL-safe characters.
     */
    private String buildSocketUrl(String hostUrl, String userId) {
        StringBuilder sb = new StringBuilder(hostUrl);
        sb.append("/?");
        sb.append("acct=YOUR_ACCOUNT_ID&");
        sb.append("token=YOUR_API_TOKEN&");
        sb.append("version=0.2&");
        sb.append("userId=" + userId);
        return sb.toString();
    }

    /**
     * Registers every socket listener. Each server reply is logged and passed to handleCmdResponse
     * with success true. Only token:error reports a failure, and connect errors and timeouts are
     * only logged; the pending "try_connect" timer turns them into a failure five seconds later.
     */
    private void setSocketEvents(final String uid) {
        logDebug("setSocketEvents");
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("onConnect: "+joinArgs(args));
                // userId is stored only at this point, which is why a user:confirm that arrives
                // before EVENT_CONNECT does not match and is ignored.
                userId = uid;
            }
        });


        Emitter.Listener onConnectError = new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("onConnectError: "+joinArgs(args));
            }
        };

        // One listener serves both events because each is only logged; the outcome is left to the
        // "try_connect" timer.
        socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);

        socket.on("token:error", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("onTokenError: "+joinArgs(args));
                // Reported like a timeout, so the attempt is reset at once and the connect error
                // event goes out without waiting for the timer.
                handleCmdResponse("try_connect", false, args);
            }
        });

        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("onDisconnect: "+joinArgs(args));
                // A server-side or network drop goes through the same teardown as a caller's
                // disconnect, failing every pending request.
                resetConnection();
            }
        });

        socket.on(Socket.EVENT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("onError: "+joinArgs(args));
            }
        });

        socket.on("user:confirm", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("user:confirm: "+joinArgs(args));
                // Confirms the connection only when the payload's "message" equals the stored
                // userId; see handleCmdResponse.
                handleCmdResponse("try_connect", true, args);
            }
        });

        socket.on("friends:init", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("friends:init: "+joinArgs(args));
                handleCmdResponse("friends:init", true, args);
            }
        });

        socket.on("friends:check", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("friends:check: "+joinArgs(args));
                handleCmdResponse("friends:check", true, args);
            }
        });

        socket.on("friend:add", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("friend:add: "+joinArgs(args));
                handleCmdResponse("friend:add", true, args);
            }
        });

        socket.on("friend:remove", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("friend:remove: "+joinArgs(args));
                handleCmdResponse("friend:remove", true, args);
            }
        });

        socket.on("friend:status:update", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("friend:status:update: "+joinArgs(args));
                // handleCmdResponse has no branch for this key, so only the code below has any
                // effect.
                handleCmdResponse("friend:status:update", true, args);
                if (args.length > 0) {
                    // The update is dropped without an event unless the first argument is an
                    // object holding both "friendId" and "status".
                    if (! (args[0] instanceof JSONObject)) {
                        return;
                    }
                    String friendId = "";
                    String status = "";
                    try {
                        JSONObject tmp = (JSONObject)args[0];
                        friendId = tmp.getString("friendId");
                        status = tmp.getString("status");
                    } catch (JSONException e) {
                        logDebug(e.toString());
                        return;
                    }
                    // A friend that is not yet in the map is added here, so updates can grow the
                    // map between list replies.
                    friendStatusMap.put(friendId, status);
                    Bundle bundle = new Bundle();
                    bundle.putString("key_arg1", friendId);
                    bundle.putString("key_arg2", status);
                    dispatchEvent(10010,bundle); // friend status update
                }
            }
        });

        socket.on("my-start:receive:start", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("my-start:receive:start: "+joinArgs(args));
                handleCmdResponse("my-start:receive:start", true, args);
            }
        });

        socket.on("my-start:receive:stop", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("my-start:receive:stop: "+joinArgs(args));
                handleCmdResponse("my-start:receive:stop", true, args);
            }
        });

        socket.on("my-start:data", new Emitter.Listener() {
            @Override
            public void call(Object... args)
            {
                logEvent("my-start:data: "+joinArgs(args));
                // No timer is ever started for this key, and handleCmdResponse has no branch for
                // it, so this call changes nothing.
                handleCmdResponse("my-start:data", true, args);
                if (args.length > 0) {
                    if (! (args[0] instanceof JSONObject)) {
                        return;
                    }
                    String friendId = "";
                    String bpm = "";
                    String hr_zone = "";
                    String speed = "";
                    String duration = "";
                    String lat = "";
                    String lon = "";
                    String timestamp = "";
                    JSONObject tmp = (JSONObject) args[0];
                    // Fields are read in order, and the first missing one ends this block, so it
                    // and every later field stay "". For example, a missing "speed" leaves speed,
                    // duration, lat, lon and timestamp empty. The event is still dispatched with
                    // whatever was read.
                    try {
                        friendId = tmp.getString("friendId");
                        bpm = tmp.getString("bpm");
                        speed = tmp.getString("speed");
                        duration = tmp.getString("duration");
                        lat = tmp.getString("lat");
                        lon = tmp.getString("lon");
                        timestamp = tmp.getString("timestamp");
                    } catch (JSONException e) {
                        logDebug(e.toString());
                    }
                    // hr_zone is read on its own, so its absence leaves only that field empty.
                    try {
                        hr_zone = tmp.getString("hr_zone");
                    } catch (JSONException e) {
                        logDebug(e.toString());
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("key_arg1", friendId);
                    bundle.putString("key_arg2", bpm);
                    bundle.putString("key_arg3", hr_zone);
                    bundle.putString("key_arg4", speed);
                    bundle.putString("key_arg5", duration);
                    bundle.putString("key_arg6", lat);
                    bundle.putString("key_arg7", lon);
                    bundle.putString("key_arg8", timestamp);
                    dispatchEvent(10013,bundle); // friend data update
                }
            }
        });
    }

    /**
     * Drops every listener at once with off(), whatever event it was registered for.
     */
    private void removeSocketEvents()
    {
        if (socket != null) {
            logDebug("removeSocketEvents");
            socket.off();
        }
    }

    /**
     * Central result handler, picked by exact command name. success true means a server reply,
     * false means a timeout or token:error. A reply whose first argument has the wrong type, or
     * lacks a required field, returns early without stopping the timer, so that request will later
     * report as timed out. Unknown names match no branch and do nothing.
     */
    private void handleCmdResponse(String cmd, boolean success, Object... args) {

        if (cmd.equals("try_connect")) {
            if (success) {
                if (args.length > 0) {
                    if (! (args[0] instanceof JSONObject)) {
                        return;
                    }
                    JSONObject dataObj = (JSONObject) args[0];
                    String message = "";
                    try {
                        message = dataObj.getString("message");
                    } catch (JSONException e) {
                        logDebug(e.toString());
                        return;
                    }
                    // The server echoes the user id in "message". A mismatch, including the case
                    // where EVENT_CONNECT has not yet set userId, is ignored, and the attempt
                    // stays pending.
                    if (userId.equals(message)) {
                        connected = true;
                        stopCommandTimer("try_connect");
                        this.logDebug("confirm user: message: " + message);
                        dispatchEvent(10002); // connected
                    } else {
                        return;
                    }
                } else {
                    this.logDebug("handleCmdResponse: " + cmd + ": args error");
                }
            } else {
                // A failure here comes from the timer or token:error. The timer is removed before
                // resetting so clearCommandTimers does not report this request a second time, and
                // 10003 is sent after the teardown.
                Log.w("RTService", "Timeout, fail to connect to server...");
                stopCommandTimer("try_connect");
                resetConnection();
                dispatchEvent(10003); // connect error
            }

        } else if (cmd.equals("friends:init")) {
            if (success) {
                if (args.length > 0) {
                    if (! (args[0] instanceof JSONArray)) {
                        return;
                    }
                    // The timer stops as soon as the reply has the right shape, even if some
                    // entries turn out unusable.
                    stopCommandTimer("friends:init");
                    // The reply replaces the map, so friends missing from it disappear. An entry
                    // without "friendId" or "status" is skipped rather than stored with empty
                    // values.
                    friendStatusMap.clear();
                    JSONArray dataArray = (JSONArray)args[0];

                    for(int i=0; i<dataArray.length(); i++) {
                        String friendId = "";
                        String status = "";
                        try {
                            JSONObject obj = (JSONObject)dataArray.get(i);
                            friendId = obj.getString("friendId");
                            status = obj.getString("status");
                        } catch (JSONException e) {
                            this.logDebug(e.toString());
                            continue;
                        }
                        friendStatusMap.put(friendId, status);
                        this.logDebug(cmd + ": dataArray["+i+"]: " + friendId + ": " + status);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("key_arg1", success);
                    bundle.putSerializable("key_arg2", friendStatusMap);
                    dispatchEvent(10006, bundle); // friend list init result

                } else {
                    this.logDebug("handleCmdResponse: " + cmd + ": args error");
                }
            } else {
                Log.w("RTService", "Timeout, fail to init friend list with server...");
                stopCommandTimer("friends:init");
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_arg1", success);
                bundle.putSerializable("key_arg2", friendStatusMap);
                dispatchEvent(10006,bundle);
            }

        } else if (cmd.equals("friends:check")) {
            if (success) {
                if (args.length > 0) {
                    if (! (args[0] instanceof JSONArray)) {
                        return;
                    }
                    // Same rebuild as friends:init: the map is cleared and refilled from the
                    // reply, and the result is reported under event 10007.
                    stopCommandTimer("friends:check");
                    friendStatusMap.clear();
                    JSONArray dataArray = (JSONArray)args[0];

                    for(int i=0; i<dataArray.length(); i++) {
                        String friendId = "";
                        String status = "";
                        try {
                            JSONObject obj = (JSONObject)dataArray.get(i);
                            friendId = obj.getString("friendId");
                            status = obj.getString("status");
                        } catch (JSONException e) {
                            this.logDebug(e.toString());
                            continue;
                        }
                        friendStatusMap.put(friendId, status);
                        this.logDebug(cmd + ": dataArray["+i+"]: " + friendId + ": " + status);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("key_arg1", success);
                    bundle.putSerializable("key_arg2", friendStatusMap);
                    dispatchEvent(10007, bundle); // friend list check result

                } else {
                    this.logDebug("handleCmdResponse: " + cmd + ": args error");
                }
            } else {
                Log.w("RTService", "Timeout, fail to init friend list with server...");
                stopCommandTimer("friends:check");
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_arg1", success);
                bundle.putSerializable("key_arg2", friendStatusMap);
                dispatchEvent(10007,bundle);
            }

        } else if (cmd.equals("friend:add")) {
            if (success) {
                if (args.length > 0) {
                    if (! (args[0] instanceof JSONObject)) {
                        return;
                    }
                    // A missing field stops the reads that follow it and leaves is_success false,
                    // so the map is not changed and the event reports failure. If "friendId"
                    // itself is missing, the key becomes "friend:add_" and the real request's
                    // timer runs on to its own timeout.
                    JSONObject dataObj = (JSONObject)args[0];
                    boolean is_success = false;
                    String friendId = "";
                    String status = "";
                    try {
                        friendId = dataObj.getString("friendId");
                        status = dataObj.getString("status");
                        is_success = dataObj.getBoolean("success");
                    } catch (JSONException e) {
                        this.logDebug(e.toString());
                    }
                    // Rebuilds the same per-friend key that addFriend used, for example
                    // "friend:add_u42".
                    String key = buildCmdKey(cmd, friendId);
                    stopCommandTimer(key);
                    if (is_success) {
                        friendStatusMap.put(friendId, status);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("key_arg1", is_success);
                    bundle.putString("key_arg2", friendId);
                    bundle.putString("key_arg3", status);
                    dispatchEvent(10008, bundle); // friend add result

                } else {
                    this.logDebug("handleCmdResponse: " + cmd + ": args error");
                }
            } else {
                // The friend id comes from handleTimeout as the first argument; its toString gives
                // back the original string.
                String friendId = "";
                if (args != null && args.length>0) {
                    friendId = args[0].toString();
                }
                stopCommandTimer(buildCmdKey(cmd, friendId));
                Log.w("RTService", "Timeout, fail to add friend "+ friendId +" to server...");
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_arg1", success);
                bundle.putString("key_arg2", friendId);
                dispatchEvent(10008,bundle);
            }

        } else if (cmd.equals("friend:remove")) {
            if (success) {
                if (args.length > 0) {
                    if (! (args[0] instanceof JSONObject)) {
                        return;
                    }
                    JSONObject dataObj = (JSONObject)args[0];
                    String friendId = "";
                    try {
                        friendId = dataObj.getString("friendId");
                    } catch (JSONException e) {
                        this.logDebug(e.toString());
                        return;
                    }

                    // Unlike the add branch, the map entry is removed whenever a friend id is
                    // present; the reply is not checked for a success flag.
                    String key = buildCmdKey(cmd, friendId);
                    stopCommandTimer(key);
                    Bundle bundle = new Bundle();
                    if (friendId != null) {
                        friendStatusMap.remove(friendId);
                        bundle.putBoolean("key_arg1", success);
                        bundle.putString("key_arg2", friendId);
                    }
                    dispatchEvent(10009, bundle); // friend remove result

                } else {
                    this.logDebug("handleCmdResponse: " + cmd + ": args error");
                }
            } else {
                String friendId = "";
                if (args != null && args.length>0) {
                    friendId = args[0].toString();
                }
                stopCommandTimer(buildCmdKey(cmd, friendId));
                Log.w("RTService", "Timeout, fail to remove friend "+ friendId +" to server...");
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_arg1", success);
                bundle.putString("key_arg2", friendId);
                dispatchEvent(10009,bundle);
            }

        } else if (cmd.equals("my-start:receive:start")) {
            if (success) {
                if (args.length > 0) {
                    if (! (args[0] instanceof JSONObject)) {
                        return;
                    }
                    // The server's own "success" value is forwarded. A reply without it returns
                    // early, leaving the timer running until it reports a timeout.
                    JSONObject dataObj = (JSONObject) args[0];
                    Boolean is_success = false;
                    try {
                        is_success = dataObj.getBoolean("success");
                    } catch (JSONException e) {
                        this.logDebug(e.toString());
                        return;
                    }
                    String key = "my-start:receive:start";
                    stopCommandTimer(key);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("key_arg1", is_success);
                    dispatchEvent(10011, bundle); // start receive data result

                } else {
                    this.logDebug("handleCmdResponse: " + cmd + ": args error");
                }
            } else {
                stopCommandTimer("my-start:receive:start");
                Log.w("RTService", "Timeout, fail to start receive data...");
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_arg1", success);
                dispatchEvent(10011,bundle);
            }

        } else if (cmd.equals("my-start:receive:stop")) {
            if (success) {
                if (args.length > 0) {
                    if (! (args[0] instanceof JSONObject)) {
                        return;
                    }
                    JSONObject dataObj = (JSONObject) args[0];
                    Boolean is_success = false;
                    try {
                        is_success = dataObj.getBoolean("success");
                    } catch (JSONException e) {
                        this.logDebug(e.toString());
                        return;
                    }
                    String key = "my-start:receive:stop";
                    stopCommandTimer(key);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("key_arg1", is_success);
                    dispatchEvent(10012, bundle); // stop receive data result

                } else {
                    this.logDebug("handleCmdResponse: " + cmd + ": args error");
                }
            } else {
                stopCommandTimer("my-start:receive:stop");
                Log.w("RTService", "Timeout, fail to stop receive data...");
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_arg1", success);
                dispatchEvent(10012,bundle);
            }

        }
    }

    /**
     * Linear search that returns the first timer whose key equals cmd exactly, or null. Duplicates
     * cannot arise through the request methods because each checks for a pending key first.
     */
    private CommandTimer findCommandTimer(String cmd) {
        logDebug("cmdTimerList.size()="+commandTimers.size());
        for (int i=0; i < commandTimers.size(); i++) {
            if (cmd.equals(commandTimers.get(i).command)) {
                logDebug("found: " + cmd);
                return commandTimers.get(i);
            }
        }
        return null;
    }

    /**
     * Fails every pending request before emptying the list, so callers get a result event for each
     * one rather than silence.
     */
    private void clearCommandTimers() {
        if (commandTimers == null) {
            logDebug("cmdTimerList is null");
            return;
        }
        for (CommandTimer ct : commandTimers) {
            ct.handleTimeout();
        }
        commandTimers.clear();
    }

    /**
     * True while a timer for this exact key is still listed. Timers leave the list only through
     * stopCommandTimer or clearCommandTimers, not when their countdown ends by itself.
     */
    private boolean isCommandPending(String cmd) {
        CommandTimer cmdTimer = findCommandTimer(cmd);
        if (cmdTimer == null)
            return false;
        return true;
    }

    /**
     * Creating the CommandTimer starts its countdown at once, and adding it to the list is what
     * makes the key pending.
     */
    private void startCommandTimer(String cmdString) {
        if (commandTimers == null) {
            logDebug("cmdTimerList is null");
            return;
        }
        logDebug("startCmdTimeoutTimer: " + cmdString);
        CommandTimer ct = new CommandTimer(cmdString, getCommandTimeout(cmdString));
        commandTimers.add(ct);
    }

    /**
     * Cancels the countdown and removes the timer so the key is no longer pending; an unknown key
     * does nothing. This must run before a result is reported, or the same request could later
     * also time out.
     */
    private void stopCommandTimer(String cmd) {
        if (commandTimers == null) {
            logDebug("cmdTimerList is null");
            return;
        }
        logDebug(": " + cmd);
        CommandTimer cmdTimer = findCommandTimer(cmd);
        if (cmdTimer != null) {
            cmdTimer.cancelTimer();
            commandTimers.remove(cmdTimer);
        }
    }

    /**
     * Every command gets the same 5000 ms limit whatever its name.
     */
    private int getCommandTimeout(String cmd) {
        return 5*1000;
    }

    /**
     * Joins with "_", so "friend:remove" and "u7" give "friend:remove_u7"; handleTimeout relies on
     * this layout to split the id back out.
     */
    private String buildCmdKey(String cmd, String friendId) {
        String key = cmd + "_" + friendId;
        return key;
    }

    // Logging is disabled.
    private void logEvent(String msg)
    {
    }

    /**
     * Empty body, so every debug message, though still built as a string, goes nowhere.
     */
    private void logDebug(String msg)
    {
    }

    /**
     * Drops all pending messages and callbacks on the handler, then forgets it so dispatchEvent
     * skips it from then on.
     */
    void releasePrimaryHandler()
    {
        if(primaryHandler != null)
            primaryHandler.removeCallbacksAndMessages(null);
        primaryHandler = null;
    }
    void releaseSecondaryHandler()
    {
        if(secondaryHandler != null)
            secondaryHandler.removeCallbacksAndMessages(null);
        secondaryHandler = null;
    }

    /**
     * Sends an event with no bundle, for state changes such as connecting or disconnected that
     * carry no data.
     */
    private void dispatchEvent(int eventId)
    {
        dispatchEvent(eventId, null);
    }

    /**
     * Sends a separate Message to each handler that is set, both with the same event id and the
     * same bundle instance. With neither handler set, the event is discarded.
     */
    private void dispatchEvent(int eventId, Bundle bundle)
    {
        if(primaryHandler != null)
        {
            Message msg = Message.obtain(primaryHandler, eventId);
            msg.setData(bundle);
            msg.sendToTarget();
        }
        if(secondaryHandler != null)
        {
            Message msg = Message.obtain(secondaryHandler, eventId);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Joins the arguments with ", " for the event log, for example {"a", 3} gives "a, 3"; with no
     * arguments it returns an empty string.
     */
    private String joinArgs(Object... objs)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : objs)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(", ");
            }
            sb.append(o.toString());
        }
        return sb.toString();
    }
}
