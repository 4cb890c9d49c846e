/*
 * Plain data holder for one daily summary record. PROJECTION names the columns to read, the public
 * fields hold their values, getAnsAgility derives an LF/HF ratio, and toString prints every field.
 * There is no logic beyond the ratio.
 */
package com.melrolia.smartbracelet.dailysummary;

public class DailySummaryInfo {

	/**
	 * Column names in query order. Several differ from the field names below (inBedTime and
	 * inbadTime, lf and nameLF, BPM and bpm, workoutCalorie and workCalorie), so any code that
	 * copies columns into fields has to pair them by hand, not by name.
	 */
	public static String[] PROJECTION = new String[] {
			"time",
			"step",
			"distance",
			"activityTime",
			"pedoCalorie",
			"stepGoalAchievement",
			"inBedTime",
			"deepSleep",
			"lightSleep",
			"awakeTimes",
			"sleepEffecienty",
			"sleepGoalAchievement",
			"agility1",
			"agility2",
			"ansAge",
			"BPM",
			"measureTimes",
			"workoutDuration",
			"workoutDistance",
			"workoutCalorie",
			"workoutBPM",
			"workoutActivityType",
			"lf",
			"hf",
			"isUploaded",
			"TPS",
			"TPD",
			"moveCount",
			"CoachingBpm",
			"CoachingLevel",
			"CoachingCycle",
			"CoachingHit",
	};

	/**
	 * time:this item of DB is key(TEXT)
	 */
	public String time;
	/**
	 * step:step(INTEGER)
	 */
	public int step;
	/**
	 * distance:total distance(INTEGER)
	 */
	public int distance;
	/**
	 * activityTime:精活动时间，临时定义TODO(INTEGER)
	 */
	public int activityTime;
	/**
	 * pedoCalorie:calories(INTEGER)
	 */
	public int pedoCalorie;
	/**
	 * stepGoalAchievement:step 目标完成程度(INTEGER)
	 */
	public int stepGoalAchievement;
	/**
	 * inBedTime:inBed时间(INTEGER)
	 */
	public int inbadTime;
	/**
	 * deepSleep:深睡时间(INTEGER)
	 */
	public int deepSleep;
	/**
	 * lightSleep:浅睡时间(INTEGER)
	 */
	public int lightSleep;
	/**
	 * awakeTimes:清醒时间束(INTEGER)
	 */
	public int awakeTimes;
	/**
	 * sleepEffecienty:睡眠效率(INTEGER)
	 */
	public int sleepEffecienty;
	/**
	 * sleepGoalAchievement:睡眠目标完成程度(INTEGER)
	 */
	public int sleepGoalAchievement;
	/**
	 * agility1:灵敏度1(INTEGER)
	 */
	public int agility1;
	/**
	 * agility2:灵敏度2(INTEGER)
	 */
	public int agility2;

	/**
	 * ansAge:血管age(INTEGER)
	 */
	public int ansAge;
	/**
	 * bpm:心率(INTEGER)
	 */
	public int bpm;
	/**
	 * measureTimes:测量次数(INTEGER)
	 */
	public int measureTimes;
	/**
	 * workoutDuration:锻炼时间(INTEGER)
	 */
	public int workoutDuration;
	/**
	 * workoutDistance:锻炼距离(INTEGER)
	 */
	public int workoutDistance;
	/**
	 * workCalorie:锻炼卡路里(INTEGER)
	 */
	public int workCalorie;
	/**
	 * workoutBPM:锻炼BPM(INTEGER)
	 */
	public int workoutBPM;
	/**
	 * workoutActivityType:锻炼活动类型
	 */
	public String workoutActivityType;
	/**
	 * nameLF:CVRR锻炼结果LF
	 */
	public float nameLF;
	/**
	 * nameHF:CVRR锻炼结果HF
	 */
	public float nameHF;
	/**
	 * isUploaded:(INTEGER)
	 */
	public int isUploaded;
	public float tpd;
	public float tps;
	/**
     * move count
     */
    public int moveCount;
    /**
     * coach BPM
     */
    public int coachingBpm;
    /**
     * coach level
     */
    public int coachingLevel;
    /**
     * coach Cycle
     */
    public int coachingCycle;
    /**
     * coaching 支援的指導性呼吸，完成了幾次操作
     */
	public int coachingHit;
	
    /**
     * Returns LF divided by HF, or 0 when HF is exactly 0, which avoids the Infinity or NaN that
     * float division by zero gives. For example, LF 3.0 and HF 1.5 give 2.0.
     */
    public float getAnsAgility()
    {
    	return nameHF!=0?nameLF/nameHF:0;
    }

    /**
     * A separate six-column list. It uses "LF", "HF" and "age" rather than PROJECTION's "lf", "hf"
     * and "ansAge", so the two lists are not interchangeable.
     */
    public static String[] HRV_PROJECTION = new String[]{
    	"time",
    	"TPS",
    	"TPD",
    	"LF",
    	"HF",
    	"age",
    };
	
	/**
	 * Prints each field under its Java name, not its column name, for example inbadTime, nameLF
	 * and workCalorie.
	 */
	@Override
	public String toString() {
		return "DailySummaryInfo [time=" + time + ", step=" + step
				+ ", distance=" + distance + ", activityTime=" + activityTime
				+ ", pedoCalorie=" + pedoCalorie + ", stepGoalAchievement="
				+ stepGoalAchievement + ", inbadTime=" + inbadTime
				+ ", deepSleep=" + deepSleep + ", lightSleep=" + lightSleep
				+ ", awakeTimes=" + awakeTimes + ", sleepEffecienty="
				+ sleepEffecienty + ", sleepGoalAchievement="
				+ sleepGoalAchievement + ", agility1=" + agility1
				+ ", agility2=" + agility2 + ", ansAge=" + ansAge + ", bpm="
				+ bpm + ", measureTimes=" + measureTimes
				+ ", workoutDuration=" + workoutDuration + ", workoutDistance="
				+ workoutDistance + ", workCalorie=" + workCalorie
				+ ", workoutBPM=" + workoutBPM + ", workoutActivityType="
				+ workoutActivityType + ", nameLF=" + nameLF + ", nameHF="
				+ nameHF + ", isUploaded=" + isUploaded + ", tpd=" + tpd
				+ ", tps=" + tps + ", moveCount=" + moveCount
				+ ", coachingBpm=" + coachingBpm + ", coachingLevel="
				+ coachingLevel + ", coachingCycle=" + coachingCycle
				+ ", coachingHit=" + coachingHit + "]";
	}
	
}
