/*
 * Draws a list of integer samples as a strip chart on a grid, with one bordered frame per
 * ten-second copy and the frames stacked vertically. setString parses a newline-separated list
 * into mData1. It then recomputes the copy count, row count and view height, and posts
 * requestLayout so that onMeasure reports the new size. onDraw gives each copy an equal share of
 * mData1 and calls drawECG once per row. drawECG draws minor and major grid lines, the scaled
 * trace and a 1-based row number. The measure time, copy count, row count and height have to
 * change together, as they do in both the constructor and setString.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jallania.WMe2.R;

import java.util.ArrayList;

public class ReportHeartRateView extends View {
    private static final String TAG = "ReportHeartRateView";

    private Handler mHandler;
    private int mHeight;
    private int mWidth;
    /**
     * These two fields hold the samples advanced per horizontal pixel and the samples per full
     * row; onDraw sets both from the current data and drawECG reads them.
     */
    float mDataInterval;
    int mInterval;

    public ReportHeartRateView(Context context) {
        super(context);
        mHandler = new Handler();
    }

    public ReportHeartRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TimeAxisView);
        // The text size comes from the third attribute of the TimeAxisView styleable, falling back
        // to the circle label dimension.
        mTextSize = ta.getDimension(2,
                context.getResources().getDimension(R.dimen.circle_dark_label_text_size));
        ta.recycle();
        
        frame_width = getResources().getDimensionPixelSize(R.dimen.ecg_report_interval_width);
        frame_height = getResources().getDimensionPixelSize(R.dimen.ecg_report_interval_height);
        frame_height_gap = frame_height / 5;
        
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);

		mBackGroundPaint = new Paint();
		mBackGroundPaint.setStyle(Paint.Style.STROKE);
		mBackGroundPaint.setColor(Color.WHITE);
        
        paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(mTextSize);
        paintText.setAntiAlias(true);
        paintText.setColor(Color.GRAY);

		paintStandLine = new Paint();
		paintStandLine.setStyle(Paint.Style.STROKE);

		DashPathEffect effects = new DashPathEffect(new float[] { 6, 2 }, 1);
		paintStandLine.setPathEffect(effects);
		paintStandLine.setColor(Color.GRAY);
		
		minorGrid = new Paint();
		minorGrid.setStyle(Paint.Style.STROKE);
		minorGrid.setStrokeWidth(1);
		minorGrid.setColor(getResources().getColor(R.color.ecgreport_minor_grid_color));
		
		majorGrid = new Paint();
		majorGrid.setStyle(Paint.Style.STROKE);
		majorGrid.setStrokeWidth(3);
		majorGrid.setColor(getResources().getColor(R.color.ecgreport_major_grid_color));
        
        mMeasureTime = DEFAULT_MEASURE_TIME;
        mCopies = mMeasureTime / 10;
        // The row count rounds up unless the fractional part is below 0.1: 7.5 copies gives 8
        // rows, while 7.05 gives 7.
        mRow = (int)(mCopies + 0.9f);

        
        mMajorStrokeWidth = majorGrid.getStrokeWidth();
        // Adding the major stroke width leaves room for half a stroke beyond the outer grid lines
        // on each side, since lines start at half a stroke in.
        mWidth = (int)(frame_width + mMajorStrokeWidth);
        // The height is each row plus a stroke, plus one gap between each pair of rows; the gap is
        // a fifth of the frame height, and the default 8 rows have 7 gaps.
        mHeight = (int)((frame_height + mMajorStrokeWidth)*mRow + frame_height_gap*(mRow-1));
        Log.i("marico", "copies : " + mCopies + "; row : " + mRow);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the size is fixed by the frame dimensions and
        // the row count.
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.i(TAG, "onDraw");
        super.onDraw(canvas);
        if (mData1 != null) {
            if (mData1.size() > 1) {
                // Each row covers an equal share of samples: 3840 samples over 7.5 copies gives
                // mInterval 512. Dividing by the frame width then gives samples per pixel.
                mInterval = (int) (mData1.size() / mCopies);
                mDataInterval = mInterval / frame_width;
                Log.i(TAG, "mData1.size()=" + mData1.size());
                Log.i(TAG, "mInterval=" + mInterval);
                Log.i(TAG, "mDataInterval=" + mDataInterval);
                Log.i(TAG, "mWidth=" + mWidth);
                Log.i(TAG, "frame_width=" + frame_width);
                for (int i = 0; i < mRow; i++) {
                    drawECG(canvas, segSec, mData1, ECGSampleRate, MIN_RANGE, MAX_RANGE, i);
                }
            } else {
                // With fewer than two samples the interval fields keep their previous values (0
                // initially).
                for (int i = 0; i < mRow; i++) {
                    drawECG(canvas, segSec, mData1, ECGSampleRate, MIN_RANGE, MAX_RANGE, i);
                }
            }
        }
    }

    private void drawECG(Canvas canvas, int segSec, ArrayList<Integer> ecgData, int fs, float ymin,
                         float ymax, int sequence) {
        float padding_x = mMajorStrokeWidth/2;
        float padding_y = mMajorStrokeWidth/2;
        float voltDiff = ymax - ymin;
        
        // This gives segSec * 5 major columns (50 for ten seconds) and two major rows per unit of
        // the ymin..ymax range (6 for 1.5..4.5); the minor lines split each major cell into
        // fifths.
        float num_hori_grid = segSec * 5;
        float num_verti_grid = voltDiff * 2;
        float grid_width = frame_width / num_hori_grid;
        float grid_height = frame_height / num_verti_grid;

        // frame bounds and grid lines
        float baseline_x1 = 0;
        float baseline_x2 = frame_width + baseline_x1 + mMajorStrokeWidth;
        float baseline_y1 = padding_y + (frame_height + frame_height_gap) * sequence;
        float baseline_y2 = baseline_y1 + frame_height;
        for (int i = 0; i <= num_hori_grid*5; i++) {
            float x1 = padding_x + i * grid_width/5;
            canvas.drawLine(x1, baseline_y1, x1, baseline_y2, minorGrid);
        }
        
        for (int i = 0; i <= num_verti_grid*5; i++) {
            float y1 = baseline_y2 - i * grid_height/5;
            canvas.drawLine(baseline_x1, y1, baseline_x2, y1, minorGrid);
        }
        
        for (int i = 0; i <= num_hori_grid; i++) {
            float x1 = padding_x + i * grid_width;
            canvas.drawLine(x1, baseline_y1, x1, baseline_y2, majorGrid);
        }
        
        for (int i = 0; i <= num_verti_grid; i++) {
            float y1 = baseline_y2 - i * grid_height;
            canvas.drawLine(baseline_x1, y1, baseline_x2, y1, majorGrid);
        }
        
        // 每个数据点的 x 轴间隔
        float deltaX = frame_width / (fs * segSec);
        // 每个数值点的 y 轴间隔
        float perY = frame_height / voltDiff;

        float tempFrameWidth = frame_width;

        // Only a last row that stands for a fractional copy is shortened: with 7.5 copies and 8
        // rows, row 7 draws half a frame width of trace.
        if (mCopies != mRow && sequence == (mRow - 1)) {
            tempFrameWidth = frame_width * (mCopies - (mRow-1));
        }
        
        if (ecgData.size() > 0) {
            // One segment is drawn per pixel, from x = i-1 to x = i. The sample index for pixel i
            // is the row start, mInterval * sequence, plus i * mDataInterval, truncated to int.
            for (int i = 2; i < tempFrameWidth; i++) {
                // Raw values are multiplied by 3, divided by 256 and by 500, multiplied by 1000,
                // then shifted by ymin, so ymin lands on the frame's bottom edge and ymax on its
                // top edge.
                float mVolt_pre = (float) (mData1.get((int) (mInterval * sequence + (i - 1) * mDataInterval)).intValue()
                        * 3 / 256.0 * 1.0 / 500.0 * 1000.0 - ymin);
                float mVolt = (float) (mData1.get((int) (mInterval * sequence + i * mDataInterval)).intValue()
                        * 3 / 256.0 * 1.0 / 500.0 * 1000.0 - ymin);
                float curr_x_pre = padding_x + (i - 1);
                float curr_y_pre = baseline_y2 - mVolt_pre * perY;
                // Points at or below the bottom edge, or above the top edge, are pinned offset
                // pixels inside the frame so the trace stays within its row.
                if (curr_y_pre >= baseline_y2) {
                    curr_y_pre = baseline_y2 - offset;
                } else if (curr_y_pre < (baseline_y2 - frame_height)) {
                    curr_y_pre = baseline_y2 - frame_height + offset;
                }
                float curr_x = padding_x + i;
                float curr_y = baseline_y2 - mVolt * perY;
                if (curr_y >= baseline_y2) {
                    curr_y = baseline_y2 - offset;
                } else if (curr_y < (baseline_y2 - frame_height)) {
                    curr_y = baseline_y2 - frame_height + offset;
                }
                canvas.drawLine(curr_x_pre, curr_y_pre, curr_x, curr_y, paint);
            }
        }
        String text = String.valueOf(sequence + 1);
        // The row number is drawn near the frame's top-left corner, one sixth of the frame height
        // below its top.
        canvas.drawText(text, baseline_x1+5, frame_height/6+baseline_y1, paintText);
    }

    private int mRow = 8;
    private final float DEFAULT_MEASURE_TIME = 75;
    private float mMeasureTime = DEFAULT_MEASURE_TIME;
    private float mCopies = mMeasureTime / 10;

    float frame_height;
    float frame_height_gap;
    float frame_width;
    float margin_height;

    Paint paint;
	Paint mBackGroundPaint;
    Paint paintText;
    Paint paintStandLine;

	Paint majorGrid;
	Paint minorGrid;

    private ArrayList<Integer> mData1 = new ArrayList<Integer>();

    float mTextSize;
    float offset = 2;

    private float mMajorStrokeWidth;
    
    private String mStr;

    /**
     * measureTime is divided by 10 to get the copy count; mWidth is left unchanged.
     */
    public void setString(int measureTime, String str) {
        mStr = str;
        mMeasureTime = measureTime;
        mCopies = mMeasureTime / 10;
        mRow = (int)(mCopies + 0.9f);
        mHeight = (int)((frame_height + mMajorStrokeWidth)*mRow + frame_height_gap*(mRow-1));
        
        Log.i("marico", "mMeasureTime : " + mMeasureTime + "; mCopies + " + mCopies + "; mRow : " + mRow);
        mData1 = updateStringToArrayListInteger(mStr);
        if (mHandler != null) {
            // requestLayout is posted to the handler created in the constructor, so it runs later
            // on the thread that built the view.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    public int mTimes = 8;

    private int ECGSampleRate = 512;
    private int segSec = 10;
    private float MIN_RANGE = 1.5f;
    private float MAX_RANGE = 4.5f;
    public ArrayList<Integer> mArray;

    private ArrayList<Integer> updateStringToArrayListInteger(String mStr) {
        Log.i(TAG,"updateStringToArrayListInteger");
        // The same new list is stored in the public mArray and returned; null or empty input
        // yields an empty list.
        mArray = new ArrayList<Integer>();
        if (mStr != null && !mStr.isEmpty()) {
            // Expects one integer per line inside brackets, so "[\n12,\n-3\n]" becomes [12, -3];
            // any other text in a piece makes Integer.valueOf throw NumberFormatException.
            String[] value = mStr.replace("[\n", "").replace("\n]", "").split(",\n");
            for (int i = 0; i < value.length; i++) {
                mArray.add(Integer.valueOf(value[i]));
            }
        }
        return mArray;
    }
}
