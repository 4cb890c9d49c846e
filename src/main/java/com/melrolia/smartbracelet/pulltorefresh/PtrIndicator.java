package com.melrolia.smartbracelet.pulltorefresh;

/**
 * Where the content of a PtrFrameLayout stands: how far it is pulled down now and before the
 * last move, and the line past which a release starts a refresh.
 */
public class PtrIndicator {
    private static final float RATIO_OF_HEADER_HEIGHT_TO_REFRESH = 1.2f;

    private int mCurrentPos = 0;
    private int mLastPos = 0;
    private int mHeaderHeight;
    private int mOffsetToRefresh;

    void setHeaderHeight(int height) {
        mHeaderHeight = height;
        mOffsetToRefresh = (int) (height * RATIO_OF_HEADER_HEIGHT_TO_REFRESH);
    }

    void setCurrentPos(int current) {
        mLastPos = mCurrentPos;
        mCurrentPos = current;
    }

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public int getLastPosY() {
        return mLastPos;
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public int getOffsetToRefresh() {
        return mOffsetToRefresh;
    }

    public boolean isOverOffsetToRefresh() {
        return mCurrentPos >= mOffsetToRefresh;
    }
}
