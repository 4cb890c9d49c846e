/*
 * Collects per-minute step and sleep readings into static maps keyed by month, day, hour and
 * minute, keeping only the last 30 days. It then expands each recorded day into a full 1440-minute
 * grid, with zeros for missing minutes. setData must be called for the readings before
 * CompelteData, which calls fullTime to build the grid and write_What to fill it. Step grids are
 * summed into 72 twenty-minute totals per day in pedoBy20Min, while a sleep pass closes the
 * configuration dialog once every entry is visited. All state is static, including the scratch
 * builder sBulider, which each method appends to and empties again.
 */
package com.melrolia.smartbracelet.util;

import android.util.Log;

import com.melrolia.smartbracelet.fragment.LeftConfigurationFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

public class DumpHistory2File {

	/**
	 * Keys are 8-character MMDDHHmm strings produced by SplitTime, and values are the raw readings
	 * as passed in.
	 */
	private static TreeMap<String, String> pedoHistoryDumpData = new TreeMap<String, String>();
	private static TreeMap<String, String> sleepHistoryDumpData = new TreeMap<String, String>();
	private static TreeSet<String> readyToWrite_StepData;
	private static TreeSet<String> readyToWrite_SleepData;
	public static String FILE_PATH = "date";
	public static String FILE_NAME = "date.txt";
	private static StringBuilder sBulider = new StringBuilder();
	public static ArrayList<String> pedoBy20Min = new ArrayList<String>();
	public static ArrayList<Integer> pedoBy20MinTemp = new ArrayList<Integer>();
	public static boolean uploadDataProcessDone = false;
	private static boolean notDumpButUpload;

	private static String historyDumpTime;
	
	/**
	 * Holds the MMDD prefix of every key seen by fullTime; it is only added to, so days from
	 * earlier calls stay and are expanded again.
	 */
	private static TreeSet<String> day = new TreeSet<String>();
	private static final String DATE_FORMAT_YEAR = "yyyy";
	/**
	 * The year at class load, prefixed to FILE_NAME.
	 */
	public static String timeFormat = new SimpleDateFormat(DATE_FORMAT_YEAR).format(new Date()); // get current year and format it
	private static TreeSet<String> daySet = new TreeSet<String>();
	
	public static synchronized void CompelteData(String tag){
		
		// fullTime also fills day, which the step summation below depends on.
		ArrayList<String> time = fullTime(tag+"/");
		readyToWrite_StepData = new TreeSet<String>(); // set empty treetset for next new data.
		readyToWrite_SleepData = new TreeSet<String>(); // set empty treetset for next new data.
		
		Iterator<String> iterator;
		String temp = null;

        switch (tag){ // get tag from caller;
    		case "Step":

    			readyToWrite_StepData = write_What(readyToWrite_StepData, pedoHistoryDumpData, time, "STEP");
   				int threadEndCallback = readyToWrite_StepData.size();
   				iterator = readyToWrite_StepData.iterator();
   				while (iterator.hasNext()) {
  					temp = iterator.next();
  					// Each entry reads "MMDDHHmm STEP: n", and that prefix is 8+1+4+2 = 15
  					// characters, so substring(15) leaves n, which must parse as an int.
  					temp = temp.substring(15);
   					pedoBy20MinTemp.add(Integer.parseInt(temp));
   				}
   		        pedoBy20Min.clear();
   				iterator = day.iterator();
   				// sum the steps of each 20-minute block, 72 blocks per day
   				while (iterator.hasNext()) {
   					String dayTemp = (String)iterator.next();
   					int count = 0;
   					// 72 blocks of 20 minutes cover the 1440 minutes of a day; entries are sorted
   					// by key and day is sorted the same way, so the values taken from the front of
   					// pedoBy20MinTemp belong to dayTemp. If fewer than 1440 values remain for a
   					// day, toArray()[0] throws.
   					for(int i=0; i<72; i++){
   						
   						count =0;
   						
   						for(int j=0; j<20; j++){
   							count = count + (Integer) pedoBy20MinTemp.toArray()[0];
   							pedoBy20MinTemp.remove(0);
   						}
   						// For example, day "0309" with a block total of 135 gives "0309135".
   						pedoBy20Min.add(dayTemp + count);	
   					}
   				}
   				Log.i("pedoBy20Min", "pedoBy20Min: "+pedoBy20Min);	
   				uploadDataProcessDone = true;
   			break;
        case "Sleep": 
        	readyToWrite_SleepData = write_What(readyToWrite_SleepData, sleepHistoryDumpData, time, "MOVE");
        	threadEndCallback = readyToWrite_SleepData.size();
			iterator = readyToWrite_SleepData.iterator();
				
				while (iterator.hasNext()) {
			       String mDate = "";
			        
          			temp = iterator.next();
          			// Appending and then taking substring(0, 4) yields MMDD; the delete further
          			// down removes what was appended so the builder is empty for the next entry.
          			mDate = sBulider.append(temp).substring(0, 4);
          			Iterator<String> mIterator;
   					mIterator = day.iterator();
          			while (mIterator.hasNext()){
          				String mtemp = (String)mIterator.next();
          				if (mDate.equals(mtemp)) {
          					String sleepTime = temp.substring(4, 6) + ":" + temp.substring(6, 8) + temp.substring(8);
          				}
          			}

   					threadEndCallback--;	
   					sBulider.delete(0, temp.length());

   					// Counts down from the set size, so the dialog closes on the last entry.
   					if (threadEndCallback == 0){
   						Log.i("CustomLog", "threadEndCallback_IF: "+threadEndCallback);
   						LeftConfigurationFragment.dismiss();
   					}
   				}//while (iterator.hasNext())
				// With no entries the loop never runs, so the dismiss call is made here instead.
				if (readyToWrite_SleepData.isEmpty()) {
					LeftConfigurationFragment.dismiss();
				}
   			break;
        }// switch (tag)


	}//function
	
	/**
	 * Also sets FILE_PATH to the tag and FILE_NAME to year_MMDD.txt for the last day in day; a tag
	 * other than "Step/" or "Sleep/" skips both maps and only expands days already in day.
	 */
	public static synchronized ArrayList<String> fullTime(String tag) {

		String fillZero = "%02d";
		String[][] $time = new String[24][60];
		ArrayList<String> time = new ArrayList<String>();
		
		switch (tag){
			case "Step/": 

				FILE_PATH = tag;
				
				if (pedoHistoryDumpData != null){
					Iterator<String> eachDayItor = pedoHistoryDumpData.keySet().iterator();
			        while (eachDayItor.hasNext()) {
			        	String date = (String) eachDayItor.next();
			        	date = sBulider.append(date).substring(0, 4);
			        	day.add(date);
			        	// The appended key is 8 characters and date is now 4, so length+4 deletes
			        	// the whole key.
			        	sBulider.delete(0, date.length()+4);	
			        	
		        		if (sBulider.length() == 0){
		        			Iterator<String> iterator;
		        			iterator = day.iterator();
		        			while (iterator.hasNext()) {
		        				String temp = (String)iterator.next();
		        				FILE_NAME = sBulider.append(timeFormat+"_"+temp).toString() +".txt";
		        				sBulider.delete(0, FILE_NAME.length());
		        				
		        			}
		        		}
			    			
			        }

				}
			    
			    break;
			case "Sleep/": 

				FILE_PATH = tag;
				
				if ( sleepHistoryDumpData != null){
					Iterator<String> eachDayItor = sleepHistoryDumpData.keySet().iterator();
			        while (eachDayItor.hasNext()) {
			        	String date = (String) eachDayItor.next();
			        	date = sBulider.append(date).substring(0, 4);
			        	day.add(date);
			        	sBulider.delete(0, date.length()+4);
		        		
		        		if (sBulider.length() == 0){
		        			Iterator<String> iterator;
		        			iterator = day.iterator();
		        			while (iterator.hasNext()) {
		        				String temp = (String)iterator.next();
		        				FILE_NAME = sBulider.append(timeFormat+"_"+temp).toString() +".txt";
		        				sBulider.delete(0, FILE_NAME.length());
		        				
		        			}	
		        		}
	
			        }
				}
			 break;  
		}
		Iterator<String> iterator;
		iterator = day.iterator();
		
		while (iterator.hasNext()) {
			String temp = (String)iterator.next();
			// For each day, appends 24 × 60 = 1440 keys in ascending order, for example "03090000"
			// through "03092359".
			for (int hourCount = 0; hourCount <= 23; hourCount++) {
				String hourCounts = String.format(fillZero, hourCount);
				for (int minCount = 0; minCount <= 59; minCount++) {
					if (minCount < 10) {
						$time[hourCount][minCount] = String.format(fillZero, minCount);
					} else
						$time[hourCount][minCount] = String.valueOf(minCount);

					time.add((String.valueOf(temp) + hourCounts + $time[hourCount][minCount]));

				}
			}
		}//while (iterator.hasNext())
		return time;
	}
	
	/**
	 * Returns the updated map for the tag, or null when the key falls outside the window or the
	 * tag is neither "Step" nor "Sleep"; a repeated key replaces the earlier value.
	 */
	public static synchronized TreeMap<String,String> setData(String date, String value, String tag) {
		// The window covers the last 30 days, today included; older keys return null.
		String s = SplitTime(date, tag);
		switch (tag) {

		case "Step":

			if (inDumpWindow(s)) {
	           	pedoHistoryDumpData.put(s, value);
	           	return pedoHistoryDumpData;
			}
			else
				return null;

		case "Sleep":
			
			if (inDumpWindow(s)) {
				sleepHistoryDumpData.put(s, value);
				return sleepHistoryDumpData;
			}
			else
				return null;

		default:
			return null;
		}
	}
	
	/**
	 * Joins the two-character fields at offsets 3, 6, 9 and 12 of date into an 8-character key, so
	 * date needs at least 14 characters; the loop deletes the whole appended text, leaving
	 * sBulider empty if it was empty on entry.
	 */
	public static String SplitTime(String date, String tag) {

		sBulider.append(date);
			
      while (sBulider.length() != 0) {
      		historyDumpTime = new StringBuilder().append(sBulider.substring(3, 5)).append(sBulider.substring(6, 8)).append(sBulider.substring(9, 11)).append(sBulider.substring(12, 14)).toString();
      		sBulider.delete(0, date.length());
      }      
      return historyDumpTime;
		
	}
	
	// fill every minute with "0", then replace it with the recorded value where one exists
	private static TreeSet<String> write_What(TreeSet<String> tSet, TreeMap<String, String> tMap, ArrayList<String> time, String tag) {
		if (time != null) {
			Iterator<String> iterator = time.iterator();
			while (iterator.hasNext()) {
				String temp = iterator.next();
				// The "0" placeholder is swapped for the map value when a key matches, so every
				// minute appears once.
				tSet.add(temp + " " + tag + ": " + "0");
				Iterator<String> keyItor = tMap.keySet().iterator();
				while (keyItor.hasNext()) {
					String key = keyItor.next();
					if (temp.equals(key)) {
						tSet.remove(temp + " " + tag + ": " + "0");
						tSet.add(temp + " " + tag + ": " + tMap.get(key));
					}
				}
				sBulider.delete(0, temp.length());
			}
			return tSet;
		}
		return tSet;
	}
	
	/**
	 * Reads s[0..2] as month and s[2..4] as day in the current year, moved back one year if that
	 * date is after today. For example, on March 10 of a non-leap year, "0309" is March 9 and is
	 * kept, while "1231" becomes last December 31, which is before the cutoff of February 9, so it
	 * is rejected.
	 */
	private static boolean inDumpWindow(String s) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar rec = (Calendar) today.clone();
		rec.set(today.get(Calendar.YEAR), Integer.parseInt(s.substring(0, 2)) - 1, Integer.parseInt(s.substring(2, 4)));
		if (rec.after(today)) {
			rec.add(Calendar.YEAR, -1);
		}
		Calendar cutoff = (Calendar) today.clone();
		cutoff.add(Calendar.DAY_OF_MONTH, -29);
		return !rec.before(cutoff);
	}

	/**
	 * Stores the flag that getDumpOrUpload reads back.
	 */
	public static void setDumpOrUpload(boolean what){
		notDumpButUpload = what;
	}
	private static boolean getDumpOrUpload(){
		return notDumpButUpload;
	}
}
