/*
 * Background thread that loads the current user's friend data from the FriendInfo bucket and posts
 * it to a handler. It reads the record whose type is the lower-cased user name plus "_FriendList";
 * if none exists, it creates empty friend-list and invite-to-list records. With TYPE_ALL it also
 * reads the "_InviteToList" record and appends those entries, while TYPE_TEAM collects only
 * confirmed names. Like the invite-from reader, it prepares a Looper first and stays in it after
 * posting until quitLooper is called.
 */
package com.melrolia.smartbracelet.kiicloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.smartbracelet.entity.FriendInfo;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RequestFriendsThread extends Thread {
    private static final String TAG = "RequestFriendsThread";

    /**
     * TYPE_ALL posts a list of FriendInfo covering friends and sent invitations; TYPE_TEAM posts a
     * list of confirmed friend name strings.
     */
    public static final int TYPE_ALL  = 1;
    public static final int TYPE_TEAM = 2;
    
    private static final String FRIENDLIST_POSTFIX   = "_FriendList";
    private static final String INVITETOLIST_POSTFIX = "_InviteToList";

    Handler mHandler;
    int mMessage;
    int mType = TYPE_ALL;

    private Looper mLooper;
    private Context mContext;

    public RequestFriendsThread(Context context) {
        mContext = context;
        mHandler = null;
        mType = TYPE_ALL;
    }
    /**
     * The handler and type can be given here, or set through the setters before start, because run
     * reads both only once it is running.
     */
    public RequestFriendsThread(Context context, Handler handler, int type) {
        mHandler = handler;
        mType = type;
        mContext = context;
    }
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
    public void setType(int type) {
        mType = type;
    }

    @Override
    public void run() {
        Looper.prepare();
        mLooper = Looper.myLooper();

    	String username = Utility.getUserName(mContext);
    	// An empty user name ends the thread before any query, with no message posted and no
    	// looper entered.
    	if (TextUtils.isEmpty(username)) {
    		return;
    	}
    	username = username.toLowerCase();
        String nickname = username + FRIENDLIST_POSTFIX;

    	KiiBucket bucket = Kii.bucket("FriendInfo");
        KiiQuery query = new KiiQuery(KiiClause.equals("type", nickname));

        ArrayList<FriendInfo> list = new ArrayList<FriendInfo>();
        ArrayList<String> teamlist = new ArrayList<String>();

        try {
        	LogApp.Logi(TAG, "query FriendList start");
            KiiQueryResult<KiiObject> result = bucket.query(query);
            LogApp.Logi(TAG, "query FriendList end");
            List<KiiObject> resultlist = result.getResult();
            if (resultlist != null && resultlist.size() > 0) {
            	LogApp.Logi(TAG, "FriendList size: " + resultlist.size());
            	// Only the first matching record is used; its "list" maps friend names to status
            	// strings.
            	KiiObject obj = resultlist.get(0);
            	JSONObject jsonObject = obj.getJSONObject("list");
                Iterator<String> it = jsonObject.keys();
                while(it.hasNext()) {
                	String name = it.next();
                	String value = jsonObject.getString(name);
                	LogApp.Logi(TAG, "Name " + name + " Value " + value);
                	// With TYPE_ALL every name becomes a FriendInfo, sorted by FriendInfo's own
                	// ordering. With TYPE_TEAM only names whose value is "1" are kept, sorted as
                	// strings, so {"b":"1","a":"1","c":"2"} yields [a, b].
                	if (TYPE_ALL == mType) {
                    	FriendInfo info = new FriendInfo();
                        info.setFriendName(name);
                        // 1: confirmed friend, 2: not yet confirmed
                        if("1".equals(value)) {
                          info.setFriendType(FriendInfo.TYPE_MY_TEAM);
                        } else {
                          info.setFriendType(FriendInfo.TYPE_NOT_MY_TEAM);
                        }
                        list.add(info);
                        Collections.sort(list);
                    } else if (TYPE_TEAM == mType) {
                        if ("1".equals(value)) {
                            teamlist.add(name);
                        }
                        Collections.sort(teamlist);
                    }
                }
            } else {
            	// A user without a friend-list record also gets an empty invite-to-list record, so
            	// both lookups find something next time.
            	Log.i(TAG, "create kiiObject FriendList start");
            	KiiObject object = bucket.object();
            	object.set("type", nickname);
            	JSONObject jsonObject = new JSONObject();
            	object.set("list", jsonObject);
            	object.save();
            	Log.i(TAG, "create kiiObject FriendList end");

            	Log.i(TAG, "create kiiObject InviteToList start");
            	KiiObject object1 = bucket.object();
            	String nickname1 = username + INVITETOLIST_POSTFIX;
            	object1.set("type", nickname1);
            	JSONObject jsonObject1 = new JSONObject();
            	object1.set("list", jsonObject1);
            	object1.save();
            	Log.i(TAG, "create kiiObject InviteToList end");
            }
            // The invite-to list is read only for TYPE_ALL, sorted on its own and appended after
            // the friends. Friends therefore always come before sent invitations in the posted
            // list.
            if (TYPE_ALL == mType) {
            	nickname = username + INVITETOLIST_POSTFIX;
            	query = new KiiQuery(KiiClause.equals("type", nickname));
            	Log.i(TAG, "query InviteToList start");
                result = bucket.query(query);
                Log.i(TAG, "query InviteToList end");
                resultlist = result.getResult();
            	if (resultlist != null && resultlist.size() > 0) {
            		LogApp.Logi(TAG, "InviteToList size: " + resultlist.size());
                	KiiObject obj = resultlist.get(0);
                	JSONObject jsonObject = obj.getJSONObject("list");
                    Iterator<String> it = jsonObject.keys();
                    List<FriendInfo> invitlist = new ArrayList<FriendInfo>();
                    while(it.hasNext()) {
                    	String names = it.next();
                    	String values = jsonObject.getString(names);
                    	LogApp.Logi(TAG, "Name " + names + " Value " + values);
                    	FriendInfo info = new FriendInfo();
                        info.setFriendName(names);
                        // 3: invitation sent
                        if ("1".equals(values)) {
                        	info.setFriendType(FriendInfo.TYPE_WAITING_RESPONSE);
                        }
                        invitlist.add(info);
                    }
                    Collections.sort(invitlist);
                    list.addAll(invitlist);
                } else {
                	// A missing invite-to record is created empty, and the read still reports
                	// 1000.
                	Log.i(TAG, "create kiiObject InviteToList start");
                	KiiObject object = bucket.object();
                	object.set("type", nickname);
                	JSONObject jsonObject = new JSONObject();
                	object.set("list", jsonObject);
                	object.save();
                	Log.i(TAG, "create kiiObject InviteToList end");
                }
            }
            // friend info read succeeded
            mMessage = 1000;
        } catch (InterruptedIOException e) {
        	LogApp.Logw(TAG, "Interrupted");
        	// interrupted: report and end without entering the looper
        	return;
        } catch (Exception e) {
        	LogApp.Loge("queryFriendInfo error:" + e);
        	// friend info read failed
        	mMessage = 1001;
        } finally {
            // obj is chosen by mType: the FriendInfo list for TYPE_ALL, otherwise the name list.
            // what is 1000 on success and 1001 on failure, and on failure the list may be partly
            // filled.
            if (mHandler != null) {
            	Message msg = Message.obtain();
            	msg.what = mMessage;
            	if (TYPE_ALL == mType) {
            		msg.obj = list;
            	} else  {
            		msg.obj = teamlist;
            	}
            	mHandler.sendMessage(msg);
            }
        }
		Looper.loop();
    }

    /**
     * quit thread looper
     */
    public void quitLooper() {
        // Ends Looper.loop so run returns; clearing the field makes repeated calls harmless, and a
        // call made before run has stored the looper has no effect.
        if(mLooper != null) {
        	mLooper.quit();
        	mLooper = null;
        }
    }
}
