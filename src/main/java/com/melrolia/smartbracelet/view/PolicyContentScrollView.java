/*
 * Forwards each scroll position change of a ScrollView to one optional listener, passing the view
 * itself with the new and old offsets.
 */
package com.melrolia.smartbracelet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll to a listener, so the policy dialog can tell when its text
 * has been read to the end.
 */
public class PolicyContentScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(PolicyContentScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Only one listener is held; setScrollViewListener replaces any earlier one.
     */
    private ScrollViewListener mScrollViewListener = null;

    public PolicyContentScrollView(Context context) {
        super(context);
    }

    public PolicyContentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolicyContentScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The superclass handles the change first, then the listener is told, and the call is
        // skipped while no listener is set.
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
