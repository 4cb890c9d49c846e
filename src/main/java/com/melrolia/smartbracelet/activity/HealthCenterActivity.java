/*
 * Shows a list of health-center vendors, first from the local content provider and then refreshed
 * from a remote API at startup and on each pull-down. A refresh runs on a single-thread pool: it
 * fetches the accounts linked to the login name, stores a derived agreement string in shared
 * preferences, loads the vendor list, upserts one provider row per vendor through HospitalInfo,
 * and queues an icon and a logo download per vendor on a second pool. Background threads hand
 * results to the main thread through mHandler or runOnUiThread, which replace the list, set share
 * labels or write image paths. Download threads share mUpdateImageOps under mUpdateListLock, and
 * the handler applies it as one batch 500 ms after the last download finishes. Returning RESULT_OK
 * from the detail screen re-checks the labels and fetches the linked accounts again behind a wait
 * dialog.
 */
package com.melrolia.smartbracelet.activity;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.smartbracelet.entity.HealthCenterInfo;
import com.melrolia.smartbracelet.entity.HealthCenterListViewAdapter;
import com.melrolia.smartbracelet.entity.UserProfile;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.pulltorefresh.PtrClassicFrameLayout;
import com.melrolia.smartbracelet.pulltorefresh.PtrDefaultHandler;
import com.melrolia.smartbracelet.pulltorefresh.PtrFrameLayout;
import com.melrolia.smartbracelet.pulltorefresh.PtrHandler;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mLeft and the base onClick come from CustomActionBarActivity; this class adds the list, the
 * refresh pools and the handler.
 */
public class HealthCenterActivity extends CustomActionBarActivity {
    /**
     * Setting (system property) that points the health-center API at another server, e.g. a
     * stand-in here: "http://host:port" takes the place of the scheme and host of each API URL.
     */
    public static final String SERVER_SETTING = "wme.healthcenter.server";
    private String TAG = "HealthCenterActivity";
    public TextView mTitle;
    /**
     * The list the adapter shows. On HANDLE_UPDATE_INFOS it is replaced wholesale, and it is read
     * and changed only on the main thread.
     */
    private List<HealthCenterInfo> healthCenterInfos;
    private ListView listView;
    private HealthCenterListViewAdapter mAdapter;
    private Context mContext;
    /**
     * Copy of the stored agreement string, read in onCreate and getHealthCenterInfo; the handler
     * cases read the preference again rather than this field.
     */
    private String healthCenterAgreement;
    /**
     * Wait dialog used only around the account fetch that onActivityResult starts; it is built
     * once in onCreate.
     */
    private ProgressDialog mLoaderPrgDialog = null;
    private ProgressBar mProgressBar;
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Refresh pool; with MAX_THREAD at 1, refreshes run one after another in the order they were
     * queued.
     */
    private ExecutorService mPoolThread;
    private final int MAX_THREAD = 1;

    /**
     * Codes for mHandler.what. INFOS carries the new list in obj, AGREEMENT carries the account
     * map in obj and a dismiss flag in arg1, and the other two carry no payload.
     */
    private final static int HANDLE_UPDATE_INFOS = 0;
    private final static int HANDLE_UPDATE_INFOS_IN_ACTIVITY_RESULT = 1;
    private final static int HANDLE_UPDATE_INFOS_AGREEMENT = 2;
    private final static int HANDLE_UPDATE_IMAGES = 3;

    /**
     * Each vendor queues two downloads, an icon and a logo, so with 10 vendors 20 tasks can run at
     * once.
     */
    private final static int MAX_DOWNLOAD_IMAGE_THREAD = 20;
    private ExecutorService mDownloadImageThread;
    /**
     * Guards mUpdateImageOps, which up to 20 download threads append to while the main-thread
     * handler applies and clears it.
     */
    private Lock mUpdateListLock = new ReentrantLock();
    /**
     * Pending provider updates that set icon or logo paths, written in one applyBatch by
     * HANDLE_UPDATE_IMAGES.
     */
    private ArrayList<ContentProviderOperation> mUpdateImageOps;
    /**
     * Created during construction on the main thread, so the handler is bound to the main looper
     * and every case below runs on the UI thread, whichever thread sent the message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case HANDLE_UPDATE_INFOS:
                    // The old list is emptied before the reference moves to the new list from the
                    // refresh, and the adapter is then pointed at the new list with setData.
                    healthCenterInfos.clear();
                    healthCenterInfos = (List<HealthCenterInfo>) msg.obj;
                    mAdapter.setData(healthCenterInfos);
                    mAdapter.notifyDataSetChanged();
                    dismissLoaderWaitDlg();
                    break;
                // Re-checks share labels against the stored agreement string after the detail
                // screen returns, without any network call.
                case HANDLE_UPDATE_INFOS_IN_ACTIVITY_RESULT:
                    String agreement = Utility.getSharedPreferenceValue(HealthCenterActivity.this,
                        "HEALTH_CENTER_AGREEMENT", "");
                    for (int i = 0; i < healthCenterInfos.size(); i++) {
                        String isshare = healthCenterInfos.get(i).getInShare();
                        String agree = healthCenterInfos.get(i).getAgreement();
                        String id = String.valueOf(healthCenterInfos.get(i).getmId());
                        // An empty stored string clears every row. Otherwise a row is cleared only
                        // when its own agreement is non-empty and is not a substring of the stored
                        // string. Rows with an empty agreement stay empty.
                        if (TextUtils.isEmpty(agreement)) {
                            isshare = "";
                            agree = "";
                        } else if (!TextUtils.isEmpty(agree) && !agreement.contains(agree)){
                            isshare = "";
                            agree = "";
                        }
                        healthCenterInfos.get(i).setInShare(isshare);
                        healthCenterInfos.get(i).setAgreement(agree);
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case HANDLE_UPDATE_INFOS_AGREEMENT:
                    HashMap<String, String> agreements = (HashMap<String, String>) msg.obj;
                    // arg1 is 1 only when getRegisteredAccounts was called with cancelable true,
                    // from onActivityResult, and only then does this case close the wait dialog.
                    boolean cancelable = (msg.arg1 == 1);
                    for (int i = 0; i < healthCenterInfos.size(); i++) {
                        String isshare = "";
                        String agree = "";
                        String acc = "";
                        HealthCenterInfo healthcenterinfo = healthCenterInfos.get(i);
                        if (healthcenterinfo != null) {
                            String id = String.valueOf(healthcenterinfo.getmId());
                            // A vendor id found in the map becomes the row's agreement and gets
                            // the share label and linked account. Every other row is reset to
                            // empty strings, so a newly empty map clears all labels.
                            if (agreements != null && agreements.containsKey(id)) {
                                agree = id;
                                acc = agreements.get(id);
                                isshare = getResources().getString(R.string.Health_Center_inShare);
                            }
                            healthcenterinfo.setInShare(isshare);
                            healthcenterinfo.setAgreement(agree);
                            healthcenterinfo.setmUsername(acc);
                            HospitalInfo hi = new HospitalInfo();
                            // Writes the new agreement to the provider on the main thread. An
                            // empty username is not written, so an unlinked row keeps whatever
                            // username it had stored.
                            hi.updateHospitalInfo2DB(id, agree, acc);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    if (cancelable) {
                        dismissLoaderWaitDlg();
                    }
                    break;
                case HANDLE_UPDATE_IMAGES:
                    // Holding the lock while the batch is applied and the list cleared keeps
                    // download threads from adding operations that the clear would then drop
                    // unapplied.
                    mUpdateListLock.lock();
                    try {
                        getContentResolver().applyBatch(
                                "com.jallania.WMe2.provider",
                                mUpdateImageOps);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    // The list is cleared even when applyBatch fails, so the failed updates are
                    // not retried.
                    mUpdateImageOps.clear();
                    mUpdateListLock.unlock();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_center_activity_layout);
        mContext = this;
        initLoaderWaitDlg();
        // Must exist before the first refresh can queue image updates. updateHospitalInfo also
        // creates it when it is null.
        mUpdateImageOps = new ArrayList<ContentProviderOperation>();

        mProgressBar = (ProgressBar)findViewById(R.id.health_center_prompt_loading_progress);
        mPtrFrame = (PtrClassicFrameLayout) this.findViewById(R.id.rotate_header_health_center_list_view_frame);

        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Each pull shows the spinner and queues another refresh on the same pool. The
                // finally block of updateHospitalInfo hides the spinner and ends the pull
                // animation.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                checkAndUpdateDatabase();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // The refresh starts before healthCenterInfos and mAdapter are set below. Its results
        // arrive as handler messages or UI runnables, which run on the main thread only after
        // onCreate returns, so both fields exist by then.
        checkAndUpdateDatabase();
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mTitle = (TextView) findViewById(R.id.middle);
        // The dimension resource is in pixels, and setTextSize(float) takes scaled units, so the
        // value is divided by density. For example, 48 px at density 3.0 gives 16.
        float scale = getResources().getDisplayMetrics().density;
        float demin = getResources().getDimensionPixelSize(R.dimen.healthcenter_title_size);
        mTitle.setText(getString(R.string.health_center_title));
        mTitle.setTextSize(demin / scale);
        mLeft.setImageResource(R.drawable.ic_menu_back);

        listView = (ListView) findViewById(R.id.health_center_listview);
        // Shows the rows cached in the provider at once, so the list is filled before the network
        // refresh finishes.
        healthCenterInfos = getHealthCenterInfo();
        mAdapter = new HealthCenterListViewAdapter(mContext, healthCenterInfos);
        listView.setAdapter(mAdapter);

        healthCenterAgreement = Utility.getSharedPreferenceValue(this, "HEALTH_CENTER_AGREEMENT", "");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(HealthCenterActivity.this, HealthCenterDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("health_center_info", (HealthCenterInfo) mAdapter.getItem(position));
                i.putExtras(bundle);
                // Request code 1 is the only code onActivityResult handles.
                startActivityForResult(i, 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running tasks. updateHospitalInfo checks isDestroyed at several
        // points, so a refresh in progress stops at its next check.
        if (mPoolThread != null && !mPoolThread.isShutdown()) {
            mPoolThread.shutdownNow();
            mPoolThread = null;
        }
        if (mDownloadImageThread != null && !mDownloadImageThread.isShutdown()) {
            mDownloadImageThread.shutdownNow();
            mDownloadImageThread = null;
        }
    }

    /**
     * Runs on the refresh pool thread, never on the UI thread, because it makes blocking HTTP
     * calls and provider writes. A result is posted as HANDLE_UPDATE_INFOS only if every vendor
     * entry is parsed and stored. A failure or non-200 response leaves the shown list as it was.
     */
    private void updateHospitalInfo() {
        HttpClient httpclient = null;
        try {
            // This call runs first, and on success it posts HANDLE_UPDATE_INFOS_AGREEMENT and
            // refreshes the stored agreement string. The map it returns decides which vendors
            // below are marked shared.
            HashMap<String, String> agreements = getRegisteredAccounts(getLoginName(), false);
            String auth_token = KiiCloudUtils.queryBearerToken();
            // apiUrl lets the SERVER_SETTING property redirect this request.
            HttpGet httpget = new HttpGet(apiUrl("https://api.wristband.example/api/v1/health-center/vendors"));
            httpclient = new DefaultHttpClient();
            httpget.addHeader("Authorization", "Bearer " + auth_token);
            // Skips the network call if the activity was destroyed while the account fetch ran.
            // The check is repeated before parsing and before each download is queued.
            if (isDestroyed()) {
                return;
            }
            HttpResponse response = httpclient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            Log.d(TAG,"updateHospitalInfo code=" + code);
            // A non-200 status returns early, and the finally block still stops the refresh
            // indicators.
            if (code != 200) {
                return;
            }
            // Drops image updates queued by an earlier refresh that the handler has not applied
            // yet, so the new downloads start from an empty batch.
            if (mUpdateImageOps != null) {
                mUpdateListLock.lock();
                try {
                    mUpdateImageOps.clear();
                } finally {
                    mUpdateListLock.unlock();
                }
            } else {
                mUpdateImageOps = new ArrayList<ContentProviderOperation>();
            }
            if (isDestroyed()) {
                return;
            }
            String rev = EntityUtils.toString(response.getEntity(), "utf-8");
            JSONArray jasonarray = new JSONArray(rev);
            List<HealthCenterInfo> healthcenterinfos = new ArrayList<HealthCenterInfo>();
            ArrayList<String> vendorids = new ArrayList<String>();
            int size = jasonarray.length();
            Log.d(TAG,"updateHospitalInfo size=" + size);
            for (int i = 0; i < size; i++) {
                JSONObject jsonobj = (JSONObject) jasonarray.opt(i);
                // vendorId is required. If it is missing, the JSONException reaches the outer
                // catch and this refresh posts no list.
                String vendorid = jsonobj.getString("vendorId");
                String address = "";
                String introduction = "";
                String url = "";
                String logoPath = "";
                String iconPath = "";
                String logo = "";
                String icon = "";
                String name = "";
                int priority = 0;
                String contract = "";
                // Each remaining field is optional and read in its own try, so a missing key
                // leaves "" or 0 for priority and parsing goes on.
                try {
                    address = jsonobj.getString("address");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    url = jsonobj.getString("url");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    introduction = jsonobj.getString("introduction");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    logo = jsonobj.getString("logo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    icon = jsonobj.getString("icon");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    priority = jsonobj.getInt("priority");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    name = jsonobj.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    contract = jsonobj.getString("contract");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String agreement = "";
                    String username = "";
                    String password = "";
                    String isshare = "";
                    // Same rule as HANDLE_UPDATE_INFOS_AGREEMENT: a vendor found in the
                    // linked-account map is marked shared and gets its account name.
                    if (agreements != null && agreements.containsKey(vendorid)) {
                        agreement = vendorid;
                        username = agreements.get(vendorid);
                        isshare = getResources().getString(R.string.Health_Center_inShare);
                    }
                    // These paths match the file that loadFileFromUrl writes for name + "_logo"
                    // and name + "_icon", so the row points at the cached image before the
                    // download has finished.
                    logoPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + File.separator

                        + ".com.jallania.WMe2" + File.separator + name + "_logo"
                        + ".png";
                    iconPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + File.separator

                        + ".com.jallania.WMe2" + File.separator + name + "_icon"
                        + ".png";

                    HealthCenterInfo healthcenterinfo = new HealthCenterInfo(vendorid, agreement,
                        name, username, password, address, url,
                        introduction, logoPath, iconPath, contract, priority, isshare,
                        getResources().getString(R.string.health_center_about) + " "
                            + name);
                    healthcenterinfos.add(healthcenterinfo);

                    HospitalInfo hospitalinfo = new HospitalInfo();
                    // Upserts the vendor row keyed by vendorId. The logo and icon arguments are
                    // not part of what it writes.
                    hospitalinfo.setHospitalInfo2DB(vendorid, agreement, name, username, password,
                            address, url, introduction, logo, icon ,contract);
                    if (isDestroyed()) {
                        return;
                    }
                    // The download pool is created on first use and again after onDestroy shut it
                    // down.
                    if (mDownloadImageThread == null || mDownloadImageThread.isShutdown()) {
                        mDownloadImageThread = Executors.newFixedThreadPool(MAX_DOWNLOAD_IMAGE_THREAD);
                    }
                    mDownloadImageThread.execute(new LoadIconThread(name + "_icon", icon, vendorid));
                    mDownloadImageThread.execute(new LoadLogoThread(name + "_logo", logo, vendorid));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "e :" + e.toString());
                    // Any error while building or storing one vendor ends the whole refresh, and
                    // no list is posted, even for vendors that were already stored.
                    return;
                }
            }
            // The list is posted in the order the server returned it, and the priority field is
            // not used to sort it here.
            Message msg = new Message();
            msg.obj = healthcenterinfos;
            msg.what = HANDLE_UPDATE_INFOS;
            if (mHandler != null) {
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "e :" + e.toString());
        } finally{
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
            // Runs on every exit path, including the early returns, so the pull-to-refresh header
            // and the spinner are always reset on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    if (mPtrFrame != null) {
                        mPtrFrame.refreshComplete();
                    }
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

    }

    static String apiUrl(String url) {
        String server = System.getProperty(SERVER_SETTING);
        return server == null ? url : url.replaceFirst("^https://[^/]+", server);
    }

    public String getLoginName() {
        // Reads the login name from the locally stored user profile; it keys the linked-accounts
        // request.
        UserProfile userprofile = Utility.getUserProfile(this);
        String loginname = userprofile.getLoginName();
        Log.d(TAG, "getLoginName loginName: " + loginname);
        return loginname;
    }

    /**
     * Fetches the vendor accounts linked to the login name. On 200 it rebuilds the stored
     * agreement string from the vendor ids. On any other status or error the preference is left as
     * it was and nothing is posted; a wait dialog shown for the call is dismissed.
     */
    private HashMap<String, String> getRegisteredAccounts(String loginname, boolean cancelable) {
        String acc = "";
        String vendorId = "";
        // The set feeds the agreement string and the map returns vendorId to account. A duplicate
        // vendorId keeps one set entry and the last account seen.
        HashSet<String> mIdsSet = new HashSet<String>();
        HashMap<String, String> accounts = new HashMap<String, String>();
        // Set only after a 200 response has been parsed and stored, and it decides whether the
        // handler is notified.
        boolean fetched = false;
        HttpClient httpclient = null;
        Log.d(TAG, "getRegisteredAccounts loginName=" + loginname);
        try {
            String auth_token = KiiCloudUtils.queryBearerToken();
            // The login name is URI-encoded, so characters such as '/' or spaces cannot change the
            // request path.
            HttpGet httpget = new HttpGet(apiUrl("https://api.wristband.example/api/v1/health-center/linked-users/"
                    + Uri.encode(loginname) + "/accounts"));
            httpclient = new DefaultHttpClient();
            httpget.addHeader("Authorization", "Bearer " + auth_token);
            HttpResponse response = httpclient.execute(httpget);
            int code = response.getStatusLine().getStatusCode();
            Log.d(TAG,"getRegisteredAccounts code=" + code);
            if (code == 200) {
                String rev = EntityUtils.toString(response.getEntity(), "utf-8");
                Log.d(TAG,"getRegisteredAccounts rev=" + rev);
                JSONArray jasonarray = new JSONArray(rev);
                int size = jasonarray.length();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonobj = (JSONObject) jasonarray.opt(i);
                        vendorId = jsonobj.getString("vendorId");
                        acc = jsonobj.getString("account");
                        // Entries with an empty account or vendorId are skipped and count as not
                        // linked.
                        if (TextUtils.isEmpty(acc) || TextUtils.isEmpty(vendorId)) {
                            continue;
                        }
                        mIdsSet.add(vendorId);
                        accounts.put(vendorId, acc);
                    }
                    // Logs only the last entry read, which may be one that was skipped.
                    Log.d(TAG,"getRegisteredAccounts vendorId=" + vendorId + ",account=" + acc);
                }
                // An empty array on a 200 response still stores an agreement string built from an
                // empty set, and the posted empty map then clears every share label.
                String agreement =  Utility.getHealthCenterAgreementString(mIdsSet);
                Utility.setSharedPreferenceValue(this, "HEALTH_CENTER_AGREEMENT", agreement);
                KiiCloudUtils.onHealthCenterInfoChanged(this);
                Log.i(TAG,"getRegisteredAccounts agreements " + agreement);
                fetched = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        // On failure the map is returned as far as it was filled before the error, and
        // updateHospitalInfo still uses it to mark vendors as shared.
        if (!fetched) {
            if (cancelable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoaderWaitDlg();
                    }
                });
            }
            return accounts;
        }
        Message msg = new Message();
        // Carries the cancelable flag through to the handler, which dismisses the dialog only when
        // it is 1.
        msg.arg1 = cancelable ? 1 : 0;
        msg.obj = accounts;
        msg.what = HANDLE_UPDATE_INFOS_AGREEMENT;
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
        return accounts;
    }

    /**
     * Downloads url into the cache folder as fileName + ".png" and returns that file, or null on a
     * non-200 status, a bad URL or an I/O error. An existing file with the same name is
     * overwritten.
     */
    private File loadFileFromUrl(String fileName, String url){
        File file = new File(Environment .getExternalStorageDirectory().getAbsolutePath()
            + File.separator + ".com.jallania.WMe2");
        // mkdir creates only this one folder level, directly under the external storage root.
        if (!file.exists()) {
            file.mkdir();
        }

        File cachefile = new File(Environment .getExternalStorageDirectory().getAbsolutePath()
            + File.separator + ".com.jallania.WMe2", fileName + ".png");
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // The canonical path must lie inside the cache folder. A name that resolves elsewhere,
            // such as one containing "../", returns null before any request is made.
            if (!cachefile.getCanonicalPath().startsWith(
                    file.getCanonicalPath() + File.separator)) {
                return null;
            }
            URL mURL = new URL(url);
            conn = (HttpURLConnection) mURL.openConnection();
            // Only the connect phase is limited, to 5 seconds.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();
                // The whole body is buffered in memory before the file is opened, so a failed read
                // never leaves a partly written file.
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                is.close();
                fos = new FileOutputStream(cachefile);
                outStream.writeTo(fos);
                outStream.flush();
                outStream.close();
                fos.flush();
                fos.close();
                return cachefile;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached for any status other than 200 and after a caught exception.
        return null;
    }

    private void initLoaderWaitDlg() {
        mLoaderPrgDialog = new ProgressDialog(this);
        mLoaderPrgDialog.setMessage(getString(R.string.health_center_wait));
        // Touching outside does not close the dialog, but the back key can still cancel it, and
        // the empty listener does nothing further.
        mLoaderPrgDialog.setCanceledOnTouchOutside(false);
        mLoaderPrgDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
    }

    /**
     * BadTokenException is caught because show can fail when the activity window is no longer
     * valid, for example while it is finishing.
     */
    public void showLoaderWaitDlg() {
        try {
            if (mLoaderPrgDialog != null && !mLoaderPrgDialog.isShowing()) {
                mLoaderPrgDialog.show();
            }
        } catch (WindowManager.BadTokenException bte) {
            bte.printStackTrace();
        }
    }

    /**
     * Called both from the handler and from runOnUiThread, always on the main thread; it does
     * nothing if the dialog is not showing.
     */
    public void dismissLoaderWaitDlg() {
        if (mLoaderPrgDialog != null && mLoaderPrgDialog.isShowing()) {
            try {
                mLoaderPrgDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the list from every provider row, in the order the query returns them, and sets the
     * share label from the stored agreement string. Returns an empty list when the query yields no
     * cursor or no rows.
     */
    private List<HealthCenterInfo> getHealthCenterInfo() {
        List<HealthCenterInfo> HospitalInfoList = new ArrayList<HealthCenterInfo>();

        Uri uri = BraceletInfo.HealthCenter.CONTENT_URI;
        String id_column = "_id";
        String agreement_column = "agreement";
        String name_column = "name";
        String username_column = "username";
        String password_column = "password";
        String address_column = "address";
        String url_column = "url";
        String introduction_column = "introduction";
        String logo_column = "logo";
        String icon_column = "icon";
        String contract_column = "contract";
        String priority_column = "priority";
        Cursor cursor = null;

        try {
            healthCenterAgreement = Utility.getSharedPreferenceValue(this,
                "HEALTH_CENTER_AGREEMENT", "");
            Log.d(TAG, "getHealthCenterInfo healthCenterAgreement: "
                + healthCenterAgreement);
            cursor = mContext.getContentResolver().query(uri, null,
                null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The loop runs getCount times and calls moveToNext after each row, starting from
                // moveToFirst.
                for (int i = 0; i < cursor.getCount(); i++) {
                    HealthCenterInfo healthcenterinfo = new HealthCenterInfo();
                    int idindex = cursor.getColumnIndex(id_column);
                    int agreementindex = cursor.getColumnIndex(agreement_column);
                    int nameindex = cursor.getColumnIndex(name_column);
                    int usernameindex = cursor.getColumnIndex(username_column);
                    int passwordindex = cursor.getColumnIndex(password_column);
                    int addressindex = cursor.getColumnIndex(address_column);
                    int urlindex = cursor.getColumnIndex(url_column);
                    int introductionindex = cursor
                        .getColumnIndex(introduction_column);
                    int logoindex = cursor.getColumnIndex(logo_column);
                    int iconindex = cursor.getColumnIndex(icon_column);
                    int contractindex = cursor.getColumnIndex(contract_column);
                    int priorityindex = cursor.getColumnIndex(priority_column);
                    healthcenterinfo.mId = cursor.getString(idindex);
                    healthcenterinfo.mAgreement = cursor.getString(agreementindex);
                    healthcenterinfo.mName = cursor.getString(nameindex);
                    healthcenterinfo.mUsername = cursor.getString(usernameindex);
                    healthcenterinfo.mAddress = cursor.getString(addressindex);
                    healthcenterinfo.mUrl = cursor.getString(urlindex);
                    healthcenterinfo.mIntroduction = cursor
                        .getString(introductionindex);
                    healthcenterinfo.mLogo = cursor.getString(logoindex);
                    healthcenterinfo.mIcon = cursor.getString(iconindex);
                    healthcenterinfo.mContract = cursor.getString(contractindex);
                    healthcenterinfo.mPriority = cursor.getInt(priorityindex);
                    String share = "";
                    Log.d(TAG, "info.mAgreement: "
                        + healthcenterinfo.mAgreement);
                    // The same substring test as HANDLE_UPDATE_INFOS_IN_ACTIVITY_RESULT: a row is
                    // shared only if its agreement is non-empty and occurs in the stored string.
                    if (!TextUtils.isEmpty(healthcenterinfo.mAgreement)
                        && healthCenterAgreement.contains(healthcenterinfo.mAgreement)) {
                        share = getResources().getString(R.string.Health_Center_inShare);
                    }
                    healthcenterinfo.mIsShare = share;
                    // The about text is built here and is not read from a column.
                    healthcenterinfo.mAbout = getResources().getString(R.string.health_center_about) + " " + healthcenterinfo.mName;
                    HospitalInfoList.add(healthcenterinfo);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return HospitalInfoList;
    }

    @Override
    public void onClick(View v) {
        // No click cases of its own; every view id goes to the superclass handling.
        super.onClick(v);
        switch (v.getId()) {
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Request code 1 comes from the list item click that opens HealthCenterDetailActivity.
            case 1:
                if (resultCode == RESULT_OK) {
                    // First updates the labels at once from the stored agreement string, then
                    // confirms them from the server below.
                    Message msg = new Message();
                    msg.what = HANDLE_UPDATE_INFOS_IN_ACTIVITY_RESULT;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                    showLoaderWaitDlg();
                    // The fetch is blocking, so it runs on its own thread. Passing true makes both
                    // outcomes close the dialog shown above: success through the handler and
                    // failure through runOnUiThread.
                    Thread mLoadHospitalInfoThread = new Thread("QueryUserThread") {
                            @Override
                                public void run() {
                                    getRegisteredAccounts(getLoginName(), true);
                            }
                    };
                    mLoadHospitalInfoThread.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used only as a Runnable for mPoolThread; it is never started as a thread itself.
     */
    class LoadHospitalInfoThread extends Thread {
        @Override
        public void run() {
            updateHospitalInfo();
        }
    }

    /**
     * Only one refresh runs at a time. Every refresh is queued on the same single-thread pool,
     * which is created when missing or shut down, so a new one waits for the running one.
     */
    private void checkAndUpdateDatabase() {
        // Called from onCreate and from each pull-to-refresh. The pool is rebuilt after onDestroy
        // has shut it down.
        if (mPoolThread == null || mPoolThread.isShutdown()) {
            mPoolThread = Executors.newFixedThreadPool(MAX_THREAD);
        }
        mPoolThread.execute(new LoadHospitalInfoThread());
    }

    /**
     * Used as a Runnable on the download pool. It caches one vendor icon, queues the provider
     * update for its row and updates the in-memory entry.
     */
    class LoadIconThread extends Thread {
	private String fileName; 
        private String url;
        private String id;

        public LoadIconThread(String fileName, String url, String id) {
            this.fileName = fileName;
            this.url = url;
            this.id = id;
        }

        @Override
        public void run() {
            // A null result means the download failed, and then nothing is queued or changed.
            File iconfile = loadFileFromUrl(fileName, url);
            if (iconfile != null) {
                final String icon = iconfile.getPath();
                // The lock makes the add wait while the handler is applying or clearing the batch,
                // and lets concurrent downloads append one at a time.
                mUpdateListLock.lock();
                mUpdateImageOps.add(ContentProviderOperation
                    .newUpdate(BraceletInfo.HealthCenter.CONTENT_URI)
                    .withSelection("_id=?",
                        new String[]{String.valueOf(id)})
                    .withValue("icon", icon).build());
                mUpdateListLock.unlock();
                // The list and adapter are touched only on the UI thread. The first entry whose id
                // matches gets the new path, and the list is redrawn.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (HealthCenterInfo info : healthCenterInfos) {
                            if (info.getmId().equals(id)) {
                                info.setmIcon(icon);
                                break;
                            }
                        }
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

                // Collect pending image updates and write them in one batch
                mHandler.removeMessages(HANDLE_UPDATE_IMAGES);
                // Each finished download pushes the batch back by 500 ms. Downloads ending at 0,
                // 200 and 600 ms give a single batch at 1100 ms holding all three updates.
                mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_IMAGES, 500);
            }
        }
    }

    /**
     * Same flow as LoadIconThread but for the logo column and the logo path of the in-memory
     * entry.
     */
    class LoadLogoThread extends Thread {
	private String fileName;
        private String url;
        private String id;

        public LoadLogoThread(String fileName, String url, String id) {
            this.fileName = fileName;
            this.url = url;
            this.id = id;
        }

        @Override
        public void run() {
            // The file name ends in "_logo", which matches the logoPath that updateHospitalInfo
            // stores.
            File logofile = loadFileFromUrl(fileName, url);
            if (logofile != null) {
                final String logo = logofile.getPath();
                mUpdateListLock.lock();
                mUpdateImageOps.add(ContentProviderOperation
                    .newUpdate(BraceletInfo.HealthCenter.CONTENT_URI)
                    .withSelection("_id=?", 
                        new String[]{String.valueOf(id)})
                    .withValue("logo", logo).build());
                mUpdateListLock.unlock();
                // Updates only the in-memory logo path of the first matching entry, on the UI
                // thread, without calling notifyDataSetChanged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (HealthCenterInfo info : healthCenterInfos) {
                            if (info.getmId().equals(id)) {
                                info.setLogoPath(logo);
                                break;
                            }
                        }
                    }
                });
                // Shares the same delayed batch message as the icon downloads, so icon and logo
                // updates end up in one applyBatch.
                mHandler.removeMessages(HANDLE_UPDATE_IMAGES);
                mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_IMAGES, 500);
            }  
        }
    }

    /**
     * Inner class that upserts health-center rows through the activity's mContext, keyed by the
     * _id column.
     */
    public class HospitalInfo {
        private String id_column = "_id";
        private String agreement_column = "agreement";
        private String name_column = "name";
        private String username_column = "username";
        private String password_column = "password";
        private String address_column = "address";
        private String url_column = "url";
        private String introduction_column = "introduction";
        private String logo_column = "logo";
        private String icon_column = "icon";
        private String contract_column = "contract";

        /**
         * Inserts the row if no row has this _id and updates it otherwise. Logo and icon columns
         * are not in the values, so on update they keep the paths written by the download batch.
         */
        public void setHospitalInfo2DB(String id, String agreement, String name,
                String username, String password, String address, String url,
                String introduction, String logo, String icon ,String contract) {

            boolean newData = false;
            Uri uri = BraceletInfo.HealthCenter.CONTENT_URI;
            Cursor cursor = null;
            ContentValues cv = new ContentValues();
            cv.put(id_column, id);
            cv.put(agreement_column, agreement);
            cv.put(name_column, name);
            // An empty username is left out, so an update does not erase a stored username.
            if (!TextUtils.isEmpty(username)) {
                cv.put(username_column, username);
            }
            cv.put(password_column, password);
            cv.put(address_column, address);
            cv.put(url_column, url);
            cv.put(introduction_column, introduction);
            cv.put(contract_column, contract);
            try {
                cursor = mContext.getContentResolver().query(uri, null,
                    "_id =?",
                    new String[] {
                        id
                    }, null);
                // A missing cursor or an empty result both count as a new row, which is then
                // inserted.
                if (cursor != null && cursor.moveToFirst()) {
                    newData = false;
                } else {
                    newData = true;
                }
                if (newData) {
                    mContext.getContentResolver().insert(uri, cv);
                } else {
                    mContext.getContentResolver().update(uri, cv,
                        "_id =?",
                        new String[] {
                            id
                        });
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Narrower upsert used when share state changes: it writes only the id, the agreement and,
         * when non-empty, the username. An id with no row yet gets a row with just these columns.
         */
        public void updateHospitalInfo2DB(String id,
                String agreement, String username) {

            boolean newData = false;
            Uri uri = BraceletInfo.HealthCenter.CONTENT_URI;
            Cursor cursor = null;
            ContentValues cv = new ContentValues();
            cv.put(id_column, id);
            cv.put(agreement_column, agreement);
            if (!TextUtils.isEmpty(username)) {
                cv.put(username_column, username);
            }
            try {
                cursor = mContext.getContentResolver().query(uri, null,
                    "_id =?",
                    new String[] {
                        id
                    }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    newData = false;
                } else {
                    newData = true;
                }
                if (newData) {
                    mContext.getContentResolver().insert(uri, cv);
                } else {
                    mContext.getContentResolver().update(uri, cv,
                        "_id =?",
                        new String[] {
                            id
                        });
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
