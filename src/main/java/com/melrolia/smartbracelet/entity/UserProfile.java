package com.melrolia.smartbracelet.entity;

/**
 * The signed-in user's profile; the login name is the account name (profile.name).
 */
public class UserProfile {
	private String mLoginName;

	public UserProfile(String loginName) {
		mLoginName = loginName;
	}

	public String getLoginName() {
		return mLoginName;
	}
}
