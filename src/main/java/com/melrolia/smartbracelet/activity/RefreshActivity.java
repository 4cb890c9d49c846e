/*
 * Shows the sync dialog layout while BLEService works, and closes itself when the service reports
 * that sync is complete. onCreate binds to the service and also starts it with a start command.
 * Once the binding connects, mHandler becomes the service's callback handler, and its
 * MSG_SYNC_COMPLETE case calls finish. onResume registers the handler again when the service is
 * already bound, and onDestroy unbinds.
 */
package com.melrolia.smartbracelet.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.service.BLEService;
import com.jallania.WMe2.R;

public class RefreshActivity extends BaseActivity {

    /**
     * Null until onServiceConnected runs, and null again after the service disconnects.
     */
    private BLEService mBluetoothLeService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
            // From here on the service reports back through Messages on mHandler, which the
            // handler class below filters.
            mBluetoothLeService.setCallbackHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BLE_Sync", "Start RefreshActivity(Sync Anima)");
        setContentView(R.layout.refresh_dialog);
        bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);

    }

    /**
     * Initialized at construction, before onCreate binds, and never reassigned, so
     * onServiceConnected and onResume always pass a non-null handler.
     */
    private MyHandler mHandler = new MyHandler();

    @Override
    protected void onResume() {
        super.onResume();
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setCallbackHandler(mHandler);
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sync complete is logged. Every other message is ignored, so the dialog
                // stays up until this arrives.
                case BLEService.MSG_SYNC_COMPLETE:
                    Log.i("BLE_Sync_Handler", "MSG_SYNC_COMPLETE");
                    Log.i("BLE_Sync", "finish RefreshActivity(Sync Anima)");
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    private void bindService() {
        Intent gattServiceIntent = new Intent(this, BLEService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Starting the service as well as binding keeps it running when this activity unbinds; the
        // action string is the command the service receives in its start intent.
        Intent intentStart = new Intent("com.melrolia.smartbracelet.COMMAND_START");
        intentStart.setClass(this, BLEService.class);
        startService(intentStart);
    }

}
