/*
 * Draws a breathing guide of ten concentric circles that expand during inhale and contract during
 * exhale, each starting a couple of steps after the one before. An outside timer calls
 * doOneStepAnimation to advance every item's counters and request a redraw, and setStatus picks
 * the direction. reachSwitchStatus tells the caller when a phase has played out, and
 * resetAnimation rewinds all items to replay in the current direction. The start, stop, pause and
 * resume calls only set the flag returned by isDoingAnimation.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melrolia.smartbracelet.util.Utility;

import java.util.ArrayList;

public class PracticeAnimationView extends View{
	private static final String TAG = "WME@PracticeAnimationView";
	static private final int CIRCLE_COUNT = 10;
	static private final int CIRCLE_STEP = 60;
	static private final int OVERLAP_STEP = 4;  
	static private final int CIRCLE_PADDING = 30;
	/**
	 * Steps count down from this value to 0, so step/TOTAL_STEP is a fraction running from 1 to 0.
	 */
	static public final int TOTAL_STEP = CIRCLE_STEP;
	private Paint mPaint;
	private float mMaxRadius = 0;
	private float mInnerRadius = 0;
	private int mCenterX = 0;
	private int mCenterY = 0;
	private boolean mEnable = false;
	
    public enum BREATH_STATUS{
    	INHALE,
    	HOLD,  
    	EXHALE,
    	INVALID,
    }
    /**
     * Starts as INVALID, so nothing is drawn until setStatus gives INHALE or EXHALE.
     */
    private BREATH_STATUS mStatus = BREATH_STATUS.INVALID;
    
	/**
	 * Start delays: circle i waits 2·i steps.
	 */
	private int mGapStep[] = new int[]{0,2,4,6,8,10,12,14,16,18};    
	private Context mContext;
	 /**
     * 专注技能动画类
     */
    private class CricleAnimationItem{
    	/**
    	 * This field shadows the outer mStatus, so reset reaches the outer one through
    	 * PracticeAnimationView.this.
    	 */
    	BREATH_STATUS mStatus = BREATH_STATUS.INHALE;
    	int mStep = CIRCLE_STEP;
    	int mGapStep = 0;
    	int mGapStepBackUp = 0;
    	
    	/**
    	 * 构造函数
    	 * @param status 当前是吸气还是呼吸
    	 * @param gapStep 开始动画前等待的步数
    	 */
    	public CricleAnimationItem(BREATH_STATUS status, int gapStep){
    		mStatus = status;
    		mStep = CIRCLE_STEP;
    		mGapStep = gapStep;
    		// Kept so reset can restore the start delay.
    		mGapStepBackUp = mGapStep;
    	}
    	/**
    	 * 重置内容
    	 */
    	public void reset(){
    		mStep = CIRCLE_STEP;
    		mGapStep = mGapStepBackUp;
    		// Only a drawable outer status is copied; HOLD or INVALID leaves the item's last
    		// direction.
    		if((PracticeAnimationView.this.mStatus == BREATH_STATUS.INHALE) || (PracticeAnimationView.this.mStatus == BREATH_STATUS.EXHALE)){
    			mStatus = PracticeAnimationView.this.mStatus;
    		}
    		
    	}
    }
    ArrayList<CricleAnimationItem> mCricleList = new ArrayList<CricleAnimationItem>();
	public PracticeAnimationView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	public PracticeAnimationView(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		init();
	}
	private void init(){
		initPaint();
		intCricle();
	}
	private void initPaint(){
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
	}
	private void intCricle(){
		for(int i = 0; i < CIRCLE_COUNT; i++){
			CricleAnimationItem item = new CricleAnimationItem(BREATH_STATUS.INHALE, mGapStep[i]);
			mCricleList.add(item);
		}
	}
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		//the least as the max radius
		if (width < height){
			// Half the smaller side minus 30 px of padding. Example: 600×800 gives 270, and an
			// inner radius of 27.
			mMaxRadius = width / 2 - CIRCLE_PADDING;
		} else {
			mMaxRadius = height / 2 - CIRCLE_PADDING;
		}
		mInnerRadius = mMaxRadius/CIRCLE_COUNT;
		mCenterX = width/2;
		mCenterY = height/2;
		Log.i(TAG, "onMeasure mMaxRadius:" + mMaxRadius + " mInnerRadius:" + mInnerRadius 
				+ " mCenterX:" + mCenterX + " mCenterY:" + mCenterY) ;
		
	}
    protected void onDraw(Canvas canvas){

        if((mMaxRadius <=0) || ((mStatus != BREATH_STATUS.INHALE) && (mStatus != BREATH_STATUS.EXHALE))){
        	Log.i(TAG, "onDraw return by mStatus:" + mStatus) ;
        	super.onDraw(canvas);
			return ;
		}
        float currentCricle = 0; //单个圆当前大小
        int alpha = 0;
        float strokeWidth = 3;//粗细
        int cricleColor = 255;
        strokeWidth = Utility.dip2px(mContext, strokeWidth);
        CricleAnimationItem item;
        for(int i=0; i < mCricleList.size(); i++){
        	item = mCricleList.get(i);
        	// Circles still waiting to start, or already past step 0, are not drawn.
        	if ((item.mStep<0) || (item.mGapStep > 0)){
        		continue;
        	}
        	
        	if (item.mStatus == BREATH_STATUS.EXHALE){
        		//呼气，圆由大到小
        		currentCricle = (mMaxRadius - mInnerRadius) * item.mStep / TOTAL_STEP;
        		alpha = 255 - 255 * (item.mStep) / TOTAL_STEP;
        	}else{
        		//吸气，圆由小变大
        		currentCricle = mMaxRadius - (mMaxRadius - mInnerRadius) * item.mStep / TOTAL_STEP;
        		alpha = 255 * (item.mStep) / TOTAL_STEP ;
        	}
        	mPaint.setARGB(255, cricleColor, cricleColor, cricleColor);
        	mPaint.setAlpha(alpha);
        	mPaint.setStrokeWidth(strokeWidth);
        	canvas.drawCircle(mCenterX, mCenterY, currentCricle, mPaint);
        }
        
        super.onDraw(canvas);
	}
    
    public void startAnimation(){
    	mEnable = true;
    }
    public void stopAnimation(){
    	mEnable = false;
    }
    public void pauseAnimation(){
    	mEnable = false;
    }
    public void resumeAnimation(){
    	mEnable = true;
    }
    /**
     * 设置当前状态，吸气，呼吸
     * @param status
     */
    public void setStatus(BREATH_STATUS status){
    	Log.i(TAG, "setStatus:" + status);
    	mStatus = status;
    }
    public void doOneStepAnimation(){
    	// Steps are not gated by mEnable; the caller decides when to call. Counters keep dropping
    	// below 0 until resetAnimation.
    	invalidate();
    	for(int i=0; i < mCricleList.size(); i++){
    		CricleAnimationItem item = mCricleList.get(i);
    		if(item.mGapStep > 0){//未启动状态，减少gap的时间
    			item.mGapStep--;
    		}else{//启动状态，做动画
    			item.mStep--;
    		}
    	}
    }
    /**
     * 是否正在动画中
     * @return
     */
    public boolean isDoingAnimation(){
    	return mEnable;
    }
    /**
     * 是否到达换状态的时间
     * @param status 对哪个状态进行判断
     * @return 是否到达换状态的时候
     */
    public boolean reachSwitchStatus(BREATH_STATUS status){
    	if(status == BREATH_STATUS.INHALE){
	    	// The last circle waits 18 steps, so it reaches 0 on the 78th call after a reset.
	    	// Circle 5 waits 10 steps and reaches 0 on the 70th.
	    	if(mCricleList.get(9).mStep == 0){
	    		return true;
	    	}
	    	
    	}else if(status == BREATH_STATUS.EXHALE){
	    	if(mCricleList.get(5).mStep == 0){
	    		return true;
	    	}
    	}
    	return false;
    }
    /**
     * 重置动画所用数据
     */
    public void resetAnimation(){
    	// Call this after setStatus so the items take the new direction.
    	Log.i(TAG, "resetAnimation");
    	for(int i = 0; i < mCricleList.size(); i++){
    		CricleAnimationItem item = mCricleList.get(i);
    		item.reset();
    	}
    }
}
