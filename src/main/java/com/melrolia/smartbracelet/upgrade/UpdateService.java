/*
 * Runs one update check per service instance. The first start command fetches the latest version
 * record on a background task, validates it, compares it with the installed version name and opens
 * a dialog activity with the result code. Later start commands carry the user's button choice:
 * stop the service, open the download link in a viewer, or download the APK to external storage
 * with progress notifications and then an install notification. Fields clientVersion and ret link
 * these phases. Each shown path ends in stopSelf, and onDestroy then cancels tasks and schedules
 * the next check.
 */
package com.melrolia.smartbracelet.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.smartbracelet.activity.UpdateDialogActivity;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Application version upgrade service
 */
public class UpdateService extends Service {
	/**
	 * Log tag also used by AppClient.
	 */
	public static final String TAG = "SoftwareUpdate";
	public static final boolean DEBUG = true;

	/**
	 * All notifications share this id, so each one replaces the previous one.
	 */
	private static final int NOTIFICATION_REF = 1001;

	public static final String ACTION_KILL_PROCESS = "com.melrolia.smartbracelet.killprocess";
	/**
	 * Start-command extra holding CODE_CANCEL, CODE_UPDATE or -1; a missing extra reads as 0 and
	 * triggers no button action.
	 */
	public static final String KEY_BUTTON_ID = "BUTTON";
	public static final int CODE_CANCEL = 11;
	public static final int CODE_UPDATE = 22;
	public static final String KEY_IS_SHOW="isShow";

	/**
	 * Set by checkUpdate to whether the last check found a forced upgrade (ret 1).
	 */
	public static boolean isMustUpgrade = false;
	
	/**
	 * Set only after the fetched record passes validation; checkVersion and getUpdateAddress read
	 * it.
	 */
	private ClientVersion clientVersion;
	/**
	 * Makes only the first start command of an instance start a check and read KEY_IS_SHOW.
	 */
	private boolean isChecked;
	/**
	 * Result of checkVersion: 0 latest, 1 must update, 2 optional. It stays 0 until the check
	 * finishes, so button commands sent before then do nothing.
	 */
	private int ret;
	String mCurrentVersionName;

	public static boolean isMustUpgrade() {
		return isMustUpgrade;
	}
	
	private boolean isShowToast ;// true when check results should be shown as toasts
	/**
	 * Task references are non-null while running; they block duplicate starts and are cleared when
	 * a task finishes or is cancelled.
	 */
	private AsyncTask<Void, Void, ClientVersion> getClientVersionTask;
	private AsyncTask<Void, Integer, Boolean> downloadTask;
	UpdateReceiver mUpdateReceiver ;
	/**
	 * Broadcast when the user dismisses a notification; UpdateReceiver uses it to cancel a running
	 * download.
	 */
	public static final String DELETE_ACTION = "delete_download_action";
	/**
	 * Init the service, initialize the parameter and get the version name of
	 * current apk
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		isChecked = false;
		if (TextUtils.isEmpty(mCurrentVersionName)) {
			getApplicationVersion();
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DELETE_ACTION);
		mUpdateReceiver = new UpdateReceiver();
		// Unregistered in onDestroy.
		registerReceiver(mUpdateReceiver, intentFilter);
	}
	/**
     * Read the version name of the installed package
     */
    public void getApplicationVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the version name stays null.
            mCurrentVersionName = packageInfo.versionName;
            Log.d(TAG, "current version is:" + mCurrentVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Create a task to check the version, or act on the user's choice from
	 * the update dialog.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isChecked) {
			isShowToast = intent.getBooleanExtra(KEY_IS_SHOW, false);
			startCheck();
			isChecked = true;
		}
		// The first command, which starts the check, usually has no button id and reads 0 here.
		int btnId = intent.getIntExtra(KEY_BUTTON_ID, 0);
		Log.d(TAG, "btnId:" + btnId);

		// Cancel stops the service for a forced or an optional update alike; while ret is still 0
		// it is ignored.
		if (btnId == CODE_CANCEL) {
			if (ret == 1) {
				Log.d(TAG, "Choose cancel for must update, close app!");
				stopSelf();
			} else if (ret == 2) {
				Log.d(TAG, "Choose cancel for optional update, stop service!");
				stopSelf();
			}
		} else if (btnId == CODE_UPDATE) {
			// A forced update opens the download link in a viewer; an optional one downloads the
			// APK in-app.
			if (ret == 1) {
				Log.d(TAG, "Choose update for must update, start update!");
				mustForUpdate();
			} else if (ret == 2) {
				Log.d(TAG, "Choose update for optional update, start update!");
				canUpdate();
			}
		} else if (btnId == -1) {
			stopSelf();
		}

		// Not sticky: the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Get an app client object to communicate to the server
	 * 
	 * @return an app client object
	 */
	private AppClient getAppClient() {
		// A fresh client on each call, so no cookie carries over between requests.
		return new AppClient();
	}

	/**
	 * Check the version and the compatibility of server version
	 */
	public void startCheck() {
		if (getClientVersionTask == null) {
			getClientVersionTask = getClientVersionAsyncTask();
		}
	}

	/**
	 * Compare current version and remote version
	 * 
	 * @return 0: already latest, 1: must update, 2: optional
	 */
	public int checkVersion() {
		// Example: installed "1.2.0", remote "1.3.0". Compatible "1.2.5" gives 1, because the
		// installed version is below it. Compatible "1.1.0" leaves 2. A compatible value not in
		// x.y.z form also leaves 2.
		int ret = 2;
		if (compareVersion(mCurrentVersionName, clientVersion.getVersion()) >= 0) {
			ret = 0;
		} else if (isVersionStr(clientVersion.getCompatibleVersion())) {
			if (compareVersion(mCurrentVersionName, clientVersion.getCompatibleVersion()) < 0) {
				ret = 1;
			}
		}
		return ret;
	}

	/**
	 * Redirect to a web page which has downloading link
	 */
	public void downloadForMust() {
		Log.d(TAG, "downloadForMust:" + getUpdateAddress());
		Uri uri = Uri.parse(getUpdateAddress());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// A new-task flag is needed to start an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Get the complete address of download url
	 * 
	 * @return download address
	 */
	private String getUpdateAddress() {
		// A relative fileUrl is resolved against the update server's base address.
		return getAppClient().getHostAbsoluteUrl(clientVersion.getDownloadAddress());
	}

	/**
	 * Get the file object of update file
	 * 
	 * @return file object
	 */
	private File getUpdateFile() {
		// A fixed directory under external storage, created on demand; each download reuses the
		// same file name, replacing the earlier file.
		File updateFileDir = new File(Environment.getExternalStorageDirectory(), "WME/update");
		if (!updateFileDir.exists()) {
			updateFileDir.mkdirs();
		}
		File updateFile = new File(updateFileDir, "WME.apk");
		return updateFile;
	}

	/**
	 * Show status notification
	 * 
	 * @param title
	 * @param text
	 * @param intent
	 * @param isComplete
	 */
	private void showNotification(String title, String text, PendingIntent intent, boolean isComplete) {
		// title becomes the content text and text the content info, for example "45%". The delete
		// intent lets a dismissal cancel the download. Completed notifications add sound and clear
		// themselves when tapped.
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		PendingIntent deleteIntent = getDeleteIntent();
		Bitmap topBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.health_ic_home);
		builder.setSmallIcon(R.drawable.notification_small_icon).setTicker(getString(R.string.client_update_str) + getResources().getString(R.string.app_name)).
				setWhen(System.currentTimeMillis()).setContentTitle(getResources().getString(R.string.app_name)).setContentText(title).setContentInfo(text)
				.setLargeIcon(topBitmap).setContentIntent(intent).setDeleteIntent(deleteIntent);

		if (isComplete) {
			builder.setDefaults(Notification.DEFAULT_SOUND).setOngoing(false).setAutoCancel(true);
		}

		manager.notify(NOTIFICATION_REF, builder.build());
	}

	/**
	 * Get to download apk from server (create an new thread to download)
	 */
	public void download() {
		File updateFile = getUpdateFile();
		if (updateFile.exists()) {
			updateFile.delete();
		}
		// Starts from an empty file each time; if it cannot be created, the browser route runs
		// instead and no task starts.
		try {
			updateFile.createNewFile();
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.update_fail_retry_str), Toast.LENGTH_SHORT).show();
			mustForUpdate(); // redirect to download link
			stopSelf();
			return;
		}
		if (DEBUG) {
			Log.d(TAG, "download:" + getUpdateAddress());
			Log.d(TAG, "File:" + updateFile.getAbsolutePath());
		}
		if (downloadTask == null) {
			downloadTask = downloadFileAsync(updateFile);
		}
	}

	/**
	 * Download file for server (download in an async task)
	 * 
	 * @param file
	 *            which used to save for update
	 * @return an async task to do the job
	 */
	private AsyncTask<Void, Integer, Boolean> downloadFileAsync(final File file) {
		return new AsyncTask<Void, Integer, Boolean>() {
			// State shared between the background loop and the progress math.
			long fileSize = 0;
			long readSize = 0;
			int percent = 0;

			@Override
			protected void onPreExecute() {
				String title = getString(R.string.client_update_str);
				String text = " 0%";
				// Shows 0% before any network work starts.
				showNotification(title, text, null, false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				HttpURLConnection connection = null;
				InputStream istream = null;
				FileOutputStream ostream = null;
				Boolean ret = false;
				try {
					URL url = new URL(getUpdateAddress());
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestProperty("User-Agent", "PacificHttpClient");
					// Asks only for the remaining bytes when some have already been read.
					if (readSize > 0) {
						connection.setRequestProperty("RANGE", "bytes=" + readSize + "-");
					}

					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					// -1 when the server sends no length; the final readSize >= fileSize test then
					// passes for any amount read.
					fileSize = connection.getContentLength();
					Log.d(TAG, "fileSize = " + fileSize);
					// A 404 fails at once; other error statuses make getInputStream throw and end
					// in the catch as a failure.
					if (connection.getResponseCode() == 404) {
						return false;
					}

					istream = connection.getInputStream();
					// Opens without append, so the file is truncated.
					ostream = new FileOutputStream(file, false);
					byte[] buffer = new byte[1024 * 4];
					int len = 0;
					while ((len = istream.read(buffer)) > 0) {
						// Checked once per chunk; cancelling deletes the partial file.
						if (isCancelled()) {
							file.delete();
							break;
						}
						ostream.write(buffer, 0, len);
						readSize += len;
						Log.d(TAG, "readSize = " + readSize);

						// Example: readSize 2048 of fileSize 8192 gives 25. Publishing only when
						// the value changes keeps notifications to one per percent step.
						int percent2 = (int) ((readSize / Float.valueOf(fileSize)) * 100);
						if (percent2 != percent) {
							publishProgress(percent2);
							Log.d(TAG, "publishProgress = " + percent2);
							percent = percent2;
						}
					}
					// Success means at least fileSize bytes were read.
					ret = (readSize >= fileSize);
				} catch (Exception e) {
					ret = false;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
					try {
						if (istream != null)
							istream.close();
						if (ostream != null)
							ostream.close();
					} catch (Exception e) {
					}
				}
				return ret;
			}

			protected void onProgressUpdate(Integer... progress) {
				String title = getString(R.string.client_update_str);
				String text = "" + progress[0] + "%";
				showNotification(title, text, null, false);
			}

			@Override
			protected void onPostExecute(Boolean ret) {
				// Cleared first so a later download() call can start a new task.
				downloadTask = null;
				if (ret) {
					Uri fromFile = Uri.fromFile(file);
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(fromFile, "application/vnd.android.package-archive");
					// Tapping the completion notification opens the saved file as an APK for
					// installation.
					PendingIntent pendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0);
					String title = getString(R.string.client_download_finish_str);
					String text = "";
					showNotification(title, text, pendingIntent, true);
				} else {
					String title = getString(R.string.client_download_failure_str);
					String text = "";
					showNotification(title, text, null, true);
				}

				// Stops on success and failure alike; onDestroy then schedules the next check.
				stopSelf();
			}
		}.execute();
	}

	/**
	 * Get the new client version information from remote server (http post)
	 * 
	 * @return the started task
	 */
	private AsyncTask<Void, Void, ClientVersion> getClientVersionAsyncTask() {
		return new AsyncTask<Void, Void, ClientVersion>() {
			// Set on the background thread and read in onPostExecute on the main thread.
			Exception e;

			@Override
			protected ClientVersion doInBackground(Void... params) {
				ClientVersion client = null;
				try {
					Log.d(TAG, "getClientVersion:" + "TYPE_ANDROID_USER");
					// 0 is ClientVersion.TYPE_ANDROID_USER.
					client = getAppClient().getClientVersion(0);
				} catch (Exception exp) {
					this.e = exp;
				}
				return client;
			}

			@Override
			protected void onPostExecute(ClientVersion clientVersion) {
				getClientVersionTask = null;
				// A null record, an invalid version or an empty download address each stop the
				// service, with a toast only when isShowToast is set. Only a record passing all
				// three checks is stored and compared.
				if (e == null) {
					if (clientVersion == null) {
						UpdateService.this.stopSelf();
					} else if (!isVersionStr(clientVersion.getVersion())) {
						if (isShowToast) {
							Toast.makeText(UpdateService.this, getString(R.string.invalid_version_str),
									Toast.LENGTH_SHORT).show();
						}
						UpdateService.this.stopSelf();
					} else if (TextUtils.isEmpty(clientVersion.getDownloadAddress())) {
						if (isShowToast) {
							Toast.makeText(UpdateService.this, getString(R.string.empty_address_str), Toast.LENGTH_SHORT)
									.show();
						}
						UpdateService.this.stopSelf();
					} else {
						UpdateService.this.clientVersion = clientVersion;
						UpdateService.this.checkUpdate();
					}
				} else if(isShowToast){
					Toast.makeText(
							UpdateService.this,
							getString(R.string.client_version_str) + e.getMessage(),
							Toast.LENGTH_SHORT).show();
					UpdateService.this.stopSelf();
				}else{
					UpdateService.this.stopSelf();
				}
			}
		}.execute();
	}

	/**
	 * Check the format of version information
	 * 
	 * @param versionStr
	 *            is the version string of poster server
	 * @return true or false indicates right or wrong format
	 */
	private boolean isVersionStr(String versionStr) {
		// Accepts exactly three dot-separated digit groups, such as "1.10.3"; "1.2", "1.2.3-beta",
		// null and empty all fail.
		return TextUtils.isEmpty(versionStr) ? false : versionStr.matches("\\d+\\.\\d+\\.\\d+");
	}

	/**
	 * Compare the version 
	 * 
	 * @param localVersion
	 *            the version from local device
	 * @param remoteVersion
	 *            the version from server
	 * @return negative if local version is older, 0 if equal, positive if
	 *         local version is newer
	 */
	public static int compareVersion(String localVersion, String remoteVersion) {
		// Compares part by part as integers and returns the first nonzero difference, so "1.10.0"
		// against "1.9.0" gives 10 - 9 = 1. The loop runs over the local part count.
		String[] localParts = localVersion.split("\\.");
		String[] remoteParts = remoteVersion.split("\\.");
		int ret = 0;
		for (int i = 0; i < localParts.length; ++i) {
			ret = Integer.valueOf(localParts[i]) - Integer.valueOf(remoteParts[i]);
			if (ret != 0) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Check whether latest version is available to update.
	 */
	private void checkUpdate() {
		ret = checkVersion();
		isMustUpgrade = (ret == 1);
		Log.d(TAG, "checkUpdate:" + ret);
		// A result of 0 with toasts off falls to the last branch and stops quietly.
		if (ret == 0&&isShowToast) {
			// Already latest version, just prompt accordingly without any
			// user action.
			Toast.makeText(this, getString(R.string.already_newest_str, mCurrentVersionName), Toast.LENGTH_SHORT).show();
			stopSelf();
		} else if (ret == 1 || ret == 2) {
			showUpdateDialog();
		} else {
			stopSelf();
		}
	}

	/**
	 * Show a dialog to let user take action.
	 */
	private void showUpdateDialog() {
		// Passes the change log, the result code and the remote version to the dialog.
		Intent i = new Intent(UpdateService.this, UpdateDialogActivity.class)
				.putExtra("log", clientVersion.getChangeLog()).putExtra("ret", ret)
				.putExtra("version", clientVersion.getVersion()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Download the update in the background
	 */
	private void canUpdate() {
		download();
		Toast.makeText(this, getString(R.string.start_update_str), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Forced updates go through the viewer only, with no in-app download.
	 */
	private void mustForUpdate() {
		downloadForMust();
		Toast.makeText(this, getString(R.string.start_update_str), Toast.LENGTH_SHORT).show();
		stopSelf();
	}

	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		if (getClientVersionTask != null) {
			// Interrupts the background work. A cancelled AsyncTask runs onCancelled instead of
			// onPostExecute, so no final notification appears.
			getClientVersionTask.cancel(true);
			getClientVersionTask = null;
		}
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		if(mUpdateReceiver != null){
			unregisterReceiver(mUpdateReceiver);
		}

		// Runs on every destroy, whatever the check or download outcome.
		Utility.scheduleNextCheck(getApplicationContext());

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public PendingIntent getDeleteIntent(){
		Intent intent = new Intent();
		intent.setAction(DELETE_ACTION);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single broadcast intent for every
		// notification.
		return PendingIntent.getBroadcast(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private class UpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Acts only while a download is running; cancelling it and stopping the service leaves
			// the partial file to be deleted at the next chunk.
			if(DELETE_ACTION.equals(action)&&downloadTask!=null){
				downloadTask.cancel(true);
				downloadTask = null;
				stopSelf();
			}
		}
		
	}
}
