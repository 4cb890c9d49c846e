package com.brivelor.cloud.storage.callback;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork;

/** Stand-in for the cloud SDK's social-login callback (the real SDK can't be had). */
public abstract class KiiSocialCallBack {
	public void onLoginCompleted(SocialNetwork network, KiiUser user, Exception exception) {
	}

	public void onLinkCompleted(SocialNetwork network, KiiUser user, Exception exception) {
	}

	public void onUnLinkCompleted(SocialNetwork network, KiiUser user, Exception exception) {
	}
}
