/*
 * Draws concentric rounded rectangles whose spacing scrolls outward, driven by a background
 * thread. Gaining window focus reads the size and starts the thread, which adds 8 to floatLength
 * every 30 ms and posts a redraw. onDraw derives every ring from floatLength, and losing focus or
 * detaching clears the started flag so the loop ends.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OTAAnimationView extends View {

	private Paint mPaint;
	private Context mContext;
	private int mWidth = 0;
	private int mHeight = 0;
	private float centerX;
	private float centerY;
	private float maxLength = 0;
	private int paintInterval = 300;
	private float floatLength;
	RectF rect = null;
	Thread updateRunnable = null;
	private volatile boolean started = false;
	private int paintColor = Color.argb(150, 255, 255, 255);

	public OTAAnimationView(Context ctx) {
		super(ctx);
		mContext = ctx;
		initPaint();
	}
	
	public OTAAnimationView(Context ctx,AttributeSet attributeSet){
		super(ctx,attributeSet);
		initPaint();
	}
	
	private void initPaint(){
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(paintColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(10);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Sizes are read and the thread started only while the window has focus. Losing focus,
		// or leaving the window, stops the thread.
		if(hasWindowFocus){
			init();
			startRun();
		}else{
			stopRun();
		}
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		stopRun();
	}

	private void init() {
		mWidth = getWidth();
		mHeight = getHeight();
		centerX = mWidth / 2.0f;
		// The center sits 100 px above the middle, and the rings travel over the height minus 200.
		centerY = mHeight / 2.0f - 100;
		
		maxLength = mHeight - 200 ;
		floatLength  = maxLength%paintInterval;
		
	}
	
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(maxLength <=0){
			return ;
		}
		float w,h;
		// Ring phase within one 300 px spacing; each further ring is 300 px wider and taller.
		float tempLength = floatLength%paintInterval;
		w = 180 + tempLength;
		h = 500 + tempLength;
		while(true){
			// Stroke width grows with distance and reaches 30 when tempLength reaches maxLength,
			// which ends the loop. Example: maxLength 1000 and phase 100 give strokes 3, 12 and
			// 21, then 30 stops, so three rings are drawn.
			int paintWidth = (int)(30*(tempLength/maxLength)) ;
			if(paintWidth>=30){
				break;
			}
			mPaint.setStrokeWidth(paintWidth);
			canvas.drawRoundRect(new RectF(centerX - w / 2, centerY - h / 2, centerX + w / 2, centerY + h / 2), 60,60, mPaint);
			w+=paintInterval;
			h+=paintInterval;
			tempLength+=paintInterval;
		}
	}
	
	private void startRun(){
		updateRunnable = new Thread(){
			public void run(){
				super.run();
				while(started){
					floatLength+=8;
					// The phase is wrapped back into one spacing once it passes the view width.
					if (floatLength > mWidth) {
						floatLength = mWidth % paintInterval;
					}
					postInvalidate();
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// A call while already running builds a thread that is never started.
		if(!started){
			started = true;
			updateRunnable.start();
		}
	}
	
	private void stopRun(){
		// The loop sees the volatile flag after its current sleep and exits.
		started = false;
		updateRunnable = null;
	}
}
