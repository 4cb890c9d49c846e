/*
 * Handles JPush broadcasts. Only intents with the message-received action are processed: their
 * extras are parsed into a ReceivedMessage and dispatched on its push type. Each of the three
 * handled types is cast to its own message class and logged under the "pushdev" tag. Any other
 * type or action falls through and nothing is done.
 */
package com.melrolia.smartbracelet.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.brivelor.cloud.storage.DirectPushMessage;
import com.brivelor.cloud.storage.PushMessageBundleHelper;
import com.brivelor.cloud.storage.PushToAppMessage;
import com.brivelor.cloud.storage.PushToUserMessage;
import com.brivelor.cloud.storage.ReceivedMessage;

public class KiiPushBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("pushdev","onReceive");
        String action = intent.getAction();
        // Any other action, including a null one, skips all work; calling equals on the constant
        // means a null action cannot throw here.
        if(JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)){
            Bundle bundle = intent.getExtras();
            // Parse the received message from the bundle
            ReceivedMessage receivedMsg = PushMessageBundleHelper.parse(bundle);

            receivedMsg.getSender();
            PushMessageBundleHelper.MessageType msgType = receivedMsg.pushMessageType();
            // Each case's cast relies on the parsed object being the subclass that matches the
            // type it reports; a mismatch would throw ClassCastException.
            switch (msgType) {
                case PUSH_TO_USER:
                    PushToUserMessage msg = (PushToUserMessage) receivedMsg;
                    Log.d("pushdev","Push to User");
                    break;
                case DIRECT_PUSH:
                    DirectPushMessage directMsg = (DirectPushMessage) receivedMsg;
                    Log.d("pushdev","Direct Push");
                    break;
                case PUSH_TO_APP:
                    PushToAppMessage appMsg = (PushToAppMessage)receivedMsg;
                    Log.d("pushdev","Push to App");

                    break;
                default:
                    break;
            }
        }
    }
}
