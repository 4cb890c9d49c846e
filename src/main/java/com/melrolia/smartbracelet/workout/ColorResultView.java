/*
 * Draws six colour bands stacked top to bottom, with heights set by the gaps between six
 * heart-rate thresholds, and can overlay a heart-rate line with a translucent shade below it.
 * setThrData and setHeartRateArr store their data, recompute band units in updateZoneRange, then
 * recompute pixel scales in updateDrawValues and invalidate. onMeasure reruns updateDrawValues
 * once the size is known. onDraw reads the shared fields mDatas, mUnitHeight, mDx, mDy and
 * mDataGap, so both updates must run after any data or size change and before the redraw. setType
 * switches to the expanded layout, which adds side padding, threshold numbers and zone labels.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.List;

public class ColorResultView extends View {
    public static final String TAG = "ColorResultView";
    public static final boolean DEBUG = false;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_EXPAND = 2;
    /**
     * Number of bands; thresholds, colour ids, zone labels and the zz strings are all indexed 0..5
     * by it, so the threshold list and the zz string array need at least six entries.
     */
    public static final int COLOR_NUMS = 6;
    static final int LINE_WIDTH = 4;
    int[] COLORS = new int[COLOR_NUMS];
    int[] COLOR_IDS = new int[]{
            R.color.workout_color_1,
            R.color.workout_color_2,
            R.color.workout_color_3,
            R.color.workout_color_4,
            R.color.workout_color_5,
            R.color.workout_color_6
    };

    /**
     * Height of each band in heart-rate units, top band first; mUnitHeight turns one unit into
     * pixels.
     */
    int[] mDatas = new int[COLOR_NUMS];
    int mType;

    Paint mPaint;
    Paint mDiditTextPaint;
    Paint mDescribeTextPaint;
    Paint mZZTextPaint;
    Context mContext;

    String[] mZZStrings;

    /**
     * Sum of mDatas; while it is zero, updateDrawValues leaves mUnitHeight at its previous value.
     */
    int mTotalUnitNum;

    float mPaddingLeftRight;

    /**
     * Value at the bottom edge of the chart: 80% of the lowest threshold until heart-rate data
     * arrives, then 90% of the lowest heart rate seen.
     */
    int mMinZoneRange = 0;
    /**
     * Lowest heart rate seen so far; zero means not yet set.
     */
    int mMinHR = 0;
    int mLineColor;

    Paint mLinePaint = new Paint();
    Paint mShadePaint = new Paint();

    /**
     * Pixels per sampled point horizontally and per heart-rate unit vertically.
     */
    float mDx, mDy;

    List<Integer> mResultThrArray;
    List<Integer> mResultHeartRateArray;
    List<Long> mResultHeartRateTimeArray;

    boolean mExpand;
    boolean mDrawLine;

    protected static final int DEFAULT_WIDTH = 1080;
    protected static final int DEFAULT_HEIGHT = 1920;

    int[] STRING_AREA_DESCRIBE = new int[]{
            R.string.workout_result_redline_zone_label,
            R.string.workout_result_anaerobic_zone_label,
            R.string.workout_result_aerobic_zone_label,
            R.string.workout_result_fitness_zone_label,
            R.string.workout_result_heart_zone_label,
            R.string.workout_result_easy_label
    };

    float mHeight, mWidth;

    float mUnitHeight;
    float mGapHeight;
    /**
     * Sampling stride through the heart-rate list; only every mDataGap-th sample is plotted, so
     * points stay about a pixel or more apart.
     */
    int mDataGap = 1;

    public ColorResultView(Context context) {
        this(context, null);
        initValues();
    }

    public ColorResultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initValues();
    }

    public ColorResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources resources = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorResultView);
        // The band gap comes from the first styleable attribute and falls back to the dimension
        // resource.
        mGapHeight = a.getDimension(0, resources.getDimension(R.dimen.colorresult_gap_height));
        a.recycle();
        mContext = context;
        initValues();
    }

    /**
     * Loads colours and strings and sets placeholder band units (five bands of 10, the bottom band
     * 30, total 80), so the view can draw before thresholds arrive.
     */
    protected void initValues() {
        mZZStrings = mContext.getResources().getStringArray(R.array.color_result_zz);
        mResultThrArray = new ArrayList<Integer>();
        mResultHeartRateArray = new ArrayList<Integer>();

        Resources resource = mContext.getResources();
        mTotalUnitNum = 0;
        for (int i = 0; i < COLOR_NUMS; i++) {
            COLORS[i] = resource.getColor(COLOR_IDS[i]);
            if (i <= 4) {
                mDatas[i] = 10;
            } else {
                mDatas[i] = 30;
            }
            mTotalUnitNum += mDatas[i];
        }
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mType = TYPE_NORMAL;
        mDiditTextPaint = new Paint();
        mDiditTextPaint.setColor(Color.BLACK);

        mDescribeTextPaint = new Paint();
        mDescribeTextPaint.setColor(mLineColor);
        mDescribeTextPaint.setTextAlign(Paint.Align.CENTER);

        mZZTextPaint = new Paint();
        mZZTextPaint.setColor(mLineColor);
        mZZTextPaint.setTextAlign(Paint.Align.CENTER);

        mLineColor = mContext.getResources().getColor(R.color.workout_gap_color);
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(LINE_WIDTH);
        mLinePaint.setAntiAlias(true);

        mShadePaint.setAntiAlias(true);
        mShadePaint.setStyle(Paint.Style.FILL);
        mShadePaint.setColor(Color.argb(120, 255, 255, 255));
        mDataGap = 1;
    }

    protected void updateDrawValues() {
        if (mTotalUnitNum != 0) {
            // The height left after five gaps is split over all units; for example, height 850
            // with gap 10 over 80 units gives 10 px per unit.
            mUnitHeight = (mHeight - (mGapHeight * (COLOR_NUMS - 1))) / mTotalUnitNum;
        }
        if (mExpand) {
            mPaddingLeftRight = mWidth / 14;
        } else {
            mPaddingLeftRight = 0;
        }

        if (mDrawLine && mResultThrArray != null && mResultThrArray.size() > 0) {
            // n samples give n - 1 intervals between points, with a minimum of 1.
            int dataSize = Math.max(1, mResultHeartRateArray.size() - 1);
            float drawPointSize = mWidth - 2 * mPaddingLeftRight;
            mDx = drawPointSize / dataSize;
            int intDrawPointSize = (int) drawPointSize;
            /**
             * avoid lines are too thin.
             */
            if (mDx <= 1.0f && intDrawPointSize > 0) {
                // When intervals outnumber pixels, the stride is the ceiling of intervals /
                // pixels. For example, 2500 intervals over 1000 px gives 2 with remainder 500, so
                // the stride is 3 and mDx = 1000 / 833 ≈ 1.2.
                int gap = dataSize / intDrawPointSize;
                int reminder = dataSize % intDrawPointSize;
                mDataGap = gap;
                if (reminder > 0) {
                    mDataGap++;
                }
                mDx = drawPointSize / Math.max(1, dataSize / mDataGap);
            } else {
                mDataGap = 1;
            }
            // Maps the range from the top threshold (index 5) down to mMinZoneRange onto the full
            // height.
            mDy = mHeight / Math.max(1, mResultThrArray.get(5) - mMinZoneRange);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        updateDrawValues();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = 0;
        // Bands are laid out from the top; each is mUnitHeight * units tall, with mGapHeight
        // between bands.
        for (int i = 0; i < COLOR_NUMS; i++) {
            mPaint.setColor(COLORS[i]);
            float bottom = top + mUnitHeight * mDatas[i];
            canvas.drawRect(mPaddingLeftRight, top, mWidth - mPaddingLeftRight, bottom, mPaint);

            // Expanded labels need the full threshold list. Band 0 shows the top threshold near
            // the chart top, band i shows threshold 5 - i near its top edge, and the bottom band
            // also shows mMinZoneRange at its lower edge.
            if (mExpand && mResultThrArray != null && mResultThrArray.size() >= COLOR_NUMS) {
                if (i == 0) {
                    canvas.drawText(mResultThrArray.get(COLOR_NUMS - 1).toString(), 0, mGapHeight * 14, mDiditTextPaint);
                } else {
                    canvas.drawText(mResultThrArray.get(COLOR_NUMS - 1 - i).toString(), 0, top + mGapHeight * 5, mDiditTextPaint);
                }
                Paint.FontMetricsInt fmi = mDescribeTextPaint.getFontMetricsInt();
                // The baseline puts the middle of the text box at the middle of the band; with
                // font top -40 and bottom 10, the baseline sits 15 px below centre, so the glyphs
                // span from centre - 25 to centre + 25.
                canvas.drawText(mContext.getResources().getString(STRING_AREA_DESCRIBE[i]),
                        mWidth / 2, mUnitHeight * mDatas[i] / 2 + top + (fmi.bottom - fmi.top) / 2 - fmi.bottom, mDescribeTextPaint);
                if (i == COLOR_NUMS - 1) {
                    canvas.drawText(String.valueOf(mMinZoneRange), 0, bottom, mDiditTextPaint);
                }
            }

            Paint.FontMetricsInt zzFmi = mZZTextPaint.getFontMetricsInt();
            // Strings are taken in reverse order, so band 0 gets the last entry.
            String zzText = mZZStrings[COLOR_NUMS - 1 - i];
            canvas.drawText(zzText, mWidth - mPaddingLeftRight - mZZTextPaint.measureText(zzText),
                    mUnitHeight * mDatas[i] / 2 + top + (zzFmi.bottom - zzFmi.top) / 2 - zzFmi.bottom, mZZTextPaint);

            top = bottom + mGapHeight;
        }
        // The line is drawn only after heart-rate data has been set and a full threshold list is
        // present.
        if (mDrawLine) {
            if (mResultThrArray != null && mResultThrArray.size() >= COLOR_NUMS) {
                drawLineAndShade(canvas);
            }
        }
    }

    /**
     * Types other than TYPE_NORMAL and TYPE_EXPAND are stored in mType but leave mExpand
     * unchanged.
     */
    public void setType(int type) {
        mType = type;
        switch (mType) {
            case TYPE_NORMAL:
                mExpand = false;
                break;
            case TYPE_EXPAND:
                mExpand = true;
                break;
            default:
                break;
        }
        updateDrawValues();
        invalidate();
    }

    protected void drawLineAndShade(Canvas canvas) {
        float prevPt_x;
        float prevPt_y;
        prevPt_x = mPaddingLeftRight;
        if (mResultThrArray != null && mResultThrArray.size() > 0 && mResultHeartRateArray != null
                && mResultHeartRateArray.size() > 0) {
            // y grows as the heart rate falls below the top threshold; x starts at the left
            // padding and advances mDx per sampled point.
            prevPt_y = mDy * (mResultThrArray.get(5) - mResultHeartRateArray.get(0));
            // Number of sampled points; integer division drops a trailing partial stride.
            int size = mResultHeartRateArray.size() / mDataGap;
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    int index = i * mDataGap;
                    float currPt_x = prevPt_x + mDx;
                    float currPt_y = mDy * (mResultThrArray.get(5) - mResultHeartRateArray.get(index));
                    float[] line = {prevPt_x, prevPt_y, currPt_x, currPt_y};
                    canvas.drawLines(line, mLinePaint);
                    prevPt_x = currPt_x;
                    prevPt_y = currPt_y;
                }
            } else {
                // A single sampled point is drawn as a flat line across the whole plot width.
                float[] line = {prevPt_x, prevPt_y, mWidth - mPaddingLeftRight, prevPt_y};
                canvas.drawLines(line, mLinePaint);
            }
            // The shade outline starts at the left edge at the heart-rate-zero level, follows the
            // sampled points, then returns along that level at the right edge; drawPath fills the
            // enclosed area in translucent white.
            Path contentPath = new Path();
            contentPath.moveTo(mPaddingLeftRight, mDy * (mResultThrArray.get(5)));
            for (int i = 0; i < size; i++) {
                int index = i * mDataGap;
                contentPath.lineTo(mPaddingLeftRight + i * mDx, mDy * (mResultThrArray.get(5) - mResultHeartRateArray.get(index)));
            }
            if (size == 1) {
                contentPath.lineTo(mWidth - mPaddingLeftRight, mDy * (mResultThrArray.get(5) - mResultHeartRateArray.get(0)));
            }
            contentPath.lineTo(mWidth - mPaddingLeftRight, mDy * (mResultThrArray.get(5)));
            canvas.drawPath(contentPath, mShadePaint);
        }
    }

    public void setThrData(List<Integer> arrt) {
        mResultThrArray = arrt;
        // 80% of the lowest threshold, rounded; for example, 100 gives 80.
        mMinZoneRange = (int) Math.round(mResultThrArray.get(0) * 0.8);
        updateZoneRange();
        updateDrawValues();
        invalidate();
    }

    public void setHeartRateArr(List<Integer> arrh, ArrayList<Long> time) {
        // With no earlier samples the scan starts at 0. Otherwise it resumes at the last sample
        // seen before, treating the new list as an extension of the old one; for example, 50 then
        // 60 samples scans indices 49 to 59.
        int preLength = 1;
        if (mResultHeartRateArray != null) {
            preLength = mResultHeartRateArray.size();
        }
        mResultHeartRateArray = arrh;
        int currentLength = mResultHeartRateArray.size();
        int startIndex = Math.max(preLength - 1, 0);
        // If the list shrank below the resume point, the scan restarts at index 0, but the minimum
        // kept from earlier lists still applies.
        if (startIndex > currentLength) {
            startIndex = 0;
        }
        if (mMinHR == 0) {
            mMinHR = mResultHeartRateArray.get(startIndex);
        }
        for (int i = startIndex; i < currentLength; i++) {
            mMinHR = Math.min(mMinHR, mResultHeartRateArray.get(i));
        }
        // 90% of the lowest rate, rounded; for example, 100 gives 90. Setting this also turns on
        // the line overlay.
        mMinZoneRange = (int) Math.round((double) mMinHR * 0.9);
        mDrawLine = true;
        mResultHeartRateTimeArray = time;
        updateZoneRange();
        updateDrawValues();
        invalidate();

    }

    /**
     * Zone i (0..4) spans R(4 - i) ~ R(5 - i); the last zone spans min ~ R0.
     */
    private void updateZoneRange() {
        // With thresholds [100,120,140,160,180,200] and a minimum of 80, every band gets 20 units,
        // for a total of 120.
        if (mResultThrArray != null && mResultThrArray.size() >= COLOR_NUMS) {
            mTotalUnitNum = 0;
            for (int i = 0; i < COLOR_NUMS; i++) {
                if (i <= 4) {
                    mDatas[i] = mResultThrArray.get(COLOR_NUMS - i - 1) - mResultThrArray.get(COLOR_NUMS - i - 2);
                } else {
                    mDatas[i] = mResultThrArray.get(0) - mMinZoneRange;
                }
                mTotalUnitNum += mDatas[i];
            }
        }
    }

    public void setTextSize(int width, int height) {
        // Scales from a 1080x1920 reference by the smaller ratio; 540x1920 gives 0.5, so text
        // sizes of 15, 20 and 15 px.
        float ratioWidth = (float) width / DEFAULT_WIDTH;
        float ratioHeight = (float) height / DEFAULT_HEIGHT;
        float RATIO = Math.min(ratioWidth, ratioHeight);
        mDiditTextPaint.setTextSize(30.0f * RATIO);
        mDescribeTextPaint.setTextSize(40.0f * RATIO);
        mZZTextPaint.setTextSize(30.0f * RATIO);
    }

    public void setHeight(int height) {
        // Needs layout params to be already set, because it edits them in place and reapplies
        // them.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
    }
}
