/*
 * Reads and writes the app's settings as a java.util.Properties file named "preferences" in the
 * app's internal files directory. Key constants name the stored entries. The friend list is kept
 * as one comma-joined string under KEY_FRIENDLIST. Saving first loads the existing file, so other
 * keys survive, then changes one key and writes the whole set back.
 */
package com.fentanex.rt.util;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Properties;

public class PropertiesRW {

	public static final String KEY_FIRSTTIME = "s_firsttime";
	public static final String KEY_USRNAME = "u_usrname";
	public static final String KEY_ADDRESS = "u_address";
	public static final String KEY_PORT = "u_port";
	public static final String KEY_SEND_INTERVAL = "u_send_interval";
	public static final String KEY_SEND_DURATION = "u_send_duration";
	public static final String KEY_SEND_SPEED = "u_send_speed";
	public static final String KEY_SEND_LON = "u_send_lon";
	public static final String KEY_SEND_LAT = "u_send_lat";
	public static final String KEY_SEND_BPM = "u_send_bpm";
	public static final String KEY_FRIENDLIST = "u_friendlist";

	public static Properties readPerferences(Activity activity) {
		return loadProperties("/preferences", activity);
	}

	public static void writePerferences(Activity activity, Properties properties) {
		storeProperties("/preferences", activity, properties);
	}


	//----- friendlist  -------

	/**
	 *
	 * @param activity
	 * @return saved friendlist (may be no content)
	 */
	public static ArrayList<String> getSavedFriendList(Activity activity){
		// A missing or unreadable file makes this null, which falls through to an empty list.
		Properties p = readPerferences(activity);
		if (p != null && p.containsKey(KEY_FRIENDLIST)){
			String friends = p.get(KEY_FRIENDLIST).toString();
			return splitFriendList(friends);
		}
		return new ArrayList<String>();
	}
	/**
	 * an empty list will get out a empty friendlist
	 * @param friendlist
	 * @param activity
	 */
	public static void saveFriendList(ArrayList<String> friendlist,Activity activity){
		Properties p = readPerferences(activity);
		// On a first save there is no file yet, so a fresh Properties object is used and the file
		// is created.
		if (p == null) {
			p = new Properties();
		}
		p.setProperty(KEY_FRIENDLIST, joinFriendList(friendlist));
		writePerferences(activity, p);
	}



	/**
	 * Example: ["a","b"] gives "a,b". Null or empty lists give "".
	 */
	private static String joinFriendList(ArrayList<String> friendlist){
		StringBuilder sb = new StringBuilder();
		if (friendlist != null){
			for (int i = 0; i < friendlist.size(); i++){
				if (i != 0) {
					sb.append(",");
				}
				sb.append(friendlist.get(i));
			}
		}
		return sb.toString();
	}

	private static ArrayList<String> splitFriendList(String friendlist){
		ArrayList<String> list = new ArrayList<String>();
		if (friendlist != null && !friendlist.equals("")){
			// String.split drops trailing empty strings: "a,,b" gives ["a","","b"], but "a,b,"
			// gives ["a","b"]. Ids containing a comma come back split into parts.
			String[] sep = friendlist.split(",");
			for (String id : sep){
				list.add(id);
			}
		}
		return list;
	}
	//----- friendlist  -------

	private static Properties loadProperties(String relativePath,Activity activity) {
		Properties properties;

		try {
			properties = new Properties();
			File file = activity.getApplicationContext().getFilesDir();
			// The relative path begins with "/", so it is appended directly to the directory path.
			file = new File(file.getAbsolutePath() + relativePath);
			FileInputStream fis = new FileInputStream(file);
			try {
				properties.load(fis);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			AutoLog.e(e.toString());
			properties = null;
		}

		return properties;
	}

	private static void storeProperties(String relativePath,Activity activity,Properties properties) {
		try {
			File file = activity.getApplicationContext().getFilesDir();

			file = new File(file.getPath() + relativePath);
			// Every store adds a "location" entry to the caller's Properties object and to the
			// written file.
			properties.put("location", activity.getApplicationContext().getFilesDir().getAbsolutePath());
			FileOutputStream fos = new FileOutputStream(file);
			try {
				properties.store(fos, null);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			// Write failures are only logged. The caller gets no signal that the save failed.
			AutoLog.e(e.toString());
		}
	}

}
