/*
 * Declares two callbacks that take a PtrFrameLayout: a boolean check given its content and header
 * views, and a refresh-start call.
 */
package com.melrolia.smartbracelet.pulltorefresh;

import android.view.View;

public interface PtrHandler {

    boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);

    void onRefreshBegin(final PtrFrameLayout frame);
}
