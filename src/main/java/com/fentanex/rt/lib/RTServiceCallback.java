/*
 * A base class with an empty body for every event, so a subclass overrides only the events it
 * needs. RTServiceApi calls the bind and unbind events from its ServiceConnection. It calls all
 * the other events from its Handler, and only while the activity is still alive.
 */
package com.fentanex.rt.lib;

import java.util.HashMap;

public abstract class RTServiceCallback {

    public void rootiRTDidBindService() {}
    public void rootiRTDidUnbindService() {}

    public void rootiRTDidConnecting() {}
    public void rootiRTDidConnected() {}
    public void rootiRTDidFailToConnect() {}
    public void rootiRTDidDisconnected() {}

    /**
     * The map comes from the message's key_arg2 and can be null if the service did not include it.
     */
    public void rootiRTDidInitFriendList(boolean isSuccess, HashMap<String,String> map) {}
    public void rootiRTDidCheckFriendList(boolean isSuccess, HashMap<String,String> map) {}

    public void rootiRTDidAddFriend(boolean isSuccess, String user_2, String status) {}
    public void rootiRTDidRemoveFriend(boolean isSuccess, String user_2) {}

    /**
     * String arguments from the handler are the text "null" when the service left them out.
     */
    public void rootiRTDidUpdateFriendStatus(String user_2, String status) {}

    public void rootiRTDidStartReceiveFriendsData(boolean isSuccess) {}
    public void rootiRTDidStopReceiveFriendsData(boolean isSuccess) {}
    public void rootiRTDidReceiveFriendsData(String user_2, String bpm, String hr_zone, String speed, String duration, String lat, String lon, String timestamp) {}

    public void rootiRTDidReceiveMsg(String msg) {}
}
