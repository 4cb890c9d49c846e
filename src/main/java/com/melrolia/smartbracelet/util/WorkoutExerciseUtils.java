/*
 * Maps workout modes to resources and names through one table whose rows hold a mode type, a show
 * image, a name string and a mode icon, plus a names array in the same row order. Index lookups
 * fall back to row 0 when the index is past the end; mode-type and name lookups search the table
 * and fall back to the custom icon or the first name. Because each mode type equals its row
 * position, a name's position in the names array also serves as its mode type.
 */
package com.melrolia.smartbracelet.util;

import com.jallania.WMe2.R;

public class WorkoutExerciseUtils {

    /**
     * Each value equals its row position in mTypeArray and NAME_EXCERCISE_MODE.
     */
    public interface TYPE_EXERCISE_MODE {	
    	int CATEGORY_MUSIC_WALK = 0;
    	int CATEGORY_BIKE = 1;
    	int CATEGORY_RUN = 2;
    	int CATEGORY_AEROBICS = 3;
    	int CATEGORY_TRAINING = 4;
    	int CATEGORY_YOGA = 5;
    	int CATEGORY_DANCE = 6;
    	int CATEGORY_CUSTOM = 7;
    	int CATEGORY_COACHING = 8;
    	int CATEGORY_TEAMRUN = 9;
    }

	/**
	 * Rows must stay in the same order as NAME_EXCERCISE_MODE, because lookups pair the two by
	 * position.
	 */
	private static final int[][] mTypeArray = {
		// MODE_TYPE				  MODE_IMAGE   		RES_STRING				RES_DRAWABLE_MODE_IMAGE
		{TYPE_EXERCISE_MODE.CATEGORY_MUSIC_WALK, 	R.drawable.workout_musicwalk, 		R.string.workout_musicwalk,  	R.drawable.icon_musicwalk_normal},
		{TYPE_EXERCISE_MODE.CATEGORY_BIKE, 			R.drawable.workout_bike,          R.string.workout_bike_riding,     R.drawable.btn_icon_bike_normal},
		{TYPE_EXERCISE_MODE.CATEGORY_RUN, 			R.drawable.workout_running,        R.string.workout_runing,     R.drawable.btn_icon_running_normal},
		{TYPE_EXERCISE_MODE.CATEGORY_AEROBICS, 		R.drawable.workout_aerobics,      R.string.workout_aerobics,  	R.drawable.icon_aerobics_normal},
		{TYPE_EXERCISE_MODE.CATEGORY_TRAINING, 		R.drawable.workout_training,     R.string.workout_training,   	R.drawable.icon_training_normal},
		{TYPE_EXERCISE_MODE.CATEGORY_YOGA, 			R.drawable.workout_yoga,          R.string.workout_yoga,     	R.drawable.icon_yoga_normal},
		{TYPE_EXERCISE_MODE.CATEGORY_DANCE, 		R.drawable.workout_dance,         R.string.workout_dance,     	R.drawable.icon_dance_normal},
		{TYPE_EXERCISE_MODE.CATEGORY_CUSTOM, 		R.drawable.workout_custom,        R.string.workout_custom,    	R.drawable.icon_custom_normal},
        {TYPE_EXERCISE_MODE.CATEGORY_COACHING, 		R.drawable.workout_coaching,        R.string.coaching_title,    	R.drawable.icon_breathing_gray},
        {TYPE_EXERCISE_MODE.CATEGORY_TEAMRUN, 		R.drawable.workout_icon_my_team,        R.string.my_team_title,    	R.drawable.workout_icon_my_team},
	};
	
	/**
	 * Parallel to mTypeArray; getModeNameByModeType indexes it with a table row position.
	 */
	public static final String[] NAME_EXCERCISE_MODE =	{ "musicWalking", "biking", "running", "aerobics", "training", "yoga", "dance", "custom", "coaching", "teamRun" };

	public static int getModeTypeByIndex(int index) {
		if(index >= mTypeArray.length) {
			index = 0;
		}
		return mTypeArray[index][0];
	}
	public static int getShowImageByIndex(int index) {
		if(index >= mTypeArray.length) {
			index = 0;
		}
		return mTypeArray[index][1];
	}
	
	public static int getModeImageByIndex(int index) {
		if(index >= mTypeArray.length) {
			index = 0;
		}
		return mTypeArray[index][3];
	}
	
	public static int getShowNameStringByIndex(int index) {
		// An index past the end maps to row 0; getShowNameStringByIndex(12) gives
		// R.string.workout_musicwalk.
		if(index >= mTypeArray.length) {
			index = 0;
		}
		return mTypeArray[index][2];
	}
	
	/**
	 * Linear search on column 0; an unknown type such as 42 gets R.drawable.icon_custom_normal.
	 */
	public static int getModeImageByModeType(int modeType) {
		int index = 0;
		boolean find = false;
		for(;index < mTypeArray.length;index++) {
			if(mTypeArray[index][0] == modeType) {
				find = true;
				break;
			}
		}
		return find ? mTypeArray[index][3] : R.drawable.icon_custom_normal;
	}
	
	/**
	 * Same search on column 0, returning the show image, with the same custom icon as fallback.
	 */
	public static int getShowImageByModeType(int modeType) {
		int index = 0;
		boolean find = false;
		for(;index < mTypeArray.length;index++) {
			if(mTypeArray[index][0] == modeType) {
				find = true;
				break;
			}
		}
		return find ? mTypeArray[index][1] : R.drawable.icon_custom_normal;
	}
	
	public static String getModeNameByIndex(int index) {
		if(index >= NAME_EXCERCISE_MODE.length) {
			index = 0;
		}
		return NAME_EXCERCISE_MODE[index];
	}
	
	public static String getModeNameByModeType(int modeType) {
		int index = -1;
		for(int i = 0; i < mTypeArray.length;i++) {
			if(mTypeArray[i][0] == modeType) {
				index = i;
				break;
			}
		}
		// Unknown mode types give "musicWalking".
		return (index >= 0 ? NAME_EXCERCISE_MODE[index] : NAME_EXCERCISE_MODE[0]);
	}
	
	/**
	 * Returns the name's array position, which is its mode type; "yoga" gives 5, and an unmatched
	 * or null name gives -1.
	 */
	public static int getModeTypeByModeName(String modeName) {
		int modeType = -1;
		for(int i = 0; i < NAME_EXCERCISE_MODE.length;i++) {
			if(NAME_EXCERCISE_MODE[i].equals(modeName)) {
				modeType = i;
				break;
			}
		}
		if(modeType >= NAME_EXCERCISE_MODE.length) {
			modeType = -1;
		}
		return modeType;
	}
	
	/**
	 * Null or blank names get the custom icon without searching; "running" resolves to position 2,
	 * mode type 2, and R.drawable.btn_icon_running_normal.
	 */
	public static int getModeImageByModeName(String modeName) {
		int modeImage = R.drawable.icon_custom_normal;
		if(modeName == null || "".equals(modeName.trim())) {
			return modeImage;
		}
		for(int i = 0; i < NAME_EXCERCISE_MODE.length;i++) {
			if(NAME_EXCERCISE_MODE[i].equals(modeName)) {
				modeImage = getModeImageByModeType(getModeTypeByModeName(NAME_EXCERCISE_MODE[i]));
				break;
			}
		}
		return modeImage;
	}

	/**
	 * Same path for the show-image column; "running" gives R.drawable.workout_running.
	 */
	public static int getShowImageByModeName(String modeName) {
		int modeImage = R.drawable.icon_custom_normal;
		if (modeName == null || "".equals(modeName.trim())) {
			return modeImage;
		}
		for(int i = 0; i < NAME_EXCERCISE_MODE.length;i++) {
			if(NAME_EXCERCISE_MODE[i].equals(modeName)) {
				modeImage = getShowImageByModeType(getModeTypeByModeName(NAME_EXCERCISE_MODE[i]));
				break;
			}
		}
		return modeImage;
	}

	/**
	 * Row count, the exclusive upper bound for the index lookups.
	 */
	public static int getTypeCount() {
		return mTypeArray.length;
	}
}
