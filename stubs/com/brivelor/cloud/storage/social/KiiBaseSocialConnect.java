package com.brivelor.cloud.storage.social;

import android.app.Activity;
import android.os.Bundle;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage._KiiUserInternalBridge;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.exception.social.SocialException;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's base of social connectors (the real SDK can't be had). The
 * folder-backed server knows a social account by the "openID" of the request; each call runs
 * at once and then calls back.
 */
public abstract class KiiBaseSocialConnect {
	private static final String SOCIAL_ID = "openID";

	protected abstract String getSocialNetworkName();

	protected abstract String getLoginContentType();

	protected abstract String getLinkContentType();

	protected abstract KiiSocialConnect.SocialNetwork getNetwork();

	protected abstract void onLoginCompleted(JSONObject requestBody, Bundle tokens);

	protected abstract void onLinkCompleted(JSONObject requestBody);

	protected abstract void onPreUnlink(Activity activity) throws IOException, SocialException;

	protected abstract void onUnlinkCompleted();

	/** Signs in the account linked to the request's social id. */
	protected void login(JSONObject requestBody, KiiSocialCallBack callback) {
		KiiUser user = null;
		Exception error = null;
		try {
			user = _KiiUserInternalBridge.logInLinked(getSocialNetworkName(), requestBody.getString(SOCIAL_ID));
			onLoginCompleted(requestBody, new Bundle());
		} catch (Exception e) {
			error = e;
		}
		if (callback != null) {
			callback.onLoginCompleted(getNetwork(), user, error);
		}
	}

	/** Links the signed-in user's account to the request's social id. */
	protected void link(JSONObject requestBody, KiiSocialCallBack callback) {
		Exception error = null;
		try {
			_KiiUserInternalBridge.setLink(getSocialNetworkName(), requestBody.getString(SOCIAL_ID));
			onLinkCompleted(requestBody);
		} catch (Exception e) {
			error = e;
		}
		if (callback != null) {
			callback.onLinkCompleted(getNetwork(), KiiUser.getCurrentUser(), error);
		}
	}

	protected void unlink(Activity activity, KiiSocialCallBack callback) {
		Exception error = null;
		try {
			onPreUnlink(activity);
			_KiiUserInternalBridge.setLink(getSocialNetworkName(), null);
			onUnlinkCompleted();
		} catch (Exception e) {
			error = e;
		}
		if (callback != null) {
			callback.onUnLinkCompleted(getNetwork(), KiiUser.getCurrentUser(), error);
		}
	}
}
