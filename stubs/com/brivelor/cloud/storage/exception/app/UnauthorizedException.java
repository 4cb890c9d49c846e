package com.brivelor.cloud.storage.exception.app;

/** Stand-in for the cloud SDK's error: wrong user name or password, or no signed-in user. */
public class UnauthorizedException extends AppException {
	public UnauthorizedException(String message) {
		super(message);
	}
}
