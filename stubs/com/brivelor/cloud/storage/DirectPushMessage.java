package com.brivelor.cloud.storage;

import android.os.Bundle;

/** Stand-in for the cloud SDK's push message (the real SDK can't be had): a message sent to this user directly. */
public class DirectPushMessage extends ReceivedMessage {
	DirectPushMessage(Bundle extras) {
		super(extras);
	}

	@Override
	public PushMessageBundleHelper.MessageType pushMessageType() {
		return PushMessageBundleHelper.MessageType.DIRECT_PUSH;
	}
}
