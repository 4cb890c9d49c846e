/*
 * Drives a SwipeListView of three rows through a swipe and two taps. Each row is a FrameLayout
 * with a back TextView under a front view whose id is front. A leftward swipe on row 0 should
 * leave its front translated by a quarter of the list width. The first tap on row 1 should close
 * that open row without reporting a click, and a later tap on row 1 should report onClickFrontView
 * for position 1.
 */
package com.melrolia.smartbracelet.swipelistview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jallania.WMe2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {
    /**
     * Minimum front height in pixels. While each row is this tall, y = ROW / 2 (40) falls in row 0
     * and y = ROW * 3 / 2 (120) falls in row 1.
     */
    private static final int ROW = 80;

    /**
     * Dispatches one event, then advances the looper by 100 ms, so touch timeouts and animations
     * see time pass between events.
     */
    private static void touch(View v, long down, int action, long at, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, down + at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void swipeRevealsAQuarterAndATapElsewhereClosesBeforeItClicks() {
        final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeListView list = new SwipeListView(a);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return 3;
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Builds a new row on every call. The back view is added first so the front lies
                // above it, and only the front carries R.id.front.
                FrameLayout row = new FrameLayout(a);
                row.addView(new TextView(a));
                TextView front = new TextView(a);
                front.setId(R.id.front);
                front.setMinHeight(ROW);
                row.addView(front);
                return row;
            }
        });
        final List<Integer> clicks = new ArrayList<Integer>();
        list.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                clicks.add(position);
            }
        });
        a.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        View front0 = list.getChildAt(0).findViewById(R.id.front);
        int width = list.getWidth();

        long down = SystemClock.uptimeMillis();
        // Swipes row 0 from 10 px short of the right edge to the middle, a leftward move of
        // width/2 - 10. After release the front settles at -width/4; for example, a width of 480
        // moves 230 px and settles at -120.
        touch(list, down, MotionEvent.ACTION_DOWN, 0, width - 10, ROW / 2);
        touch(list, down, MotionEvent.ACTION_MOVE, 100, width / 2, ROW / 2);
        touch(list, down, MotionEvent.ACTION_UP, 200, width / 2, ROW / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-width / 4f, front0.getTranslationX(), 1f);
        assertEquals(0, clicks.size());

        // While row 0 is open, this tap on row 1 only closes row 0: its front returns to 0 and no
        // click is reported.
        touch(list, down + 300, MotionEvent.ACTION_DOWN, 0, 20, ROW * 3 / 2);
        touch(list, down + 300, MotionEvent.ACTION_UP, 50, 20, ROW * 3 / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, front0.getTranslationX(), 0f);
        assertEquals(0, clicks.size());

        // Two seconds later a tap at the same point is reported as a click on position 1.
        touch(list, down + 2000, MotionEvent.ACTION_DOWN, 0, 20, ROW * 3 / 2);
        touch(list, down + 2000, MotionEvent.ACTION_UP, 50, 20, ROW * 3 / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, clicks.size());
        assertEquals(Integer.valueOf(1), clicks.get(0));
    }
}
