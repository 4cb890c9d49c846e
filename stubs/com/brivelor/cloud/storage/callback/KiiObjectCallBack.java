package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiObject;

/**
 * Stand-in for the cloud SDK's object callback (the real SDK can't be had). Called on a worker
 * thread; exception is null on success.
 */
public abstract class KiiObjectCallBack {
	public void onRefreshCompleted(int token, KiiObject object, Exception exception) {
	}

	public void onSaveCompleted(int token, KiiObject object, Exception exception) {
	}
}
