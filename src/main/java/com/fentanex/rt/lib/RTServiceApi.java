/*
 * Wraps a local bound service, rootiRTService, for a single Activity. bindService and
 * unbindService manage the connection. Each RTServiceFunction method forwards its call only while
 * the service reference is set, and otherwise returns null or false. Events come back as Messages
 * to this object's Handler, which is placed in the service's primary or secondary handler slot
 * chosen by CallbackIndex. The handler turns each message code into the matching RTServiceCallback
 * method. setCallback must be called before bindService, because onServiceConnected calls the
 * callback directly.
 */
package com.fentanex.rt.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fentanex.rt.util.AutoLog;

import java.util.ArrayList;
import java.util.HashMap;

public class RTServiceApi implements RTServiceFunction {

    /**
     * Set in onServiceConnected and set back to null in onServiceDisconnected. Every forwarding
     * method checks it for null.
     */
    private rootiRTService service;
    private Activity activity;
    private RTServiceCallback callback;
    /**
     * Chooses which handler slot on the service this wrapper uses. When it is null, no handler is
     * registered.
     */
    CallbackIndex callbackIndex;

    public RTServiceApi(Activity act) {
        AutoLog.d(act.getClass().getName());
        this.activity = act;
    }

    public void bindService() {
        // Explicit intent for the in-process service. BIND_AUTO_CREATE starts the service if it is
        // not already running.
        Intent service = new Intent(activity, rootiRTService.class);
        activity.bindService(service, serviceConnection, activity.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        // Releases the handler slot before unbinding. This must happen while service and
        // callbackIndex are still set, because unregisterHandler needs both.
        removeCallback();
        activity.unbindService(serviceConnection);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AutoLog.d(".");
            // The cast works only because the service is local and returns its LocalBinder.
            service = ((rootiRTService.LocalBinder) binder).getService();
            // A setCallback made before binding could not register, because service was still
            // null. Registering here completes it.
            registerHandler();
            // callback must be non-null at this point, so setCallback has to come before
            // bindService.
            callback.rootiRTDidBindService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AutoLog.d(".");
            // The handler slot is not released here, because the service reference is dropped at
            // the same moment.
            service = null;
            callback.rootiRTDidUnbindService();
        }
    };

    public void setCallback(RTServiceCallback cb, CallbackIndex ci) {
        // Releases the slot the old index pointed to before switching. For example, changing from
        // MAIN to SUB clears primaryHandler and then sets secondaryHandler; without this step the
        // primary slot would keep this handler.
        unregisterHandler();
        this.callback = cb;
        this.callbackIndex = ci;
        registerHandler();
    }

    public void removeCallback() {
        unregisterHandler();
        callback = null;
        callbackIndex = null;
    }

    @Override
    public String getVersion() {
        String ver = null;
        if (service != null) {
            ver = service.getVersion();
        }
        return ver;
    }

    @Override
    public Boolean isReleaseVersion() {
        // Returns null when unbound, while isConnected below returns false. Callers can tell
        // "unknown" apart from "no".
        Boolean ver = null;
        if (service != null) {
            ver = service.isReleaseVersion();
        }
        return ver;
    }

    @Override
    public Boolean isConnected() {
        Boolean ret = false;
        if (service != null) {
            ret = service.isConnected();
        }
        return ret;
    }

    @Override
    public String getUserId_2() {
        String userId = null;
        if (service != null) {
            userId = service.getUserId_2();
        }
        return userId;
    }

    @Override
    public boolean connect(String hostUrl, String user_2) {
        AutoLog.d(".");
        boolean ret = false;
        if (service != null) {
            // When unbound, returns false without trying to connect.
            ret = service.connect(hostUrl, user_2);
        }
        return ret;
    }

    @Override
    public void disconnect() {
        if (service != null) {
            service.disconnect();
        }
    }

    @Override
    public boolean initFriendList(ArrayList<String> user_2_arrayList) {
        boolean ret = false;
        if (service != null) {
            ret = service.initFriendList(user_2_arrayList);
        }
        return ret;
    }

    @Override
    public boolean checkFriendList() {
        boolean ret = false;
        if (service != null) {
            ret = service.checkFriendList();
        }
        return ret;
    }

    @Override
    public HashMap<String, String> getFriendListWithStatus() {
        HashMap<String, String> map = null;
        if (service != null) {
            map = service.getFriendListWithStatus();
        }
        return map;
    }

    @Override
    public boolean addFriend(String user_2) {
        boolean ret = false;
        if (service != null) {
            ret = service.addFriend(user_2);
        }
        return ret;
    }

    @Override
    public boolean removeFriend(String user_2) {
        boolean ret = false;
        if (service != null) {
            ret = service.removeFriend(user_2);
        }
        return ret;
    }

    @Override
    public boolean startReceiveFriendsData() {
        boolean ret = false;
        if (service != null) {
            ret = service.startReceiveFriendsData();
        }
        return ret;
    }

    @Override
    public boolean stopReceiveFriendsData() {
        boolean ret = false;
        if (service != null) {
            ret = service.stopReceiveFriendsData();
        }
        return ret;
    }

    @Override
    public boolean sendDataToFriends(String bpm, String hr_zone, String speed, String duration, String lat, String lon, String timestamp) {
        boolean ret = false;
        if (service != null) {
            // The values are passed through as strings and are not parsed or checked here.
            ret = service.sendDataToFriends(bpm, hr_zone, speed, duration, lat, lon, timestamp);
        }
        return ret;
    }

    /**
     * MAIN maps to the service's primaryHandler and SUB to its secondaryHandler, which lets two
     * wrappers receive events at once.
     */
    public enum CallbackIndex {
        MAIN,
        SUB
    }

    private void registerHandler() {
        // Clears this wrapper's current slot first, so a repeated call never leaves a stale
        // registration.
        unregisterHandler();
        // Does nothing while unbound or while no index is set. onServiceConnected tries again
        // after binding.
        if ((service != null) && (callbackIndex != null)) {
            switch (callbackIndex) {
                case MAIN:
                    service.primaryHandler = handler;
                    break;
                case SUB:
                    service.secondaryHandler = handler;
                    break;
            }
        }
    }

    private void unregisterHandler() {
        if ((service != null) && (callbackIndex != null)) {
            switch (callbackIndex) {
                case MAIN:
                    service.releasePrimaryHandler();
                    break;
                case SUB:
                    service.releaseSecondaryHandler();
                    break;
            }
        }
    }

    // Forwards service events to the callback while the activity is alive
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages once the activity is finishing or destroyed, so callbacks never reach
            // a dead screen.
            if ((activity == null) || activity.isFinishing()) {
                return;
            }
            if ((activity != null) && activity.isDestroyed()) {
                return;
            }
            // After removeCallback, any messages still queued are dropped here.
            if (callback == null) {
                return;
            }
            // Codes 10001 to 10004 are connection state changes with no payload. Codes not listed
            // here are ignored.
            switch (msg.what) {
                case 10001: {
                    callback.rootiRTDidConnecting();
                    break;
                }

                case 10002: {
                    callback.rootiRTDidConnected();
                    break;
                }

                case 10003: {
                    callback.rootiRTDidFailToConnect();
                    break;
                }

                case 10004: {
                    callback.rootiRTDidDisconnected();
                    break;
                }

                case 10005: {
                    Bundle msgData = msg.getData();
                    // Payload values are read from the message Bundle under key_arg1, key_arg2 and
                    // so on, in argument order.
                    String log_msg = msgData.getString("key_arg1", "log msg is null");
                    callback.rootiRTDidReceiveMsg(log_msg);
                    break;
                }

                case 10006: {
                    Bundle msgData = msg.getData();
                    Boolean isSuccess = msgData.getBoolean("key_arg1",false);
                    // getSerializable returns null when key_arg2 is missing, so the callback can
                    // receive a null map.
                    HashMap<String,String> map = (HashMap<String,String>)msgData.getSerializable("key_arg2");
                    callback.rootiRTDidInitFriendList(isSuccess,map);
                    break;
                }

                case 10007: {
                    Bundle msgData = msg.getData();
                    Boolean isSuccess = msgData.getBoolean("key_arg1",false);
                    HashMap<String,String> map = (HashMap<String,String>)msgData.getSerializable("key_arg2");
                    callback.rootiRTDidCheckFriendList(isSuccess,map);
                    break;
                }


                case 10008: {
                    Bundle msgData = msg.getData();
                    Boolean isSuccess = msgData.getBoolean("key_arg1",false);
                    // A missing string becomes the literal text "null", not a null reference.
                    String user_2 = msgData.getString("key_arg2","null");
                    String status = msgData.getString("key_arg3","null");
                    callback.rootiRTDidAddFriend(isSuccess, user_2, status);
                    break;
                }

                case 10009: {
                    Bundle msgData = msg.getData();
                    Boolean isSuccess = msgData.getBoolean("key_arg1",false);
                    String user_2 = msgData.getString("key_arg2","null");
                    callback.rootiRTDidRemoveFriend(isSuccess, user_2);
                    break;
                }

                case 10010: {
                    Bundle msgData = msg.getData();
                    String user_2 = msgData.getString("key_arg1","null");
                    String status = msgData.getString("key_arg2","null");
                    callback.rootiRTDidUpdateFriendStatus(user_2, status);
                    break;
                }

                case 10011: {
                    Bundle msgData = msg.getData();
                    boolean isSuccess = msgData.getBoolean("key_arg1",false);
                    callback.rootiRTDidStartReceiveFriendsData(isSuccess);
                    break;
                }

                case 10012: {
                    Bundle msgData = msg.getData();
                    boolean isSuccess = msgData.getBoolean("key_arg1",false);
                    callback.rootiRTDidStopReceiveFriendsData(isSuccess);
                    break;
                }

                case 10013: {
                    Bundle msgData = msg.getData();
                    // Carries eight strings: the sender id in key_arg1, then the same seven values
                    // sendDataToFriends takes, in the same order.
                    String user_2 = msgData.getString("key_arg1","null");
                    String hr_bpm = msgData.getString("key_arg2","null");
                    String hr_zone = msgData.getString("key_arg3","null");
                    String speed = msgData.getString("key_arg4","null");
                    String duration = msgData.getString("key_arg5","null");
                    String lat = msgData.getString("key_arg6","null");
                    String lon = msgData.getString("key_arg7","null");
                    String timestamp = msgData.getString("key_arg8","null");
                    callback.rootiRTDidReceiveFriendsData(user_2, hr_bpm, hr_zone, speed, duration, lat, lon, timestamp);
                    break;
                }
            }
        }
    };

}
