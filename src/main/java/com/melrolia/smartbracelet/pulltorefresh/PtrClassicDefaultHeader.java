/*
 * Shows the state of a pull as PtrFrameLayout reports it through the PtrUIHandler calls. Reset
 * shows the unturned arrow and the pull-down text, prepare shows the stored last refresh time, and
 * position changes turn the arrow as the pull crosses the refresh line. Begin hides the arrow, and
 * complete stores the current time. The time lives in one shared preferences file under the key
 * set by setLastUpdateTimeKey; with no key, nothing is read or stored.
 */
package com.melrolia.smartbracelet.pulltorefresh;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallania.WMe2.R;

/**
 * Header of PtrClassicFrameLayout: an arrow that turns when a release would refresh, the state of
 * the pull, and the time of the last refresh under the key it is given.
 */
public class PtrClassicDefaultHeader extends FrameLayout implements PtrUIHandler {
    /**
     * Every header instance shares this file; only the key separates one screen's time from
     * another's.
     */
    private static final String SHARED_PREFERENCE_NAME = "cube_ptr_classic_last_update";

    private View mRotateView;
    private TextView mTitleTextView;
    private TextView mLastUpdateTextView;
    private String mLastUpdateTimeKey;

    public PtrClassicDefaultHeader(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cube_ptr_classic_default_header, this, true);
        mRotateView = findViewById(R.id.ptr_classic_header_rotate_view);
        mTitleTextView = (TextView) findViewById(R.id.ptr_classic_header_rotate_view_header_title);
        mLastUpdateTextView = (TextView) findViewById(R.id.ptr_classic_header_rotate_view_header_text);
        // Sets the initial arrow and text; onUIReset does not use its frame argument, so null is
        // harmless here.
        onUIReset(null);
    }

    public void setLastUpdateTimeKey(String key) {
        mLastUpdateTimeKey = key;
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        mRotateView.setVisibility(VISIBLE);
        mRotateView.setRotation(0);
        mTitleTextView.setText(R.string.cube_ptr_pull_down);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        // -1 stands for no key or no stored time, and either one hides the line.
        long time = mLastUpdateTimeKey == null ? -1 : getPreferences().getLong(mLastUpdateTimeKey, -1);
        if (time < 0) {
            mLastUpdateTextView.setVisibility(GONE);
        } else {
            // Shows only the time of day, in the device's 12- or 24-hour form.
            String when = DateFormat.getTimeFormat(getContext()).format(time);
            mLastUpdateTextView.setText(getResources().getString(R.string.cube_ptr_last_update, when));
            mLastUpdateTextView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        mRotateView.setVisibility(INVISIBLE);
        mTitleTextView.setText(R.string.cube_ptr_refreshing);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        mTitleTextView.setText(R.string.cube_ptr_refresh_complete);
        if (mLastUpdateTimeKey != null) {
            getPreferences().edit().putLong(mLastUpdateTimeKey, System.currentTimeMillis()).apply();
        }
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // The arrow and text change only while the finger holds a pull that has not started a
        // refresh; once loading, a drag leaves them alone.
        if (!isUnderTouch || status != PtrFrameLayout.PTR_STATUS_PREPARE) {
            return;
        }
        int line = ptrIndicator.getOffsetToRefresh();
        // Comparing the last and current positions makes the text change only on the move that
        // crosses the line: with the line at 120, a move from 110 to 125 turns the arrow to 180,
        // and a later move from 125 to 115 turns it back.
        if (ptrIndicator.getLastPosY() < line && ptrIndicator.getCurrentPosY() >= line) {
            mTitleTextView.setText(R.string.cube_ptr_release_to_refresh);
            mRotateView.setRotation(180);
        } else if (ptrIndicator.getLastPosY() >= line && ptrIndicator.getCurrentPosY() < line) {
            mTitleTextView.setText(R.string.cube_ptr_pull_down);
            mRotateView.setRotation(0);
        }
    }
}
