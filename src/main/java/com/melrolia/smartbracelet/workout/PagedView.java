/*
 * Holds two horizontal pages and switches between them by swipe or by scrollPage, animating with a
 * Scroller. onTouchEvent turns a swipe into a scrollPage call, and scrollPage starts the Scroller
 * one view width away from mUnboundedScrollX. computeScroll then steps the view through the
 * animation with scrollTo. Once the Scroller has finished, computeScroll reports mCurrentPage to
 * the PageSwitchListener and the PagedViewIndicator. Swiping works only after setScrollable(true)
 * and only when there is at least one child.
 */
package com.melrolia.smartbracelet.workout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class PagedView extends LinearLayout {
    static final String TAG = "PagedView";
    boolean DEBUG = false;

    protected Scroller mScroller;

    public interface PageSwitchListener {
        void switchPage(int currentPageIndex);
    }

    public int mCurrentPage = 0;
    /**
     * Minimum horizontal travel in pixels between touch-down and touch-up before a swipe counts.
     */
    int mScrollCraft = 30;
    /**
     * X of the last ACTION_DOWN, compared against the ACTION_UP position.
     */
    float mLastMotionX;
    
    private boolean mScrollable = false;
    private PagedViewIndicator mPagedViewIndicator;
    /** Last horizontal scroll position passed to scrollTo */
    int mUnboundedScrollX;
    private PageSwitchListener mPageSwitchListener;

    public PagedView(Context context) {
        super(context);
        init(context);
    }

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PagedView(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Reports the current page to the listener at once, so the listener passed in must be
     * non-null.
     */
    public void setPageSwitchListener(PageSwitchListener l) {
        mPageSwitchListener = l;
        mPageSwitchListener.switchPage(mCurrentPage); // update page
                                                      // title/indicator
    }

    public void setPagedViewIndicator(PagedViewIndicator pagedViewIndicator) {
        mPagedViewIndicator = pagedViewIndicator;
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        // While scrollable with children, every event is consumed even if it changes no page;
        // otherwise LinearLayout handles it.
        if (getChildCount() > 0 && mScrollable) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionX = ev.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    // A drag of more than 30 px to the right goes to page 0 and one to the left
                    // goes to page 1. For example, down at 200 and up at 250 gives 50, which
                    // selects page 0; moves of 30 px or less do nothing.
                    float dif = ev.getX() - mLastMotionX;
                    if (dif > mScrollCraft) {
                        scrollPage(0,true);
                    } else {
                        dif = mLastMotionX- ev.getX();
                        if (dif > mScrollCraft) {
                            scrollPage(1,true);
                        }
                    }
                    break;
            }
            result = true;
        } else {
            result = super.onTouchEvent(ev);
        }
        return result;
    }

    public int getCurrentPageIndex() {
        return mCurrentPage;
    }

    public void scrollPage(int pageIndex, boolean showScroller) {
        if (DEBUG)
            Log.d(TAG, "scrollPage:" + pageIndex);
        final Scroller scroller = mScroller;
        // A request that arrives while an animation is still running is dropped, and so is a
        // request for the page already shown.
        if (scroller.isFinished()) {
            int xNew = 0;
            int speed = 0;
            // Uses a 1000 ms animation when showScroller is set; otherwise the scroll has zero
            // length and ends on the next computeScroll.
            if (showScroller) {
                speed = 1000;
            }
            if (pageIndex != mCurrentPage) {
                mCurrentPage = pageIndex;
                // Page 1 moves one measured width right from the last scroll position; any other
                // index moves one width back to the left. xNew is passed as the vertical delta,
                // which is 0.
                if (pageIndex == 1) {
                    scroller.startScroll(mUnboundedScrollX, 0,
                            getMeasuredWidth(), xNew, speed);
                } else {
                    scroller.startScroll(mUnboundedScrollX, 0,
                            0 - getMeasuredWidth(), xNew, speed);
                }
                invalidate();
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (DEBUG)
            Log.d(TAG, "scrollTo:x=" + x + ",y=" + y);
        // Records the position so the next startScroll begins where the view actually is.
        mUnboundedScrollX = x;
        super.scrollTo(x, y);
    }

    @Override
    public void computeScroll() {
        if (DEBUG)
            Log.d(TAG, "computeScroll");
        // While the Scroller is running, applies its position and posts another invalidate so the
        // next frame continues the animation.
        if (mScroller.computeScrollOffset()) {
            Log.d(TAG, "x = " + mScroller.getCurrX() + ", y = " + mScroller.getCurrY());
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else {
            // Once idle, every computeScroll call reports mCurrentPage again, not only the call
            // right after an animation ends.
            if (mPageSwitchListener != null) {
                mPageSwitchListener.switchPage(mCurrentPage);
            }
            if (mPagedViewIndicator != null) {
                mPagedViewIndicator.select(mCurrentPage);
            }
        }
        super.computeScroll();
    }
    
    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }
}
