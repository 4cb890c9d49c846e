/*
 * Team friend list screen with pull-to-refresh. requestData starts a RequestFriendsThread for the
 * team list, which hands back a list of names as message 1000 on MyHandler. updateView gives that
 * list to MyAdapter, ends the pull refresh and dismisses the loading dialog. Rows show each name
 * and a photo loaded by name through PhotoLoader, which pauses while the list flings. The screen
 * also binds to BLEService so the view button can check the bracelet connection before opening the
 * friend view, and onDestroy unbinds and shuts down the loader, handler and thread.
 */
package com.melrolia.smartbracelet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.kiicloud.RequestFriendsThread;
import com.melrolia.smartbracelet.pulltorefresh.PtrClassicFrameLayout;
import com.melrolia.smartbracelet.pulltorefresh.PtrDefaultHandler;
import com.melrolia.smartbracelet.pulltorefresh.PtrFrameLayout;
import com.melrolia.smartbracelet.pulltorefresh.PtrHandler;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.PhotoLoader;
import com.melrolia.smartbracelet.util.SmartToast;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;

public class MyTeamActivity extends CustomActionBarActivity {
    
    private static final String TAG = "MyTeamActivity";
    
    private ListView mList;
    private MyAdapter mAdapter;
    private ProgressDialog mLoadingDialog;
    
    private RequestFriendsThread mRequestFriends;
    private MyHandler mHandler;
    private PhotoLoader mPhotoLoader;
    
    private PtrClassicFrameLayout mPtrFrame;
    private BLEService mBluetoothLeService;
    
    /**
     * Kept in each row's tag so findViewById runs once per inflated row, not on every bind.
     */
    public class ViewHolder
    {
        public TextView name;
        public ImageView photo;
    }
    
    public class MyAdapter extends BaseAdapter
    {
        private ArrayList<String> teamFriendList;
        
        /**
         * Keeps the given list itself and redraws; passing null empties the screen, since getCount
         * then returns 0.
         */
        public void setTeamFriendList(ArrayList<String> list)
        {
            teamFriendList = list;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            View iconRow = convertView;

            // A null convertView means no row is free to recycle, so a new one is inflated and its
            // holder stored; otherwise the holder comes back from the tag.
            if (iconRow == null)
            {
                LayoutInflater inflater = (LayoutInflater) MyTeamActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                iconRow = inflater.inflate(R.layout.my_team_friend_item, parent, false);

                holder = new ViewHolder();
                holder.name = (TextView) iconRow.findViewById(R.id.name);
                holder.photo = (ImageView) iconRow.findViewById(R.id.photo);
                iconRow.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) iconRow.getTag();
            }

            if (teamFriendList != null)
            {
                String name = teamFriendList.get(position);
                // An empty name resets both text and photo to the default, because a recycled row
                // may still show the previous friend.
                if (!TextUtils.isEmpty(name))
                {
                    holder.name.setText(name);
                    if (mPhotoLoader != null)
                    {
                        mPhotoLoader.load(name, holder.photo);
                    }
                }
                else
                {
                    holder.name.setText("");
                    holder.photo.setImageResource(R.drawable.icon_photo_default);
                }
            }
            return iconRow;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Returns null for every position, so getItemAtPosition on the list yields null; rows are
         * built from teamFriendList directly.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public int getCount()
        {
            return teamFriendList != null ? teamFriendList.size() : 0;
        }
    }
    
    private class MyHandler extends Handler{

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Only code 1000 is handled. Its obj is cast unchecked to a list of names, so an obj
            // that is not an ArrayList fails the cast here; other codes are ignored.
            switch (msg.what)
            {
                // friend list received
                case 1000:
                    @SuppressWarnings("unchecked")
                    ArrayList<String> list = (ArrayList<String>)msg.obj;
                    updateView(list);
                    break;
            }
        }
        
    }
    
    /**
     * Runs on the main thread both for a received list and for the no-network case, where null
     * clears the rows. Cancelling the dialog also fires its cancel listener, which calls
     * refreshComplete again.
     */
    private void updateView(ArrayList<String> list)
    {
        if (mAdapter != null)
        {
            mAdapter.setTeamFriendList(list);
        }
        if (mPtrFrame != null)
        {
            mPtrFrame.refreshComplete();
        }
        if (mLoadingDialog != null && mLoadingDialog.isShowing())
        {
            mLoadingDialog.cancel();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_team_activity_layout);
        
        // The handler must exist before requestData below, since the request thread is given it to
        // post results.
        mHandler = new MyHandler();
        
        mLeft.setImageResource(R.drawable.ic_menu_back);
        
        mList = (ListView)findViewById(R.id.list);
        mPhotoLoader = new PhotoLoader(this, R.drawable.icon_photo_default);
        mAdapter = new MyAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Photo loading pauses only during a fling and resumes when the list is idle or
                // dragged by touch.
                switch (scrollState)
                {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (mPhotoLoader != null)
                        {
                            mPhotoLoader.resume();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if (mPhotoLoader != null)
                        {
                            mPhotoLoader.resume();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        if (mPhotoLoader != null)
                        {
                            mPhotoLoader.pause();
                        }
                        break;
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
        
        mPtrFrame = (PtrClassicFrameLayout)findViewById(R.id.rotate_header_grid_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // A pull that the content allows starts requestData, the same path as the first load in
        // onCreate.
        mPtrFrame.setPtrHandler(new PtrHandler()
        {
            
            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                requestData();
            }
            
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
            {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        
        requestData();
        bindService();
    }
    
    /**
     * Without a network the list is cleared and a toast shown, and no thread is started. Otherwise
     * cached photos are marked for reload, and any running request thread is detached from the
     * handler and stopped. A new thread then replaces it, so mRequestFriends holds one request at
     * a time, and the spinner is shown.
     */
    protected void requestData()
    {
        if (!Utility.isNetworkAvailable(this)){
            updateView(null);
            SmartToast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
        }else{
            if (mPhotoLoader != null)
            {
                mPhotoLoader.requestReload();
            }
            if (mRequestFriends != null)
            {
                mRequestFriends.setHandler(null);
                mRequestFriends.quitLooper();
                mRequestFriends.interrupt();
                mRequestFriends = null;
            }
            mRequestFriends = new RequestFriendsThread(getApplicationContext(), mHandler, RequestFriendsThread.TYPE_TEAM);
            mRequestFriends.start();
            showLoadingDialog();
        }
    }

    /**
     * The view button goes straight to the friend view when the service is not bound yet or
     * reports a connection; only a bound service reporting no connection starts the pairing flow
     * first.
     */
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.view:
                if (mBluetoothLeService != null && !mBluetoothLeService.isBTConnected()){
                    Utility.startPairedForResult(this, true);
                }else{
                    enterFriendView();
                }
                break;
        }
    }

    public void enterFriendView(){
        Intent intent = new Intent(this, FriendViewActivity.class);
        startActivity(intent);
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 with RESULT_OK continues to the friend view; a cancelled or other
        // result leaves this screen open.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK){
            enterFriendView();
        }
    }

    private void showLoadingDialog()
    {
        // Skips the dialog once the activity is destroyed, since a window cannot be shown for it
        // then. The dialog is built once and reused. It ignores touches outside, and cancelling it
        // by Back or by updateView ends the pull refresh.
        if (!isDestroyed()){
            if (mLoadingDialog == null)
            {
                mLoadingDialog = new ProgressDialog(this);
                mLoadingDialog.setMessage(getString(R.string.cube_ptr_refreshing));
                mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mLoadingDialog.setCanceledOnTouchOutside(false);
                mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (mPtrFrame != null){
                            mPtrFrame.refreshComplete();
                        }
                    }
                });
            }
            if (!mLoadingDialog.isShowing()){
                mLoadingDialog.show();
            }
        }
    }
    /**
     * Unbinds the connection made in bindService. Queued messages are then dropped and the handler
     * nulled so no friend list reaches a destroyed screen. The photo loader and any request thread
     * are shut down the same way as in requestData.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unbindService(mServiceConnection);
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mPhotoLoader != null)
        {
            mPhotoLoader.destroy();
            mPhotoLoader = null;
        }
        if (mRequestFriends != null)
        {
            mRequestFriends.setHandler(null);
            mRequestFriends.quitLooper();
            mRequestFriends.interrupt();
            mRequestFriends = null;
        }
    }
    
    /**
     * Binding alone would let the service end when this screen unbinds; the extra startService
     * call with the COMMAND_START action keeps it running as a started service after onDestroy.
     */
    private void bindService()
    {
        Intent gattServiceIntent = new Intent(this, BLEService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        Intent intentStart = new Intent("com.melrolia.smartbracelet.COMMAND_START");
        intentStart.setClass(this, BLEService.class);
        this.startService(intentStart);
    }
    
    /**
     * Only stores the service reference used by the connection check in onClick; it is null before
     * binding completes and after the service disconnects.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    
}
