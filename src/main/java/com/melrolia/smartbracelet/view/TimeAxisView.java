/*
 * Lays the columns out on one float offset: each column's centre is the stand line plus its
 * distance in pitches from the newest column plus mScrollOffset, and every index lookup inverts
 * that formula. Touch goes through a GestureDetector: drags move the offset directly, while flings
 * and finger lifts end in moveTo, which animates to the nearest column's offset. scrollTo reports
 * a new matched column whenever it changes, and the end of a scroll, fling or setCursor reports
 * the range of columns in view. setCursor sets the data count, and onLayout fixes the stand line
 * and label rows that drawing uses.
 */
package com.melrolia.smartbracelet.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.jallania.WMe2.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Horizontally scrollable strip of columns, one per data index, over an x axis whose band below
 * holds the date labels (day row, month row, year row). The column under the stand line is the
 * matched one; at first it is the newest (the last index). Dragging or flinging moves the columns
 * and ends on a column; taps report the column under the finger. Subclasses draw each column.
 */
public abstract class TimeAxisView extends View {

    /**
     * Milliseconds for the snap after a finger lifts without a fling.
     */
    private static final int SNAP_DURATION = 250;

    public interface OnMarchedContentChangedListener {
        void onMarchedContentChanged(View view, int position);

        void onMarchedNothing(View view);
    }

    public interface OnContentTapListener {
        void onContentSigleTap(View view, int position);

        void onContentDoubleTap(View view, int position);
    }

    public interface OnScollFlingCompleteListener {
        void OnScollFlingComplete(View view, int startIdx, int endIdx);
    }

    protected Context mContext;
    protected Cursor mCursor;

    protected Paint mTextPaint;
    protected Paint mSleepRectPaint;
    protected Paint mSleepPaint;
    protected Paint mXAxisBackGroundPaint;
    protected float mTextHeight;

    protected float mObjectWidth;
    protected float mObjectGap;
    protected float mObjectRadius;
    protected float mScrollGap;
    protected float mRightMargin;

    protected float mXAxisY;
    protected float mViewMargin;
    protected float mStandardLineX;
    protected float mTimeDrawY;
    protected float mDateDrawM;
    protected float mDateDrawY;

    protected int mDataNum;
    protected int mVisibleDataMaxNum;
    /**
     * Index under the stand line when the offset is 0; initDataNum sets it to the newest column,
     * count - 1.
     */
    protected int mOrginMatchedIndex = -1;
    /**
     * Set only when the data turns from non-empty to empty, and cleared once onMarchedNothing is
     * sent.
     */
    protected boolean mNeedNotifyListener;
    /**
     * Set by drags, flings and setCursor; a tap's snap leaves it false, so onScrollFlingComplete
     * then reports nothing.
     */
    protected boolean mScrollorFling;

    protected int mTimeColumnIndex = -1;
    protected int mSleepTimeColumnIndex = -1;

    protected int mLastYear;
    protected int mLastMonth;
    protected int mLastDay;

    // Offset of every column from its place with mOrginMatchedIndex under the stand line; a
    // positive offset moves older columns to the right, under the line.
    private float mScrollOffset;
    /**
     * Last index reported as matched; scrollTo compares against it to notify only on change.
     */
    private int mMatchedIndex = -1;
    /**
     * True while a fling's move runs, so the finger lift does not start a second snap over it.
     */
    private boolean mFlinging;
    /**
     * Used only to work out where a fling would stop and how long it takes; the move itself runs
     * on mAnimator.
     */
    private final Scroller mScroller;
    private ValueAnimator mAnimator;
    private final GestureDetector mGestureDetector;

    private OnMarchedContentChangedListener mMarchedListener;
    private OnContentTapListener mTapListener;
    private OnScollFlingCompleteListener mScrollFlingListener;

    public TimeAxisView(Context context) {
        this(context, null);
    }

    public TimeAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        Resources res = context.getResources();
        // Attributes are read by position in the styleable, each falling back to a dimension
        // resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeAxisView);
        mObjectWidth = a.getDimension(0, res.getDimension(R.dimen.timeaxis_object_width));
        mObjectGap = a.getDimension(1, res.getDimension(R.dimen.timeaxis_object_gap));
        float textSize = a.getDimension(2, res.getDimension(R.dimen.timeaxis_text_size));
        mRightMargin = a.getDimension(3, res.getDimension(R.dimen.timeaxis_right_margin));
        a.recycle();
        // mObjectRadius still holds its default 0 here, so the gap starts equal to mObjectGap;
        // this class does not recompute it later.
        mScrollGap = mObjectGap - mObjectRadius;

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so this is the full height of one text row.
        mTextHeight = fm.descent - fm.ascent;

        mSleepRectPaint = new Paint();
        mSleepRectPaint.setColor(res.getColor(R.color.sleep_background));
        mSleepPaint = new Paint();
        mSleepPaint.setColor(Color.WHITE);
        mXAxisBackGroundPaint = new Paint();
        mXAxisBackGroundPaint.setColor(res.getColor(R.color.mood_background));

        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stopAnimation();
                mFlinging = false;
                // Keeps a scrolling parent from taking the gesture away once it starts here.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true on down lets the detector receive the scroll and fling that
                // follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mScrollorFling = true;
                // dx is the previous position minus the new one, so dragging right gives a
                // negative dx and a larger offset, and older columns follow the finger under the
                // line.
                scrollTo(mScrollOffset - dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                mScrollorFling = true;
                mFlinging = true;
                // Offsets run from getMinOffset to getMaxOffset; a positive vx, a fling to the
                // right, moves toward older columns.
                mScroller.fling((int) mScrollOffset, 0, (int) vx, 0, (int) getMinOffset(), (int) getMaxOffset(), 0, 0);
                // The fling's resting point is then snapped to a column and animated over the
                // scroller's duration.
                moveTo(mScroller.getFinalX(), mScroller.getDuration());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // getIndexAt returns -1 past either end of the data, so taps there are ignored.
                int index = getIndexAt(e.getX());
                if (index >= 0 && mTapListener != null) {
                    mTapListener.onContentSigleTap(TimeAxisView.this, index);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                int index = getIndexAt(e.getX());
                if (index >= 0 && mTapListener != null) {
                    mTapListener.onContentDoubleTap(TimeAxisView.this, index);
                }
                return true;
            }
        });
    }

    public void setOnMarchedContnetChangedListener(OnMarchedContentChangedListener listener) {
        mMarchedListener = listener;
    }

    public void setOnContentTapListener(OnContentTapListener listener) {
        mTapListener = listener;
    }

    public void setOnScollFlingCompleteListener(OnScollFlingCompleteListener listener) {
        mScrollFlingListener = listener;
    }

    public void setCursor(Cursor cursor) {
        mCursor = cursor;
        initDataNum();
        initColumnIndex();
        invalidate();
        // A hidden chart keeps quiet: its screen shares the readouts among the charts.
        if (getVisibility() == VISIBLE) {
            onMarchedContentChange();
        }
        // Forces a range report for the new data even without a gesture; the offset is kept and is
        // clamped to the new range at the next draw or scroll.
        mScrollorFling = true;
        onScrollFlingComplete();
    }

    /**
     * Returns the column count set by initDataNum, one more than the last index.
     */
    public int getMaxIndex() {
        return mVisibleDataMaxNum;
    }

    protected void initDataNum() {
        int count = mCursor != null ? mCursor.getCount() : 0;
        // Becoming empty is told once to the listener, as nothing under the line.
        if (mDataNum != count && count == 0) {
            mNeedNotifyListener = true;
        }
        mDataNum = count;
        mVisibleDataMaxNum = count;
        // With 5 rows the newest, index 4, sits under the line at offset 0; with none it is -1,
        // which getMinOffset and getMaxOffset turn into a 0..0 range.
        mOrginMatchedIndex = count - 1;
    }

    protected void initColumnIndex() {
        if (mCursor != null) {
            // The sleep lookup uses the same time column; Cursor.getColumnIndex gives -1 when
            // there is no such column.
            mTimeColumnIndex = mCursor.getColumnIndex("time");
            mSleepTimeColumnIndex = mTimeColumnIndex;
        } else {
            mTimeColumnIndex = -1;
            mSleepTimeColumnIndex = -1;
        }
    }

    /**
     * Tells the listener which column is under the stand line, or, once after the data became
     * empty, that nothing is.
     */
    protected void onMarchedContentChange() {
        // Stored even without a listener, so scrollTo's comparison stays current.
        mMatchedIndex = getMatchedIndex();
        if (mMarchedListener == null) {
            return;
        }
        if (mMatchedIndex >= 0) {
            mMarchedListener.onMarchedContentChanged(this, mMatchedIndex);
        } else if (mNeedNotifyListener) {
            mNeedNotifyListener = false;
            mMarchedListener.onMarchedNothing(this);
        }
    }

    /**
     * Tells the listener the range of columns in view after a scroll, a fling or new data.
     */
    protected void onScrollFlingComplete() {
        if (!mScrollorFling) {
            return;
        }
        mScrollorFling = false;
        if (mScrollFlingListener != null) {
            // One extra column on each side, kept inside the data; with no data this gives start 0
            // and end -1.
            int start = Math.max(0, getIndexOf(0) - 1);
            int end = Math.min(mDataNum - 1, getIndexOf(getWidth()) + 1);
            mScrollFlingListener.OnScollFlingComplete(this, start, end);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mViewMargin = mTextHeight;
        // The band below the axis holds three rows of labels and a little padding.
        mXAxisY = getHeight() - mTextHeight * 3.5f;
        // Example: height 300 and text height 20 put the axis at 230, the day baseline at 250
        // minus the descent, and the month and year rows 20 and 40 lower.
        mTimeDrawY = mXAxisY + mTextHeight - fm.descent;
        mDateDrawM = mTimeDrawY + mTextHeight;
        mDateDrawY = mDateDrawM + mTextHeight;
        // The stand line sits mRightMargin in from the right edge.
        mStandardLineX = getWidth() - mRightMargin;
    }

    protected abstract void drawXAxis(Canvas canvas);

    protected abstract void drawContent(Canvas canvas, float startX, int index);

    /**
     * Draws the columns in view from left to right, so the label rows see the columns in order.
     */
    protected void drawContent(Canvas canvas) {
        // Clamps first so an offset kept from larger data is back in range before columns are
        // placed.
        mScrollOffset = clamp(mScrollOffset);
        // Cleared so the first column labelled gets its month and year.
        mLastYear = 0;
        mLastMonth = 0;
        mLastDay = 0;
        int first = Math.max(0, getIndexOf(0) - 1);
        int last = Math.min(mDataNum - 1, getIndexOf(getWidth()) + 1);
        for (int i = first; i <= last; i++) {
            // The subclass gets the left edge, the centre minus half the column width.
            drawContent(canvas, getCenterX(i) - mObjectWidth / 2, i);
        }
    }

    /**
     * Labels a column that stands for a week: its day, the month where it changes and the year
     * where it changes.
     */
    protected void drawMonthText(Canvas canvas, float x, Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        // Example: after a column in month 2, a column in month 3 of the same year gets the month
        // but not the year, and a further one in month 3 gets only its day.
        if (mLastYear != year) {
            canvas.drawText(String.valueOf(year), x, mDateDrawY, mTextPaint);
        }
        if (mLastYear != year || mLastMonth != month) {
            // The month name uses the locale's best pattern for an abbreviated month.
            String monthStr = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMM"), cal).toString();
            canvas.drawText(monthStr, x, mDateDrawM, mTextPaint);
        }
        canvas.drawText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), x, mTimeDrawY, mTextPaint);
        mLastYear = year;
        mLastMonth = month;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector runs first so onFling has set mFlinging before the lift is checked; a drag
        // or a tap then snaps from where the offset stands.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !mFlinging) {
            moveTo(mScrollOffset, SNAP_DURATION);
        }
        return handled || super.onTouchEvent(event);
    }

    // Ends a move on the column nearest to the given offset; then the move is complete.
    private void moveTo(float offset, int duration) {
        stopAnimation();
        // Without data there is no column to snap to, so the move ends at once. Example: offset 90
        // with pitch 40 rounds 2.25 to 2 and targets offset 80.
        float target = mDataNum > 0 ? getOffsetOf(getMatchedIndex(offset)) : mScrollOffset;
        if (target == mScrollOffset) {
            mFlinging = false;
            onScrollFlingComplete();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mScrollOffset, target).setDuration(duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // stopAnimation clears mAnimator before cancelling, so a cancelled move's end
                // callback finds a different animator and reports no completion.
                if (animation == mAnimator) {
                    mAnimator = null;
                    mFlinging = false;
                    onScrollFlingComplete();
                }
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        ValueAnimator animator = mAnimator;
        mAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    private void scrollTo(float offset) {
        mScrollOffset = clamp(offset);
        invalidate();
        // Redraws on every step but notifies only when the matched column changes.
        if (getMatchedIndex() != mMatchedIndex) {
            onMarchedContentChange();
        }
    }

    private float getPitch() {
        // Distance between neighbouring column centres.
        return mObjectWidth + mScrollGap;
    }

    private float getCenterX(int index) {
        return mStandardLineX + (index - mOrginMatchedIndex) * getPitch() + mScrollOffset;
    }

    private float getOffsetOf(int index) {
        // Offset that puts index under the stand line: with origin 4 and pitch 40, index 1 needs
        // 120.
        return (mOrginMatchedIndex - index) * getPitch();
    }

    private float getMinOffset() {
        // The newest column gives the lowest bound, 0 when the origin is the newest, and the
        // oldest gives the highest, origin * pitch; the max below keeps the range non-empty
        // without data.
        return getOffsetOf(mDataNum - 1);
    }

    private float getMaxOffset() {
        return Math.max(getOffsetOf(0), getMinOffset());
    }

    private float clamp(float offset) {
        return Math.max(getMinOffset(), Math.min(getMaxOffset(), offset));
    }

    // Index of the column nearest to x, not bounded by the data.
    private int getIndexOf(float x) {
        return Math.round((x - mStandardLineX - mScrollOffset) / getPitch()) + mOrginMatchedIndex;
    }

    private int getIndexAt(float x) {
        int index = getIndexOf(x);
        return index >= 0 && index < mDataNum ? index : -1;
    }

    /**
     * The column under the stand line, or -1 without data.
     */
    private int getMatchedIndex() {
        return getMatchedIndex(mScrollOffset);
    }

    private int getMatchedIndex(float offset) {
        if (mDataNum <= 0) {
            return -1;
        }
        // Example: offset 100 with pitch 40 gives round(2.5) = 3, so with origin 4 the matched
        // index is 1; the result is kept within 0..count - 1.
        return Math.max(0, Math.min(mDataNum - 1, mOrginMatchedIndex - Math.round(offset / getPitch())));
    }
}
