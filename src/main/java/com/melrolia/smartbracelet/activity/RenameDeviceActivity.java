/*
 * Lets the user edit the friendly name of the connected bracelet. onCreate wires the buttons, asks
 * for Bluetooth to be enabled and binds BLEService. On connection the activity registers its
 * handler, shows the current name, schedules a reconnect check and a connection interval request,
 * and asks the bracelet for its version. Names come from the saved "BLE_NAME" preference, the
 * BluetoothDevice or a MSG_DEVICE_NAME message. Each path ends in a delayed NAME_MESSAGE, so only
 * the latest name within 250 ms reaches setUIname. Saving sends the edited text to the bracelet
 * and stores it with the matching prefix; both buttons then restart HomeActivity in a cleared
 * task.
 */
package com.melrolia.smartbracelet.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

public class RenameDeviceActivity extends BaseActivity implements View.OnClickListener,TextView.OnEditorActionListener{

    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_OPEN_BLUETOOTH_CODE = 102;
    /**
     * Local message codes handled by mHandler alongside the BLEService codes; RECONNECTTED
     * triggers a reconnect check and NAME_MESSAGE carries a name string in obj.
     */
    private static final int RECONNECTTED = 99;
    private static final int NAME_MESSAGE = 98;
    /**
     * Debounce delay in milliseconds for NAME_MESSAGE; each new name cancels the pending one, so a
     * burst of updates within 250 ms shows only the last.
     */
    private static final int MESSAGE_DELAY_TIME = 250;
    
    private Button mSaveRename;
    private Button mCancelRename;
    private EditText mEditName;
    private String mDevicesName;
    /**
     * Text shown in the field after the prefix is stripped; starts empty so changeDevicesName has
     * something to compare against before any name arrives.
     */
    private String mShowName = "";
    private BLEService mBluetoothLeService;
    /**
     * Name prefixes recognised in setUIname and put back in front of the new name when it is
     * saved; in the W2 form seven more characters after the prefix are also hidden from the field.
     */
    private final static String NAME_TITLE = "WithMe-";
    private final static String NAME_TITLE_WP2 = "W2-";
    
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
            // initialize is called before the handler is registered and the connected device is
            // queried.
            mBluetoothLeService.initialize();
            mBluetoothLeService.setCallbackHandler(mHandler);
            setRefreshUI(mBluetoothLeService.getConnectedBLEdevices());
            // The reconnect check runs one second later and is scheduled only while the adapter is
            // on; the RECONNECTTED case itself checks isBTConnected before calling autoConnect.
            if (mBluetoothAdapter.isEnabled()) {
                mHandler.sendEmptyMessageDelayed(RECONNECTTED, 1 * 1000);
            }
            mBluetoothLeService.NotifySBGetVersion();
            // switch the bracelet to the fast connection interval
            mHandler.sendEmptyMessageDelayed(55,1 * 1000);
            Utility.setSharedPreferenceValue(RenameDeviceActivity.this,
                    "key_ota_show_remind", true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            mHandler = null;
        }
    };
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogApp.Logd("Rename msg="+msg.what);
            // Messages that arrive once the activity is finishing or destroyed are dropped, so no
            // view is touched after teardown begins.
            if(isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case BLEService.MSG_CONNECT_RESULT:
                    // Connect and disconnect both refresh from the service's current device; a
                    // null device leaves the field as it was.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mBluetoothLeService != null) {
                                setRefreshUI(mBluetoothLeService.getConnectedBLEdevices());
                            }
                        }
                    });
                    break;
                case BLEService.MSG_DISCONNECT_RESULT:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mBluetoothLeService != null) {
                                setRefreshUI(mBluetoothLeService.getConnectedBLEdevices());
                            }
                        }
                    });
                    break;
                case BLEService.MSG_DEVICE_NAME:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A missing key yields "", which setUIname trims and then ignores
                            // because it is not longer than the "W2-" prefix.
                            Bundle bd = msg.getData();
                            mHandler.removeMessages(NAME_MESSAGE);
                            mHandler.sendMessageDelayed(
                                    Message.obtain(mHandler, NAME_MESSAGE,
                                    bd.getString("ble_device_name","")),MESSAGE_DELAY_TIME);
                        }
                    });
                    break;
                case NAME_MESSAGE:
                    setUIname((String) msg.obj);
                    break;
                case RECONNECTTED:
                    if (mBluetoothLeService != null) {
                        // Drops any other pending RECONNECTTED, so checks scheduled by both
                        // onServiceConnected and onResume lead to at most one autoConnect call.
                        removeMessages(RECONNECTTED);
                        if(!mBluetoothLeService.isBTConnected()){
                            if (mBluetoothAdapter.isEnabled()){
                                mBluetoothLeService.autoConnect();
                            }
                        }
                    }
                    break;
                case 55:
                    if(mBluetoothLeService != null){
                        mBluetoothLeService.NotifySBSetConnInterval("key_connection_mode_fast");
                    }
                    break;    
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_device_activity);
        mEditName = (EditText) findViewById(R.id.edit_name);
        mSaveRename = (Button) findViewById(R.id.save_rename);
        mCancelRename = (Button) findViewById(R.id.cancel_rename);
        mSaveRename.setOnClickListener(this);
        mCancelRename.setOnClickListener(this);
        mEditName.setOnEditorActionListener(this);
        Utility.showAlertDialog(this, 6, null);
        initBTAdapter();

        Intent gattServiceIntent = new Intent(this, BLEService.class);
        gattServiceIntent.setPackage(getPackageName());
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a first start the service is still null here, so onServiceConnected schedules the
        // reconnect check instead; here it is scheduled only when not already connected.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setCallbackHandler(mHandler);
            if (!mBluetoothLeService.isBTConnected()) {
                if (mBluetoothAdapter.isEnabled()){
                    mHandler.sendEmptyMessageDelayed(RECONNECTTED, 1 * 1000);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_rename:
                // changeDevicesName may return without sending, yet HomeActivity is still started;
                // NEW_TASK together with CLEAR_TASK removes this screen and every other activity
                // in the task.
                changeDevicesName(mEditName);
                Intent saveIntent = new Intent(this, HomeActivity.class);
                saveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(saveIntent);
                break;
            case R.id.cancel_rename:
                Intent editIntent = new Intent(this, HomeActivity.class);
                editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(editIntent);
                break;
            default:
                break;
        }

    }

    private void initBTAdapter() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Utility.startBTEnable(this, mBluetoothAdapter, REQUEST_OPEN_BLUETOOTH_CODE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            LogApp.Logd("EditorInfo.IME_ACTION_DONE");
            hideIME();
        }
        // Returning true marks every editor action as handled, not only DONE.
        return true;
    }

    private void hideIME() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setRefreshUI(BluetoothDevice bd) {
        LogApp.Logd("setRefreshUI"+ bd);
        if (bd != null) {
            // A saved name is shown in place of the device's own name, so a rename stored earlier
            // appears even before the bracelet reports it.
            String name = Utility.getSharedPreferenceValue(
                    this, "BLE_NAME", "");
            if(TextUtils.isEmpty(name)){
                setConnectBLEName(bd);
            }else{
                mHandler.removeMessages(NAME_MESSAGE);
                mHandler.sendMessageDelayed(
                        Message.obtain(mHandler, NAME_MESSAGE,name),MESSAGE_DELAY_TIME);
            }
        }
    }

    private void setConnectBLEName(BluetoothDevice device) {
        if (device != null) {
            mHandler.removeMessages(NAME_MESSAGE);
            // getName can return null, which setUIname ignores.
            mHandler.sendMessageDelayed(
                    Message.obtain(mHandler, NAME_MESSAGE,device.getName()),MESSAGE_DELAY_TIME);
        }
    }
    
    private void setUIname(String name) {
        // Upper bound for the cursor position set below.
        int maxNameLength = getResources().getInteger(R.integer.max_device_name_length);
        if(name != null){
            mDevicesName = name.trim();
            LogApp.Logd("devicesName="+mDevicesName+"length="+mDevicesName.length());
            // Names of three characters or fewer are ignored; mDevicesName cannot be null here
            // because trim returns a string.
            if(mDevicesName != null && mDevicesName.length() > NAME_TITLE_WP2.length()) {
                // The "WithMe-" prefix is checked first, so a name containing both prefixes takes
                // this branch. For "WithMe-Run" the field shows "Run" and the cursor goes to
                // min(3, max length).
                if (mDevicesName.contains(NAME_TITLE)) {
                    mEditName.setText(mDevicesName.substring(NAME_TITLE.length(), mDevicesName.length()));
                    LogApp.Logd("mPaireNameText="+mDevicesName.substring(NAME_TITLE.length(), mDevicesName.length()));
                    LogApp.Logd("setSelection="+(mDevicesName.length()-NAME_TITLE.length()));
                    mEditName.setSelection(Math.min(mDevicesName.length() - NAME_TITLE.length(),maxNameLength));
                } else if(mDevicesName.contains(NAME_TITLE_WP2)
                        && mDevicesName.length() >= NAME_TITLE_WP2.length() + 7){
                    // Skips the three prefix characters plus seven more; a shorter name leaves the
                    // field untouched. For example, "W2-" followed by seven characters and then
                    // "Anna" shows "Anna".
                    mEditName.setText(mDevicesName.substring(NAME_TITLE_WP2.length() + 7, mDevicesName.length()));
                    mEditName.setSelection(Math.min(mDevicesName.length() - NAME_TITLE_WP2.length() - 7, maxNameLength));
                }
                // Records what the field shows so changeDevicesName can detect an unchanged entry;
                // when neither prefix matched, this keeps the field's earlier text.
                mShowName = mEditName.getText().toString();
            }
        }
    }
    
    private void changeDevicesName(TextView v) {
        if (mBluetoothLeService != null) {
            String name = v.getText().toString();
            // An empty or unchanged entry stops the save only when no device name is known; with a
            // known name the save still goes ahead and sends the same or empty text.
            if (TextUtils.isEmpty(name)||name.equalsIgnoreCase(mShowName)){
                if (TextUtils.isEmpty(mDevicesName)) {
                    return;
                }
            }
            LogApp.Logd("Set frindly name!! name=" + name);
            // The prefix follows the last received device name, and the stored value is what
            // setRefreshUI shows on the next visit; a name with neither prefix stores nothing but
            // is still sent.
            if(!TextUtils.isEmpty(mDevicesName) && mDevicesName.contains(NAME_TITLE)){
                Utility.setSharedPreferenceValue(this, "BLE_NAME", NAME_TITLE + name);
            }else if(!TextUtils.isEmpty(mDevicesName) && mDevicesName.contains(NAME_TITLE_WP2)){
                Utility.setSharedPreferenceValue(this, "BLE_NAME",NAME_TITLE_WP2 + name);
            }
            // The field text is sent as typed, without any prefix.
            mBluetoothLeService.NotifySBupdateFriendlyName(v.getText());
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back does nothing unless the activity is already finishing, so the user leaves through
        // Save or Cancel.
        if(isFinishing()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        mHandler = null;
        super.onDestroy();
    }
}
