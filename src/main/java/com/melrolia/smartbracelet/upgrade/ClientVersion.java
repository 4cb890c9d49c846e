/*
 * Holds one version record from the update server and converts it to and from JSON.
 * downloadAddress maps to the "fileUrl" key and date to "publishDate".
 */
package com.melrolia.smartbracelet.upgrade;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store version information of app 
 */
public class ClientVersion implements JsonSerializable {
	/**
	 * Device type codes sent with getClientVersion; the update service always requests 0.
	 */
	public static final int TYPE_ANDROID_USER = 0;
	public static final int TYPE_ANDROID_STORE = 1;
	
	private String version;
	private String compatibleVersion;
	private String downloadAddress;
	private String changeLog;
	private String date;
	
	/**
	 * Deserialize the object which store the version information
	 * 
	 * @param object store the version information
	 */
	@Override
	public void deserialize(JSONObject object) {
		// Missing keys become empty strings, so no getter returns null right after deserialize.
		version = object.optString("version", "");
		compatibleVersion = object.optString("compatibleVersion", "");
		downloadAddress = object.optString("fileUrl", "");
		changeLog = object.optString("changeLog", "");
		date = object.optString("publishDate", "");
	}

	@Override
	public void serialize(JSONObject object) {
		try {
			// Writes the same keys that deserialize reads, so non-null fields survive a round
			// trip. A null field removes its key instead of writing a value.
			object.put("version", version);
			object.put("compatibleVersion", compatibleVersion);
			object.put("fileUrl", downloadAddress);
			object.put("changeLog", changeLog);
			object.put("publishDate", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCompatibleVersion() {
		return compatibleVersion;
	}

	public void setCompatibleVersion(String compatibleVersion) {
		this.compatibleVersion = compatibleVersion;
	}

	public String getDownloadAddress() {
		return downloadAddress;
	}

	public void setDownloadAddress(String downloadAddress) {
		this.downloadAddress = downloadAddress;
	}

	public String getChangeLog() {
		return changeLog;
	}

	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
