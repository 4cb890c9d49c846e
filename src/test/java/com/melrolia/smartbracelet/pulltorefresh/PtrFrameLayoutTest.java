/*
 * Drives a PtrClassicFrameLayout that wraps a ListView with synthetic vertical touch gestures, and
 * counts onRefreshBegin calls through the handler. A short drag must leave the content at top 0
 * with no refresh. A long drag must fire exactly one refresh and keep the content pushed down by
 * the header's height. refreshComplete must then let the content settle back to 0. The looper is
 * idled after each gesture so the layout's posted scroll animations finish before positions are
 * read.
 */
package com.melrolia.smartbracelet.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PtrFrameLayoutTest {
    /**
     * Counts onRefreshBegin calls; JUnit creates a fresh instance for each test, so it starts at
     * zero.
     */
    private int mRefreshes;

    /**
     * Builds one event at x 50 with eventTime down + at, so every event of a gesture shares the
     * same downTime. Recycling after dispatch returns the event to the MotionEvent pool.
     */
    private static void touch(View v, long down, int action, long at, float y) {
        MotionEvent e = MotionEvent.obtain(down, down + at, action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void onlyAPullPastTheLineRefreshesAndTheHeaderStaysUntilComplete() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PtrClassicFrameLayout frame = new PtrClassicFrameLayout(a);
        ListView content = new ListView(a);
        frame.addView(content);
        frame.setLastUpdateTimeRelateObject(a);
        frame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout f, View c, View h) {
                // Delegates to the default check, so whether a pull may start depends on the
                // ListView's own scroll position.
                return PtrDefaultHandler.checkContentCanBePulledDown(f, c, h);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout f) {
                mRefreshes++;
            }
        });
        a.setContentView(frame);
        // Runs the pending layout so the header and content have their sizes before any gesture is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        frame.refreshComplete();

        long down = SystemClock.uptimeMillis();
        touch(frame, down, MotionEvent.ACTION_DOWN, 0, 10);
        // Moves 50 px in total (y 10 to 60), which the assertions below expect to be too short to
        // start a refresh.
        touch(frame, down, MotionEvent.ACTION_MOVE, 50, 40);
        touch(frame, down, MotionEvent.ACTION_MOVE, 60, 60);
        touch(frame, down, MotionEvent.ACTION_UP, 100, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, mRefreshes);
        assertEquals(0, content.getTop());

        touch(frame, down + 2000, MotionEvent.ACTION_DOWN, 0, 10);
        touch(frame, down + 2000, MotionEvent.ACTION_MOVE, 50, 40);
        // Moves 390 px (y 10 to 400), so the release is past the refresh line; the one-second idle
        // lets the header scroll to its holding position.
        touch(frame, down + 2000, MotionEvent.ACTION_MOVE, 60, 400);
        touch(frame, down + 2000, MotionEvent.ACTION_UP, 100, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, mRefreshes);
        // Child 0 is read as the header here, so while refreshing the content's top equals the
        // header's height.
        assertEquals(frame.getChildAt(0).getHeight(), content.getTop());

        // After refreshComplete the header scrolls away within a second and the content returns to
        // top 0.
        frame.refreshComplete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, content.getTop());
    }
}
