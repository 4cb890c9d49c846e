/*
 * Builds CustomActionBarActivity under Robolectric and checks two things: setTitle writes into the
 * bar's mTitle view, and a click on mLeft finishes the activity.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomActionBarActivityTest {
    @Test
    public void titleShowsInTheBarAndTheLeftButtonGoesBack() {
        CustomActionBarActivity activity = Robolectric.buildActivity(CustomActionBarActivity.class).setup().get();
        activity.setTitle("Measure");
        assertEquals("Measure", activity.mTitle.getText().toString());
        // performClick runs the click listener at once, so isFinishing can be asserted on the next
        // line without idling.
        activity.mLeft.performClick();
        assertTrue(activity.isFinishing());
    }
}
