package com.brivelor.cloud.storage;

import android.os.Bundle;

/** Stand-in for the cloud SDK's push message (the real SDK can't be had): a message sent to a topic the user subscribed to. */
public class PushToUserMessage extends ReceivedMessage {
	PushToUserMessage(Bundle extras) {
		super(extras);
	}

	@Override
	public PushMessageBundleHelper.MessageType pushMessageType() {
		return PushMessageBundleHelper.MessageType.PUSH_TO_USER;
	}
}
