/*
 * Draws a drag handle and a slide-to-stop label, and turns a rightward drag of the handle into an
 * unlock. A touch counts only if it starts on the handle at its resting place; move events record
 * the finger's x so onDraw can shift the handle by the distance dragged and fade the label, and on
 * release that distance is compared with half the view width. Passing it hides the view and calls
 * the listener's onUnlock, while lock shows the view again and calls onLock.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jallania.WMe2.R;

public class SlideToStopView extends View {

	boolean mIsSliding = false;
	float mStartMotionX = 0;
	float mLastMotionX = 0;
	int mFontColor;
	Paint mPaint;
	/**
	 * Starting value only; onDraw overwrites it with half the measured width on each draw, e.g.
	 * 400 for an 800-pixel-wide view.
	 */
	int mUnlockDistance = 400;
	float mTextSize;
	LockListener mUnlockListener;
	Bitmap mDragSource;
	String mBgString;
	float mPaddingLeft = 20f;

	public SlideToStopView(Context context) {
		super(context);
		init(context);

	}

	public SlideToStopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlideToStopView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mPaint = new Paint();
		mFontColor = context.getResources().getColor(R.color.bg_color_blue);
		mPaint.setColor(mFontColor);
		mDragSource = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_slide);
		mBgString = context.getString(R.string.workout_slide_to_stop);
		mTextSize = context.getResources().getDimensionPixelSize(R.dimen.workout_slide_to_stop_text_size);
		mPaint.setTextSize(mTextSize);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isTouchInDragView(event)) {
				mIsSliding = true;
				mStartMotionX = event.getX();

			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIsSliding) {
				mLastMotionX = event.getX();
				if (mLastMotionX > mStartMotionX) {
					// Leftward movement is still recorded but does not request a redraw.
					postInvalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:

			if (mIsSliding) {
				// Releasing without any move event leaves mLastMotionX at 0, so the distance is
				// negative and the state is reset instead of unlocking.
				if (mLastMotionX - mStartMotionX >= mUnlockDistance) {
					// Unlock
					unlock();
				} else {
					resetState();
					postInvalidate();
				}
				mIsSliding = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			resetState();
			postInvalidate();
			break;
		default:
			break;
		}

		// Every event is consumed, including touches that miss the handle.
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		mDragSource.recycle();
		super.onDetachedFromWindow();
	}

	private boolean isTouchInDragView(MotionEvent event) {
		// Hit test against the handle's resting rectangle: x strictly between 20 and 20 plus the
		// bitmap width, y strictly within half the bitmap height of the vertical centre, e.g. 20
		// to 80 for a 100-pixel-high view and a 60-pixel bitmap.
		if (event.getX() < mPaddingLeft + mDragSource.getWidth() && event.getX() > mPaddingLeft &&
				event.getY() < getMeasuredHeight() / 2 + mDragSource.getHeight() / 2 && event.getY() > getMeasuredHeight() / 2 - mDragSource.getHeight() / 2) {
			return true;
		}
		return false;
	}

	public void lock() {
		setVisibility(View.VISIBLE);
		if (mUnlockListener != null) {
			mUnlockListener.onLock();
		}
	}

	public void unlock() {
		resetState();
		this.setVisibility(View.GONE);
		if (mUnlockListener != null) {
			mUnlockListener.onUnlock();
		}
	}

	public void resetState() {
		mIsSliding = false;
		mStartMotionX = 0;
		mLastMotionX = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drag Source
		mUnlockDistance = getMeasuredWidth() / 2;
		canvas.drawBitmap(mDragSource, mPaddingLeft + (mLastMotionX - mStartMotionX), getMeasuredHeight() / 2 - mDragSource.getHeight() / 2, null);
		// Fade the text out as the handle is dragged
		float ratio = (mLastMotionX - mStartMotionX + 0.0f) / getMeasuredWidth();
		if (ratio < 0) {
			ratio = 0;
		} else if (ratio > 1.0f) {
			ratio = 1.0f;
		}
		mPaint.setAlpha(255 - (int) (255 * ratio));
		mPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(mBgString, getMeasuredWidth() / 2 + 20, getMeasuredHeight() / 2 + mTextSize / 2, mPaint);

	}

	public LockListener getUnlockListener() {
		return mUnlockListener;
	}

	public void setLockListener(LockListener ul) {
		this.mUnlockListener = ul;
	}

	public interface LockListener {
		public void onUnlock();

		public void onLock();

	}
}
