/*
 * Carries a nonzero server resultCode as an exception whose message is picked by code from a fixed
 * table.
 */
package com.melrolia.smartbracelet.upgrade;

public class AppClientException extends Exception {
	public static final int SUCC = 0;
	public static final int FAIL = -1;
	public static final int ERROR = -999;
	
	public AppClientException(int retCode) {
		super(errorToString(retCode));
	}
	
	/**
	 * Any code other than the three constants maps to a generic message.
	 */
	public static String errorToString(int retCode) {
		String errStr;
		switch (retCode) {
		case SUCC:
			errStr = "成功";
			break;
		case FAIL:
			errStr = "失败";
			break;
		case ERROR:
			errStr = "系统错误";
			break;
		default:
			errStr = "其他错误";
			break;
		}
		return errStr;
	}
}
