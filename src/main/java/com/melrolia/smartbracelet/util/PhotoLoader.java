/*
 * Loads per-user profile photos into ImageViews, showing a cached Bitmap at once and otherwise
 * fetching it on worker threads. load() records which view wants which user name, then either
 * starts a LoaderTask or queues the Request when paused or when three tasks are already running.
 * Each task reads the stored photo record from the content provider, decodes any local file, then
 * compares the cloud copy by MD5 and downloads and records it when it differs. Results return to
 * the main thread through the Handler, whose final message frees a task slot and starts the next
 * queued request; mLock guards the two view maps and the queue.
 */
package com.melrolia.smartbracelet.util;

import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.brivelor.cloud.storage.KiiObject;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class PhotoLoader implements Handler.Callback, ComponentCallbacks2{
	public static final String TAG = "PhotoLoader";
	private static final boolean DEBUG = false;
	private static final int MSG_LOADED_IMAGE_TEMP = 0;
	private static final int MSG_LOADED_IMAGE = 1;
	private static final int MAX_ALLOWED_TASKS = 3;
	private volatile boolean mPaused;
	/**
	 * View to the user name it currently shows; lets load() drop the stale reverse entry when a
	 * view is reused for another user.
	 */
	private Map<ImageView, String> mImageViewMap = new HashMap<ImageView, String>();
	/**
	 * User name to the view waiting for it. IdentityHashMap matches keys by reference, and each
	 * Request carries the same String instance passed to load(), so the handler's lookups find it.
	 */
	private Map<String, ImageView> mImageMap = new IdentityHashMap<String, ImageView>();
	/**
	 * User names already checked against the cloud; a name in this set skips the cloud query until
	 * requestReload() or destroy() clears it.
	 */
	private Set<String> mLoadStatus = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Count of LoaderTask threads started and not yet reported through MSG_LOADED_IMAGE; load(),
	 * loadNext() and handleMessage() change it.
	 */
	private volatile int mRunningCount = 0;
	private Object mLock = new Object();
	private int mDefaultImageResId;
	private String mImageDir;
	private Context mContext;
	private Handler mHandler = new Handler(this);
	private LinkedList<Request> mRequests;
	/**
	 * Budget in bytes, 8,388,608, because sizeOf counts Bitmap bytes; a 200x200 ARGB_8888 bitmap
	 * takes 160,000 bytes, so about 52 such photos fit before the least recently used are evicted.
	 */
	private final static int CACHE_SIZE = (1024 * 1024 * 8);
	private LruCache<String, Bitmap> mImageCache;

	public PhotoLoader(Context context, int defRes) {
		mContext = context.getApplicationContext();
		mImageDir = getFileDirect(context);
		mDefaultImageResId = defRes;
		mRequests = new LinkedList<PhotoLoader.Request>();
		// The photo directory is created only when external storage is mounted.
		File files = new File(mImageDir);
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (!files.exists()) {
				files.mkdirs();
			}
		}

		mImageCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
		};
	}

	public void load(String userName, ImageView view) {
		synchronized (mLock) {
			// Rebinding a view to a new user removes the previous user's entry, so a late result
			// for that user is not drawn into this view.
			String previousName = mImageViewMap.put(view, userName);
			if (previousName != null) {
				mImageMap.remove(previousName);
			}
			mImageMap.put(userName, view);
		}
		Request request = new Request(userName, view);
		Bitmap image = mImageCache.get(userName);
		request.image = image;
		if (image != null) {
			if (view != null) {
				view.setImageBitmap(image);
			}
		} else {
			// -1 means no placeholder, so the view is cleared while the photo loads.
			if (mDefaultImageResId == -1) {
				view.setImageBitmap(null);
			} else {
				view.setImageResource(mDefaultImageResId);
			}
		}

		// While paused, or with three tasks running, the request waits in the queue instead of
		// starting a thread.
		if (mPaused || mRunningCount >= MAX_ALLOWED_TASKS) {
			synchronized (mLock) {
				// Request.equals compares only userName, so this drops an older queued request for
				// the same user; push adds at the head and pop takes from the head, so the newest
				// request is served first.
				mRequests.remove(request);
				mRequests.push(request);
			}
		} else {
			mRunningCount++;
			new LoaderTask(request).start();
		}
	}

	/**
	 * Starts at most one queued request, and only when not paused and a slot is free.
	 */
	private void loadNext() {
		if (mPaused || mRunningCount >= MAX_ALLOWED_TASKS) {
			return;
		}
		Request request = null;
		synchronized (mLock) {
			if (!mRequests.isEmpty()) {
				request = mRequests.pop();
			}
		}
		if (request != null) {
			mRunningCount++;
			new LoaderTask(request).start();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Request request = (Request) msg.obj;
		switch (msg.what) {
		// Interim result from the local file; the view mapping is kept so the final result can
		// still replace it.
		case MSG_LOADED_IMAGE_TEMP:
			if (request.image != null) {
				ImageView imageView = null;
				synchronized (mLock) {
					imageView = mImageMap.get(request.userName);
				}
				if (imageView != null) {
					imageView.setImageBitmap(request.image);
				}
			}
			break;
		case MSG_LOADED_IMAGE:
			// Each task ends with this message even after an error, so the slot is released here
			// before loadNext() starts another.
			mRunningCount--;
			if (request.image != null) {
				ImageView imageView = null;
				synchronized (mLock) {
					// Removing the mapping means the view takes only one final result per load().
					imageView = mImageMap.remove(request.userName);
				}
				if (imageView != null) {
					imageView.setImageBitmap(request.image);
				}
			}
			loadNext();
			break;
		default:
			break;
		}
		// Returning false passes the message on to Handler.handleMessage, which this plain Handler
		// leaves empty.
		return false;
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		// Restarts queued work for every free slot.
		mPaused = false;
		requestLoading();
	}

	/**
	 * Stops new tasks and empties the queue, both maps, the checked-name set and the cache;
	 * threads already running still post their results.
	 */
	public void destroy() {
		pause();
		clear();
		
		if(mImageMap != null){
			mImageMap.clear();
		}
		
		if(mImageViewMap != null){
			mImageViewMap.clear();
		}
		
		if(mLoadStatus != null){
			mLoadStatus.clear();
		}
		
		if(mImageCache != null){
			mImageCache.evictAll();
		}
	}

	/**
	 * Makes the next load of each user query the cloud again.
	 */
	public void requestReload() {
		if (mLoadStatus != null) {
			mLoadStatus.clear();
		} else {
			mLoadStatus = Collections.synchronizedSet(new HashSet<String>());
		}
	}

	private void requestLoading() {
		// Calls loadNext() once per free slot; with one task running, up to two queued requests
		// start.
		for (int i = mRunningCount; i < MAX_ALLOWED_TASKS; i++) {
			loadNext();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration arg0) {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onTrimMemory(int level) {
		// At TRIM_MEMORY_MODERATE or higher only the pending queue is dropped; cached bitmaps
		// stay.
		if (level >= TRIM_MEMORY_MODERATE) {
			clear();
		}
	}
	
	public void clear() {
		mRequests.clear();
	}

	class LoaderTask extends Thread {

		private Request request;

		public LoaderTask(Request request) {
			this.request = request;
		}

		@Override
		public void run() {
			try {
				String localPath = null;
				boolean exists = false;
				boolean hasData = false;
				ContentResolver contentResolver = mContext.getContentResolver();

				String curImageMD = "";
				// check photo is exists
				String where = "login_name = ?";
				String[] selectionArgs = { request.userName };
				String[] columns = { "login_name",
						"local_path",
						"image_md5" };
				// Finds this user's stored local path and MD5; hasData records whether a row
				// exists, so the later write chooses update or insert.
				Cursor cursor = contentResolver.query(
						BraceletInfo.FriendPhoto.CONTENT_ID_URI_BASE,
						columns, where, selectionArgs, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						hasData = true;
						localPath = cursor
								.getString(cursor
										.getColumnIndex("local_path"));
						curImageMD = cursor
								.getString(cursor
										.getColumnIndex("image_md5"));
						File f = new File(localPath);
						if (f != null && f.exists()) {
							exists = true;
						}
					}
					cursor.close();
				}

				// A local file is decoded only when the cache lacks this user, and the interim
				// message shows it before the cloud check finishes.
				if (mImageCache.get(request.userName) == null && exists) {
					request.image = Utility.decodePhoto(localPath);
					if (request.image != null) {
						mImageCache.put(request.userName, request.image);
						mHandler.obtainMessage(MSG_LOADED_IMAGE_TEMP, request)
								.sendToTarget();
					}
				}

				// With no stored path, a new file path is built from the user name.
				if (TextUtils.isEmpty(localPath)) {
					localPath = generatePhotoPath(mContext, request.userName);
				}
				if (!mLoadStatus.contains(request.userName)
						&& mContext != null
						&& !TextUtils.isEmpty(request.userName)
						&& !TextUtils.isEmpty(localPath)) {

					// has not downloaded the photo
					// check the photo and download
					KiiObject photoObject = KiiCloudUtils
							.queryFriendPhoto(request.userName);
					if (photoObject != null) {
						String imageMD5 = photoObject.getString("MD5");

						// download when the cloud photo changed or no local file exists
						if ((!TextUtils.isEmpty(imageMD5) && !imageMD5.equals(curImageMD))
								|| !exists) {
							// The file is written first, then the row, then the bitmap is decoded
							// and cached; a failure anywhere here is logged and the name is not
							// marked, so the next load() tries again. Equal MD5s with the file
							// present skip this and just mark the name.
							try {
								photoObject.refresh();
								photoObject.downloader(mContext, new File(localPath))
										.transfer(null);
								ContentValues valuse = new ContentValues();
								valuse.put("local_path", localPath);
								valuse.put("image_md5", imageMD5);
								if (hasData) {
									contentResolver.update(
											BraceletInfo.FriendPhoto.CONTENT_ID_URI_BASE,
											valuse, where, selectionArgs);
								} else {
									valuse.put(
											"login_name",
											request.userName);
									contentResolver.insert(
											BraceletInfo.FriendPhoto.CONTENT_ID_URI_BASE,
											valuse);
								}
								request.image = Utility.decodePhoto(localPath);
								if (request.image != null) {
									mImageCache.put(request.userName, request.image);
								}
								mLoadStatus.add(request.userName);
							} catch (Exception e) {
								Log.e(TAG,"download imge fail:"+e);
							}
						} else {
							mLoadStatus.add(request.userName);
						}
					} else {
						// A user with no cloud photo object also counts as checked.
						mLoadStatus.add(request.userName);
					}
				}
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of memory loading image", e);
				
			} catch (Exception e) {
				Log.w(TAG, "Load image error", e);
			}

			// Sent after every outcome, including caught errors, so handleMessage can release the
			// task slot.
			mHandler.obtainMessage(MSG_LOADED_IMAGE, request).sendToTarget();
		}
	}

	/**
	 * Carries a user name and, once decoded, its Bitmap from load() through the worker thread to
	 * the handler. Equality depends on userName alone, with null and empty names treated as equal.
	 */
	static class Request {

		public Request(String name, ImageView view) {
			this.userName = name;
			this.imageView = view;
		}

		Bitmap image;
		boolean notifyChange;
		String localPath;
		String userName;
		ImageView imageView;

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (o == null) {
				return false;
			}

			if (getClass() != o.getClass()) {
				return false;
			}

			Request request = (Request) o;
			if (TextUtils.isEmpty(userName)) {
				if (!TextUtils.isEmpty(request.userName)) {
					return false;
				}
			} else if (!userName.equals(request.userName)) {
				return false;
			}

			return true;
		}
	}

	private static String getFileDirect(Context context) {
		return Constants.APP_SDCARD_PATH;
	}

	/**
	 * The name is appended directly to the directory string, so user "user1" gives that string
	 * followed by ".user1.jpg".
	 */
	private static String generatePhotoPath(Context context, String userName) {
		String path = getFileDirect(context) + "." + userName + ".jpg";
		return path;
	}
	
	/**
	 * Reads memory only; returns null when the user is not cached.
	 */
	public Bitmap getPhoto(String userName) {
		return mImageCache.get(userName);
	}
	
	/**
	 * Counts against the same 8 MiB budget and may evict older photos.
	 */
	public void putPhoto(String userName, Bitmap photo) {
		mImageCache.put(userName, photo);
	}
}
