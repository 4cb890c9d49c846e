/*
 * Shows the pending friend requests passed in through the intent and lets the user accept or
 * decline each one. A background thread refreshes the request list and posts its result to
 * MyHandler on the main thread. Each accept or delete starts worker threads that rewrite JSON
 * "list" fields of objects in a cloud bucket. Those threads report back through the same handler
 * with success or fail codes, and updateView then swaps in the remaining requests. The adapter's
 * click handlers and updateView share mInviteFromListInfos, and every background result reaches
 * the UI only while mHandler is non-null.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.entity.FriendInfo;
import com.melrolia.smartbracelet.entity.InviteFromListInfo;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.kiicloud.RequestFriendsInviteFromThread;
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

public class FriendRequestActivity extends CustomActionBarActivity{
	
	private static final String TAG = "FriendRequestActivity";
	private ListView mRequestListView;
	private MyAdapter mAdapter;
	private PhotoLoader mPhotoLoader;
	/**
	 * Backing list for the adapter; it is replaced as a whole by updateView rather than edited in
	 * place, and click handlers work on copies of it.
	 */
	private ArrayList<InviteFromListInfo> mInviteFromListInfos;
	private PtrClassicFrameLayout mPtrFrame;
	/**
	 * mProgressDialog covers an accept or delete in progress; mLoadingDialog covers a list refresh
	 * and ends the pull-to-refresh header when cancelled.
	 */
	private ProgressDialog mProgressDialog,mLoadingDialog;
	private RequestFriendsInviteFromThread mInviteFromThread;
	/**
	 * Built during field initialisation on the main thread, so it uses the main looper and its
	 * handleMessage runs on the UI thread; worker threads post to it and check it for null first.
	 */
	private MyHandler mHandler = new MyHandler();
	/**
	 * The message's arg1 carries ACCEPT or DELETE so the handler can pick which toast to show.
	 */
	private static final int MESSAGE_UPDATE_VIEW_SUCCESS = 100;
	private static final int MESSAGE_UPDATE_VIEW_FAIL = 101;
	
	/**
	 * ACCEPT also serves as the value stored against a name in the friend lists written by
	 * addInRelatedList.
	 */
	private static final int ACCEPT = 1;
	private static final int DELETE = 2;
	
	private static final String LIST_KEY = "list";
	private static final String TYPE_KEY = "type";
	private static final String BUCKET_NAME = "FriendInfo";
	/**
	 * Bucket objects are found by their "type" field, which is a lowercased user name plus one of
	 * these postfixes, e.g. user "Alice" gives "alice_InviteFromList"; each object's "list" field
	 * is a JSON object mapping names to type values.
	 */
	private static final String INVITEFROMST_POSTFIX = "_InviteFromList"; //邀请你为好友的
	private static final String INVITETOLIST_POSTFIX = "_InviteToList";   //你邀请的好友列表
	private static final String FRIENDLIST_POSTFIX = "_FriendList";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendrequest_layout);
		mLeft.setImageResource(R.drawable.ic_menu_back);
		mRequestListView = (ListView) findViewById(R.id.friend_request_list);
		mPhotoLoader = new PhotoLoader(this, R.drawable.icon_photo_default);
		// initdata must run first so the adapter exists when results arrive; mPtrFrame is still
		// null here, which is why updateView checks it.
		initdata();
		updateData();//获取信息
		mPtrFrame = (PtrClassicFrameLayout)findViewById(R.id.rotate_header_grid_view_frame);
		mPtrFrame.setLastUpdateTimeRelateObject(this);
		mPtrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A pull gesture reruns the same fetch as onCreate, replacing any fetch still
				// running.
				updateData();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}

		});
	}
	
	private void initdata(){
		// If the extra is absent the list is null and getCount reports 0 until the first fetch
		// completes.
		mInviteFromListInfos = (ArrayList<InviteFromListInfo>) getIntent().getSerializableExtra(LIST_KEY);
		mAdapter = new MyAdapter();
		mRequestListView.setAdapter(mAdapter);
		mRequestListView.setOnScrollListener(new ListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Photo loading is paused during a fling and resumed once the user touches or the
                // list settles, so images load only for rows that stay on screen.
                switch (scrollState) {
                    case SCROLL_STATE_TOUCH_SCROLL:
                    	if(mPhotoLoader != null)
                    		mPhotoLoader.resume();
                        break;
                    case SCROLL_STATE_IDLE:
                    	if(mPhotoLoader != null)
                    		mPhotoLoader.resume();
                        break;
                    case SCROLL_STATE_FLING:
                    	if(mPhotoLoader != null)
                    		mPhotoLoader.pause();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
	}
	
	/**
	 * When offline, this replaces the intent-supplied list with null, which leaves the list empty,
	 * and shows a toast instead of fetching.
	 */
	private void updateData(){
		if (!Utility.isNetworkAvailable(FriendRequestActivity.this)) {
		
			updateView(null);
			SmartToast.makeText(FriendRequestActivity.this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
	
		}else {
			// The old thread's handler is detached before it is stopped so that a late result from
			// it cannot overwrite the new one.
			if(mInviteFromThread != null) {
				mInviteFromThread.setHandler(null);
				mInviteFromThread.quitLooper();
				mInviteFromThread.interrupt();
				mInviteFromThread = null;
			}
			mInviteFromThread = new RequestFriendsInviteFromThread(getApplicationContext());
			mInviteFromThread.setHandler(mHandler);
			mInviteFromThread.start();
			// The dialog is closed in updateView once MyHandler receives the thread's result.
			showLoadingDialog();
		}
	}
	
	 /**
	  * Must run on the main thread, because it changes the adapter's data and calls
	  * notifyDataSetChanged; a null argument shows an empty list.
	  */
	 public void updateView(ArrayList<InviteFromListInfo> infos) { 
			if(mAdapter != null){
				mInviteFromListInfos = infos;
				mAdapter.notifyDataSetChanged();
			}
			if(mPtrFrame != null){
				mPtrFrame.refreshComplete();
			}
			if(mLoadingDialog != null && mLoadingDialog.isShowing()){
				// cancel rather than dismiss, so the dialog's cancel listener also runs and calls
				// refreshComplete a second time.
				mLoadingDialog.cancel();
			}
	 }
	
	public class ViewHolder {
		public TextView name;
		public ImageView photo;
		public TextView accept;
		public TextView delete;
	}
	public class MyAdapter extends BaseAdapter {
	 
		@Override 
		public int getCount() {
			// A null list counts as empty, so nothing is drawn before data arrives.
			return mInviteFromListInfos == null ? 0 : mInviteFromListInfos.size();
		} 
 
		@Override 
		public Object getItem(int position) {
			return null;
		}
 
		@Override 
		public long getItemId(int position) {
			return 0;
		}
 
		@Override 
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(position < 0){
				return null;
			}
			ViewHolder viewHolder = null;
			// Rows are inflated once and reused; the holder stored in the tag saves repeated
			// findViewById calls.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				convertView = inflater.inflate(R.layout.friends_requestlist_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView)convertView.findViewById(R.id.friend_request_name);
				viewHolder.photo = (ImageView)convertView.findViewById(R.id.friend_request_icon);
				viewHolder.accept = (TextView) convertView.findViewById(R.id.friend_request_accept);
				viewHolder.delete = (TextView) convertView.findViewById(R.id.friend_request_delete);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			if(mInviteFromListInfos == null || mInviteFromListInfos.size() == 0){
				return null;
			}
			InviteFromListInfo info = mInviteFromListInfos.get(position);
			if (mPhotoLoader != null) {
				// Photos are looked up by the inviter's name.
				mPhotoLoader.load(info.getInviteFrom_name(), viewHolder.photo);
			}
			String name = info.getInviteFrom_name() + " " + getString(R.string.friend_request_name);
			viewHolder.name.setText(name);
			// Listeners are reattached on every bind, so a recycled row always acts on its current
			// position.
			viewHolder.accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utility.isNetworkAvailable(FriendRequestActivity.this)) {
						SmartToast.makeText(FriendRequestActivity.this, R.string.network_not_available, Toast.LENGTH_SHORT).show();

					}else if (mInviteFromListInfos != null && mInviteFromListInfos.size() != 0) {
						if(mProgressDialog == null){
							mProgressDialog = new ProgressDialog(FriendRequestActivity.this);
							mProgressDialog.setMessage(getString(R.string.request_process));
							mProgressDialog.setCanceledOnTouchOutside(false);
						}
						mProgressDialog.show();
						// Works on a copy so the shown list is unchanged until the server
						// confirms; e.g. requests [a, b, c] with position 1 gives name "b" and the
						// remainder [a, c].
						ArrayList<InviteFromListInfo> infos = new ArrayList<InviteFromListInfo>(mInviteFromListInfos);
						String name = infos.get(position).getInviteFrom_name();
						infos.remove(position);
						// Both calls start independent threads that run at the same time, and each
						// posts its own result message; the remainder list from either success
						// becomes the new list.
						deleteInRelatedList(infos, ACCEPT,name);//apply:delete friend request from bucket
						addInRelatedList(name, infos);//apply:add friends in bucket
						// Result code 20 is set only on the accept path, not on delete.
						setResult(20, getIntent());
					}
				}
			});			
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utility.isNetworkAvailable(FriendRequestActivity.this)) {
						SmartToast.makeText(FriendRequestActivity.this, R.string.network_not_available, Toast.LENGTH_SHORT).show();

					}else if (mInviteFromListInfos != null && mInviteFromListInfos.size() != 0) {
						if(mProgressDialog == null){
							mProgressDialog = new ProgressDialog(FriendRequestActivity.this);
							mProgressDialog.setMessage(getString(R.string.request_process));
							mProgressDialog.setCanceledOnTouchOutside(false);
						}
						mProgressDialog.show();
						ArrayList<InviteFromListInfo> infos = new ArrayList<InviteFromListInfo>(mInviteFromListInfos);
						String name = infos.get(position).getInviteFrom_name();
						infos.remove(position);
						deleteInRelatedList(infos, DELETE,name);
					}
				}
			});
			return convertView;
		}
 
	}
	
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				// invite-from list results posted by RequestFriendsInviteFromThread
				case 1002:
				case 1003:
					ArrayList<InviteFromListInfo> infos = (ArrayList<InviteFromListInfo>) msg.obj;
					updateView(infos);
					break;
				// Runs once for each successful message, so an accept that gets success from both
				// worker threads refreshes twice.
				case MESSAGE_UPDATE_VIEW_SUCCESS:
					if(mProgressDialog != null) mProgressDialog.dismiss();
					if(msg.arg1 == ACCEPT){
						Toast.makeText(FriendRequestActivity.this, R.string.friend_request_accept_succes, Toast.LENGTH_SHORT).show();
					}else if(msg.arg1 == DELETE){
						Toast.makeText(FriendRequestActivity.this, R.string.friend_request_delete_succes, Toast.LENGTH_SHORT).show();
					}
					ArrayList<InviteFromListInfo> info = (ArrayList<InviteFromListInfo>) msg.obj;
					updateView(info);
					break;
				// On failure the shown list stays as it was, so the request remains visible.
				case MESSAGE_UPDATE_VIEW_FAIL:
					if(mProgressDialog != null) mProgressDialog.dismiss();
					if(msg.arg1 == ACCEPT){
						Toast.makeText(FriendRequestActivity.this, R.string.friend_request_accept_fail, Toast.LENGTH_SHORT).show();
					}else if(msg.arg1 == DELETE){
						Toast.makeText(FriendRequestActivity.this, R.string.friend_request_delete_fail, Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	}
	
	/**
	 * 请求在好友邀请列表中删除邀请你为好友的，同时将信息更新到邀请你为好友的列表
	 * @param type 是同意好友请求还是拒绝好友请求
	 */
	private void deleteInRelatedList(final ArrayList<InviteFromListInfo> infos, final int type, final String inviteName) {
		// On ACCEPT, removes the current user from the inviter's "_InviteToList" object; for both
		// ACCEPT and DELETE, overwrites the current user's "_InviteFromList" object with the
		// remaining requests in infos.
		new Thread("deleteInInviteFromList"){
			private void updateFail(){
				// Failures are posted only for DELETE; on ACCEPT this thread stays silent and the
				// dialog relies on addInRelatedList's messages.
				if(mHandler != null && type == DELETE){
					Message msg = Message.obtain();
					msg.what = MESSAGE_UPDATE_VIEW_FAIL;
					msg.arg1 = type;
					mHandler.sendMessage(msg);
				}
			}
			public void run() {
				super.run();
				LogApp.Logi(TAG, "deleteInInviteFromList run start");
				// If no user is signed in, one automatic login attempt is made before giving up.
				KiiUser kiiUser = KiiCloudUtils.getKiiUser();
				if(kiiUser == null){
					Log.e(TAG, "kiiUser null");
					KiiCloudUtils.autoLogin(getApplicationContext());
					kiiUser = KiiCloudUtils.getKiiUser();
				}
				if(kiiUser == null){
					updateFail();
					return;
				}
				String userName = kiiUser.getUsername();
				if(TextUtils.isEmpty(userName)){
					updateFail();
					return;
				}
				// Names are lowercased before building keys; inviteName is used here as given when
				// building the inviter's key.
				userName = userName.toLowerCase();
				String inviteFrom = userName + INVITEFROMST_POSTFIX;
				String inviteTo = inviteName + INVITETOLIST_POSTFIX;
				KiiBucket bucket = Kii.bucket(BUCKET_NAME);
				// 查找用包含名字为inviteFrom字段的所有朋友
				final KiiQuery inviteFromQuery = new KiiQuery(KiiClause.equals(TYPE_KEY,inviteFrom));
				final KiiQuery inviteToQuery = new KiiQuery(KiiClause.equals(TYPE_KEY,inviteTo));
				try{
					if (type == ACCEPT) {
						KiiQueryResult<KiiObject> result2 = bucket.query(inviteToQuery);
						List<KiiObject> objLists2 = result2.getResult();
						if (objLists2 != null && objLists2.size() > 0) {
							Log.i(TAG, "InviteFromList size: " + objLists2.size());
							final KiiObject object = objLists2.get(0);
							// The list is edited from the copy the query returned; refresh then
							// reloads the object and set() writes the edited list back over its
							// "list" field before saving.
							final JSONObject list = object.getJSONObject(LIST_KEY);
							// JSONObject.remove returns null for a missing key, so an absent name
							// is no error.
							list.remove(userName.toLowerCase());//如果不存在不会抛异常
							object.refresh(new KiiObjectCallBack() {
								@Override
								public void onRefreshCompleted(int token, KiiObject object, Exception exception) {
									super.onRefreshCompleted(token, object, exception);
									if(exception != null){
										updateFail();
										Log.e(TAG, "deleteInRelatedList onRefreshCompleted exception" + exception.toString());
										return;
									}else {
										object.set(LIST_KEY, list);
										object.saveAllFields(new KiiObjectCallBack() {
											@Override
											public void onSaveCompleted(int token, KiiObject obj, Exception exception) {
												if (exception != null) {
													updateFail();
													Log.e(TAG, "deleteInRelatedList saveAllFields exception"+exception.toString());
												}
											}
										}, false);
									}
								}
							});
						}
					}
					// Only the first matching object is updated; if none matches, nothing is
					// written and no message is posted.
					List<KiiObject> objLists = bucket.query(inviteFromQuery).getResult();
					if (objLists != null && objLists.size() > 0) {
						Log.i(TAG, "InviteFromnList size: " + objLists.size());
						final KiiObject object = objLists.get(0);
						// Rebuilt from scratch instead of edited, so the stored list ends up
						// holding exactly the remaining requests, each name with its own type
						// value.
						final JSONObject list = new JSONObject();
						for (InviteFromListInfo info : infos) {
							String name = info.getInviteFrom_name();
							// This loop-local type hides the method's type parameter only inside
							// the loop; later code uses the parameter.
							int type = info.getInviteFrom_type();
							list.put(name, type);
							Log.i(TAG, name);
						}
						object.refresh(new KiiObjectCallBack() {

							@Override
							public void onRefreshCompleted(int token,KiiObject object, Exception exception) {
								super.onRefreshCompleted(token, object, exception);
								if(exception != null){
									updateFail();
									Log.e(TAG, "deleteInRelatedList2 onRefreshCompleted exception"+exception.toString());
									return;
								}else {
									object.set(LIST_KEY, list);
									object.saveAllFields(new KiiObjectCallBack() {
										@Override
										public void onSaveCompleted(int token, KiiObject obj, Exception exception) {
											if(exception != null){
												updateFail();
												Log.e(TAG, "deleteInRelatedList2 onSaveCompleted exception"	+ exception.toString());
											}else {
												if(mHandler != null){
													Message msg = Message.obtain();
													msg.what = MESSAGE_UPDATE_VIEW_SUCCESS;
													// arg1 is set only for DELETE; on ACCEPT it stays 0,
													// so the handler shows no toast but still applies
													// the list.
													if(type == DELETE) msg.arg1 = type;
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
					LogApp.Logi(TAG, "deleteInInviteFromList run end");
				}catch(Exception e){
					updateFail();
					Log.e(TAG, "deleteInInviteFromList error:" + e);
				}		
			}		
		}.start();
	}
	
	/**
	 * 将你同意的好友请求添加到好友列表，同时更新消息到好友为你好友的列表中
	 * @param inviteName 同意好友请求的名字
	 */
	private void addInRelatedList(final String inviteName, final ArrayList<InviteFromListInfo> inviteInfos){
		// Adds each user to the other's "_FriendList" object with value ACCEPT: first the
		// inviter's list gets the current user, then the current user's list gets the inviter.
		new Thread("addInRelatedList"){
			// Every failure in this thread is reported as an ACCEPT failure, whichever step
			// failed.
			private void updateFail(){
				if(mHandler != null){
					Message msg = Message.obtain();
					msg.what = MESSAGE_UPDATE_VIEW_FAIL;
					msg.arg1 = ACCEPT;
					mHandler.sendMessage(msg);
				}
			}
			public void run() {
				super.run();
				LogApp.Logi(TAG, "addInRelatedList run start");
				KiiUser kiiUser = KiiCloudUtils.getKiiUser();
				if(kiiUser == null){
					Log.e(TAG, "kiiUser null");
					KiiCloudUtils.autoLogin(getApplicationContext());
					kiiUser = KiiCloudUtils.getKiiUser();
				}
				if(kiiUser == null){
					updateFail();
					return;
				}
				String userName = kiiUser.getUsername();
				if(TextUtils.isEmpty(userName)){
					updateFail();
					return;
				}
				userName = userName.toLowerCase();
				String myFriendList = userName + FRIENDLIST_POSTFIX;
				// e.g. inviteName "Bob" gives the key "bob_FriendList".
				String friendFriendList = inviteName.toLowerCase() + FRIENDLIST_POSTFIX;
				KiiBucket bucket = Kii.bucket(BUCKET_NAME);
				final KiiQuery myFriendQuery = new KiiQuery(KiiClause.equals(TYPE_KEY,myFriendList));
				final KiiQuery friendFriendQuery = new KiiQuery(KiiClause.equals(TYPE_KEY,friendFriendList));
				try{
					Log.i(TAG, "query friend's FriendList start");
					final KiiQueryResult<KiiObject> result2 = bucket.query(friendFriendQuery);
					Log.i(TAG, "query friend's FriendList start");
					List<KiiObject> objLists2 = result2.getResult();
			
					if (objLists2 != null && objLists2.size() > 0) {
						Log.i(TAG, "Friend's FriendList size: " + objLists2.size());
						final KiiObject object = objLists2.get(0);
						final JSONObject list = object.getJSONObject(LIST_KEY);
						// put replaces any existing entry, so accepting the same name twice leaves
						// one entry.
						list.put(userName, ACCEPT);
						object.refresh(new KiiObjectCallBack() {

							@Override
							public void onRefreshCompleted(int token, KiiObject thing, Exception exception) {
								super.onRefreshCompleted(token, thing, exception);
								if(exception != null){
									updateFail();
									Log.i(TAG, exception.toString());
									return;
								}else {
									thing.set(LIST_KEY, list);
									thing.saveAllFields(new KiiObjectCallBack() {
										@Override
										public void onSaveCompleted(int token, KiiObject obj, Exception exception) {
											if (exception != null) {
												updateFail();
												Log.e(TAG, exception.toString());
											}															
										}
									}, false);
								}	
							}
						});
					}
		
					Log.i(TAG, "query my FriendList start");
					// This query runs right after the first refresh is started, without waiting
					// for that save to finish.
					final KiiQueryResult<KiiObject> result = bucket.query(myFriendQuery);
					Log.i(TAG, "query my FriendList end");
					List<KiiObject> objLists = result.getResult();
					if (objLists != null && objLists.size() > 0) {
						Log.i(TAG, "My FriendList size: " + objLists.size());
						final KiiObject object = objLists.get(0);
						final JSONObject list = object.getJSONObject(LIST_KEY);
						FriendInfo info = new FriendInfo();
						info.setFriendName(inviteName);
						info.setFriendType(ACCEPT);
						// The inviter's name is stored as given, not lowercased, as the key in the
						// current user's list.
						list.put(info.getFriendName(), info.getFriendType());
						object.refresh(new KiiObjectCallBack() {

							@Override
							public void onRefreshCompleted(int token, KiiObject thing, Exception exception) {
								super.onRefreshCompleted(token, thing, exception);
								if(exception != null){
									updateFail();
									Log.e(TAG, "RefreshCompleted exception: "+exception.toString());
									return;
								}else {
									thing.set(LIST_KEY, list);
									thing.saveAllFields(new KiiObjectCallBack() {
										@Override
										public void onSaveCompleted(int token, KiiObject obj, Exception exception) {
											if (exception != null) {
												updateFail();
												Log.e(TAG, "saveAllFields exception: " + exception.toString());
											}else{
												// Only this save's success is reported; the
												// inviter-side save reports only failures.
												if(mHandler != null){
													Message msg = Message.obtain();
													msg.what = MESSAGE_UPDATE_VIEW_SUCCESS;
													msg.arg1 = ACCEPT;
													msg.obj = inviteInfos;
													mHandler.sendMessage(msg);
												}
											}
										}
									}, false);
								}
							
							}
						});
					}
				}catch(Exception e){
					updateFail();
					Log.e(TAG, "addInRelatedList error:" + e);
				}
				// Reached on normal completion and after a caught exception, but not after the
				// early returns for a missing user.
				LogApp.Logi(TAG, "addInRelatedList run end");
			}
		}.start();
	}
	
	private void showLoadingDialog(){
		// Guards against showing a window for a destroyed activity when a refresh is started late.
		if(isDestroyed()) return;
		if(mLoadingDialog == null){
			mLoadingDialog = new ProgressDialog(this);
			mLoadingDialog.setMessage(getString(R.string.cube_ptr_refreshing));
			mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mLoadingDialog.setCanceledOnTouchOutside(false);
			// Lets a user's cancel also end the pull-to-refresh animation.
			mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mPtrFrame != null){
						mPtrFrame.refreshComplete();
					}
				}
			});
		}
		// Skipped if already visible, so repeated refreshes keep a single dialog on screen.
		if(!mLoadingDialog.isShowing()) mLoadingDialog.show();
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
		if(mHandler != null){
			// Drops queued results and nulls the handler, so workers that finish later skip
			// sending instead of touching a dead activity.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if (mPhotoLoader != null) {
			mPhotoLoader.destroy();
			mPhotoLoader = null;
		}
		// Stopped the same way as in updateData: detach the handler first, then quit and
		// interrupt.
		if(mInviteFromThread != null){
			mInviteFromThread.setHandler(null);
			mInviteFromThread.quitLooper();
			mInviteFromThread.interrupt();
			mInviteFromThread = null;
		}
	}

}
