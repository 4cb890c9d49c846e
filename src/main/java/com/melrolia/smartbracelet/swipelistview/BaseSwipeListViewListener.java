/*
 * Every callback is left empty, and onChangeSwipeMode returns SWIPE_MODE_DEFAULT.
 */
package com.melrolia.smartbracelet.swipelistview;

/**
 * SwipeListViewListener that does nothing, for listeners that need only a few of its callbacks.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

    @Override
    public void onOpened(int position, boolean toRight) {
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public void onMove(int position, float x) {
    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public int onChangeSwipeMode(int position) {
        // SwipeListView.canSwipeLeft reads SWIPE_MODE_DEFAULT as no choice for this row and falls
        // back to the mode given by setSwipeMode, so a subclass keeps that setting unless it
        // overrides this.
        return SwipeListView.SWIPE_MODE_DEFAULT;
    }

    @Override
    public void onClickFrontView(int position) {
    }

    @Override
    public void onClickBackView(int position) {
    }
}
