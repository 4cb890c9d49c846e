package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud SDK's user (the real SDK can't be had). Accounts are the files
 * users/NAME.json of the cloud folder (name in lower case; fields "username", "password",
 * "email"); an administrator adds one by writing that file. One user per process is signed in.
 */
public class KiiUser {
	private static KiiUser sCurrentUser;

	private final String mUsername;
	private final String mAccessToken;

	KiiUser(String username, String accessToken) {
		mUsername = username;
		mAccessToken = accessToken;
	}

	static File accountFile(String username) {
		return CloudFolder.file("users", username.toLowerCase() + ".json");
	}

	public static synchronized KiiUser getCurrentUser() {
		return sCurrentUser;
	}

	static synchronized void setCurrentUser(KiiUser user) {
		sCurrentUser = user;
	}

	public static void logOut() {
		setCurrentUser(null);
	}

	/** Signs in and becomes the current user; each sign-in gets a new access token. */
	public static KiiUser logIn(String username, String password) throws IOException, AppException {
		if (username == null || password == null) {
			throw new IllegalArgumentException("username and password are required");
		}
		CloudFolder.checkRequest(false);
		JSONObject account = CloudFolder.read(accountFile(username));
		if (account == null || !password.equals(account.optString("password"))) {
			throw new UnauthorizedException("invalid username or password");
		}
		KiiUser user = new KiiUser(account.optString("username", username), UUID.randomUUID().toString());
		setCurrentUser(user);
		return user;
	}

	/**
	 * Gives the account with this e-mail a temporary password and "mails" it: the message is
	 * written to mail/EMAIL.txt of the cloud folder.
	 */
	public static void resetPassword(String email) throws IOException, AppException {
		CloudFolder.checkRequest(false);
		for (File f : CloudFolder.records(CloudFolder.file("users", ""))) {
			JSONObject account = CloudFolder.read(f);
			if (account != null && email.equalsIgnoreCase(account.optString("email"))) {
				String password = UUID.randomUUID().toString().substring(0, 8);
				put(account, "password", password);
				CloudFolder.write(f, account);
				String message = "To: " + email + "\nSubject: Password reset\n\n"
						+ "Your password for " + account.optString("username") + " was reset.\n"
						+ "Log in with this temporary password and choose a new one:\n" + password + "\n";
				CloudFolder.write(CloudFolder.file("mail", email.toLowerCase() + ".txt"),
						message.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		throw new NotFoundException("no user with e-mail " + email);
	}

	/** The user with this e-mail address (the caller must be signed in). */
	public static KiiUser findUserByEmail(String email) throws IOException, AppException {
		CloudFolder.checkRequest(true);
		for (File f : CloudFolder.records(CloudFolder.file("users", ""))) {
			JSONObject account = CloudFolder.read(f);
			if (account != null && email.equalsIgnoreCase(account.optString("email"))) {
				return new KiiUser(account.optString("username"), null);
			}
		}
		throw new NotFoundException("no user with e-mail " + email);
	}

	/** Changes this user's password; the old one must match. */
	public void changePassword(String newPassword, String oldPassword) throws IOException, AppException {
		CloudFolder.checkRequest(false);
		File f = accountFile(mUsername);
		JSONObject account = CloudFolder.read(f);
		if (account == null || !account.optString("password").equals(oldPassword)) {
			throw new UnauthorizedException("invalid password");
		}
		put(account, "password", newPassword);
		CloudFolder.write(f, account);
	}

	private static void put(JSONObject o, String key, String value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getUsername() {
		return mUsername;
	}

	public String getAccessToken() {
		return mAccessToken;
	}
}
