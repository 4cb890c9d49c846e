/*
 * Formats Android log tags that name a calling class and method and forwards messages to
 * android.util.Log at debug, info, warning or error level. Each d, i, w and e overload builds its
 * tag through getTag, using either the caller's tag or defaultTag, and returns the log call's
 * result.
 */
package com.fentanex.rt.util;

public class AutoLog {

	private static String defaultTag = "AutoLog";
	/**
	 * Despite its name, this is passed to getTag as a stack-frame index, not as a log level.
	 */
	private static int logLevel = 4;
	public static String getTag(String tag, int index)
	{
		StackTraceElement ste[] = Thread.currentThread().getStackTrace();

		// Out-of-range indexes return an empty tag rather than throwing.
		if ((index >= 0) && (index < ste.length)) {

			String str = ste[index].getClassName();
			String method = ste[index].getMethodName();
			int lastIndex = str.lastIndexOf('.');

			String simpleClassName = "";
			// A class name without a dot leaves the simple name empty, giving a tag such as
			// "AutoLog> .run".
			if (lastIndex != -1) {
				simpleClassName = str.substring(lastIndex + 1);
			}
			// Example: tag "AutoLog", class "com.example.Foo", method "bar" gives "AutoLog>
			// Foo.bar".
			str = tag + "> " + simpleClassName + "." + method;
			return str;
		}
		return "";
	}

	public static int d(String message) {
		return android.util.Log.d(
				getTag(defaultTag, logLevel),
				message);
	}

	public static int d(String tag, String message) {
		return android.util.Log.d(getTag(tag, logLevel), message);
	}

	public static int i(String message) {
		return android.util.Log.i(
				getTag(defaultTag, logLevel),
				message);
	}

	public static int i(String tag, String message) {
		return android.util.Log.i(getTag(tag, logLevel), message);
	}

	public static int w(String message) {
		return android.util.Log.w(
				getTag(defaultTag, logLevel),
				message);
	}

	public static int w(String tag, String message) {
		return android.util.Log.w(getTag(tag, logLevel), message);
	}

	public static int e(String message) {
		return android.util.Log.e(
				getTag(defaultTag, logLevel),
				message);
	}

	public static int e(String tag, String message) {
		return android.util.Log.e(getTag(tag, logLevel), message);
	}

}
