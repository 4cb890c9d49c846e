/*
 * Data holder for one ECG history record. PROJECTION lists column names, the public int fields
 * carry values, and toString prints them.
 */
package com.melrolia.smartbracelet.dailysummary;

public class ECGHistoryInfo {

	/**
	 * Column names in query order. Some differ in case or spelling from the fields below (LF and
	 * lf, SDNN and sdnn, R_index and rIndex, measureResult and result), so mapping code must pair
	 * them explicitly.
	 */
	public static String[] PROJECTION = new String[] {
		"time",
    	"measure_time",
    	"mode",
    	"agility1",
    	"agility2",
    	"ansAge",
    	"LF",
    	"VLF",
    	"HF",
    	"SDNN",
    	"BPM",
    	"TP",
    	"TPS",
    	"TPD",
    	"hit",
    	"cycle",
    	"hitRate",
    	"level",
    	"name",
    	"gender",
    	"age",
    	"ecgData",
    	"rPeakData",
    	"tPeakData",
    	"qPeakData",
    	"sPeakData",
    	"R_index",
    	"measureResult",
    	"measureStatus"
	};
    
	public String time;
	public int mode;
	public int agility1;
	public int agility2;
	public int ansAge;
	public int lf;
	public int vlf;
	public int hf;
	public int sdnn;
	public int bpm;
	public int tp;
	public int tps;
	public int tpd;
	public int hit;
	public int cycle;
	public int hitRate;
	public int level;
	public int name;
	public int gender;
	public int age;
	public int ecgData;
	public int rPeakData;
	public int tPeakData;
	public int qPeakData;
	public int sPeakData;
	public int rIndex;
	public int result;
	
	/**
	 * Leaves every int field at 0 and time at null until a caller fills them.
	 */
	public ECGHistoryInfo()
	{
		
	}

	/**
	 * Prints each field under its Java name.
	 */
	@Override
	public String toString() {
		return "ECGHistoryInfo [time=" + time + ", mode=" + mode
				+ ", agility1=" + agility1 + ", agility2=" + agility2
				+ ", ansAge=" + ansAge + ", lf=" + lf + ", vlf=" + vlf
				+ ", hf=" + hf + ", sdnn=" + sdnn + ", bpm=" + bpm + ", tp="
				+ tp + ", tps=" + tps + ", tpd=" + tpd + ", hit=" + hit
				+ ", cycle=" + cycle + ", hitRate=" + hitRate + ", level="
				+ level + ", name=" + name + ", gender=" + gender + ", age="
				+ age + ", ecgData=" + ecgData + ", rPeakData=" + rPeakData
				+ ", tPeakData=" + tPeakData + ", qPeakData=" + qPeakData
				+ ", sPeakData=" + sPeakData + ", rIndex=" + rIndex
				+ ", result=" + result + "]";
	}
	
}
