/*
 * Lays out three children and moves only the third one sideways through its translationX, without
 * laying it out again. The two menus stay pinned to the left and right edges, and only their
 * visibility changes. onMeasure derives the menu width, which layout, setCurrentItem, drag
 * clamping and the release threshold all use. onInterceptTouchEvent records the down point and the
 * starting translation, and takes over the gesture once the move is mostly sideways and past the
 * touch slop. onTouchEvent then follows the finger, and on release it animates to the nearest
 * item. Every item change goes through setCurrentItem, which also copies the item into
 * CustomViewAbove's static field so other screens can read it.
 */
package com.melrolia.smartbracelet.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds a left menu, a right menu and the content above them: its three children, in that order.
 * Each menu is three quarters of the width. The content slides right to show the left menu (item
 * 0), left to show the right menu (item 1), or covers both (item 2, the start). A sideways drag
 * moves the content; a tap on the strip of content left in view closes an open menu.
 */
public class SlidingMenu extends ViewGroup {
    /**
     * Each item number also picks the content's target translation: left is plus the menu width,
     * right is minus the menu width, and main is zero.
     */
    static final int ITEM_LEFT = 0;
    static final int ITEM_RIGHT = 1;
    static final int ITEM_MAIN = 2;
    private static final int ANIMATION_TIME = 250;

    /**
     * Change this only through setCurrentItem, so that it stays in step with the copy in
     * CustomViewAbove.
     */
    private int mCurrentItem = ITEM_MAIN;
    private int mMenuWidth;
    private int mShadowWidth;
    private Drawable mLeftShadow;
    private Drawable mRightShadow;
    /**
     * Distance in pixels the finger must move sideways before a gesture counts as a drag.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Content translation at ACTION_DOWN; each drag position is this value plus the finger's
     * offset, so a drag that starts with a menu open continues from the open position.
     */
    private float mStartTranslation;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Publishes the starting item, main, so that CustomViewAbove holds a value before any
        // change.
        CustomViewAbove.setCurrentItem(mCurrentItem);
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setLeftShadowDrawable(int resId) {
        mLeftShadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setRightShadowDrawable(int resId) {
        mRightShadow = getResources().getDrawable(resId);
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Stores the item, then animates toward it. updateMenus runs on every frame so that menu
     * visibility follows the moving content, and it also runs once right away. Example: a width of
     * 1080 gives a menu width of 810, so ITEM_RIGHT targets -810.
     */
    public void setCurrentItem(int item) {
        mCurrentItem = item;
        CustomViewAbove.setCurrentItem(item);
        View content = getContent();
        if (content == null) {
            return;
        }
        float target = item == ITEM_LEFT ? mMenuWidth : item == ITEM_RIGHT ? -mMenuWidth : 0;
        content.animate().translationX(target).setDuration(ANIMATION_TIME)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        updateMenus();
                    }
                }).start();
        updateMenus();
    }

    private View getContent() {
        return getChildCount() > 2 ? getChildAt(2) : null;
    }

    // Only the menu on the side the content has slid away from shows, the other one is hidden.
    private void updateMenus() {
        View content = getContent();
        float x = content.getTranslationX();
        // At translation 0 the current item breaks the tie, so the left menu is already visible on
        // the first frame of a slide toward ITEM_LEFT.
        boolean left = x > 0 || (x == 0 && mCurrentItem == ITEM_LEFT);
        boolean right = x < 0 || (x == 0 && mCurrentItem == ITEM_RIGHT);
        getChildAt(0).setVisibility(left ? VISIBLE : INVISIBLE);
        getChildAt(1).setVisibility(right ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Integer division: a width of 1081 gives 3243 / 4 = 810.
        mMenuWidth = width * 3 / 4;
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            // The first two children get the menu width and every later child gets the full width;
            // all of them get the exact height.
            int w = i < 2 ? mMenuWidth : width;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        getChildAt(0).layout(0, 0, mMenuWidth, height);
        // Pinned to the right edge, so it fills the strip the content uncovers when its
        // translation is negative.
        getChildAt(1).layout(width - mMenuWidth, 0, width, height);
        getContent().layout(0, 0, width, height);
        // A size change can change the menu width, so any running animation is cancelled and the
        // content jumps to the item's position for the new width.
        if (changed) {
            getContent().animate().cancel();
            getContent().setTranslationX(mCurrentItem == ITEM_LEFT ? mMenuWidth : mCurrentItem == ITEM_RIGHT ? -mMenuWidth : 0);
            updateMenus();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Each shadow sits just outside the content's moving edge: at x = 810 the left shadow
        // spans from 810 minus the shadow width to 810, and for a negative x the right shadow
        // starts at the content's right edge, width + x.
        int x = (int) getContent().getTranslationX();
        if (x > 0 && mLeftShadow != null) {
            mLeftShadow.setBounds(x - mShadowWidth, 0, x, getHeight());
            mLeftShadow.draw(canvas);
        } else if (x < 0 && mRightShadow != null) {
            mRightShadow.setBounds(getWidth() + x, 0, getWidth() + x + mShadowWidth, getHeight());
            mRightShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mStartTranslation = getContent().getTranslationX();
            mDragging = false;
            // With a menu open, the content strip belongs to the menu: a tap closes it.
            return mCurrentItem != ITEM_MAIN && isOnContent(ev.getX());
        case MotionEvent.ACTION_MOVE:
            // Returns true only once the gesture qualifies as a drag; after that, the following
            // events go to onTouchEvent.
            return startDrag(ev);
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Accepts the down event so that the rest of the gesture is delivered here.
            return true;
        case MotionEvent.ACTION_MOVE:
            if (mDragging || startDrag(ev)) {
                // Clamping: from main the content can move up to the menu width either way; with
                // the left menu open it stays between 0 and +width, and with the right menu open
                // between -width and 0, so one drag cannot cross from one menu to the other.
                float min = mCurrentItem == ITEM_LEFT ? 0 : -mMenuWidth;
                float max = mCurrentItem == ITEM_RIGHT ? 0 : mMenuWidth;
                float x = Math.max(min, Math.min(max, mStartTranslation + ev.getX() - mDownX));
                getContent().setTranslationX(x);
                updateMenus();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (mDragging) {
                float x = getContent().getTranslationX();
                // Snaps at half the menu width: with 810, half is 405, so x = 500 opens left and x
                // = -300 returns to main.
                setCurrentItem(x > mMenuWidth / 2 ? ITEM_LEFT : x < -mMenuWidth / 2 ? ITEM_RIGHT : ITEM_MAIN);
            } else if (mCurrentItem != ITEM_MAIN && isOnContent(ev.getX())) {
                setCurrentItem(ITEM_MAIN);
            }
            mDragging = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            // Setting the current item again animates the content back to that item's position
            // after an aborted drag.
            setCurrentItem(mCurrentItem);
            return true;
        default:
            return true;
        }
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        // Both the slop and a mostly sideways direction are required, so vertical scrolling in the
        // children keeps working.
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    private boolean isOnContent(float x) {
        float left = getContent().getTranslationX();
        // The content covers its translation up to translation plus width; with the left menu open
        // at 810 on a 1080-wide view, taps from 810 to 1080 hit the visible strip.
        return x >= left && x <= left + getWidth();
    }
}
