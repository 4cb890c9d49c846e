/*
 * Holds one stored workout or measurement record, with arrays of column names used when querying
 * its table. Instances sort newest first by parsing the time string as milliseconds. Every field
 * is public and set directly by whatever code reads the rows.
 */
package com.melrolia.smartbracelet.workout;

public class WorkoutMonitorInfo implements Comparable<WorkoutMonitorInfo> {
	/**
	 * Full column list as stored names; several differ in spelling and case from the matching
	 * fields, such as "R_index" and rIndex.
	 */
	public static final String PROJECTION[] = { "time", "name", "age",
			"gender", "type", "distance", "duration", "AvgHeartRate",
			"MaxHeartRate", "AvgSpeed", "MaxSpeed", "locations", "calorie",
			"HeartRateResults", "GoalAchievement", "LF", "VLF", "HF", "SDNN",
			"TP", "TPS", "TPD", "ansAge", "agility1", "agility2", "ecgData",
			"rPeakData", "tPeakData", "qPeakData", "sPeakData",
			"warmUpDuration", "fitnessDuration", "aerobicDuration",
			"anaerobivDuration", "redLineDuration", "R_index", "staticHR", "isUploaded" };
	
	/**
	 * Reduced column set limited to time, type, average heart rate and duration.
	 */
	public static final String SIMPLE_PROJECTION[] = { "time", "type",
		"AvgHeartRate", "duration" };
	
	/**
	 * Column names used for coaching-style summary queries.
	 */
	public static final String COACHING_SIMPLE_PROJECTION[] = {"time", "BPM", "level" ,"hit", "cycle", "ansAge", "BPM", "TPD", "TPS", "LF", "HF", "measureResult", "SDNN", "VLF", "TP", "ecgData", "measure_time" };

	public String time;
	public String name;
	public String age;
	public String gender;
	public String type;
	public int distance;
	public int duration;
	public int avgHeartRate;
	public int maxHeartRate;
	public float avgSpeed;
	public float maxSpeed;
	public byte[] locations;
	public int result;
	public byte[] heartRateResults;
	public float lf;
	public float hf;
	public float vlf;
	public float sdnn;
	public float tp;
	public int tps;
	public int tpd;
	public float ansAge;
	public int agility1;
	public int agility2;
	public byte[] ecgData;
	public byte[] rpeakData;
	public byte[] tpeakData;
	public byte[] qpeakData;
	public byte[] speakData;
	public int warmupDuration;
	public int fitnessDuration;
	public int aerobicDuration;
	public int anaerobivDuration;
	public int redlineDuration;
	public byte[] rIndex;
	public int ansage;
	public int bmp;
	public String level;
	public int hitNum;
	public int cycleTotal;
	public int measuretime;

	// Newest first
	@Override
	public int compareTo(WorkoutMonitorInfo another) {
		// A later time returns -1 and sorts first; for example, 2000 against 1000 gives -1. A null
		// or non-numeric time makes this throw NumberFormatException.
		if (this.getTimeInMillis() > another.getTimeInMillis())
			return -1;
		else if (this.getTimeInMillis() < another.getTimeInMillis())
			return 1;
		return 0;
	}

	private long getTimeInMillis() {
		// Parsed again on every call; nothing is cached.
		return Long.parseLong(time);
	}

	@Override
	public String toString() {
		// Includes only the listing and coaching fields, not the measurement arrays.
		return "WorkoutMonitorInfo [time=" + time + ", type=" + type
				+ ", duration=" + duration + ", avgHeartRate=" + avgHeartRate
				+ ", level=" + level + ", hitNum=" + hitNum + ", cycleTotal="
				+ cycleTotal + "]";
	}
	
}
