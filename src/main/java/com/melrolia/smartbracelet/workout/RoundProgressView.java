package com.melrolia.smartbracelet.workout;

import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.jallania.WMe2.R;

/**
 * 
 * RoundProgressView which shows a circular progress bar. When full progress
 * drawing is enabled and the goal is reached, a rotating bitmap is drawn
 * instead of the arc.
 * 
 */
public abstract class RoundProgressView extends View {

	/**
	 * The ring's stroke width is 8% of the circle radius. For example, a 200x200 view gives radius
	 * 100 and stroke width 8.
	 */
	private static final float ROUND_WIDTH_RATE = 0.08f;
	private static final boolean DEBUG = false;
	private static final int MAX_SWEEP_ANGEL = 360;
	/**
	 * Canvas angles run clockwise from 3 o'clock, so 270 degrees is 12 o'clock.
	 */
	private static final int ZERO_START_ANGEL = 270;
	int mBackgroundColor;
	int mProgressColor;

	// This Rect is use for calculate the canvas Arc rectangle.
	RectF mOval;
	// Round background default color
	int mRoundColor;

	// Center point
	int mCenterX;
	int mCenterY;
	// The width of the cycle
	int mRoundWidth;
	// The padding of cycle
	int mPadding;
	// The Radius of the cycle
	float mRadius;
	int mProgress = 0;
	// if show Reached or not
	boolean mShowReached = false;
	// if show FullProgress
	boolean mFullProgressEnable = false;

	// Paint
	Paint mPaint;

	public RoundProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mRoundColor = context.getResources().getColor(R.color.workout_round_color);
		mBackgroundColor = context.getResources().getColor(R.color.workout_circle_bg_color);
		mPadding = (int) context.getResources().getDimension(R.dimen.workout_round_padding_left);
		mPadding = 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// / Draw circle
		drawCircle(canvas);
		// / Draw progress
		if (mFullProgressEnable) {
			// Both subclasses here cap getProgress() at 1.0, so this test is true exactly when the
			// goal is reached.
			if(getProgress()>=1.0f){
				// This is called on every frame while full. It only creates the animator when none
				// exists and only starts it when it is not running.
				startAnimation();
				drawFullProgress(canvas);
			}else{
				// Stopping also drops the animator, so reaching the goal again loads a fresh one.
				stopAnimation();
				drawProgress(canvas);
			}
		} else {
			drawProgress(canvas);
		}
		//Draw content
		onDrawContent(canvas);
	}

	/**
	 * Must run before drawProgress and drawFullProgress, because it recomputes the centre, stroke
	 * width, radius and mOval they use. For example, a 200x300 view gives centre (100,150), stroke
	 * 8 and radius 100 - 4 - 1 = 95.
	 */
	public void drawCircle(Canvas canvas) {
		mCenterX = getWidth() / 2;
		mCenterY = getHeight() / 2;

		mRadius = Math.min(mCenterX, mCenterY);
		mRoundWidth = (int) (mRadius * ROUND_WIDTH_RATE);
		// Taking off half the stroke keeps the stroke inside the view. The integer division drops
		// any odd half pixel.
		mRadius = (int) (mRadius - mRoundWidth / 2 - mPadding);

		mOval = new RectF(mCenterX - mRadius, mCenterY - mRadius, mCenterX + mRadius, mCenterY + mRadius);

		mPaint.setColor(mBackgroundColor);
		canvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);

	}

	public void drawProgress(Canvas canvas) {
		mPaint.setColor(mRoundColor);// Draw background
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRoundWidth);
		mPaint.setAntiAlias(true);
		// A full 360-degree track in the round colour is drawn under the progress arc.
		canvas.drawArc(mOval, ZERO_START_ANGEL, MAX_SWEEP_ANGEL, false, mPaint);
		mPaint.setColor(getProgressColor());
		mPaint.setStrokeJoin(Paint.Join.BEVEL);
		// Rotating by -90 moves the arc's 0-degree start to 12 o'clock. The rotation is undone
		// right after, so later drawing is not affected.
		canvas.rotate(-90, mCenterX, mCenterY);
		// The sweep is truncated to whole degrees. Progress 0.25 gives 90, and 0.999 gives 359.
		canvas.drawArc(mOval, 0, (int) (getProgress() * MAX_SWEEP_ANGEL), false, mPaint);
		canvas.rotate(90, mCenterX, mCenterY);

		// Clears any shader a caller may have set through getPaint().
		mPaint.setShader(null);

	}

	Bitmap mFullProgressBm;

	public void drawFullProgress(Canvas canvas) {
		if (mFullProgressBm != null) {
			mFullProgressBm.recycle();
		}
		// The bitmap is rebuilt on every frame at the current rotation angle. The previous one is
		// recycled first so only one is held.
		mFullProgressBm = getScaledBitmap(getMeasuredWidth(), getMeasuredHeight(), mFullCircleRotateDegree, getFullProgressResource());
		// Centred on the point computed in drawCircle during this same onDraw.
		canvas.drawBitmap(mFullProgressBm, mCenterX - mFullProgressBm.getWidth() / 2, mCenterY - mFullProgressBm.getHeight() / 2, null);
	}

	ValueAnimator mValueAnimator;

	public void startAnimation() {
		initRotateAnimator();
		if (mValueAnimator != null && (!mValueAnimator.isRunning())) {
			mValueAnimator.start();
		}
	}

	public void onPause() {
		stopAnimation();
	}

	public void onResume() {
		startAnimation();
	}

	public void stopAnimation() {
		if (mValueAnimator != null) {
			if (mValueAnimator.isRunning()) {
				// end() jumps to the final value and fires the update listener once more before
				// the animator is dropped.
				mValueAnimator.end();
			}
			mValueAnimator = null;
		}
	}

	float mFullCircleRotateDegree = 0.0f;

	public void initRotateAnimator() {
		if (mValueAnimator == null) {
			// The animator resource must produce Float values, because the update listener casts
			// getAnimatedValue() to Float.
			mValueAnimator = (ValueAnimator) AnimatorInflater.loadAnimator(getContext(), getFullProgressAnimator());
			mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mFullCircleRotateDegree = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			// A linear interpolator keeps the rotation speed constant.
			mValueAnimator.setInterpolator(new LinearInterpolator());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions are measured from the width spec, so the view gets the same size
		// constraints horizontally and vertically.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	/**
	 * Abstract method
	 */
	public abstract String getGoalReachedString();

	public abstract float getProgress();

	public abstract int getProgressColor();

	public abstract int getFullProgressResource();

	/**
	 * Set Round Background Color
	 * 
	 * @param color
	 */
	public void setRoundColor(int color) {
		this.mRoundColor = color;
	}

	/**
	 * Get Paint Object
	 * 
	 * @return
	 */
	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * Enable or Disable Show Reached
	 * 
	 * @param showReachedEnable
	 */
	public void setShowReachedEnable(boolean showReachedEnable) {
		this.mShowReached = showReachedEnable;
	}

	/**
	 * Get Scaled Bitmap
	 * 
	 * @param DESIRED_WIDTH
	 *            draw width
	 * @param DESIRED_HEIGHT
	 *            drawHeight
	 * @param resourceId
	 *            the Bitmap Resource ID return the Destination Bitmap
	 */
	public Bitmap getScaledBitmap(float DESIRED_WIDTH, float DESIRED_HEIGHT, int resourceId) {
		Bitmap source = BitmapFactory.decodeResource(getContext().getResources(), resourceId);

		Matrix mtx = new Matrix();
		// Width and height are scaled separately, so the source aspect ratio is not kept.
		mtx.postScale(DESIRED_WIDTH / source.getWidth(), DESIRED_HEIGHT / source.getHeight());
		Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mtx, true);
		return result;
	}

	/**
	 * Get Scaled and Rotated Bitmap
	 * 
	 * @param DESIRED_WIDTH
	 *            draw width
	 * @param DESIRED_HEIGHT
	 *            drawHeight
	 * @param rotateDegree
	 *            rotate degree
	 * @param resourceId
	 *            the Bitmap Resource ID return the Destination Bitmap
	 */
	public Bitmap getScaledBitmap(float DESIRED_WIDTH, float DESIRED_HEIGHT, float rotateDegree, int resourceId) {
		Bitmap source = BitmapFactory.decodeResource(getContext().getResources(), resourceId);

		Matrix mtx = new Matrix();
		// Rotation is applied before scaling, and createBitmap returns the bounding box of the
		// transformed source.
		mtx.postRotate(rotateDegree);
		mtx.postScale(DESIRED_WIDTH / source.getWidth(), DESIRED_HEIGHT / source.getHeight());
		Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mtx, true);
		return result;
	}

	/**
	 * Get Scaled and Rotated Bitmap
	 * 
	 * @param source
	 *            the source Bitmap
	 * @param DESIRED_WIDTH
	 *            draw width
	 * @param DESIRED_HEIGHT
	 *            drawHeight
	 * @param rotateDegree
	 *            rotate degree
	 * @param resourceId
	 *            unused
	 */
	public Bitmap getScaledBitmap(Bitmap source, float DESIRED_WIDTH, float DESIRED_HEIGHT, float rotateDegree, int resourceId) {
		Matrix mtx = new Matrix();
		mtx.postRotate(rotateDegree);
		mtx.postScale(DESIRED_WIDTH / source.getWidth(), DESIRED_HEIGHT / source.getHeight());
		Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mtx, true);
		return result;
	}

	/**
	 * Get Bitmap Scaled By Height
	 * 
	 * @param DESIRED_HEIGHT
	 *            drawHeight
	 * @param resourceId
	 *            the Bitmap Resource ID return the Destination Bitmap
	 */
	public Bitmap getScaledBitmapByHeight(float DESIRED_HEIGHT, int resourceId) {
		Bitmap source = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
		Matrix mtx = new Matrix();
		// Both axes use one factor, so the aspect ratio is kept. For example, a 100x50 source at
		// height 25 becomes 50x25.
		mtx.postScale(DESIRED_HEIGHT / source.getHeight(), DESIRED_HEIGHT / source.getHeight());
		Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mtx, true);
		return result;
	}

	/**
	 * Get Bitmap Scaled By Width
	 * 
	 * @param DESIRED_WIDTH
	 *            drawWidth
	 * @param resourceId
	 *            the Bitmap Resource ID return the Destination Bitmap
	 */
	public Bitmap getScaledBitmapByWidth(float DESIRED_WIDTH, int resourceId) {
		Bitmap source = BitmapFactory.decodeResource(getContext().getResources(), resourceId);
		Matrix mtx = new Matrix();
		// Both axes use one factor, so the aspect ratio is kept. For example, a 100x50 source at
		// width 50 becomes 50x25.
		mtx.postScale(DESIRED_WIDTH / source.getWidth(), DESIRED_WIDTH / source.getWidth());
		Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mtx, true);
		return result;
	}

	/**
	 * Call the method to enable/disable Full progress drawing
	 * 
	 * @param fullEnable
	 */
	public void setFullProgressEnable(boolean fullEnable) {
		this.mFullProgressEnable = fullEnable;
	}

	public abstract int getFullProgressAnimator();

	/**
	 * This method is to draw the content in the centre of the cycle
	 * 
	 * @param canvas
	 */
	public abstract void onDrawContent(Canvas canvas);

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnimation();
		if(mFullProgressBm!=null){
			mFullProgressBm.recycle();
		}
	}

}
