/*
 * Lays out eleven image views around a circle and lets a vertical drag rotate them so another
 * friend's photo lands in the enlarged focus slot at child 0. setFriendList stores the list and
 * sizes a ring of at least eleven data slots. updateView maps each child to a ring index and
 * either asks the PhotoLoader for that friend's photo or shows the default icon. onTouchEvent
 * turns drag distance into a temporary angle offset that onLayout applies. On release it snaps to
 * whole slots, commits the new focus index only if it points at a real friend, and notifies the
 * listener.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrolia.smartbracelet.util.LogApp;
import com.melrolia.smartbracelet.util.PhotoLoader;
import com.jallania.WMe2.R;

import java.util.ArrayList;

public class MyTeamPhotoLayout extends ViewGroup{
    private static final String TAG = "MyTeamPhotoLayout";
   
    ImageView imageView0;
    ImageView imageView1;
    ImageView imageView2;
    ImageView imageView3;
    ImageView imageView4;
    ImageView imageView5;
    ImageView imageView6;
    ImageView imageView7;
    ImageView imageView8;
    ImageView imageView9;
    ImageView imageView10;
    
    /**
     * Position of the last ACTION_DOWN. Each move measures its distance from here, not from the
     * previous move.
     */
    float mLastMotionX;
    float mLastMotionY;
    
    ArrayList<String> mFriends;
    MyTeamFoucsUserChangeListener mFoucsUserChangeListener;
    private PhotoLoader mPhotoLoader;
    
    /**
     * Slots start null because the named fields are unassigned. initView replaces each slot with a
     * new ImageView that is also added as the child at the same index.
     */
    ImageView[] IMAGE_VIEW = new ImageView[]{
    		imageView0,
            imageView1,
            imageView2,
            imageView3,
            imageView4,
            imageView5,
            imageView6,
            imageView7,
            imageView8,
            imageView9,
            imageView10
    };
    int mChildCount = IMAGE_VIEW.length;
    
    int mWidth;
    int mHeight;
    
    /**
     * Size of the index ring, max(real count, child count) after setFriendList. Modulo arithmetic
     * therefore wraps over at least eleven slots, and indices at or past mRealDataCount show the
     * default icon.
     */
    int mVirtualDataCount = mChildCount;
    int mRealDataCount = 0;//updated by setFriendList
    /**
     * Ring index shown in child 0, the focus slot.
     */
    int mFirstChildDataIndex = 0;
    /**
     * 5 with eleven children: children up to it show entries after the focus, and those past it
     * show entries before.
     */
    int mSeparateChildIndex = mChildCount/2;
    
    private int mNormalSize = 200;
    private int mFocusSize = 350;
	/**
	 * Vertical drag in pixels that must be exceeded before the ring follows the finger.
	 */
	private double mYOffset = 20;
	
	// 5*PI/6
	private double mScaleDegree = 2.6179938779914944;
	/**
	 * 2π/11 ≈ 0.571 rad, so the eleven children fill a full circle.
	 */
	private double mDegreeGap = 2*Math.PI/mChildCount;
	/**
	 * Angle of child 0: about 1.309 − 1.142 ≈ 0.167 rad, just above the circle's rightmost point.
	 */
	private double mFirstChildDegree = mScaleDegree/2 - 2*mDegreeGap;
	/**
	 * Temporary rotation from an ongoing drag; it is reset to 0 on every release.
	 */
	private double mOffsetDegree = 0;
    private int mOffsetIndex = 0;

    public MyTeamPhotoLayout(Context context) {
        super(context);
        initView(context);
    }

    public MyTeamPhotoLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context);
    }

    public MyTeamPhotoLayout(Context context, AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        initView(context);
    }

    public MyTeamPhotoLayout(Context context,AttributeSet attrs,int defStyle,int defStyleRes) {
        super(context,attrs,defStyle,defStyleRes);
        initView(context);
    }

    private void initView(Context context){
    	
        // Dimension resources replace the default sizes above.
        mNormalSize = getResources().getDimensionPixelSize(R.dimen.myteam_photo_normal_size);
        mFocusSize = getResources().getDimensionPixelSize(R.dimen.myteam_photo_focus_size);
        
    	//init image view for focus(0 index)
    	for(int i=0;i<mChildCount;i++){
    		IMAGE_VIEW[i] = new ImageView(context);
    		IMAGE_VIEW[i].setImageResource(R.drawable.icon_photo_default);
    		addView(IMAGE_VIEW[i],i);
    	}
    	// With no friend list yet, mRealDataCount is 0, so every child gets the default icon and
    	// mFriends is never read.
    	updateView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int height = getHeight();
        mHeight = height;
        
        // f is the radius for which the chord cut by mScaleDegree equals the view height. m is the
        // distance from the center to that chord, so x − m puts the chord's ends at the left edge
        // and the arc bulges rightward.
        double f = height/(Math.sin(mScaleDegree/2)*2);
        double m = f * Math.cos(mScaleDegree/2);
        
        if(mChildCount>0){        	
        	for(int i=0;i<mChildCount;i++){
        		// Child i sits i gaps further counterclockwise. Because screen y is height/2 − y,
        		// higher indices climb upward from child 0 and wrap around below it.
        		double degree = mFirstChildDegree + i* mDegreeGap + mOffsetDegree;
        		
        		double x = f*Math.cos(degree);
        		double y = f*Math.sin(degree);
        		
        		if(i==0){
        			getChildAt(i).layout((int)(x-m-mFocusSize/2), (int)(height/2-y-mFocusSize/2), (int)(x-m+mFocusSize/2), (int)(height/2-y+mFocusSize/2));
        		}else{
        			getChildAt(i).layout((int)(x-m-mNormalSize/2), (int)(height/2-y-mNormalSize/2), (int)(x-m+mNormalSize/2), (int)(height/2-y+mNormalSize/2));
        		}
        	}
        }
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		final int act = action & MotionEvent.ACTION_MASK;
		switch (act) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mLastMotionY;
			if (Math.abs(deltaY) > mYOffset) {
				// Dragging the full view height rotates by mScaleDegree, and dragging down gives a
				// negative offset. Example: height 1000 and deltaY −300 give 2.618·0.3 ≈ 0.785
				// rad.
				mOffsetDegree = -mScaleDegree*deltaY/mHeight;
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			float deltaY1 = event.getY() - mLastMotionY;
    			// Counts the whole slots passed, truncated: 0.785/0.571 gives 1, and a finger
    			// ending above its start makes it −1.
    			int n = (int) (Math.abs(mOffsetDegree)/mDegreeGap);
    			if (deltaY1 < 0) {
    				n = -1 * n;
    			}
    			
    			mOffsetDegree = 0;
    			// Adding mVirtualDataCount keeps a step back from 0 non-negative: with 11 slots,
    			// index 0 and n −1 give 10.
    			int newOffsetIndex = (mVirtualDataCount + mOffsetIndex + n) % mVirtualDataCount;
    			// A target slot with no friend is rejected. Since mOffsetDegree is already 0, the
    			// relayout springs the ring back to its committed position.
    			if(newOffsetIndex<mRealDataCount){
    				mOffsetIndex = newOffsetIndex;
        			mFirstChildDataIndex = mOffsetIndex % mVirtualDataCount;
        		
        			if(mFoucsUserChangeListener!=null){
        				String friend=null;
        				if(mFirstChildDataIndex<mRealDataCount){
        					friend = mFriends.get(mFirstChildDataIndex);
        				}
        				mFoucsUserChangeListener.onFoucsUserChange(friend);
        			}
        			
        			// Photos are reloaded for the new mapping before laying out with zero offset.
        			updateView();
                 	requestLayout();
                 	invalidate();
    			}else{
    				requestLayout();
    			}
			break;
		}
		return true;
	}
	
	public void updateView(){
    	for(int i=0;i<=mSeparateChildIndex;i++){
    		ImageView imageView = (ImageView)getChildAt(i);
    		int dataIndex = (mFirstChildDataIndex + i) % mVirtualDataCount;
    		if (dataIndex < mRealDataCount) {
    			String user = mFriends.get(dataIndex);
    			if (mPhotoLoader != null) {
    				mPhotoLoader.load(user, imageView);
				}
    		} else {
				imageView.setImageResource(R.drawable.icon_photo_default);
			}
    	}

    	// Child i here shows the entry 11 − i places before the focus, so child 10 shows the
    	// previous entry. Child mSeparateChildIndex, already handled by the first loop, gets a
    	// second request here.
    	for(int i=mSeparateChildIndex;i<mChildCount;i++){
    		ImageView imageView = (ImageView)getChildAt(i);
    		int j = mChildCount - i;
    		int m = (mFirstChildDataIndex + mVirtualDataCount -j) % mVirtualDataCount;
    		if (m < mRealDataCount) {
    			String user = mFriends.get(m);
    			if (mPhotoLoader != null) {
    				mPhotoLoader.load(user, imageView);
				}
    		} else {
				imageView.setImageResource(R.drawable.icon_photo_default);
			}
    	}
    }
	
	public void setFriendList(ArrayList<String> friends){
		mFriends = friends;
		// A null list counts as empty. Example: 3 friends give a ring of 11, so children 0–2 show
		// friends and the rest show the default icon; 15 friends give a ring of 15.
		mRealDataCount = mFriends!=null?mFriends.size():0;
		mVirtualDataCount = mRealDataCount>mChildCount?mRealDataCount:mChildCount;
		
        LogApp.Logd(TAG, "mRealDataCount: " +mRealDataCount  + " mVirtualDataCount:" + mVirtualDataCount);
        
		updateView();
		// No requestLayout is needed, since child positions do not depend on the data.
		invalidate();
	}
	
	public void setOnFoucsUserChangeListener(MyTeamFoucsUserChangeListener listener){
		mFoucsUserChangeListener = listener;
	}

	public void setPhotoLoader(PhotoLoader photoLoader) {
		this.mPhotoLoader = photoLoader;
	}
}
