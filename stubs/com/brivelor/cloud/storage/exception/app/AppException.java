package com.brivelor.cloud.storage.exception.app;

/**
 * Stand-in for the cloud SDK's error from the server (the real SDK can't be had); the subclasses
 * tell which answer the folder-backed server gave.
 */
public class AppException extends Exception {
	public AppException(String message) {
		super(message);
	}
}
