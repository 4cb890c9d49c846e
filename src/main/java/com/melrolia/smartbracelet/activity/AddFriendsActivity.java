/*
 * Searches a user by e-mail and invites them, with every cloud call on its own worker thread. Each
 * worker posts one message to mHandler, which runs on the thread that built the activity,
 * dismisses the progress dialog and updates mFoundName and mFoundEmail. SearchAdapter reads those
 * two fields to show at most one row. Tapping that row's add button starts invite with the name
 * shown at that moment.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.util.PhotoLoader;
import com.melrolia.smartbracelet.util.SmartToast;
import com.melrolia.smartbracelet.util.Utility;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.jallania.WMe2.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Finds a user by e-mail and invites them: the friend goes into "<me>_InviteToList" and I go into
 * "<friend>_InviteFromList" of the FriendInfo bucket, each with 1 (waiting, unread), as
 * RequestFriendsThread and FriendRequestActivity read them. After an invitation the screen returns
 * FriendsActivity.UPDATEDATA, so the friends grid reloads.
 */
public class AddFriendsActivity extends CustomActionBarActivity {
	private static final String TAG = "AddFriendsActivity";
	private static final String INVITEFROMST_POSTFIX = "_InviteFromList";
	private static final String INVITETOLIST_POSTFIX = "_InviteToList";

	/**
	 * These are the codes the worker threads send to mHandler; a search failure carries the string
	 * resource to toast in arg1.
	 */
	private static final int MESSAGE_SEARCH_RESULT = 100;
	private static final int MESSAGE_SEARCH_FAIL = 101;
	private static final int MESSAGE_INVITE_SUCCESS = 102;
	private static final int MESSAGE_INVITE_FAIL = 103;

	private EditText mSearchText;
	private SearchAdapter mAdapter;
	private PhotoLoader mPhotoLoader;
	private ProgressDialog mProgressDialog;
	/** The user found (lower case) and the e-mail searched; null while there is none. */
	private String mFoundName;
	private String mFoundEmail;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog goes for every message, invite results included, since search and invite
			// both show it.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			switch (msg.what) {
			case MESSAGE_SEARCH_RESULT:
				// obj is the two-element array built in search: the lower-cased user name, then
				// the trimmed e-mail.
				mFoundName = ((String[]) msg.obj)[0];
				mFoundEmail = ((String[]) msg.obj)[1];
				mAdapter.notifyDataSetChanged();
				break;
			case MESSAGE_SEARCH_FAIL:
				// With mFoundName null, getCount is 0, so the list empties; mFoundEmail keeps its
				// old value but no row shows it.
				mFoundName = null;
				mAdapter.notifyDataSetChanged();
				Toast.makeText(AddFriendsActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_INVITE_SUCCESS:
				Toast.makeText(AddFriendsActivity.this, R.string.friend_add_successful, Toast.LENGTH_SHORT).show();
				// The result is only set; the screen stays open, and the caller gets it when the
				// user leaves.
				setResult(FriendsActivity.UPDATEDATA);
				break;
			case MESSAGE_INVITE_FAIL:
				Toast.makeText(AddFriendsActivity.this, R.string.friend_add_fail, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friends_activity);
		mLeft.setImageResource(R.drawable.ic_menu_back);
		mPhotoLoader = new PhotoLoader(this, R.drawable.icon_photo_default);
		mSearchText = (EditText) findViewById(R.id.friend_search);
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		// The search icon goes through onClick, as the keyboard's search action goes through the
		// editor listener.
		findViewById(R.id.friend_icon).setOnClickListener(this);
		mAdapter = new SearchAdapter();
		((ListView) findViewById(R.id.friend_list)).setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// super handles the left button, which finishes the screen.
		super.onClick(v);
		if (v.getId() == R.id.friend_icon) {
			search();
		}
	}

	private boolean checkNetwork() {
		if (!Utility.isNetworkAvailable(this)) {
			SmartToast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void showProgressDialog() {
		// The dialog is built once and reused by every later search and invite.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.request_process));
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
	}

	/** Looks the e-mail up in the cloud; the hit (or none) comes back through mHandler. */
	private void search() {
		final String email = mSearchText.getText().toString().trim();
		if (!Utility.validateEmailAddress(email)) {
			Toast.makeText(this, R.string.email_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!checkNetwork()) {
			return;
		}
		showProgressDialog();
		new Thread("searchFriend") {
			public void run() {
				Message msg = Message.obtain();
				try {
					// When no user is signed in, an automatic login is tried first.
					signedInUser();
					// The name is lower-cased as invite lower-cases the own name, so keys and
					// record types match on both sides.
					msg.obj = new String[] { KiiUser.findUserByEmail(email).getUsername().toLowerCase(), email };
					msg.what = MESSAGE_SEARCH_RESULT;
				} catch (NotFoundException e) {
					// NotFoundException is caught before Exception; any other failure is shown as
					// no network.
					msg.what = MESSAGE_SEARCH_FAIL;
					msg.arg1 = R.string.kiicloud_error_user_not_found;
				} catch (Exception e) {
					Log.e(TAG, "search " + email + " failed: " + e);
					msg.what = MESSAGE_SEARCH_FAIL;
					msg.arg1 = R.string.network_not_available;
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	private KiiUser signedInUser() {
		// If autoLogin leaves no user, this returns null, and getUsername in invite throws into
		// its catch, which reports failure.
		if (KiiCloudUtils.getKiiUser() == null) {
			KiiCloudUtils.autoLogin(getApplicationContext());
		}
		return KiiCloudUtils.getKiiUser();
	}

	private void invite(final String friendName) {
		if (!checkNetwork()) {
			return;
		}
		showProgressDialog();
		new Thread("inviteFriend") {
			public void run() {
				try {
					String userName = signedInUser().getUsername().toLowerCase();
					KiiBucket bucket = Kii.bucket("FriendInfo");
					// Each list is saved on its own. If the second save fails, the first stays
					// written and the user sees the failure toast.
					putInList(bucket, userName + INVITETOLIST_POSTFIX, friendName);
					putInList(bucket, friendName + INVITEFROMST_POSTFIX, userName);
					mHandler.sendEmptyMessage(MESSAGE_INVITE_SUCCESS);
				} catch (Exception e) {
					Log.e(TAG, "invite " + friendName + " failed: " + e);
					mHandler.sendEmptyMessage(MESSAGE_INVITE_FAIL);
				}
			}
		}.start();
	}

	/** Sets name to 1 in the list of the record of this type, which is created when missing. */
	private static void putInList(KiiBucket bucket, String type, String name) throws Exception {
		// Records are found by their type field; when several match, only the first is updated.
		List<KiiObject> objects = bucket.query(new KiiQuery(KiiClause.equals("type", type))).getResult();
		KiiObject object;
		JSONObject list;
		if (objects == null || objects.isEmpty()) {
			object = bucket.object();
			// A new record gets its type here, so the next query for the same type finds it.
			object.set("type", type);
			list = new JSONObject();
		} else {
			object = objects.get(0);
			list = object.getJSONObject("list");
		}
		// Inviting the same name again overwrites its entry with 1 rather than adding a second
		// key.
		list.put(name, 1);
		object.set("list", list);
		object.save();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Messages still queued are dropped, so mHandler does not touch the views or the dialog of
		// a destroyed screen.
		mHandler.removeCallbacksAndMessages(null);
		mPhotoLoader.destroy();
	}

	class SearchAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFoundName == null ? 0 : 1;
		}

		@Override
		public Object getItem(int position) {
			return mFoundName;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.search_friend_item, parent, false);
			}
			// The photo is looked up by the lower-cased user name; the row shows the e-mail as it
			// was typed.
			mPhotoLoader.load(mFoundName, (ImageView) convertView.findViewById(R.id.friend_photo));
			((TextView) convertView.findViewById(R.id.friend_email)).setText(mFoundEmail);
			// A recycled row gets a new listener each time getView runs.
			convertView.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mFoundName is read at click time, so a newer search result is the one
					// invited.
					invite(mFoundName);
				}
			});
			return convertView;
		}
	}
}
