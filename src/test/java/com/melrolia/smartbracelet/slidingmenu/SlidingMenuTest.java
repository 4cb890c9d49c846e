/*
 * Builds a SlidingMenu with three FrameLayout children and checks switching by setCurrentItem, by
 * a tap and by a horizontal drag. Item 1 is expected to shift the third child left by three
 * quarters of the menu's width and to set the right-side flag on CustomViewAbove. A tap on the
 * content's visible strip goes to item 2, and a drag to the right by half the width reaches item
 * 0.
 */
package com.melrolia.smartbracelet.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest {

    /**
     * Sends one event at y 50 with only x varying; all events of a gesture share its downTime.
     */
    private static void touch(SlidingMenu m, long down, int action, long at, float x) {
        MotionEvent e = MotionEvent.obtain(down, down + at, action, x, 50, 0);
        m.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void menusOpenByItemAndByDragAndATapOnTheContentClosesThem() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingMenu m = new SlidingMenu(a);
        for (int i = 0; i < 3; i++) {
            m.addView(new FrameLayout(a));
        }
        a.setContentView(m);
        shadowOf(Looper.getMainLooper()).idle();
        // The third child is treated as the content, and its translation shows which menu is open.
        FrameLayout content = (FrameLayout) m.getChildAt(2);
        int width = m.getWidth();

        m.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, m.getCurrentItem());
        assertTrue(CustomViewAbove.isRightConfig());
        // For example, a width of 480 expects a translation of -360.
        assertEquals(-(width * 3 / 4), content.getTranslationX(), 0.5f);

        long down = SystemClock.uptimeMillis();
        // The content now covers x from -3/4 width to 1/4 width, so a tap at width/8 lands on its
        // visible part and closes the menu without any idle.
        touch(m, down, MotionEvent.ACTION_DOWN, 0, width / 8f);
        touch(m, down, MotionEvent.ACTION_UP, 50, width / 8f);
        assertEquals(2, m.getCurrentItem());
        assertFalse(CustomViewAbove.isRightConfig());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the close animation, a rightward drag of half the width starting at x 10 opens the
        // left menu, item 0.
        touch(m, down + 100, MotionEvent.ACTION_DOWN, 0, 10);
        touch(m, down + 100, MotionEvent.ACTION_MOVE, 50, 10 + width / 2f);
        touch(m, down + 100, MotionEvent.ACTION_UP, 100, 10 + width / 2f);
        assertEquals(0, m.getCurrentItem());
    }
}
