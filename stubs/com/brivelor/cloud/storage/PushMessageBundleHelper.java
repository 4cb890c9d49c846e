package com.brivelor.cloud.storage;

import android.os.Bundle;

/**
 * Stand-in for the cloud SDK's push parser (the real SDK can't be had). A push that names a
 * bucket ("bucketID") is a bucket event, one that names a topic ("topic") went to a topic, any
 * other went to the user directly.
 */
public class PushMessageBundleHelper {
	public enum MessageType {
		PUSH_TO_USER, DIRECT_PUSH, PUSH_TO_APP
	}

	private PushMessageBundleHelper() {
	}

	public static ReceivedMessage parse(Bundle extras) {
		Bundle b = extras == null ? new Bundle() : extras;
		if (b.containsKey("bucketID")) {
			return new PushToAppMessage(b);
		}
		if (b.containsKey("topic")) {
			return new PushToUserMessage(b);
		}
		return new DirectPushMessage(b);
	}
}
