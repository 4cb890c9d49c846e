package com.brivelor.cloud.storage.exception.app;

/** Stand-in for the cloud SDK's error: the object changed on the server since it was read. */
public class ConflictException extends AppException {
	public ConflictException(String message) {
		super(message);
	}
}
