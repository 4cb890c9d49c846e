package com.brivelor.cloud.storage.exception.app;

/** Stand-in for the cloud SDK's error: no such user, object or body. */
public class NotFoundException extends AppException {
	public NotFoundException(String message) {
		super(message);
	}
}
