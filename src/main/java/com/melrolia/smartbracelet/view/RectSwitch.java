/*
 * A two-option switch built from an inflated layout holding left and right text views. It takes
 * every touch away from its children. On release it selects the side where the finger was lifted,
 * marks that text view selected and notifies the listener only when the choice changes.
 * initSelected sets a starting choice without a callback.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallania.WMe2.R;

public class RectSwitch extends LinearLayout{
	
    public enum DIRECTION{NULL,LEFT,RIGHT}
	
	int mWidth ;
	int eventStartX;
	int mMiddle;
	
	DIRECTION mSelected = DIRECTION.NULL;
	
	TextView  mLeft,mRight;
	
	public interface OnSelectedChangeListener{
		void onSelectedChanged(RectSwitch rectSwitch,DIRECTION direction);
	}
	
	public OnSelectedChangeListener mOnSelectedChangeListener;
	
	public RectSwitch(Context context){
		this(context,null);
	}
	
	public RectSwitch(Context context,AttributeSet attrs){
		this(context,attrs,0);
	}
	
	public RectSwitch(Context context, AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		initView(context);
	}
	
	public RectSwitch(Context context, AttributeSet attrs, int defStyle,int defStyleRes){
		super(context,attrs,defStyle,defStyleRes);
		initView(context);
	}
	
	public void initView(Context context){
		// The layout is inflated with no parent and added as the only child. Its text views are
		// looked up in onFinishInflate, which runs only when this switch is itself inflated from
		// XML.
		View myView = LayoutInflater.from(context).inflate(R.layout.rect_switch, null);
		addView(myView);
	}
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeft = (TextView) findViewById(R.id.left);
        mRight = (TextView) findViewById(R.id.right);
    }
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed,l,t,r,b);
        mWidth = getWidth();
        // The middle splits touch x-coordinates into a left and a right half.
        mMiddle = mWidth/2;
    }
	
	public void initSelected(DIRECTION direction){
		mSelected = direction;
		// NULL leaves both text views' selection unchanged.
		if(mSelected == DIRECTION.LEFT){
			mLeft.setSelected(true);
			mRight.setSelected(false);
		}else if(mSelected == DIRECTION.RIGHT){
			mLeft.setSelected(false);
			mRight.setSelected(true);
		}
		invalidate();
	}
	
	public void updateSeleted(DIRECTION direction){
		if(mSelected!=direction){
			mSelected = direction;
			if(mSelected == DIRECTION.LEFT){
				mLeft.setSelected(true);
				mRight.setSelected(false);
			}else if(mSelected == DIRECTION.RIGHT){
				mLeft.setSelected(false);
				mRight.setSelected(true);
			}
			if(mOnSelectedChangeListener!=null){
				mOnSelectedChangeListener.onSelectedChanged(this, mSelected);
			}
			invalidate();
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Always intercepting means child views never get touches, so onTouchEvent alone decides
		// the selection.
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		final int act = action & MotionEvent.ACTION_MASK;
		switch (act) {
		case MotionEvent.ACTION_DOWN:
			eventStartX = (int)event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			int eventEndX = (int)event.getX();
			int x = eventEndX - eventStartX;
			
			// Both tests reduce to lifting left of middle after starting anywhere except exactly
			// on it; the else branch is the mirror case for the right. Example: width 400 gives
			// middle 200, so a drag from 300 to 150 selects left. A release exactly at the middle
			// changes nothing.
			if((eventStartX<mMiddle && eventEndX<mMiddle)||(eventStartX>mMiddle && eventEndX<mMiddle)){
				if(mSelected!=DIRECTION.LEFT){
					updateSeleted(DIRECTION.LEFT);	
				}
			}else if((eventStartX>mMiddle && eventEndX>mMiddle)||(eventStartX<mMiddle && eventEndX>mMiddle)){
				if(mSelected!=DIRECTION.RIGHT){
					updateSeleted(DIRECTION.RIGHT);
				}
			}
			
			break;
		}
		// Returning true keeps MOVE and UP events coming after DOWN.
		return true;
	}
	
	public void setOnCheckedChangeListener(OnSelectedChangeListener listener){
		mOnSelectedChangeListener = listener;
	}
	
	public void setLeftText(String txt) {
		// Does nothing until onFinishInflate has found the text views.
		if(mLeft!=null){
			mLeft.setText(txt);	
		}
	}
	
	public void setRightText(String txt) {
		if(mRight!=null){
			mRight.setText(txt);	
		}
	}
}
