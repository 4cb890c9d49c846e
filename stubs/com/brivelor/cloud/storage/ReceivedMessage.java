package com.brivelor.cloud.storage;

import android.os.Bundle;

/**
 * Stand-in for the cloud SDK's push message (the real SDK can't be had): the extras of a push,
 * with the sender's user name under "sender".
 */
public abstract class ReceivedMessage {
	protected final Bundle mExtras;

	ReceivedMessage(Bundle extras) {
		mExtras = extras;
	}

	/** The user who sent it, or null for a message from the server. */
	public KiiUser getSender() {
		String name = mExtras.getString("sender");
		return name == null ? null : new KiiUser(name, null);
	}

	public abstract PushMessageBundleHelper.MessageType pushMessageType();
}
