package com.brivelor.cloud.storage;

import android.os.Bundle;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.social.KiiSocialConnect.SocialNetwork;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's bridge between the social connectors and the user (the real SDK
 * can't be had). A linked account keeps the social id under the network's name in its
 * users/NAME.json; the token bundles of the signed-in user are kept in memory.
 */
public class _KiiUserInternalBridge {
	private static final EnumMap<SocialNetwork, Bundle> sTokens = new EnumMap<SocialNetwork, Bundle>(SocialNetwork.class);

	private _KiiUserInternalBridge() {
	}

	public static synchronized Bundle getSocialAccessTokenBundle(SocialNetwork network) {
		return sTokens.get(network);
	}

	public static synchronized void updateSocialAccessTokenBundle(SocialNetwork network, Bundle tokens) {
		sTokens.put(network, tokens);
	}

	public static synchronized void clearSocialAccessTokenBundle(SocialNetwork network) {
		sTokens.remove(network);
	}

	/** Signs in the account linked to this social id. */
	public static KiiUser logInLinked(String network, String socialId) throws IOException, AppException {
		CloudFolder.checkRequest(false);
		for (File f : CloudFolder.records(CloudFolder.file("users", ""))) {
			JSONObject account = CloudFolder.read(f);
			if (account != null && socialId.equals(account.optString(network, null))) {
				KiiUser user = new KiiUser(account.optString("username"), UUID.randomUUID().toString());
				KiiUser.setCurrentUser(user);
				return user;
			}
		}
		throw new UnauthorizedException("no account linked to this " + network + " id");
	}

	/** Links the signed-in user's account to a social id, or unlinks it when the id is null. */
	public static void setLink(String network, String socialId) throws IOException, AppException {
		CloudFolder.checkRequest(true);
		File f = KiiUser.accountFile(KiiUser.getCurrentUser().getUsername());
		JSONObject account = CloudFolder.read(f);
		try {
			if (socialId == null) {
				account.remove(network);
			} else {
				account.put(network, socialId);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		CloudFolder.write(f, account);
	}
}
