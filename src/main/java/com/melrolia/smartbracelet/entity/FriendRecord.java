/*
 * Holds one team member's latest workout values as strings and builds that member's route as two
 * parallel lists of coordinates. Each call to updateLatLng parses the current mLat and mLon and
 * appends both values, so entry i of latitudeList and entry i of longitudeList form one point. The
 * full constructor records the first point. setLat and setLon only store text; nothing is added to
 * the route until updateLatLng runs. getColor maps the name to a fixed palette entry.
 */
package com.melrolia.smartbracelet.entity;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Live workout data of one team member, as strings from the real-time service, with the route
 * of positions received so far.
 */
public class FriendRecord {
	/**
	 * The palette getColor indexes by name hash; adding or reordering entries changes every
	 * member's colour.
	 */
	private static final int[] COLORS = {Color.BLUE, Color.RED, Color.GREEN, Color.MAGENTA,
			Color.CYAN, Color.YELLOW};

	private String mName;
	private String mBpm;
	private String mHr_zone;
	private String mSpeed;
	/**
	 * Defaults to "0" only for the no-argument constructor; the full constructor overwrites it,
	 * even with null.
	 */
	private String mDuration = "0";
	private String mLat;
	private String mLon;
	private String mTimestamp;

	/**
	 * Public and parallel to longitudeList; only updateLatLng adds to either, keeping their sizes
	 * equal.
	 */
	public List<Double> latitudeList = new ArrayList<Double>();
	public List<Double> longitudeList = new ArrayList<Double>();

	public FriendRecord() {
	}

	public FriendRecord(String name, String bpm, String hr_zone, String speed, String duration,
			String lat, String lon, String timestamp) {
		mName = name;
		mBpm = bpm;
		mHr_zone = hr_zone;
		mSpeed = speed;
		mDuration = duration;
		mLat = lat;
		mLon = lon;
		mTimestamp = timestamp;
		// Adds the starting position, if it parses, as the route's first point.
		updateLatLng();
	}

	/** Adds the current position to the route; an empty or unparsable one is skipped. */
	public void updateLatLng() {
		// TextUtils.isEmpty treats both null and "" as missing.
		if (TextUtils.isEmpty(mLat) || TextUtils.isEmpty(mLon)) {
			return;
		}
		try {
			// Both values are parsed before either is added, so a bad longitude with a good
			// latitude adds nothing and the lists stay aligned.
			double lat = Double.parseDouble(mLat);
			double lon = Double.parseDouble(mLon);
			latitudeList.add(lat);
			longitudeList.add(lon);
		} catch (NumberFormatException e) {
		}
	}

	/** Route colour of this member, fixed by the name. */
	public int getColor() {
		int hash = mName == null ? 0 : mName.hashCode();
		// Masking the sign bit keeps the index non-negative; e.g. hash -7 gives 2147483641, and
		// 2147483641 % 6 = 1, which is RED; a null name gives 0, which is BLUE.
		return COLORS[(hash & Integer.MAX_VALUE) % COLORS.length];
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getBpm() {
		return mBpm;
	}

	public void setBpm(String bpm) {
		mBpm = bpm;
	}

	public String getHr_zone() {
		return mHr_zone;
	}

	public void setHr_zone(String hr_zone) {
		mHr_zone = hr_zone;
	}

	public String getSpeed() {
		return mSpeed;
	}

	public void setSpeed(String speed) {
		mSpeed = speed;
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		mDuration = duration;
	}

	public String getLat() {
		return mLat;
	}

	public void setLat(String lat) {
		mLat = lat;
	}

	public String getLon() {
		return mLon;
	}

	public void setLon(String lon) {
		mLon = lon;
	}

	public void setTimestamp(String timestamp) {
		mTimestamp = timestamp;
	}

	@Override
	public String toString() {
		return "FriendRecord[name=" + mName + " bpm=" + mBpm + " hr_zone=" + mHr_zone + " speed="
				+ mSpeed + " duration=" + mDuration + " lat=" + mLat + " lon=" + mLon
				+ " timestamp=" + mTimestamp + "]";
	}
}
