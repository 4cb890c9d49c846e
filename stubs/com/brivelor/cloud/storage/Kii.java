package com.brivelor.cloud.storage;

/**
 * Stand-in for the cloud SDK's entry point (the real SDK can't be had): app-scope buckets, kept
 * in the cloud folder (see CloudFolder) and shared by every signed-in user.
 */
public class Kii {
	private Kii() {
	}

	public static KiiBucket bucket(String name) {
		return new KiiBucket(name);
	}
}
