/*
 * Queues cloud upload jobs from start intents and runs them one pass at a time on a single
 * background thread. onStartCommand maps each action to a type code, adds it to mUploadList
 * without duplicates and calls startUpload. UploadThread logs in if needed, drains the list from
 * the front under the service lock, and reports back through mHandler. On the main thread the
 * handler clears the thread reference, then either starts another pass for types that arrived late
 * or schedules stopSelf one minute later. Profile uploads that fail are parked in the static
 * mPendingList and merged back in at the next start command.
 */
package com.melrolia.smartbracelet.kiicloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.smartbracelet.util.Utility;
import com.brivelor.cloud.storage.KiiUser;

import java.util.ArrayList;

public class KiiCloudUploadService extends Service {
    private static final String TAG = "WME@" + KiiCloudUploadService.class.getSimpleName();

    /**
     * Each action adds exactly one type code in onStartCommand, except ACTION_UPLOAD_ALL, which
     * adds the six concrete types.
     */
    public final static String ACTION_UPLOAD_ALL          = "com.melrolia.smartbracelet.kiicloud.upload.all";
    public final static String ACTION_UPLOAD_PROFILE      = "com.melrolia.smartbracelet.kiicloud.upload.profile";
    public final static String ACTION_UPLOAD_MEASURE      = "com.melrolia.smartbracelet.kiicloud.upload.measure";
    public final static String ACTION_UPLOAD_COACHING     = "com.melrolia.smartbracelet.kiicloud.upload.coaching";
    public final static String ACTION_UPLOAD_DAILYREPORT  = "com.melrolia.smartbracelet.kiicloud.upload.dailyreport";  
    public final static String ACTION_UPLOAD_FTMEASURE    = "com.melrolia.smartbracelet.kiicloud.upload.ft.measure";  
    public final static String ACTION_UPLOAD_WORKOUT      = "com.melrolia.smartbracelet.kiicloud.upload.workout";  

    /**
     * These are the values kept in mUploadList; the switch in UploadThread.run has no case for
     * NONE or ALL, so such an entry would be removed and skipped.
     */
    public static final int UPLOAD_TYPE_NONE        = 0;
    public static final int UPLOAD_TYPE_PROFILE     = 1;
    public static final int UPLOAD_TYPE_MEASURE     = 2;
    public static final int UPLOAD_TYPE_COACHING    = 3;
    public static final int UPLOAD_TYPE_DAILYREPORT = 4;
    public static final int UPLOAD_TYPE_FTMEASURE   = 5;
    public static final int UPLOAD_TYPE_WORKOUT     = 6;
    public static final int UPLOAD_TYPE_ALL         = 7;
        
    private static final int MSG_UPLOADDONE  = 101;
    private static final int MSG_STOPSELF    = 102;
    
    /**
     * Static, so it outlives a destroyed service instance; only failed profile uploads are added,
     * and onStartCommand moves its entries into mUploadList and then clears it.
     */
    private static ArrayList<Integer> mPendingList = new ArrayList<Integer>();    
    /**
     * FIFO queue of type codes guarded by the service monitor: onStartCommand is synchronized, and
     * the upload thread removes entries inside synchronized(KiiCloudUploadService.this). The
     * contains checks keep each type in it at most once.
     */
    private ArrayList<Integer> mUploadList = new ArrayList<Integer>();
    private Context mContext = null;
    /**
     * Non-null while a pass is running; startUpload starts a thread only when this is null, and
     * uploadDone resets it on the main thread.
     */
    private UploadThread mUploadThread = null;
        
    private class UploadThread extends Thread {
        public UploadThread() {
            super("KiiCloudUploadService");            
            Log.i(TAG, "UploadThread create");
        }
        
        public void run() {
            Log.i(TAG, "UploadThread run");
            KiiUser kiiUser = KiiCloudUtils.getKiiUser();
            if(kiiUser == null) {
                Log.e(TAG, "kiiUser is null");
                // One login attempt, then the user is read again; if login fails the second read
                // is still null and the pass is abandoned below.
                KiiCloudUtils.autoLogin(getApplicationContext());
                kiiUser = KiiCloudUtils.getKiiUser();
            }
            boolean isupload = true;
            if (kiiUser == null) {
                Log.e(TAG, "KiiCloud update failed!");
                if (mHandler != null) {
                    // Sent with arg1 0, so the handler never restarts here and only schedules the
                    // stop; queued types stay in mUploadList until a later start command begins a
                    // new pass.
                    mHandler.sendEmptyMessage(MSG_UPLOADDONE);
                }
                isupload = false;
            } 
            if (isupload) {
                // Daily report and workout uploads are keyed by this lower-cased name; if it is
                // empty the pass ends before anything is removed from the queue.
                String username = Utility.getUserName(mContext);
    			if(TextUtils.isEmpty(username)){
    				mHandler.sendEmptyMessage(MSG_UPLOADDONE);
    				return;
    			}
    			username = username.toLowerCase();
                while (true) {
                    int type;
                    // Checking for empty and removing the head under one lock keeps this atomic
                    // against onStartCommand appending at the same time.
                    synchronized (KiiCloudUploadService.this) {
                        if (mUploadList.size() == 0) {
                            break;
                        }
                        type = mUploadList.remove(0).intValue();
                    }
                    Log.i(TAG, "UploadThread type:"+ type);

                    boolean status = true;
                    // MEASURE and COACHING share one call, so an ALL request runs
                    // uploadDataToKiiCloud twice. Only the profile upload's result is checked; the
                    // other return values are not used.
                    switch (type) {
                    case UPLOAD_TYPE_PROFILE:                     
                        status = KiiCloudUtils.uploadUserProfileToKiiCloud(mContext, kiiUser);
                        // retry a failed profile upload on the next start
                        if (!status && !mPendingList.contains(UPLOAD_TYPE_PROFILE)) {
                            mPendingList.add(UPLOAD_TYPE_PROFILE);
                        }
                        break;
                    case UPLOAD_TYPE_MEASURE:
                    case UPLOAD_TYPE_COACHING:
                        KiiCloudUtils.uploadDataToKiiCloud(mContext, kiiUser);
                        break;
                    case UPLOAD_TYPE_DAILYREPORT:
                        KiiCloudUtils.uploadDailySummaryToKiiCloud(mContext,username);
                        break;
                    case UPLOAD_TYPE_FTMEASURE:
                        KiiCloudUtils.uploadFTDataToKiiCloud(mContext, kiiUser);
                        break;
                    case UPLOAD_TYPE_WORKOUT:
                        KiiCloudUtils.uploadWorkoutToKiiCloud(mContext,username);
                        break;
                    }
                }
                
                Log.i(TAG, "UploadThread done");
                // Hands control back to the main thread, which clears mUploadThread and either
                // starts a new pass for types queued late or schedules the stop.
                mHandler.obtainMessage(MSG_UPLOADDONE, 1, 0).sendToTarget();
            }
        }
    }
    
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {                       
            case MSG_UPLOADDONE:
                uploadDone();
                // arg1 is 1 only for a pass that drained the queue. For example, if a measure
                // intent is queued after the thread's last empty check, the size is 1 here and a
                // new pass starts at once instead of the stop timer.
                if (msg.arg1 == 1 && mUploadList.size() > 0) {
                    startUpload();
                    break;
                }
                // 60,000 ms of idle time before stopping; startUpload removes this message if new
                // work starts in the meantime.
                mHandler.sendEmptyMessageDelayed(MSG_STOPSELF,1*60*1000);
                break;
            case MSG_STOPSELF:
                stopSelf();
                break;                                
            }
        }
    };
    
    @Override  
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        mContext = this;
        super.onCreate();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand intent:"+ intent);
        // A null intent, as the system delivers when restarting a sticky service, queues nothing
        // and asks not to be restarted again.
        if (intent == null) {
            return START_NOT_STICKY;
        }
                
        // Pending retries are queued ahead of this intent's own type, skipping any type already
        // present.
        if (mPendingList.size() > 0) {
            for (int i = 0; i < mPendingList.size(); i++) {
                if (!mUploadList.contains(mPendingList.get(i))) {
                    mUploadList.add(mPendingList.get(i));
                }
            }
            mPendingList.clear();            
        }

        if (ACTION_UPLOAD_PROFILE.equals(intent.getAction())) {
            if (!mUploadList.contains(UPLOAD_TYPE_PROFILE)) {
                mUploadList.add(UPLOAD_TYPE_PROFILE);
            }
        } else if (ACTION_UPLOAD_MEASURE.equals(intent.getAction())) {          
            if (!mUploadList.contains(UPLOAD_TYPE_MEASURE)) {
                mUploadList.add(UPLOAD_TYPE_MEASURE);
            }
        } else if (ACTION_UPLOAD_COACHING.equals(intent.getAction())) {          
            if (!mUploadList.contains(UPLOAD_TYPE_COACHING)) {
                mUploadList.add(UPLOAD_TYPE_COACHING);
            }
        } else if (ACTION_UPLOAD_DAILYREPORT.equals(intent.getAction())) {
            if (!mUploadList.contains(UPLOAD_TYPE_DAILYREPORT)) {
                mUploadList.add(UPLOAD_TYPE_DAILYREPORT);
            }
        } else if (ACTION_UPLOAD_FTMEASURE.equals(intent.getAction())) {
            if (!mUploadList.contains(UPLOAD_TYPE_FTMEASURE)) {
                mUploadList.add(UPLOAD_TYPE_FTMEASURE);
            }
        } else if (ACTION_UPLOAD_WORKOUT.equals(intent.getAction())) {
            if (!mUploadList.contains(UPLOAD_TYPE_WORKOUT)) {
                mUploadList.add(UPLOAD_TYPE_WORKOUT);
            }
        } else if (ACTION_UPLOAD_ALL.equals(intent.getAction())) {
            // Queue order for ALL is FT measure, measure, coaching, workout, daily report, then
            // profile, minus any type already waiting.
            if (!mUploadList.contains(UPLOAD_TYPE_FTMEASURE)) {
                mUploadList.add(UPLOAD_TYPE_FTMEASURE);
            }
            if (!mUploadList.contains(UPLOAD_TYPE_MEASURE)) {
                mUploadList.add(UPLOAD_TYPE_MEASURE);
            }
            if (!mUploadList.contains(UPLOAD_TYPE_COACHING)) {
                mUploadList.add(UPLOAD_TYPE_COACHING);
            }
            if (!mUploadList.contains(UPLOAD_TYPE_WORKOUT)) {
                mUploadList.add(UPLOAD_TYPE_WORKOUT);
            }
            if (!mUploadList.contains(UPLOAD_TYPE_DAILYREPORT)) {
                mUploadList.add(UPLOAD_TYPE_DAILYREPORT);
            }
            if (!mUploadList.contains(UPLOAD_TYPE_PROFILE)) {
                mUploadList.add(UPLOAD_TYPE_PROFILE);
            }        
        }
        
        for (int i = 0; i < mUploadList.size(); i++) {
            Log.i(TAG, "mUploadList i:" + i + " type:" + mUploadList.get(i));
        }
                    
        // If a pass is already running, startUpload does nothing and the running thread picks up
        // the new entries from the shared list.
        if (mUploadList.size() > 0) {
            startUpload();
        }
            
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        mContext = null;
        super.onDestroy();
    }

    private void startUpload() {
        // Guarantees at most one upload thread, and cancels any stop scheduled after the previous
        // pass.
        if (mUploadThread == null) {
            mHandler.removeMessages(MSG_STOPSELF);
            mUploadThread = new UploadThread();
            mUploadThread.start();
        }        
    }
    
    private void uploadDone() {
        // Called only from handleMessage, so the reference is cleared on the main thread before
        // the handler decides whether to restart.
        mUploadThread = null;
    }
}
