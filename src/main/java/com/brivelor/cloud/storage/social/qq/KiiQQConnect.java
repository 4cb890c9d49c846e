/*
 * Logs a Kii user in with QQ, or links QQ to a Kii user, using a QQ access token and openID that
 * the caller already has; no QQ sign-in screen is shown. logIn and link check the options Bundle
 * and copy both values into a JSON body under "accessToken" and "openID". They then pass that body
 * to the inherited login or link overload. The completion hooks read the same two keys back from
 * that body and save them through _KiiUserInternalBridge. Unlinking clears the saved bundle, and
 * isLinked and getAccessToken read from that saved bundle.
 */
package com.brivelor.cloud.storage.social.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivelor.cloud.storage._KiiUserInternalBridge;
import com.brivelor.cloud.storage.callback.KiiSocialCallBack;
import com.brivelor.cloud.storage.exception.social.SocialException;
import com.brivelor.cloud.storage.social.KiiBaseSocialConnect;
import com.brivelor.cloud.storage.social.KiiSocialConnect;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class KiiQQConnect extends KiiBaseSocialConnect implements KiiSocialConnect  {

	/**
	 * Key names in the JSON request body. The options and token bundles use ACCESS_TOKEN and
	 * OPENID instead, so the token key differs between the two sides while the openID key is the
	 * same string.
	 */
	private static final String REQUEST_UFE_TOKEN = "accessToken";
	private static final String REQUEST_UFE_OPENID = "openID";
	
	public static final String ACCESS_TOKEN = "access_token";
	public static final String OPENID = "openID";
	private String mConsumerKey = null;

	/**
	 * The constructor is private, so instances come only from the package-level newInstance.
	 */
	private KiiQQConnect() {
	}

	static KiiQQConnect newInstance() {
		return new KiiQQConnect();
	}

	/**
	 * Does nothing: QQ uses no consumer key or secret here, so these arguments are ignored.
	 */
	@Override
	public void initialize(String consumerKey, String consumerSecret,
			Bundle options) {
	}

	@Override
	public void logIn(android.app.Activity activity, Bundle options,
			KiiSocialCallBack callback) {
		validateOptions(options);
		JSONObject requestBody = new JSONObject();
		try {
			// The JSONException catch is empty. validateOptions has already made sure both values
			// are non-empty strings.
			requestBody.put(REQUEST_UFE_TOKEN,options.getString("access_token"));
			requestBody.put(REQUEST_UFE_OPENID,options.getString("openID"));
		} catch (JSONException e) {
		}
		// Uses the inherited JSON-body login. onLoginCompleted later reads this same body to save
		// the credentials.
		this.login(requestBody, callback);
	}

	@Override
	public boolean isLinked() {
		// The result depends only on the saved bundle. It becomes true once onLoginCompleted or
		// onLinkCompleted has stored an access token, and false again after onUnlinkCompleted
		// clears it.
		return this.getAccessToken()!=null;
	}

	@Override
	public void link(android.app.Activity activity, Bundle options,
			KiiSocialCallBack callback) {
		Utils.checkInitialize(true);

		validateOptions(options);
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put(REQUEST_UFE_TOKEN,options.getString("access_token"));
			requestBody.put(REQUEST_UFE_OPENID,options.getString("openID"));
		} catch (JSONException e) {
		}
		
		this.link(requestBody, callback);
	}

	@Override
	public void unlink(android.app.Activity activity, Bundle options,
			KiiSocialCallBack callback) {
		Utils.checkInitialize(true);
		// Calls the inherited unlink. Of the hooks shown, onPreUnlink does nothing and
		// onUnlinkCompleted clears the saved QQ bundle.
		this.unlink(activity, callback);
	}

	@Override
	public void respondAuthOnActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public String getAccessToken() {
		Bundle tokenBundle = this.getAccessTokenBundle();
		return (tokenBundle == null) ? null : tokenBundle.getString(ACCESS_TOKEN);
	}

	@Override
	public long getAccessExpires() {
		// No expiry time is tracked for QQ tokens, so this is always 0.
		return 0;
	}

	@Override
	public Bundle getAccessTokenBundle() {
		// Reads the bundle from the current user on every call; nothing is cached in this object.
		return _KiiUserInternalBridge.getSocialAccessTokenBundle(SocialNetwork.QQ);
	}

	@Override
	protected String getSocialNetworkName() {
		return "qq";
	}

	@Override
	protected String getLoginContentType() {
		// The content types tell the server which request format the JSON body uses: one for login
		// and one for link.
		return "application/vnd.kii.AuthTokenQQRequest+json";
	}

	@Override
	protected String getLinkContentType() {
		return "application/vnd.kii.LinkQQRequest+json";
	}
	
	@Override
	protected KiiSocialConnect.SocialNetwork getNetwork() {
		return KiiSocialConnect.SocialNetwork.QQ;
	}
	
	@Override
	protected void onLoginCompleted(JSONObject requestBody, Bundle tokens) {
		String qqAccesstoken;
		try {
			qqAccesstoken = requestBody.getString(REQUEST_UFE_TOKEN);
			String openID = requestBody.getString(REQUEST_UFE_OPENID);
			// Adds the QQ token and openID to the bundle the caller passes in before saving it.
			// The saved login bundle therefore holds both the given tokens and the QQ credentials.
			tokens.putString(ACCESS_TOKEN, qqAccesstoken);
			tokens.putString(OPENID, openID);
			_KiiUserInternalBridge.updateSocialAccessTokenBundle(SocialNetwork.QQ, tokens);
		} catch (JSONException e) {
		}
	}
	
	@Override
	protected void onLinkCompleted(JSONObject requestBody) {
		String qqAccesstoken;
		try {
			qqAccesstoken = requestBody.getString(REQUEST_UFE_TOKEN);
			String openID = requestBody.getString(REQUEST_UFE_OPENID);
			if (qqAccesstoken!=null && openID!=null) {
				// Link has no token bundle passed in, so a new bundle with only the two QQ values
				// is saved.
				Bundle tokens = new Bundle();
				tokens.putString(ACCESS_TOKEN, qqAccesstoken);
				tokens.putString(OPENID, openID);
				_KiiUserInternalBridge.updateSocialAccessTokenBundle(SocialNetwork.QQ, tokens);
			}
		} catch (JSONException e) {
		}
	}

	@Override
	protected void onPreUnlink(Activity activity) throws IOException, SocialException {
	}

	@Override
	protected void onUnlinkCompleted() {
		_KiiUserInternalBridge.clearSocialAccessTokenBundle(SocialNetwork.QQ);
	}

	private static void validateOptions(Bundle options) {
		if (options == null) {
			throw new IllegalArgumentException("Opitons is null or empty");
		}
		// This check throws only when both keys are missing. If just one is present, the
		// empty-string check below catches it. For example, a bundle with only access_token passes
		// here, openID comes back null, and the second exception is thrown.
		if (!(options.containsKey(ACCESS_TOKEN) || options
				.containsKey(OPENID))) {
			throw new IllegalArgumentException(
					"Options should contain QQ access token and openID");
		}
		String accessToken = options.getString(ACCESS_TOKEN);
		String openID = options.getString(OPENID);
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openID)) {
			throw new IllegalArgumentException(
					"QQ access token and openID should not be null or empty");
		}
	}
}
