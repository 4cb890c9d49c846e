/*
 * Lists the operations RTServiceApi forwards to the bound service. In RTServiceApi, each call
 * returns null or false while no service is bound. Connection and friend events are reported
 * separately through RTServiceCallback.
 */
package com.fentanex.rt.lib;

import java.util.ArrayList;
import java.util.HashMap;

public interface RTServiceFunction {

    String getVersion();
    Boolean isReleaseVersion();
    Boolean isConnected();
    String getUserId_2();

    boolean connect(String hostUrl, String user_2);
    void disconnect();

    boolean initFriendList(ArrayList<String> user_2_arrayList);
    boolean checkFriendList();
    HashMap<String,String> getFriendListWithStatus();

    boolean addFriend(String user_2);
    boolean removeFriend(String user_2);

    boolean startReceiveFriendsData();
    boolean stopReceiveFriendsData();
    /**
     * Takes no user id: the sender id is added on the receiving side as the first argument of
     * rootiRTDidReceiveFriendsData.
     */
    boolean sendDataToFriends(String bpm, String hr_zone, String speed, String duration, String lat, String lon, String timestamp);

}
