package com.brivelor.cloud.storage.exception.social;

/** Stand-in for the cloud SDK's social-login error (the real SDK can't be had). */
public class SocialException extends Exception {
	public SocialException(String message) {
		super(message);
	}
}
