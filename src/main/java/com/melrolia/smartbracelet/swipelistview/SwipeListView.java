/*
 * Touches run through onInterceptTouchEvent, which calls onDown on each ACTION_DOWN to record the
 * down point and the touched row's front. If a row is open, onDown closes it and marks the gesture
 * as a closing one unless the touch lands on that row's uncovered back. A drag to the left past
 * the touch slop makes startSwipe take the gesture from the ListView, and onTouchEvent then moves
 * the front and, on release, calls open or close. mOpenedFront and mOpenedPosition hold the one
 * open row; open, close and closeOpenedItems update them before slide animates the front and
 * reports the end to the listener.
 */
package com.melrolia.smartbracelet.swipelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jallania.WMe2.R;

/**
 * ListView whose rows slide aside to reveal what lies beneath. A row holds its front view (id
 * front) over its back view, which keeps its own buttons. Swiping the front to the left past half
 * of the reveal width, or a long press, opens the row; the front then keeps offsetLeft pixels in
 * view (by default three quarters of it). One row is open at a time, and a touch anywhere but on
 * the open row's back closes it. A tap on a row is told to onClickFrontView.
 */
public class SwipeListView extends ListView {
    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    public static final int SWIPE_ACTION_REVEAL = 0;
    public static final int SWIPE_ACTION_DISMISS = 1;
    public static final int SWIPE_ACTION_CHOICE = 2;
    public static final int SWIPE_ACTION_NONE = 3;

    private int mSwipeMode = SWIPE_MODE_LEFT;
    private int mSwipeActionLeft = SWIPE_ACTION_REVEAL;
    /**
     * A negative value makes getRevealWidth use three quarters of the front's width.
     */
    private float mOffsetLeft = -1;
    private long mAnimationTime;
    private boolean mOpenOnLongPress = true;
    private SwipeListViewListener mListener;
    private int mTouchSlop;

    /**
     * Set by open; closeOpenedItems clears it before the close animation starts.
     */
    private View mOpenedFront;
    private int mOpenedPosition = INVALID_POSITION;
    /**
     * Gesture state that onDown resets for each new touch.
     */
    private View mTouchFront;
    private int mTouchPosition = INVALID_POSITION;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    // A touch that began outside the open row's back: it only closes that row.
    private boolean mClosingTouch;

    public SwipeListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                View front = view.findViewById(R.id.front);
                // Returning false leaves the long press unhandled, so the ListView's normal
                // long-click handling goes on.
                if (!mOpenOnLongPress || front == null || !canSwipeLeft(position)) {
                    return false;
                }
                open(front, position);
                return true;
            }
        });
    }

    public void setSwipeMode(int swipeMode) {
        mSwipeMode = swipeMode;
    }

    public void setSwipeActionLeft(int swipeActionLeft) {
        mSwipeActionLeft = swipeActionLeft;
    }

    public void setOffsetLeft(float offsetLeft) {
        mOffsetLeft = offsetLeft;
    }

    public void setAnimationTime(long animationTime) {
        mAnimationTime = animationTime;
    }

    public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
        mOpenOnLongPress = swipeOpenOnLongPress;
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        mListener = swipeListViewListener;
    }

    public void closeOpenedItems() {
        if (mOpenedFront != null) {
            View front = mOpenedFront;
            int position = mOpenedPosition;
            // The open state is cleared before close runs, so onStartClose and anything it calls
            // already see no open row.
            mOpenedFront = null;
            mOpenedPosition = INVALID_POSITION;
            close(front, position);
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mListener != null) {
            // Every item click reaches the listener first, before the ListView's own click
            // handling.
            mListener.onClickFrontView(position);
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onDown(ev);
            if (mClosingTouch) {
                // Taking the whole gesture at the down event keeps the rows from getting this
                // touch, so it cannot click anything.
                return true;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (mClosingTouch) {
            // The closing touch is swallowed until its UP or CANCEL, which ends it.
            mClosingTouch = !end;
            return true;
        }
        if (!mSwiping && !(action == MotionEvent.ACTION_MOVE && startSwipe(ev))) {
            // No swipe is under way and this event does not start one, so the ListView scrolls and
            // clicks as usual.
            return super.onTouchEvent(ev);
        }
        float reveal = getRevealWidth(mTouchFront);
        if (!end) {
            float base = mTouchFront == mOpenedFront ? -reveal : 0;
            // Example: a front 400 wide with the default offset of 300 gives a reveal of 100. On
            // the open row, base is -100, and a drag 30 to the right gives x = -70. x is kept
            // between -100 and 0.
            float x = Math.max(-reveal, Math.min(0, base + ev.getX() - mDownX));
            mTouchFront.setTranslationX(x);
            if (mListener != null) {
                mListener.onMove(mTouchPosition, x);
            }
        } else {
            mSwiping = false;
            // With a reveal of 100, the row opens only if released past -50. A CANCEL always
            // closes it.
            if (action == MotionEvent.ACTION_UP && mTouchFront.getTranslationX() < -reveal / 2) {
                open(mTouchFront, mTouchPosition);
            } else if (mTouchFront == mOpenedFront) {
                // The open row goes through closeOpenedItems so its open state is cleared. Any
                // other row only slides back.
                closeOpenedItems();
            } else {
                close(mTouchFront, mTouchPosition);
            }
        }
        return true;
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSwiping = false;
        mClosingTouch = false;
        mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
        // getChildAt counts from the first visible row, not from the adapter's start.
        View row = mTouchPosition == INVALID_POSITION ? null : getChildAt(mTouchPosition - getFirstVisiblePosition());
        mTouchFront = row == null ? null : row.findViewById(R.id.front);
        if (mOpenedFront != null) {
            int[] list = new int[2];
            int[] front = new int[2];
            getLocationOnScreen(list);
            mOpenedFront.getLocationOnScreen(front);
            // getLocationOnScreen includes the front's translation. Example: the list at screen x
            // 0 and a front 400 wide slid to -100 give a right edge at 300, so a touch at x 320 on
            // that row is on the back.
            boolean onBack = mTouchFront == mOpenedFront && mDownX >= front[0] - list[0] + mOpenedFront.getWidth();
            if (!onBack) {
                closeOpenedItems();
                mClosingTouch = true;
            }
        }
    }

    // A drag to the left that is more sideways than up or down starts a swipe of the row's front.
    private boolean startSwipe(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        if (mSwiping || mTouchFront == null || -dx <= mTouchSlop || -dx <= Math.abs(ev.getY() - mDownY)
                || !canSwipeLeft(mTouchPosition)) {
            // Returns mSwiping, so later moves of a swipe already under way still report true
            // without checking again.
            return mSwiping;
        }
        mSwiping = true;
        // Keeps parents such as a scrolling container from taking the rest of the swipe.
        getParent().requestDisallowInterceptTouchEvent(true);
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        // A CANCEL copy of the event makes the ListView drop its pressed state and pending click
        // or long press for this touch.
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    private boolean canSwipeLeft(int position) {
        // The listener's mode for this row, if it gives one, overrides mSwipeMode. Swiping also
        // needs the left action to be REVEAL.
        int mode = mListener == null ? SWIPE_MODE_DEFAULT : mListener.onChangeSwipeMode(position);
        if (mode == SWIPE_MODE_DEFAULT) {
            mode = mSwipeMode;
        }
        return (mode == SWIPE_MODE_LEFT || mode == SWIPE_MODE_BOTH) && mSwipeActionLeft == SWIPE_ACTION_REVEAL;
    }

    private float getRevealWidth(View front) {
        float offset = mOffsetLeft >= 0 ? mOffsetLeft : front.getWidth() * 3 / 4f;
        // Example: width 400 with offset 300 gives 100. An offset larger than the width gives 0,
        // so the row cannot open.
        return Math.max(0, front.getWidth() - offset);
    }

    private void open(View front, int position) {
        if (mOpenedFront != front) {
            // Opening a different row first closes the open one. Opening the same front again
            // skips this step.
            closeOpenedItems();
        }
        mOpenedFront = front;
        mOpenedPosition = position;
        if (mListener != null) {
            mListener.onStartOpen(position, SWIPE_ACTION_REVEAL, false);
        }
        slide(front, -getRevealWidth(front), position, true);
    }

    private void close(View front, int position) {
        if (mListener != null) {
            mListener.onStartClose(position, false);
        }
        slide(front, 0, position, false);
    }

    private void slide(View front, float x, final int position, final boolean open) {
        front.animate().translationX(x).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener == null) {
                    return;
                }
                if (open) {
                    // Rows only slide left, so the direction flag is always false.
                    mListener.onOpened(position, false);
                } else {
                    mListener.onClosed(position, false);
                }
            }
        });
    }
}
