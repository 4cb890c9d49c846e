/*
 * Declares five UI callbacks that each receive the PtrFrameLayout; the position callback also gets
 * the touch state, a status byte and a PtrIndicator.
 */
package com.melrolia.smartbracelet.pulltorefresh;

public interface PtrUIHandler {

    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);


    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
