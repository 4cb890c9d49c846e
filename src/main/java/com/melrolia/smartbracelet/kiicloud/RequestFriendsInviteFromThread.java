/*
 * Background thread that reads the current user's invite-from record from the FriendInfo bucket
 * and posts the parsed entries to a handler. The record is found by type equal to the lower-cased
 * user name plus "_InviteFromList"; if none exists, an empty one is created. The thread prepares a
 * Looper before any work and enters it after posting, so it stays alive until quitLooper is
 * called.
 */
package com.melrolia.smartbracelet.kiicloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.smartbracelet.entity.InviteFromListInfo;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RequestFriendsInviteFromThread extends Thread {
	private static final String TAG = "RequestFriendsInviteFromThread";
	private Context mContext;
	private Handler mHandler;
	private int mMessage;
	private Looper mLooper;
	private static final String INVITEFROMST_POSTFIX="_InviteFromList";
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public RequestFriendsInviteFromThread(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		
		// The Looper is prepared first so that mLooper is set for quitLooper even while the query
		// is still running.
		Looper.prepare();
		mLooper = Looper.myLooper();
		
		String username = Utility.getUserName(mContext);
		if(TextUtils.isEmpty(username)){
			// Returning here posts no message and never enters the loop, so the handler gets no
			// result at all.
			return;
		}
		username = username.toLowerCase();
		String nickname = username + INVITEFROMST_POSTFIX;		

		
		KiiBucket bucket = Kii.bucket("FriendInfo");
		KiiQuery query = new KiiQuery(KiiClause.equals("type", nickname));
		ArrayList<InviteFromListInfo> unReadlist = new ArrayList<InviteFromListInfo>();
		int NoReadCount = 0;
		try {
			LogApp.Logi(TAG, "query InviteFromList start");
			KiiQueryResult<KiiObject> result = bucket.query(query);
			LogApp.Logi(TAG, "query InviteFromList end");
			List<KiiObject> resultlist = result.getResult();
			if (resultlist != null && resultlist.size() > 0) {
				LogApp.Logi(TAG, "InviteFromList size: " + resultlist.size());
				// Only the first matching object is read; its "list" maps inviter names to status
				// strings.
				KiiObject obj = resultlist.get(0);
				JSONObject jsonObject = obj.getJSONObject("list");
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {
					String name = it.next();
					String value = jsonObject.getString(name);
					LogApp.Logi(TAG, "InviteList:Name " + name + " Value " + value);
					InviteFromListInfo info = new InviteFromListInfo();
					info.setInviteFrom_name(name);
					// "1" marks an unread invitation and is counted. For example, a list of
					// {"a":"1","b":"0"} gives two entries and arg1 of 1.
					if("1".equals(value)) {
						info.setInviteFrom_type(1);
						NoReadCount++;
					}
					else{
						info.setInviteFrom_type(0);
					}
					unReadlist.add(info);
				}		
				
			} else {
				Log.i(TAG, "create kiiObject start");
				// With no record found, an empty one is saved and the read still reports 1002,
				// with an empty list and a count of 0.
				KiiObject object = bucket.object();
				object.set("type", nickname);
				JSONObject jsonObject = new JSONObject();
				object.set("list", jsonObject);
				object.save();
				Log.i(TAG, "create kiiObject end");

			}
			// invite-from list read succeeded
			mMessage = 1002;
		} catch (InterruptedIOException e) {
			LogApp.Logw(TAG, "query invite from FriendInfo Interrupted");
			// interrupted: report and end without entering the looper
			return;
		}catch (Exception e) {
			// invite-from list read failed
			mMessage = 1003;
			LogApp.Loge(TAG, "query invite from FriendInfo error:" + e);			
		} finally {
			// The finally block runs on every path out of the try, including the interrupted
			// return, and sends whatever mMessage holds, the count in arg1 and the list in obj.
			if (mHandler != null ) {
				Message msg = Message.obtain();
				msg.what = mMessage;
				msg.arg1 = NoReadCount;
				msg.obj = unReadlist;
				mHandler.sendMessage(msg);
			}
		}

		Looper.loop();
	}
	
	/**
	 * quit thread looper
	 */
	public void quitLooper() {
		// Quitting makes Looper.loop return so run ends; nulling the field turns a second call
		// into a no-op, and a call made before run stores the looper does nothing.
		if(mLooper != null) {
			mLooper.quit();
			mLooper = null;
		}
	}
}
