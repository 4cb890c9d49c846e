/*
 * Checks that the step week axis view reports through its listener which cursor row is matched:
 * the newest row once data arrives, one row older for each column dragged, the oldest row when a
 * drag goes past it, and nothing for an empty cursor. Touches are MotionEvents sent straight to a
 * view that is measured and laid out by hand under Robolectric.
 */
package com.melrolia.smartbracelet.view;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jallania.WMe2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeAxisViewTest {
    /**
     * Holds every listener callback in order, with -1 for onMarchedNothing, so each assertion
     * reads the last entry.
     */
    private final List<Integer> mMatched = new ArrayList<Integer>();

    private final TimeAxisView.OnMarchedContentChangedListener mListener = new TimeAxisView.OnMarchedContentChangedListener() {
        @Override
        public void onMarchedContentChanged(View view, int position) {
            mMatched.add(position);
        }

        @Override
        public void onMarchedNothing(View view) {
            mMatched.add(-1);
        }
    };

    /**
     * Row i has id i, a time one day (86,400,000 ms) after row i-1 kept as a string of
     * milliseconds, and step 1000*(i+1); days(3) gives steps 1000, 2000 and 3000.
     */
    private static MatrixCursor days(int n) {
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "time", "step"});
        for (int i = 0; i < n; i++) {
            c.addRow(new Object[] {i, String.valueOf(1425168000000L + i * 86400000L), 1000 * (i + 1)});
        }
        return c;
    }

    /**
     * Every event of one gesture shares down as its down time, at is this event's offset from it,
     * and y stays at 100; the event goes back to the obtain pool once it has been dispatched.
     */
    private static void touch(View v, long down, int action, long at, float x) {
        MotionEvent e = MotionEvent.obtain(down, down + at, action, x, 100, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void newestDayIsMatchedAndADragOfOneColumnMatchesTheDayBefore() {
        StepWeekAxisView v = new StepWeekAxisView(RuntimeEnvironment.getApplication());
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 300);
        // The listener is registered before setCursor, so the match made when the data loads is
        // recorded.
        v.setOnMarchedContnetChangedListener(mListener);

        v.setCursor(days(3));
        assertEquals(3, v.getMaxIndex());
        // Three rows give indices 0 to 2, and the newest one, the last row, is matched first.
        assertEquals(Integer.valueOf(2), mMatched.get(mMatched.size() - 1));

        // One column's width plus its gap is the distance for one day, so dragging right from 200
        // to 200+pitch moves from index 2 to 1.
        float pitch = v.getResources().getDimension(R.dimen.timeaxis_object_width)
                + v.getResources().getDimension(R.dimen.timeaxis_object_gap);
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, 0, 200);
        touch(v, down, MotionEvent.ACTION_MOVE, 1000, 200 + pitch);
        touch(v, down, MotionEvent.ACTION_UP, 2000, 200 + pitch);
        assertEquals(Integer.valueOf(1), mMatched.get(mMatched.size() - 1));

        // A farther drag stops at the oldest day.
        touch(v, down + 3000, MotionEvent.ACTION_DOWN, 0, 100);
        // Starting again from index 1, five columns would give 1 - 5 = -4, which is before the
        // first row.
        touch(v, down + 3000, MotionEvent.ACTION_MOVE, 1000, 100 + 5 * pitch);
        touch(v, down + 3000, MotionEvent.ACTION_UP, 2000, 100 + 5 * pitch);
        assertEquals(Integer.valueOf(0), mMatched.get(mMatched.size() - 1));

        // An empty cursor leaves nothing to match, which the listener records as -1.
        v.setCursor(days(0));
        assertEquals(Integer.valueOf(-1), mMatched.get(mMatched.size() - 1));
    }
}
