/*
 * Shows the signed-in user's friends in a two-column grid whose first tile opens the add-friend
 * screen, and lets a tap on any other tile move that friend into or out of the user's team.
 * requestData starts two background threads that post the friend list and the invitation list to
 * MyHandler, which fills the adapter and the unread-invitation badge on the UI thread. Team
 * toggles and read-status changes edit the "list" JSON of the user's record in the cloud
 * "FriendInfo" bucket on a new thread and report back through the same handler. That handler is
 * set to null in onDestroy, so late results are dropped.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.entity.FriendInfo;
import com.melrolia.smartbracelet.entity.InviteFromListInfo;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.kiicloud.RequestFriendsInviteFromThread;
import com.melrolia.smartbracelet.kiicloud.RequestFriendsThread;
import com.melrolia.smartbracelet.pulltorefresh.PtrClassicFrameLayout;
import com.melrolia.smartbracelet.pulltorefresh.PtrDefaultHandler;
import com.melrolia.smartbracelet.pulltorefresh.PtrFrameLayout;
import com.melrolia.smartbracelet.pulltorefresh.PtrHandler;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.PhotoLoader;
import com.melrolia.smartbracelet.util.SmartToast;
import com.melrolia.smartbracelet.util.Utility;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FriendsActivity extends CustomActionBarActivity {

	/**
	 * Appended to the lower-cased user name to form the "type" value that selects the user's
	 * record in the "FriendInfo" bucket; for example, "user1" gives "user1_FriendList".
	 */
	private static final String FRIENDLIST_POSTFIX = "_FriendList";
	/**
	 * Same naming scheme, for the record that holds received invitations and their read flags.
	 */
	private static final String INVITEFROMST_POSTFIX = "_InviteFromList";

	private FriendsAdapter mAdapter;
	/**
	 * Built while the activity is constructed on the main thread, so its messages are handled on
	 * the UI thread; onDestroy sets it to null, and the background callbacks check for that before
	 * posting.
	 */
	private MyHandler mHandler = new MyHandler();
	private ProgressDialog mTeamOperDialog;
	/**
	 * Result codes for a team toggle; arg1 carries the type already set on the FriendInfo, which
	 * is the type being switched to.
	 */
	private static final int MESSAGE_TEAM_OPERATION_SUCCESS = 100;
	private static final int MESSAGE_TEAM_OPERATION_FAIL = 101;
	/**
	 * Result codes for marking invitations read; the success message carries the unread count in
	 * arg1 and the saved list in obj.
	 */
	private static final int MESSAGE_UPDATE_FROMLIST_STATUS_SUCCESS = 102;
	private static final int MESSAGE_UPDATE_FROMLIST_STATUS_FAIL = 103;

	private PtrClassicFrameLayout mPtrFrame;
	private ProgressDialog mLoadingDialog;
	private static final String TAG = "FriendsActivity";

	private TextView inviteNumView;
	/**
	 * Latest invitation list, from the loader or from the last read-status save; it is handed to
	 * the request screen and marked read when that screen opens.
	 */
	private ArrayList<InviteFromListInfo> mInviteFromListInfos;

	private GridView gridView;
	/**
	 * Result code that, when a started screen returns it, triggers a reload in onActivityResult.
	 */
	public static final int UPDATEDATA = 20;

	private PhotoLoader mPhotoLoader;
	/**
	 * Same list the adapter displays; upudateListView sets both, so grid position p maps to index
	 * p - 1 here just as in the adapter.
	 */
	private ArrayList<FriendInfo> mFriends;

	/**
	 * Caches a tile's child views in the view's tag so that recycled tiles skip findViewById.
	 */
	public static class ViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView waiting;
		public TextView team;
	}

	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogApp.Logi(TAG, "handleMessage:" + msg.what);
			switch (msg.what) {
			// friend list results from RequestFriendsThread
			case 1000:
			case 1001: {
				ArrayList<FriendInfo> infos = (ArrayList<FriendInfo>) msg.obj;
				updateLoadingView(infos);
				break;
			}
			// invitation list result from RequestFriendsInviteFromThread
			case 1002: {
				int hasNoReadCount = msg.arg1;
				LogApp.Logi(TAG, "FromList hasNoReadCount:" + hasNoReadCount);
				mInviteFromListInfos = (ArrayList<InviteFromListInfo>) msg.obj;
				if (hasNoReadCount != 0) {
					inviteNumView.setVisibility(View.VISIBLE);
					inviteNumView.setText(String.valueOf(hasNoReadCount));
				} else {
					inviteNumView.setVisibility(View.GONE);
				}
				break;
			}
			// arg1 is the type the friend now has: TYPE_MY_TEAM means an add succeeded and
			// TYPE_NOT_MY_TEAM a removal; obj is the copied friend list, which becomes the shown
			// list.
			case MESSAGE_TEAM_OPERATION_SUCCESS: {
				if (mTeamOperDialog != null) {
					mTeamOperDialog.dismiss();
				}
				if (msg.arg1 == FriendInfo.TYPE_MY_TEAM) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.add_team_member_sucessful),
							Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == FriendInfo.TYPE_NOT_MY_TEAM) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.delete_team_member_sucessful),
							Toast.LENGTH_SHORT).show();
				}
				ArrayList<FriendInfo> info = (ArrayList<FriendInfo>) msg.obj;
				upudateListView(info);
				break;
			}
			case MESSAGE_TEAM_OPERATION_FAIL: {
				if (mTeamOperDialog != null) {
					mTeamOperDialog.dismiss();
				}
				// changeFriendType flipped the type before saving, so a failure flips it back: a
				// failed add (arg1 TYPE_MY_TEAM) restores TYPE_NOT_MY_TEAM, and the reverse. The
				// FriendInfo is the same object held in the shown list, so a redraw is enough.
				if (msg.obj instanceof FriendInfo) {
					FriendInfo failed = (FriendInfo) msg.obj;
					if (msg.arg1 == FriendInfo.TYPE_MY_TEAM) {
						failed.setFriendType(FriendInfo.TYPE_NOT_MY_TEAM);
					} else if (msg.arg1 == FriendInfo.TYPE_NOT_MY_TEAM) {
						failed.setFriendType(FriendInfo.TYPE_MY_TEAM);
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
				if (msg.arg1 == FriendInfo.TYPE_MY_TEAM) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.add_team_member_fail),
							Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == FriendInfo.TYPE_NOT_MY_TEAM) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.delete_team_member_fail),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Posted after the read flags are saved; arg1 is 0 there, so the badge is hidden.
			case MESSAGE_UPDATE_FROMLIST_STATUS_SUCCESS: {
				int hasNoReadCount = msg.arg1;
				LogApp.Logi(TAG, "FromList hasNoReadCount:" + hasNoReadCount);
				mInviteFromListInfos = (ArrayList<InviteFromListInfo>) msg.obj;
				if (hasNoReadCount != 0) {
					inviteNumView.setVisibility(View.VISIBLE);
					inviteNumView.setText(String.valueOf(hasNoReadCount));
				} else {
					inviteNumView.setVisibility(View.GONE);
				}
				break;
			}
			}

		}
	}

	/**
	 * Slot 0 is a fixed add-friend tile and slot p shows friend p - 1: with five friends getCount
	 * returns 6, and position 3 shows mFriends.get(2).
	 */
	class FriendsAdapter extends BaseAdapter {
		private final Context mContext;
		private ArrayList<FriendInfo> mFriends = new ArrayList<FriendInfo>();

		public FriendsAdapter(Context context, Handler handler) {
			mContext = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Position 0 always gets a newly inflated view rather than a recycled one; other
			// positions reuse convertView and the holder cached in its tag.
			if (position == 0 || convertView == null) {
				convertView = ((LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.friends_activity_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.friend_name);
				holder.waiting = (TextView) convertView
						.findViewById(R.id.friend_waiting);
				holder.photo = (ImageView) convertView
						.findViewById(R.id.friend_icon);
				holder.team = (TextView) convertView
						.findViewById(R.id.friend_team);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == 0) {
				holder.photo
						.setImageResource(R.drawable.btn_add_familt_normal);
				holder.name.setText(R.string.add_friend);
				holder.team.setVisibility(View.GONE);
				holder.waiting.setVisibility(View.INVISIBLE);
			} else {
				FriendInfo info = mFriends.get(position - 1);
				holder.name.setText(info.getFriendName());
				// Team members show the team label, pending invitees show the waiting label, and
				// anyone else shows neither; INVISIBLE keeps the waiting label's space, while GONE
				// removes the team label's.
				if (FriendInfo.TYPE_MY_TEAM == info.getFriendType()) {
					holder.team.setVisibility(View.VISIBLE);
					holder.waiting.setVisibility(View.INVISIBLE);
				} else if (FriendInfo.TYPE_WAITING_RESPONSE == info.getFriendType()) {
					holder.team.setVisibility(View.GONE);
					holder.waiting.setVisibility(View.VISIBLE);
				} else {
					holder.team.setVisibility(View.GONE);
					holder.waiting.setVisibility(View.INVISIBLE);
				}
				// The photo is looked up by friend name; loading can be paused while the grid
				// flings.
				mPhotoLoader.load(info.getFriendName(), holder.photo);
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			// The add-friend tile has no data item, so it yields null.
			return position == 0 ? null : mFriends.get(position - 1);
		}

		@Override
		public int getCount() {
			// A null list, as after an offline load, still leaves the add-friend tile.
			return mFriends == null ? 1 : mFriends.size() + 1;
		}

		/**
		 * Replaces the list reference rather than copying its contents, then asks the grid to
		 * redraw.
		 */
		public void updateData(ArrayList<FriendInfo> friendInfoList) {
			mFriends = friendInfoList;
			notifyDataSetChanged();
		}
	}

	/**
	 * Current background loaders; requestData and onDestroy stop and replace them.
	 */
	RequestFriendsThread mRequestFriends;
	RequestFriendsInviteFromThread mRequestInviteFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_activity_layout);
		mLeft.setImageResource(R.drawable.ic_menu_back);

		inviteNumView = (TextView) findViewById(R.id.friend_invite_num);

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setNumColumns(2);
		// Image loading pauses during a fling and resumes when the finger drags or the grid
		// settles, so decoding does not compete with fast scrolling.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (mPhotoLoader != null) {
						mPhotoLoader.resume();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (mPhotoLoader != null) {
						mPhotoLoader.resume();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					if (mPhotoLoader != null) {
						mPhotoLoader.pause();
					}
					break;
				default:
					break;
				}
			}
		});

		mPhotoLoader = new PhotoLoader(this, R.drawable.icon_photo_default);

		mAdapter = new FriendsAdapter(this, mHandler);

		gridView.setAdapter(mAdapter);

		gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both branches need the network: tile 0 opens the add-friend screen for a result,
				// and any other tile toggles that friend's team membership.
				if (position == 0) {
					if (!Utility.isNetworkAvailable(FriendsActivity.this)) {
						SmartToast.makeText(FriendsActivity.this,
								R.string.network_not_available,
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent();
					intent.setClass(FriendsActivity.this,
							AddFriendsActivity.class);
					startActivityForResult(intent, UPDATEDATA);
				} else {
					if (!Utility.isNetworkAvailable(FriendsActivity.this)) {
						SmartToast.makeText(FriendsActivity.this,
								R.string.network_not_available,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Guards against a tap arriving while no friend list is held.
					if (mFriends == null || mFriends.size() == 0) {
						return;
					}
					FriendInfo info = mFriends.get(position - 1);
					int oldType = info.getFriendType();
					// friends still waiting for acceptance cannot be toggled
					if (oldType != FriendInfo.TYPE_WAITING_RESPONSE) {
						// One dialog is created lazily and reused; the handler dismisses it on
						// both success and failure.
						if (mTeamOperDialog == null) {
							mTeamOperDialog = new ProgressDialog(
									FriendsActivity.this);
							mTeamOperDialog.setMessage(getString(R.string.request_process));
							mTeamOperDialog.setCanceledOnTouchOutside(false);
						}
						mTeamOperDialog.show();
						changeFriendType(info, position - 1);
					}
				}
			}
		});

		// Returning false leaves long presses unconsumed.
		gridView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});

		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_grid_view_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		// Pull-down is allowed only when PtrDefaultHandler judges the grid to be at its top;
		// starting a refresh reloads both lists.
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				requestData();
			}
		});

		requestData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Checks the result code, not the request code, so any started screen that returns
		// UPDATEDATA (20) causes a reload.
		if (resultCode == UPDATEDATA) {
			requestData();
		}
	}

	/**
	 * Flips the friend's type in place before the save, so the grid already shows the change; only
	 * the two team types toggle, and any other type returns without saving. The copied list shares
	 * the same FriendInfo objects and is what the success message installs.
	 */
	protected void changeFriendType(FriendInfo info, int position) {
		int infoType = info.getFriendType();
		if (infoType == FriendInfo.TYPE_MY_TEAM) {
			info.setFriendType(FriendInfo.TYPE_NOT_MY_TEAM);
		} else if (infoType == FriendInfo.TYPE_NOT_MY_TEAM) {
			info.setFriendType(FriendInfo.TYPE_MY_TEAM);
		} else {
			return;
		}
		ArrayList<FriendInfo> infos = new ArrayList<FriendInfo>(mFriends);
		infos.set(position, info);
		updateFriendInfo(infos, info, FRIENDLIST_POSTFIX);
	}

	/**
	 * Runs on its own thread and ensures a signed-in user, trying an auto login once. It then
	 * finds the user's record by its "type" value, refreshes it, writes the friend's new flag into
	 * its "list" JSON and saves all fields. Failures on these paths post
	 * MESSAGE_TEAM_OPERATION_FAIL with the friend, so the handler can undo the flip.
	 */
	private void updateFriendInfo(final ArrayList<FriendInfo> infos,
			final FriendInfo info, final String type) {
		new Thread("updateFriendInfo") {
			// Copies mHandler into a local so that onDestroy nulling the field between the check
			// and the send cannot cause a null dereference.
			private void updateFail() {
				MyHandler handler = mHandler;
				if (handler != null) {
					Message msg = Message.obtain();
					msg.what = MESSAGE_TEAM_OPERATION_FAIL;
					if (info != null) {
						msg.arg1 = info.getFriendType();
						msg.obj = info;
					}
					handler.sendMessage(msg);
				}
			}

			public void run() {
				super.run();
				LogApp.Logi(TAG, "updateFriendInfo run start");
				KiiUser kiiUser = KiiCloudUtils.getKiiUser();
				// An absent session gets one auto-login attempt before the operation gives up.
				if (kiiUser == null) {
					Log.e(TAG, "kiiUser null");
					KiiCloudUtils.autoLogin(getApplicationContext());
					kiiUser = KiiCloudUtils.getKiiUser();
				}
				if (kiiUser == null) {
					updateFail();
					return;
				}
				String userName = kiiUser.getUsername();
				if (TextUtils.isEmpty(userName)) {
					updateFail();
					return;
				}
				// Lower-casing keeps the lookup key in one form; for example, "User1" becomes
				// "user1_FriendList".
				userName = userName.toLowerCase();
				String typeValue = new StringBuilder(userName).append(type)
						.toString();
				KiiBucket bucket = Kii.bucket("FriendInfo");
				KiiQuery query = new KiiQuery(KiiClause.equals("type",
						typeValue));
				try {
					KiiQueryResult<KiiObject> result = bucket.query(query);
					List<KiiObject> objLists = result.getResult();
					if (objLists != null && objLists.size() > 0) {
						LogApp.Logi(TAG, "FriendList size: " + objLists.size());
						// If several records share the type value, only the first is edited.
						final KiiObject object = objLists.get(0);

						final String name = info.getFriendName();
						int frinedType = info.getFriendType();
						// Stored flags are 1 for a team member and 0 for a non-member; other types
						// pass through unchanged.
						if (frinedType == FriendInfo.TYPE_MY_TEAM) {
							frinedType = 1;
						} else if (frinedType == FriendInfo.TYPE_NOT_MY_TEAM) {
							frinedType = 0;
						}
						final int listValue = frinedType;
						// The refresh reloads the object's fields from the server before saving
						// all fields. "list" is then read from the refreshed object and edited.
						object.refresh(new KiiObjectCallBack() {
							@Override
							public void onRefreshCompleted(int token,
									KiiObject object, Exception exception) {
								super.onRefreshCompleted(token, object,
										exception);
								if (exception != null) {
									updateFail();
									Log.e(TAG,
											"updateFriendInfo RefreshCompleted exception: "
													+ exception.toString());
								} else {
									// A missing or non-object "list" field throws here and is
									// reported as a failure without saving.
									try {
										JSONObject list = object.getJSONObject("list");
										list.put(name, listValue);
										object.set("list", list);
									} catch (Exception e) {
										updateFail();
										Log.e(TAG, "updateFriendInfo list exception " + e);
										return;
									}
									object.saveAllFields(
											new KiiObjectCallBack() {
												public void onSaveCompleted(
														int token,
														KiiObject object,
														Exception exception) {
													if (exception != null) {
														updateFail();
														Log.e(TAG,
																"updateFriendInfo saveAllFields exception: "
																		+ exception
																				.toString());
													} else {
														LogApp.Logi(
																TAG,
																"updateFriendInfo saveAllFields complete "
																		+ type);
														// True when type is FRIENDLIST_POSTFIX, which is the
														// value changeFriendType passes.
														if (FRIENDLIST_POSTFIX
																.endsWith(type)) {
															int infoType = info
																	.getFriendType();
															LogApp.Logi(
																	TAG,
																	"infoType "
																			+ infoType);
															// Re-reads the type at save time and reports success
															// only for a team state, carrying it in arg1 so the
															// handler can pick the toast.
															if (infoType == FriendInfo.TYPE_MY_TEAM
																	|| infoType == FriendInfo.TYPE_NOT_MY_TEAM) {
																if (mHandler != null) {
																	Message msg = Message
																			.obtain();
																	msg.what = MESSAGE_TEAM_OPERATION_SUCCESS;
																	msg.arg1 = infoType;
																	msg.obj = infos;
																	mHandler.sendMessage(msg);
																}
															} else {
																updateFail();
															}
														}
													}
												}
											}, false);
								}
							}
						});
					}
				} catch (Exception e) {
					// Catches query errors thrown on this thread; errors inside the refresh and
					// save callbacks are reported by those callbacks.
					updateFail();
					Log.e(TAG, "updateFriendInfo exception " + e);
				}
				LogApp.Logi(TAG, "updateFriendInfo run start");
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.friend_request:
			Intent intent = new Intent();
			intent.setClass(this, FriendRequestActivity.class);
			// The ArrayList goes through the Serializable overload of putExtra, so
			// InviteFromListInfo must be serializable for the screen to receive it.
			intent.putExtra("list", mInviteFromListInfos);
			startActivityForResult(intent, 10);
			// 清着角标
			if (mInviteFromListInfos == null || mInviteFromListInfos.size() == 0) {
				break;
			}
			ArrayList<InviteFromListInfo> infos = new ArrayList<InviteFromListInfo>();
			for (InviteFromListInfo info : mInviteFromListInfos) {
				info.setInviteFrom_type(0);
				infos.add(info);
			}
			updateInviteFromListReadStatus(infos, INVITEFROMST_POSTFIX);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs the same record-edit sequence as updateFriendInfo on the invitation record: each
	 * invite's name maps to its type in "list", and a successful save posts the list back with an
	 * unread count of 0.
	 */
	private void updateInviteFromListReadStatus(
			final ArrayList<InviteFromListInfo> infos, final String type) {
		new Thread("updateInviteFromListReadStatus") {
			// The failure message carries no payload.
			private void updateFail() {
				MyHandler handler = mHandler;
				if (handler != null) {
					Message msg = Message.obtain();
					msg.what = MESSAGE_UPDATE_FROMLIST_STATUS_FAIL;
					handler.sendMessage(msg);
				}
			}

			public void run() {
				super.run();
				LogApp.Logi(TAG, "updateInviteFromListReadStatus run start");
				KiiUser kiiUser = KiiCloudUtils.getKiiUser();
				if (kiiUser == null) {
					Log.e(TAG, "kiiUser null");
					KiiCloudUtils.autoLogin(getApplicationContext());
					kiiUser = KiiCloudUtils.getKiiUser();
				}
				if (kiiUser == null) {
					updateFail();
					return;
				}
				String userName = kiiUser.getUsername();
				if (TextUtils.isEmpty(userName)) {
					updateFail();
					return;
				}
				userName = userName.toLowerCase();
				String typeValue = new StringBuilder(userName).append(type)
						.toString();
				KiiBucket bucket = Kii.bucket("FriendInfo");
				KiiQuery query = new KiiQuery(KiiClause.equals("type",
						typeValue));
				try {
					KiiQueryResult<KiiObject> result = bucket.query(query);
					List<KiiObject> objLists = result.getResult();
					if (objLists != null && objLists.size() > 0) {
						Log.i(TAG, "InviteFromList size: " + objLists.size());
						final KiiObject object = objLists.get(0);
						object.refresh(new KiiObjectCallBack() {
							@Override
							public void onRefreshCompleted(int token,
									KiiObject object, Exception exception) {
								super.onRefreshCompleted(token, object,
										exception);
								if (exception != null) {
									Log.e(TAG,
											"updateInviteFromListReadStatus onRefreshCompleted exception: "
													+ exception.toString());
									updateFail();
								} else {
									try {
										JSONObject list = object.getJSONObject("list");
										// JSONObject.put replaces any earlier value for a key, so
										// existing names are overwritten and new names added.
										for (InviteFromListInfo invite : infos) {
											String name = invite.getInviteFrom_name();
											int InviteFromType = invite.getInviteFrom_type();
											list.put(name, InviteFromType);
										}
										object.set("list", list);
									} catch (Exception e) {
										updateFail();
										Log.e(TAG, "updateInviteFromListReadStatus list exception " + e);
										return;
									}
									object.saveAllFields(
											new KiiObjectCallBack() {
												public void onSaveCompleted(
														int token,
														KiiObject object,
														Exception exception) {
													if (exception != null) {
														Log.e(TAG,
																"updateInviteFromListReadStatus saveAllFields exception: "
																		+ exception
																				.toString());
														updateFail();
													} else {
														if (mHandler != null) {
															Message msg = Message
																	.obtain();
															msg.what = MESSAGE_UPDATE_FROMLIST_STATUS_SUCCESS;
															msg.arg1 = 0;
															msg.obj = infos;
															mHandler.sendMessage(msg);
														}
													}
												}
											}, false);
								}
							}
						});
					}
				} catch (Exception e) {
					updateFail();
					Log.e(TAG, "updateInviteFromListReadStatus");
				}
				LogApp.Logi(TAG, "updateInviteFromListReadStatus run end");
			}
		}.start();
	}

	/**
	 * Offline, updateLoadingView(null) clears the grid down to the add-friend tile and stops the
	 * pull animation.
	 */
	protected void requestData() {
		if (!Utility.isNetworkAvailable(this)) {
			updateLoadingView(null);
			SmartToast.makeText(this, R.string.network_not_available,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if(mPhotoLoader != null){
			mPhotoLoader.requestReload();
		}
		// Detaching the handler, then quitting and interrupting, retires the loader from an
		// earlier refresh before its replacement starts.
		if (mRequestFriends != null) {
			mRequestFriends.setHandler(null);
			mRequestFriends.quitLooper();
			mRequestFriends.interrupt();
			mRequestFriends = null;
		}
		if (mRequestInviteFrom != null) {
			mRequestInviteFrom.setHandler(null);
			mRequestInviteFrom.quitLooper();
			mRequestInviteFrom.interrupt();
			mRequestInviteFrom = null;
		}
		mRequestFriends = new RequestFriendsThread(getApplicationContext());
		mRequestFriends.setHandler(mHandler);
		mRequestFriends.start();

		mRequestInviteFrom = new RequestFriendsInviteFromThread(
				getApplicationContext());
		mRequestInviteFrom.setHandler(mHandler);
		mRequestInviteFrom.start();
		// updateLoadingView closes this spinner when the friend list arrives; the invitation
		// result does not close it.
		showLoadingDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if (mTeamOperDialog != null && mTeamOperDialog.isShowing()) {
			mTeamOperDialog.dismiss();
		}
		// Clearing queued messages and nulling the field keeps pending results from touching a
		// destroyed activity; the background callbacks check mHandler before posting.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if (mPhotoLoader != null) {
			mPhotoLoader.destroy();
			mPhotoLoader = null;
		}
		if (mRequestFriends != null) {
			mRequestFriends.setHandler(null);
			mRequestFriends.quitLooper();
			mRequestFriends.interrupt();
			mRequestFriends = null;
		}
		if (mRequestInviteFrom != null) {
			mRequestInviteFrom.setHandler(null);
			mRequestInviteFrom.quitLooper();
			mRequestInviteFrom.interrupt();
			mRequestInviteFrom = null;
		}
	}

	/**
	 * Keeps the activity's list and the adapter's list as one reference, so click positions and
	 * displayed tiles agree.
	 */
	public void upudateListView(ArrayList<FriendInfo> infos) {
		mFriends = infos;
		if (mAdapter != null) {
			mAdapter.updateData(infos);
		}
	}

	/**
	 * Called for each friend-list result; it also ends the pull-to-refresh animation and cancels
	 * the spinner, whose cancel listener ends the animation again.
	 */
	public void updateLoadingView(ArrayList<FriendInfo> infos) {
		upudateListView(infos);
		if (mPtrFrame != null) {
			mPtrFrame.refreshComplete();
		}
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.cancel();
		}
	}

	private void showLoadingDialog() {
		// isDestroyed keeps a dialog from being shown on a destroyed activity; the single dialog
		// is created once and reused.
		if (!isDestroyed()) {
			if (mLoadingDialog == null) {
				mLoadingDialog = new ProgressDialog(this);
				mLoadingDialog.setMessage(getString(R.string.cube_ptr_refreshing));
				mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mLoadingDialog.setCanceledOnTouchOutside(false);
				// Cancelling the spinner, by the back key or by updateLoadingView, also ends the
				// pull-to-refresh animation.
				mLoadingDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (mPtrFrame != null) {
									mPtrFrame.refreshComplete();
								}
							}
						});
			}
			if (!mLoadingDialog.isShowing()) {
				mLoadingDialog.show();
			}
		}
	}
}
