/*
 * Walks a first launch of WalkThroughActivity through the privacy policy dialogs. The guide
 * dialog's button closes the guide and opens the confirm dialog. That dialog's confirm button
 * stays disabled until the policy text is scrolled to its end, and clicking it closes the dialog.
 * A second launch is expected to open no new dialog, so the latest dialog is still the confirm
 * one.
 */
package com.melrolia.smartbracelet.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ScrollView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.activity.WalkThroughActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyDialogTest {
    @Test
    public void newUserConfirmsThePolicyOnceAfterReadingItToTheEnd() {
        Robolectric.buildActivity(WalkThroughActivity.class).setup();
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.dialog_button_policy_guide_goto).performClick();
        assertFalse(guide.isShowing());

        Dialog confirm = ShadowDialog.getLatestDialog();
        // Runs pending work so the dialog is laid out and the scroll view has its height before
        // scrolling.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.findViewById(R.id.dialog_button_policy_confirm).isEnabled());
        ScrollView scroll = (ScrollView) confirm.findViewById(R.id.dialog_scroll_policy_confirm_content);
        // A 10 px scroll is not the end of the text, so the button stays disabled.
        scroll.scrollTo(0, 10);
        assertFalse(confirm.findViewById(R.id.dialog_button_policy_confirm).isEnabled());
        // Scrolls to the largest offset: child bottom plus bottom padding minus visible height,
        // for example 2000 + 0 - 800 = 1200.
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() + scroll.getPaddingBottom() - scroll.getHeight());
        assertTrue(confirm.findViewById(R.id.dialog_button_policy_confirm).isEnabled());

        confirm.findViewById(R.id.dialog_button_policy_confirm).performClick();
        assertFalse(confirm.isShowing());
        // After confirmation the new activity shows nothing, so getLatestDialog still returns the
        // old dialog.
        Robolectric.buildActivity(WalkThroughActivity.class).setup();
        assertSame(confirm, ShadowDialog.getLatestDialog());
    }
}
