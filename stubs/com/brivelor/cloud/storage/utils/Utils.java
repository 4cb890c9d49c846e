package com.brivelor.cloud.storage.utils;

import com.brivelor.cloud.storage.KiiUser;

/** Stand-in for the cloud SDK's helpers (the real SDK can't be had). */
public class Utils {
	private Utils() {
	}

	/** Throws when a signed-in user is needed and there is none. */
	public static void checkInitialize(boolean needUser) {
		if (needUser && KiiUser.getCurrentUser() == null) {
			throw new IllegalStateException("no signed-in user");
		}
	}
}
