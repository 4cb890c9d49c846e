/*
 * Renders a landscape workout result chart: six coloured zone bands stacked top to bottom,
 * threshold numbers on the left and zone names on the right, a heart-rate polyline with a filled
 * shade under it, an optional focus marker with a time and bpm popup, and a row of time labels at
 * the bottom. initValues builds the paints and measures the focus label, whose width later fixes
 * the side padding. updateDrawValues turns the view size and data lists into band unit height, x
 * step, sample stride and y scale, then rebuilds the bottom labels. onDraw only reads those
 * values, so updateDrawValues must run after size or data changes.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.jallania.WMe2.R;

import java.text.SimpleDateFormat;

/**
 * Most inputs (data lists, paints, mPaddingLeftRight, mDx, mDy, mDataGap) are inherited fields;
 * this subclass sets their geometry in updateDrawValues and reads it while drawing.
 */
public class ColorResultLandView extends ColorResultView {

    /**
     * Display density, used to turn dp values such as 16 * mScale into pixels.
     */
    float mScale;

    // for focus text

    Drawable mFocusTextBackground;

    /**
     * Height of one focus text line plus spacing; the popup stacks a time line and a bpm line one
     * such height apart.
     */
    float mFocusLabelHeight;
    float mFocusLabelWidth;
    float mFocusLabelPadding;
    /**
     * Horizontal clamp range for the left edge of the focus text, set in updateDrawValues.
     */
    float mFocusLabelMinX;
    float mFocusLabelMaxX;

    TextPaint mFocusTextPaint;

    /**
     * Horizontal clamp range for the focus circle so it stays inside the plotted width.
     */
    float mFocusPointMinX;
    float mFocusPointMaxX;

    /**
     * Index into mResultHeartRateArray; any value outside its range hides the marker and popup.
     */
    int mFocusIndex;

    Paint mFocusPointPaint;
    float mFocusPointRadius;
    
    /**
     * Height in pixels (20dp) of the bottom strip reserved for time labels.
     */
    float mTimeRegionRect;
    float mRectBottom;

    /**
     * Caps the bottom labels at four; mTimeLabels is sized to match.
     */
    private static final int TIME_LABEL_SIZE = 4;
    float mTimeLabelGap;
    float mTimeLabelWidth;
    float mTimeLabelHeight;
    float mTimeLabelY;
    float mTimeLabelPadding;
    TextPaint mTimeLabelPaint;
    String[] mTimeLabels;
    /**
     * Number of mTimeLabels entries filled by initTimeLabels; zero makes drawTimeLabel fall back
     * to four slots.
     */
    int mValidTimeCount = 0;

    /**
     * Epoch milliseconds added to computed offsets when no per-sample timestamps exist.
     */
    long mStartTime;

    public ColorResultLandView(Context context) {
        this(context, null);
    }

    public ColorResultLandView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorResultLandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initValues() {
        super.initValues();

        mScale = mContext.getResources().getDisplayMetrics().density;
        mFocusTextPaint = new TextPaint();
        mFocusTextPaint.setColor(Color.BLACK);
        mFocusTextPaint.setStyle(Paint.Style.FILL);
        mFocusTextPaint.setTextSize(16 * mScale);
        mFocusTextPaint.setTextAlign(Align.LEFT);

        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // Built from the inherited mPaint metrics, not mFocusTextPaint: one and a half text
        // heights rounded up, plus 10dp.
        mFocusLabelHeight = (float) (Math.ceil(fm.descent - fm.ascent) * 1.5) + mScale * 10;
        // mFocusLabelPadding is still zero here; updateDrawValues reassigns this from the
        // focus-point bounds.
        mFocusLabelMinX = mPaddingLeftRight + mFocusLabelPadding;

        mFocusPointPaint = new Paint();
        mFocusPointPaint.setColor(Color.WHITE);
        mFocusPointPaint.setAntiAlias(true);

        mFocusPointRadius = 5 * mScale;

        mTimeLabels = new String[4];
        mTimeLabelPaint = new TextPaint();
        mTimeLabelPaint.setColor(Color.BLACK);
        mTimeLabelPaint.setStyle(Paint.Style.FILL);
        mTimeLabelPaint.setTextSize(16 * mScale);
        mTimeLabelPaint.setTextAlign(Align.LEFT);
        fm = mTimeLabelPaint.getFontMetrics();
        mTimeLabelHeight = (float) Math.ceil(fm.descent - fm.ascent);
        // Measured once with a sample string so every label slot has the same width whatever the
        // real digits.
        mTimeLabelWidth = getTextWidth("00:00:00", mTimeLabelPaint);
        mTimeLabelPadding = 0;

        mTimeRegionRect = 20 * mScale;
        
        // Sample strings with a widest-case time and a three-digit bpm set the popup width.
        String firstLabel = mContext.getString(R.string.time_text) + ": " + "00:00:00";
        String secondLabel = mContext.getString(R.string.bpm_label_abbr) + ": " + "100";
        float ftw = getTextWidth(firstLabel, mFocusTextPaint);
        float fbtw = getTextWidth(secondLabel, mFocusTextPaint);
        
        mFocusLabelPadding = 10 * mScale;
        mFocusLabelWidth = Math.max(ftw, fbtw);

        mDiditTextPaint = new TextPaint();
        mDiditTextPaint.setTextAlign(Paint.Align.CENTER);

        mZZTextPaint = new Paint();
        mZZTextPaint.setColor(Color.BLACK);
        mZZTextPaint.setTextAlign(Paint.Align.CENTER);
        
        mFocusTextBackground = getResources().getDrawable(R.drawable.workout_text_bg);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Running top edge of the current band; each band is followed by an mGapHeight gap.
        float y = 0;
        // Threshold numbers are centred in the left padding, zone names in the right padding.
        float cx = mPaddingLeftRight / 2;
        for (int i = 0; i < 6; ++i) {
            // draw layout-layer
            mPaint.setColor(COLORS[i]);
            // mDatas[i] is the band height in units, so its pixel height scales with mUnitHeight.
            float bottom = y + mUnitHeight * mDatas[i];
            canvas.drawRect(mPaddingLeftRight, y, mWidth - mPaddingLeftRight, bottom, mPaint);

            // draw layout-diditLayer
            if (null != mResultThrArray && mResultThrArray.size() >= 6) {
                if (i == 0) {
                    // The topmost threshold sits at a fixed depth rather than relative to y,
                    // because y is zero for the first band.
                    canvas.drawText(mResultThrArray.get(5).toString(), cx, 14 * mGapHeight,
                            mDiditTextPaint);
                } else {
                    // Thresholds are read from index 5 downward, so the largest index labels the
                    // top band.
                    canvas.drawText(mResultThrArray.get(5 - i).toString(), cx, y + 5 * mGapHeight,
                            mDiditTextPaint);
                }
                if (i == 5) {
                    // The bottom band's lower edge also gets the zone minimum.
                    canvas.drawText(String.valueOf(mMinZoneRange), cx, bottom, mDiditTextPaint);
                }
            }

            // draw layout-zzLayer
            FontMetricsInt fmi = mZZTextPaint.getFontMetricsInt();
            String zzText = mZZStrings[5 - i];
            // Adds half the font box height and subtracts its bottom so the text baseline centres
            // the glyphs vertically in the band.
            canvas.drawText(zzText, mWidth - mPaddingLeftRight / 2, mUnitHeight * mDatas[i] / 2
                    + y + (fmi.bottom - fmi.top) / 2 - fmi.bottom, mZZTextPaint);

            y = bottom + mGapHeight;
        }

        if (null != mResultThrArray && mResultThrArray.size() >= 6) {
            // The curve needs the top threshold to map heart rate to y, so it is skipped without
            // six thresholds.
            drawLineAndShade(canvas);
        }

        drawFocusText(canvas);
        drawTimeLabel(canvas);
    }

    @Override
    protected void drawLineAndShade(Canvas canvas) {
        float prevPt_x = mPaddingLeftRight;
        if (mResultThrArray == null || mResultThrArray.size() < 6 || mResultHeartRateArray == null
                || mResultHeartRateArray.size() <= 0) {
            return;
        }

        // Threshold 5 maps to y = 0; with mDy 5, threshold 190 and 140 bpm, y = 250.
        float prevPt_y = (mResultThrArray.get(5) - mResultHeartRateArray.get(0)) * mDy;

        int len = mResultHeartRateArray.size();
        // Only every mDataGap-th sample is drawn; 901 samples at stride 3 give 300 points.
        int drawSize = len / mDataGap;

        // draw line
        if (drawSize > 1) {
            for (int i = 1; i < drawSize; ++i) {
                int index = i * mDataGap;
                // X advances by mDx per drawn point, so stride and step must come from the same
                // updateDrawValues pass.
                float currPt_x = prevPt_x + mDx;
                float currPt_y = (mResultThrArray.get(5) - mResultHeartRateArray.get(index)) * mDy;
                float[] pts = new float[] {
                        prevPt_x, prevPt_y, currPt_x, currPt_y
                };
                canvas.drawLines(pts, mLinePaint);

                prevPt_x = currPt_x;
                prevPt_y = currPt_y;
            }
        } else {
            // One drawable point gives a flat line at that value across the full width.
            float[] pts = new float[] {
                    prevPt_x, prevPt_y, mWidth - mPaddingLeftRight, prevPt_y
            };
            canvas.drawLines(pts, mLinePaint);
        }

        // draw shade
        Path contentPath = new Path();

        // begin pt
        contentPath.moveTo(mPaddingLeftRight, mRectBottom);
        // The shade polygon starts and ends on mRectBottom, so it fills from the curve down to the
        // time-label strip.
        for (int i = 0; i < drawSize; i++) {
            int index = i * mDataGap;
            prevPt_x = (i * mDx) + mPaddingLeftRight;
            prevPt_y = (mResultThrArray.get(5) - mResultHeartRateArray.get(index)) * mDy;
            contentPath.lineTo(prevPt_x, prevPt_y);
        }
        // Matches the flat line for a single point by extending the shade to the right edge.
        if (drawSize == 1) {
            prevPt_x = mWidth - mPaddingLeftRight;
            prevPt_y = (mResultThrArray.get(5) - mResultHeartRateArray.get(0)) * mDy;
            contentPath.lineTo(prevPt_x, prevPt_y);
        }
        // end pt
        contentPath.lineTo(mWidth - mPaddingLeftRight, mRectBottom);

        canvas.drawPath(contentPath, mShadePaint);
    }

    public void drawFocusText(Canvas canvas) {
        if (mResultHeartRateArray == null || mResultThrArray == null
                || mResultThrArray.size() < 6 || mFocusIndex < 0
                || mFocusIndex >= mResultHeartRateArray.size()) {
            return;
        }

        int focusData = mResultHeartRateArray.get(mFocusIndex);
        // Converts the sample index to its drawn column using the same stride as the line.
        int drawIndex = mFocusIndex / mDataGap;

        // Column position of the focused sample on the plotted line.
        float focusPointX = mPaddingLeftRight + mDx * drawIndex;
        float focusPointY = (mResultThrArray.get(5) - focusData) * mDy;

        // Only the circle is clamped; the popup below is positioned from the unclamped column.
        if (focusPointX < mFocusPointMinX) {
            focusPointX = mFocusPointMinX;
        } else if (focusPointX > mFocusPointMaxX) {
            focusPointX = mFocusPointMaxX;
        }

        canvas.drawCircle(focusPointX, focusPointY, mFocusPointRadius, mFocusPointPaint);

        float focusLabelX = mPaddingLeftRight + mDx * drawIndex - mFocusLabelWidth / 2;

        // The popup normally sits 40dp above the point.
        float focusLabelY = focusPointY - 40 * mScale;

        if (focusLabelX < mFocusLabelMinX) {
            focusLabelX = mFocusLabelMinX;
        } else if (focusLabelX > mFocusLabelMaxX) {
            focusLabelX = mFocusLabelMaxX;
        }

        int textBgHalfWidth = (int) (mFocusLabelWidth / 2 + 10 * mScale);
        // Applied after the circle is drawn, so it only moves the popup background and text.
        if (focusPointY < 0) {
            focusPointY = 0f;
        }
        // When the popup would cross the top edge, the flipped background is used below the point
        // and the text follows it.
        if (focusLabelY - mFocusLabelHeight < 0) {
            mFocusTextBackground = getResources().getDrawable(R.drawable.workout_text_bg01);
            mFocusTextBackground.setBounds((int) (focusPointX - textBgHalfWidth),
                    (int) (focusPointY + 8 * mScale), (int) (focusPointX + textBgHalfWidth),
                    (int) (focusPointY + 40 * mScale + mFocusLabelHeight));
        } else {
            mFocusTextBackground = getResources().getDrawable(R.drawable.workout_text_bg);
            mFocusTextBackground.setBounds((int) (focusPointX - textBgHalfWidth),
                    (int) (focusLabelY - mFocusLabelHeight), (int) (focusPointX + textBgHalfWidth),
                    (int) (focusPointY - 8 * mScale));
        }

        // The background is centred on the clamped point, while text starts at the clamped label
        // x.
        mFocusTextBackground.draw(canvas);

        String timeLabel = null;
        if (null != mResultHeartRateTimeArray && mFocusIndex >= 0
                && mFocusIndex < mResultHeartRateTimeArray.size()) {
            // Per-sample timestamps are absolute epoch milliseconds.
            long timeValue = mResultHeartRateTimeArray.get(mFocusIndex);
            timeLabel = mContext.getString(R.string.time_text) + ": "
                    + formatMillisecondTimeString(timeValue);
        }

        if (timeLabel == null) {

            // Without timestamps, samples are taken as 4 seconds apart: index 15 shows mStartTime
            // plus 60 s.
            long second = mFocusIndex * 4;

            timeLabel = mContext.getString(R.string.time_text) + ": " + formatTimeString(second);
        }

        if (focusLabelY - mFocusLabelHeight < 0) {
            canvas.drawText(timeLabel, focusLabelX, focusPointY + 12 * mScale + mFocusLabelHeight,
                    mFocusTextPaint);
        } else {
            canvas.drawText(timeLabel, focusLabelX, focusLabelY, mFocusTextPaint);
        }

        String bpmLabel = mContext.getString(R.string.bpm_label_abbr) + ": "
                + String.valueOf(focusData);

        if (focusLabelY - mFocusLabelHeight < 0) {
            canvas.drawText(bpmLabel, focusLabelX, focusPointY + 32 * mScale + mFocusLabelHeight,
                    mFocusTextPaint);
        } else {
            canvas.drawText(bpmLabel, focusLabelX, focusLabelY + mFocusLabelHeight, mFocusTextPaint);
        }
    }

    public void drawTimeLabel(Canvas canvas) {
        float x = mPaddingLeftRight + mTimeLabelPadding;

        if (mValidTimeCount == 0) {
            mValidTimeCount = TIME_LABEL_SIZE;
        }

        // Spreads labels so the first starts at the left padding and the last ends at the right
        // padding: width 400, padding 50, label 60, four labels give a gap of 20 and x = 50, 130,
        // 210, 290.
        mTimeLabelGap = (mWidth - mValidTimeCount * mTimeLabelWidth - mPaddingLeftRight * 2)
                / (Math.max(1, mValidTimeCount - 1));
        for (int i = 0; i < mValidTimeCount; ++i) {
            String timeString = mTimeLabels[i];
            // Unfilled slots draw as empty text.
            if (timeString == null) {
                timeString = "";
            }
            canvas.drawText(timeString, x + i * (mTimeLabelWidth + mTimeLabelGap), mTimeLabelY,
                    mTimeLabelPaint);
        }
    }

    @Override
    protected void updateDrawValues() {
        if (mTotalUnitNum != 0) {
            // Splits the height left after the time strip and the five gaps between six bands into
            // units; zero units keeps the previous value.
            mUnitHeight = (mHeight - mTimeRegionRect - mGapHeight * 5) / mTotalUnitNum;
        }

        // Half the popup width plus 2dp, so padding follows the measured label text.
        mPaddingLeftRight = mFocusLabelWidth / 2 + mScale * 2;
        // drawTimeLabel recomputes this from the label count before it is used.
        mTimeLabelGap = (mWidth - 2 * mPaddingLeftRight) / (TIME_LABEL_SIZE);
        mFocusPointMinX = mPaddingLeftRight + mFocusPointRadius;
        mFocusPointMaxX = mWidth - mPaddingLeftRight - mFocusPointRadius;
        mFocusLabelMinX = mFocusPointMinX - mFocusLabelWidth;
        mFocusLabelMaxX = mFocusPointMaxX;

        if (null != mResultThrArray && mResultThrArray.size() > 0) {
            int len = Math.max(1, mResultHeartRateArray.size() - 1);
            float validWidth = mWidth - 2 * mPaddingLeftRight;
            // Sample count minus one intervals span the width; at one pixel or less per interval a
            // stride is chosen.
            mDx = validWidth / len;
            int validLen = (int) validWidth;
            // Example: width 300, 1000 samples gives len 999, stride 3 with remainder 99 so 4,
            // then mDx = 300 / 249, about 1.2.
            if (mDx <= 1f && validLen > 0) {
                int gapSize = len / validLen;
                int gapReminder = len % validLen;
                mDataGap = gapSize;
                if (gapReminder > 0) {
                    mDataGap++;
                }
                mDx = validWidth / (Math.max(1, len / mDataGap));
            } else {
                mDataGap = 1;
            }
            // Maps threshold 5 down to the zone minimum over the height above the label text:
            // height 520, label 20, range 190 to 90 gives mDy = 5.
            mDy = (mHeight - mTimeLabelHeight)
                    / Math.max(1, (mResultThrArray.get(5) - mMinZoneRange));
        }

        mRectBottom = mHeight - mTimeRegionRect;
        // Baseline 3dp above the bottom edge, inside the reserved time strip.
        mTimeLabelY = mHeight - 3 * mScale;

        // Labels depend on the data lists and mStartTime, so they are rebuilt on each update.
        initTimeLabels();
    }

    public void setFocusIndex(int focusIndex) {
        mFocusIndex = focusIndex;
        // Requests a redraw; -1 or any out-of-range index clears the marker.
        invalidate();
    }

    private String formatTimeString(long second) {
        // Offset seconds are added to mStartTime in milliseconds and shown as wall-clock time in
        // the default time zone.
        long totalTime = mStartTime + second * 1000;
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        return mSimpleDateFormat.format(totalTime);
    }

    private String formatMillisecondTimeString(long millisecond) {

        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        return mSimpleDateFormat.format(millisecond);
    }

    private void initTimeLabels() {
        // Old mTimeLabels strings past the new count stay in the array but are not drawn.
        mValidTimeCount = 0;

        if (mResultHeartRateTimeArray != null && mResultHeartRateTimeArray.size() > 0) {
            int len = mResultHeartRateTimeArray.size();
            // With 10 timestamps the stride is 3, so labels come from indices 0, 3, 6 and the
            // last, 9.
            int len_gap = len / 3;
            if (len >= 4) {
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        mTimeLabels[i] = formatMillisecondTimeString(
                                mResultHeartRateTimeArray.get(len - 1));
                    } else {
                        mTimeLabels[i] = formatMillisecondTimeString(
                                mResultHeartRateTimeArray.get(Math.min(len_gap * i, len - 1)));
                    }

                    mValidTimeCount++;
                }
            } else {
                for (int i = 0; i < len; i++) {
                    mTimeLabels[i] = formatMillisecondTimeString(mResultHeartRateTimeArray.get(i));
                    mValidTimeCount++;
                }
            }
        } else if (mResultHeartRateArray != null && mResultHeartRateArray.size() > 0) {
            int len = Math.max(1, mResultHeartRateArray.size());
            // second
            int intervalGate = len * 4;
            long len_gap = intervalGate / 3;
            if (len >= 4) {
                for (int i = 0; i < 4; i++) {
                    if (i == 3) {
                        mTimeLabels[i] = formatTimeString((len - 1) * 4);
                    } else {
                        mTimeLabels[i] = formatTimeString(len_gap * i);
                    }

                    mValidTimeCount++;
                }
            } else {
                // With fewer than four samples the step is exactly 4 s, one label per sample.
                len_gap = intervalGate / len;
                for (int i = 0; i < len; i++) {
                    mTimeLabels[i] = formatTimeString(len_gap * i);
                    mValidTimeCount++;
                }
            }
        }
    }

    public float getTextWidth(String text, TextPaint tp) {
        return tp.measureText(text);
    }

    public void setStartTime(long startTime) {
        // Does not redraw or rebuild labels; bottom labels use it only after the next
        // updateDrawValues.
        mStartTime = startTime;
    }
}
