/*
 * Drives a touch-controlled slide marker over a day trend chart inherited from DayTrendsView,
 * where each column stands for mDayTimeInterval minutes of the selected day. A press inside the
 * axis area snaps the marker to the column under the finger and shows that column's time and step
 * count. A drag moves the marker only in whole columns, and lifting the finger hides it.
 * showDayPeriodInfo turns a column id into an "HH:MM" label and looks up the matching TrendsHolder
 * count.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melrolia.smartbracelet.activity.TrendsActivity;
import com.melrolia.smartbracelet.provider.BraceletInfo;

public class StepAxisView extends DayTrendsView {
	/**
	 * Minutes per column: id 3 maps to 60 minutes, shown as 01:00.
	 */
	private int mDayTimeInterval = 20;
    protected Context mContext;
	public StepAxisView(Context context) {
		this(context, null);
	}
	public StepAxisView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public StepAxisView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	private void initView(Context context){
		mContext = context;
	}
	
	public void setStep() {
		invalidate();
	}


    public void setData() {
    }

    public void setType(int type) {
    }
    
	private float mLastMotionX;
    private float mInitialMotionX;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		final int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				final float x = event.getX();

				mLastMotionX = mInitialMotionX = x;
				final float y = event.getY();
				if (y > mTimeAxisHeight || x < mStartX
		                || x > (mScreenWidth - (mStartX + mWidth)) ||
		                !hasDayTrendsInfo(BraceletInfo.DailySummary.CONTENT_URI)) {
	            	// Returning false on ACTION_DOWN makes Android stop delivering the rest of
	            	// this gesture to the view.
	            	return  ret;
				}
				// The cast truncates, so x = mStartX + 2.5 column pitches gives column 2, and the
				// marker snaps to that column's left edge.
				int id = (int)((event.getX()-mStartX)/(mWidth+ mGapX));
				float translate = mStartX + (mWidth+mGapX)*id;
				mSlideAxisView.setTranslationX(translate);
				// The info panel goes to the right of the marker on the left half of the screen
				// and to its left on the right half, so it stays on screen.
				if(event.getX() < mScreenWidth/2){
					mSlideInfoView.setTranslationX(translate + mWidth);
				}else{
					mSlideInfoView.setTranslationX(translate - (mWidth+mSlideInfoWidth));
				}
				showSlideView();					
				showDayPeriodInfo(id);
				break;
			case MotionEvent.ACTION_UP:
				hideSlideView();
				break;
	        case MotionEvent.ACTION_MOVE:
	        	if (!hasDayTrendsInfo(BraceletInfo.DailySummary.CONTENT_URI)) {
	            	break;
				}
	        	final float eventX = event.getX();
	        	if (eventX < mStartX || 
	        			eventX > (mScreenWidth - (mStartX + mWidth))) {
	        		hideSlideView();
	        		return true;
	        	}
	            final float xDiff = eventX - mLastMotionX;
	            
	            // The marker moves only after at least one full column pitch. With a pitch of 10
	            // and xDiff 27, xLength is 20, and the remaining 7 carries over through
	            // mLastMotionX.
	            if (Math.abs(xDiff) >= mWidth +mGapX) {
    				float xLength = xDiff -(xDiff %(mWidth +mGapX));
    				
    				mLastMotionX += xLength;
    				float translateX = mSlideAxisView.getTranslationX()+xLength;
    				mSlideAxisView.setTranslationX(mSlideAxisView.getTranslationX()+xLength);
    				if(event.getX() < mScreenWidth/2){
    					mSlideInfoView.setTranslationX(translateX + mWidth);
    				}else{
    					mSlideInfoView.setTranslationX(translateX - (mWidth+mSlideInfoWidth));
    				}
    				showSlideView();
    				int curId = (int)(translateX - mStartX)/(int)(mWidth+mGapX);
    				// 0..71 are the 72 columns of 20 minutes.
    				if ((curId >= 0 && curId<= 71)) {
    					showDayPeriodInfo(curId);
    				} else {
                        hideSlideView();
                    }
	            }
               break;
        }   

		// Every gesture that gets past the ACTION_DOWN check is consumed.
		return true;		
	}

	/**
	 * id 40 gives 800 minutes, shown as 13:20. When the context is not a TrendsActivity, the date
	 * part falls back to "0".
	 */
	private void showDayPeriodInfo(int id) {
		int hours = (mDayTimeInterval*id)/60;
		int minutes = (mDayTimeInterval*id)%60;
		String year = "";
		try{
			year = ((TrendsActivity)mContext).getSpecifiedDayDate();
		}catch(Exception e){
			year = String.valueOf(0);
		}
		String hour = String.valueOf(hours);
		String min = String.valueOf(minutes);
		
		if(hours < 10){
			hour = "0"+hour;
        }
		if(minutes < 10){
			min = "0"+min;
        }
		
		mDayTrendsTime.setText( year+ " " + hour + ":" + min);
		if(mTrendsHolder!=null){
			if(mTrendsHolder.size()>0){
				// A mismatch writes 0 and the loop stops at the first matching mIndex, so the
				// count shown is the match's count, or 0 if none matches.
				for(TrendsHolder stepHolder : mTrendsHolder){
					int idx = stepHolder.mIndex;
		        	if(id ==idx){
		        		int stepCount =(int)( stepHolder.mCount);
		        		mDayTrendsCountInfo.setText(String.valueOf(stepCount));
		        		break;
		        	}else{
		        		mDayTrendsCountInfo.setText(String.valueOf(0));
		        	}
				}
	    	}else{
	    		mDayTrendsCountInfo.setText(String.valueOf(0));
	    	}
		}else{
    		mDayTrendsCountInfo.setText(String.valueOf(0));
    	}
	}

}
