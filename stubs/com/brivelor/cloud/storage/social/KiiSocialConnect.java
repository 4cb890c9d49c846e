package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivelor.cloud.storage.callback.KiiSocialCallBack;

/** Stand-in for the cloud SDK's social-login connector (the real SDK can't be had). */
public interface KiiSocialConnect {
	enum SocialNetwork {
		QQ
	}

	void initialize(String consumerKey, String consumerSecret, Bundle options);

	void logIn(Activity activity, Bundle options, KiiSocialCallBack callback);

	boolean isLinked();

	void link(Activity activity, Bundle options, KiiSocialCallBack callback);

	void unlink(Activity activity, Bundle options, KiiSocialCallBack callback);

	void respondAuthOnActivityResult(int requestCode, int resultCode, Intent data);

	String getAccessToken();

	long getAccessExpires();

	Bundle getAccessTokenBundle();
}
