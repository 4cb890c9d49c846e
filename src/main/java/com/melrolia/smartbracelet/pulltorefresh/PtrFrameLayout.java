/*
 * Lays out a header directly above a content view and moves both down as a vertical drag pulls,
 * with the PtrIndicator holding the position and the refresh line. onInterceptTouchEvent takes the
 * gesture once startDrag accepts it, and onTouchEvent feeds the finger's travel into movePos. On
 * release, onRelease chooses between starting a refresh, holding the header during one, or
 * closing, and scrollToPos animates there through movePos, which advances mStatus and calls every
 * PtrUIHandler. The PtrHandler decides whether a pull may begin and receives onRefreshBegin;
 * refreshComplete must be called to close the header.
 */
package com.melrolia.smartbracelet.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Holds a content view (its child in the layout) under a header. When the PtrHandler allows it, a
 * downward drag pulls the content down and shows the header above it; a release past the refresh
 * line starts a refresh (onRefreshBegin) and keeps the header in view until refreshComplete(),
 * otherwise the content goes back up. The PtrUIHandlers follow each step.
 */
public class PtrFrameLayout extends ViewGroup {
    /**
     * The status runs INIT, to PREPARE when the content first leaves the top, to LOADING on a
     * release past the line, to COMPLETE at refreshComplete, and back to INIT when the content
     * returns to 0 with no finger down.
     */
    public final static byte PTR_STATUS_INIT = 1;
    public final static byte PTR_STATUS_PREPARE = 2;
    public final static byte PTR_STATUS_LOADING = 3;
    public final static byte PTR_STATUS_COMPLETE = 4;

    /**
     * The content moves the finger's travel divided by this: a 34 px drag moves it 20 px.
     */
    private static final float RESISTANCE = 1.7f;
    /**
     * Milliseconds of every scrollToPos animation, whether closing or settling at header height.
     */
    private static final int DURATION_TO_CLOSE = 300;

    private byte mStatus = PTR_STATUS_INIT;
    private View mHeaderView;
    private View mContent;
    private PtrHandler mPtrHandler;
    private final ArrayList<PtrUIHandler> mPtrUIHandlers = new ArrayList<PtrUIHandler>();
    private final PtrIndicator mPtrIndicator = new PtrIndicator();
    private ValueAnimator mAnimator;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Y of the last move applied, so each move adds only the travel since then. Until the first
     * move of a drag it is the down point, so that move also covers the slop distance.
     */
    private float mLastY;
    /**
     * True from down to up or cancel; it keeps movePos from resetting the status while the finger
     * holds the content at the top.
     */
    private boolean mUnderTouch;
    private boolean mDragging;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        mPtrHandler = ptrHandler;
    }

    public void addPtrUIHandler(PtrUIHandler ptrUIHandler) {
        mPtrUIHandlers.add(ptrUIHandler);
    }

    public void setHeaderView(View header) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Ends a refresh: the header goes away. Does nothing when no refresh is running.
     */
    public void refreshComplete() {
        if (mStatus != PTR_STATUS_LOADING) {
            return;
        }
        mStatus = PTR_STATUS_COMPLETE;
        for (PtrUIHandler handler : mPtrUIHandlers) {
            handler.onUIRefreshComplete(this);
        }
        scrollToPos(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is the child that is not the header.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mHeaderView) {
                mContent = getChildAt(i);
            }
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        if (mHeaderView != null) {
            mHeaderView.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            // The header's height sets the refresh line at 1.2 times it; for example, 100 px gives
            // 120.
            mPtrIndicator.setHeaderHeight(mHeaderView.getMeasuredHeight());
        }
        if (mContent != null) {
            mContent.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Laying out at the current position keeps a pull in place through a relayout; at 0 the
        // header sits wholly above the frame.
        int pos = mPtrIndicator.getCurrentPosY();
        if (mHeaderView != null) {
            mHeaderView.layout(0, pos - mHeaderView.getMeasuredHeight(), r - l, pos);
        }
        if (mContent != null) {
            mContent.layout(0, pos, r - l, pos + mContent.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mLastY = mDownY;
            mUnderTouch = true;
            mDragging = false;
            // A finger that catches an animation stops the content where it is.
            stopAnimation();
            // Returning false lets the children take the down event, so taps and scrolling still
            // reach the content.
            return false;
        case MotionEvent.ACTION_MOVE:
            return startDrag(ev);
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            onRelease();
            return false;
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            if (mDragging || startDrag(ev)) {
                // movePos clamps the result at 0, so dragging up past the top holds the content
                // there.
                movePos(mPtrIndicator.getCurrentPosY() + (ev.getY() - mLastY) / RESISTANCE);
                mLastY = ev.getY();
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            onRelease();
            return true;
        default:
            return true;
        }
    }

    // Once pulled down, any vertical drag moves the content; from the top only a downward one
    // that the handler allows.
    private boolean startDrag(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        // dy counts from the down point; a drag starts only past the touch slop and when it is
        // more vertical than horizontal, so dx 30 with dy 20 never starts one.
        if (mDragging || mHeaderView == null || mContent == null
                || Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(ev.getX() - mDownX)) {
            return mDragging;
        }
        // Content already pulled down, as during a refresh, may be dragged either way without
        // asking the handler.
        boolean pulled = mPtrIndicator.getCurrentPosY() > 0;
        if (pulled || (dy > 0 && mPtrHandler != null && mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView))) {
            mDragging = true;
            // Keeps parent views such as scroll containers from taking the gesture away.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    private void onRelease() {
        mUnderTouch = false;
        mDragging = false;
        // With a 100 px header the line is 120: a release at 130 starts a refresh and settles at
        // 100, while a release at 110 closes to 0.
        if (mStatus == PTR_STATUS_PREPARE && mPtrIndicator.isOverOffsetToRefresh()) {
            mStatus = PTR_STATUS_LOADING;
            for (PtrUIHandler handler : mPtrUIHandlers) {
                handler.onUIRefreshBegin(this);
            }
            // Handlers hear onUIRefreshBegin before the scroll starts, and the PtrHandler's
            // onRefreshBegin comes after it.
            scrollToPos(mPtrIndicator.getHeaderHeight());
            if (mPtrHandler != null) {
                mPtrHandler.onRefreshBegin(this);
            }
        } else if (mStatus == PTR_STATUS_LOADING) {
            scrollToPos(mPtrIndicator.getHeaderHeight());
        } else {
            scrollToPos(0);
        }
    }

    private void scrollToPos(int to) {
        int from = mPtrIndicator.getCurrentPosY();
        stopAnimation();
        // movePos still runs so the status can reset and the handlers hear the position, as on a
        // release at 0.
        if (from == to) {
            movePos(to);
            return;
        }
        mAnimator = ValueAnimator.ofInt(from, to).setDuration(DURATION_TO_CLOSE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                movePos((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void movePos(float to) {
        int pos = Math.max(0, (int) to);
        // The change is taken before setCurrentPos, so the views move by exactly one step, and
        // positions are truncated to whole pixels no lower than 0.
        int change = pos - mPtrIndicator.getCurrentPosY();
        mPtrIndicator.setCurrentPos(pos);
        if (pos > 0 && mStatus == PTR_STATUS_INIT) {
            mStatus = PTR_STATUS_PREPARE;
            for (PtrUIHandler handler : mPtrUIHandlers) {
                handler.onUIRefreshPrepare(this);
            }
        }
        // A LOADING status never resets here; only refreshComplete moves it on.
        if (pos == 0 && !mUnderTouch && (mStatus == PTR_STATUS_PREPARE || mStatus == PTR_STATUS_COMPLETE)) {
            mStatus = PTR_STATUS_INIT;
            for (PtrUIHandler handler : mPtrUIHandlers) {
                handler.onUIReset(this);
            }
        }
        if (change != 0) {
            // Offsetting moves both views by the step without a layout pass, and onLayout later
            // places them at the same position.
            mHeaderView.offsetTopAndBottom(change);
            mContent.offsetTopAndBottom(change);
            invalidate();
        }
        // Handlers hear every call, even one that leaves the position unchanged.
        for (PtrUIHandler handler : mPtrUIHandlers) {
            handler.onUIPositionChange(this, mUnderTouch, mStatus, mPtrIndicator);
        }
    }
}
