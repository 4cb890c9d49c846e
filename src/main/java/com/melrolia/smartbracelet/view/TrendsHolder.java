/*
 * Holds one trend point: its index, an integer time and a float count.
 */
package com.melrolia.smartbracelet.view;

public class TrendsHolder {
    public int mTime;
    public float mCount;
    public int mIndex;
    public TrendsHolder(int index ,int time ,float step){
    	    mIndex = index;
    	    mTime = time;
    	    mCount = step;
    }
}
