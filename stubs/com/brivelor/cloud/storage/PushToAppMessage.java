package com.brivelor.cloud.storage;

import android.os.Bundle;

/** Stand-in for the cloud SDK's push message (the real SDK can't be had): an event of a bucket. */
public class PushToAppMessage extends ReceivedMessage {
	PushToAppMessage(Bundle extras) {
		super(extras);
	}

	@Override
	public PushMessageBundleHelper.MessageType pushMessageType() {
		return PushMessageBundleHelper.MessageType.PUSH_TO_APP;
	}
}
