/*
 * Draws an ECG trace onto a transparent SurfaceView, taking its samples from the shared
 * ECGValueobject singleton's filtered list. Callers invoke draw(), which surfaceCreated also calls
 * once. draw() locks the canvas and clears it, and if a draw window exists and mStartDraw is set,
 * drawContent plots samples drawStart..drawEnd as joined line segments. The vertical range lives
 * in the max/min fields, which persist between frames. They are refit to the window's extremes
 * plus padding only once the window spans more than 2048 samples; before that they hold the
 * defaults or the last fit. setMode re-reads the two colours from the styled attributes and
 * repaints nothing until the next draw().
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melrolia.cwtlib.ECGValueobject;
import com.jallania.WMe2.R;

import java.util.ArrayList;

public class HeartRateView extends SurfaceView implements SurfaceHolder.Callback  {

    public static final int ECG_WAVE_FRAME_DURATION = 5;
    private static final String TAG = HeartRateView.class.getSimpleName();

    private SurfaceHolder mHolder;
    private ECGValueobject mEcgValueobject;
    /**
     * Added above the window's highest sample and subtracted below its lowest when the range is
     * refit, so peaks stay inside the frame.
     */
    private int PANDDING=30;//Range padding
    /**
     * Fallback range used while max or min is still zero, i.e. before any refit.
     */
    private int DEFAULT_MAX = 255 ;
    private int DEFAULT_MIN = 60 ;
    /**
     * Kept across frames; a value of zero is treated as "not set yet" by drawContent.
     */
    private float max,min;//Display the highest and lowest point

    private int mLineColor ;//pic line color
    private int mQPointColor ;//Q point-color
    private Paint mLinePaint = new Paint();
    private Paint mPointPaint = new Paint();

    private String mMode = "measure";

    /**
     * When false, draw() still clears and posts the surface, so the view shows blank instead of
     * the last trace.
     */
    private boolean mStartDraw = true;

    /**
     * Context and attributes are kept so setMode can obtain the styled attributes again after
     * construction.
     */
    private Context mContext = null;
    private AttributeSet mAttrs = null;
    
    public HeartRateView(Context context) {
        this(context, null);
    }

    public HeartRateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartRateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mContext = context;
        mAttrs = attrs;
        // Index 0 of the styleable is read as the line colour and index 1 as the point colour,
        // with per-mode defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeartRateView);
        // mMode still holds its field value "measure" here, because setMode cannot run before the
        // constructor finishes.
        if ("measure".equals(mMode)) {
            mLineColor = a.getColor(0, -7893878);
            mQPointColor = a.getColor(1, -7893878);
        } else {
            mLineColor = a.getColor(0, -1);
            mQPointColor = a.getColor(1, -1);
        }
        a.recycle();


        // Must follow the colour lookup, since init copies mLineColor and mQPointColor into the
        // paints.
        init(context);
    }

    private void init(Context context) {
        //theHolder object for managing surfaceview
        mHolder = getHolder();
        //Set the callback interface to surfaceview
        mHolder.addCallback(this);

        mEcgValueobject = ECGValueobject.getInstance();

        // Set the background of surfaceview transparent
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);

        mLinePaint.setColor(mLineColor);
        mLinePaint.setAntiAlias(true);//Set anti-aliasing
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2);

        mPointPaint.setColor(mQPointColor);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setStrokeWidth(4);

    }

    private void drawContent(Canvas canvas) {
        float frame_width, frame_height;

        frame_width = canvas.getWidth();
        frame_height = canvas.getHeight();

        // The width is divided into 2560 sample slots, e.g. a 1080 px canvas gives about 0.42 px
        // per sample; a window longer than 2560 runs past the right edge.
        int recs = 2560;

        float x_units = (float)(1.0/recs)*frame_width;

        float startPt_x = 0.0f;
        float prevPt_x, prevPt_y, currPt_x, currPt_y;

        int start, end;
        prevPt_x = 0.0f;

        prevPt_y = 0.0f;

        int i, j;

        if (max == 0){
            max=DEFAULT_MAX;
        }

        if (min == 0){
            min=DEFAULT_MIN;
        }

        // Refits only when the window holds more than 2048 samples, e.g. start 100 and end 2200
        // give 2100 - 2048 = 52 > 0.
        if (mEcgValueobject.getDrawEnd()-mEcgValueobject.getDrawStart()-2048>0) {

            max=findMaxValue()+PANDDING;
            min=findMinValue()-PANDDING;
        }

        start = mEcgValueobject.getDrawStart();
        end= mEcgValueobject.getDrawEnd();
        // Works on a local copy so the size clamp and the loop read the same list contents.
        ArrayList<Integer> ecgArray = new ArrayList<Integer>();
        ecgArray.addAll(mEcgValueobject.getEcgFilteredArray());
        // Clamping to the list size keeps ecgArray.get(i) in range when drawEnd runs ahead of the
        // stored samples.
        end = Math.min(end, ecgArray.size());

        // j restarts at 0, so the first sample of the window always lands at x = 0 whatever start
        // is.
        for(i=start,j=0; i<end; i++,j++) {

            //curr_pt_x is correspong to x of original point
            currPt_x = startPt_x + (j*x_units);

            //curr_pt_y converted from original point , linear projection to frames_height
            currPt_y = frame_height-((ecgArray.get(i)-min)/((max-min)/frame_height));

            // The first sample only seeds the previous point; each later sample draws one segment
            // from it.
            if (i!=start) {
                float[] line = {prevPt_x, prevPt_y, currPt_x, currPt_y};

                canvas.drawLines(line,mLinePaint);

            }

            prevPt_x = currPt_x;

            prevPt_y = currPt_y;

        }

    }

    public void draw(){

        if(mHolder!=null){
            Canvas canvas = mHolder.lockCanvas();

            if(canvas != null){
                //Clear the canvas has just been drawn, erase the picture
                canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);

                // A start and end both at zero means there is no data yet. Both branches still
                // unlock and post, because every lockCanvas must be released.
                if (mEcgValueobject.getDrawStart()>0 || mEcgValueobject.getDrawEnd()>0) {
                    if (mStartDraw) {
                         drawContent(canvas);
                    }

                    // Done with drawing
                    // Allow mHolder continue without this canvas state
                    mHolder.unlockCanvasAndPost(canvas);

                } else {
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }
        }    
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        draw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void setStartDraw(boolean startDraw) {
        mStartDraw = startDraw;
    }

    public boolean getStartDraw(){
        return mStartDraw;
    }

    /**
     * Recolours both paints from the styled attributes for the new mode; the change shows on the
     * next draw().
     */
    public void setMode(String mode) {
        mMode = mode;
        TypedArray a = mContext.obtainStyledAttributes(mAttrs, R.styleable.HeartRateView);
        if ("measure".equals(mMode)) {
            mLineColor = a.getColor(0, -7893878);
            mQPointColor = a.getColor(1, -7893878);
        } else {
            mLineColor = a.getColor(0, -1);
            mQPointColor = a.getColor(1, -1);
        }

        mLinePaint.setColor(mLineColor);
        mPointPaint.setColor(mQPointColor);
        a.recycle();
    }

    /**
     * Scans the clamped window starting from 0, so samples at or below 0 never win; if none is
     * positive it returns 255.
     */
    private float findMaxValue(){

        float kmax = 0;

        for (int i = mEcgValueobject.getDrawStart(); i<Math.min(mEcgValueobject.getDrawEnd(), mEcgValueobject.getEcgFilteredArray().size());i++)
            if (mEcgValueobject.getEcgFilteredArray().get(i)>kmax)
                kmax = mEcgValueobject.getEcgFilteredArray().get(i);

        if(kmax==0)
            kmax=DEFAULT_MAX;

        return kmax;
    }

    /**
     * Starts from 99999 so any real sample replaces it; an empty window leaves it unchanged and
     * yields 60.
     */
    private float findMinValue(){

        float kmin = 99999;

        for (int i = mEcgValueobject.getDrawStart(); i<Math.min(mEcgValueobject.getDrawEnd(), mEcgValueobject.getEcgFilteredArray().size());i++)
            if (mEcgValueobject.getEcgFilteredArray().get(i)<kmin)
                kmin = mEcgValueobject.getEcgFilteredArray().get(i);

        if(kmin==99999)
            kmin=DEFAULT_MIN;

        return kmin;
    }

}
