/*
 * Checks three single-purpose activities by the extras they receive and what they produce: the
 * custom level editor, the consent screen and the ECG report saver. Each test builds the activity
 * with an intent and clicks its button. It then reads the shadow's result code and result intent,
 * the latest toast, or the written file.
 */
package com.melrolia.smartbracelet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.jallania.WMe2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {
    @Test
    public void customLevelIsReturnedOnlyWhenEveryValueIsPositive() {
        Intent in = new Intent().putExtra("cuslevel_inhale_duration", 3);
        EditCustomLevelActivity a = Robolectric.buildActivity(EditCustomLevelActivity.class, in).setup().get();
        ((EditText) a.findViewById(R.id.edittext_cycle)).setText("0");
        // A cycle of 0 is rejected and the activity stays open; with 12 it returns result code 300
        // and the three values.
        a.mRight.performClick();
        assertFalse(a.isFinishing());
        ((EditText) a.findViewById(R.id.edittext_cycle)).setText("12");
        a.mRight.performClick();
        assertEquals(300, shadowOf(a).getResultCode());
        Intent out = shadowOf(a).getResultIntent();
        // The inhale duration comes back from the input extra, while the exhale value 4 comes from
        // the activity because none was passed in.
        assertEquals(3, out.getIntExtra("cuslevel_inhale_duration", 0));
        assertEquals(4, out.getIntExtra("cuslevel_exhale_duration", 0));
        assertEquals(12, out.getIntExtra("cuslevel_cycle", 0));
    }

    @Test
    public void consentShowsTheContractAndReturnsTheChoice() {
        Intent in = new Intent().putExtra("CONTRACT", "terms");
        HealthCenterPermissionActivity a = Robolectric.buildActivity(HealthCenterPermissionActivity.class, in)
                .setup().get();
        assertEquals("terms", ((android.widget.TextView) a.findViewById(R.id.textview)).getText().toString());
        a.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("PERMISSION_RESULT", false));
    }

    @Test
    public void reportIsSavedAsATextFileNamedByItsTime() throws Exception {
        Intent in = new Intent().putExtra("ecgreport_time", "2015-03-02 10:20:30")
                .putExtra("ecgreport_string", "BPM:70");
        SaveECGReportLogActivity a = Robolectric.buildActivity(SaveECGReportLogActivity.class, in).setup().get();
        // a file where the folder goes: not saved, the screen stays
        File folder = new File(Environment.getExternalStorageDirectory(), "SmartBracelet");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        a.findViewById(R.id.save_ecgreport).performClick();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.save_ecgreport_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(folder.delete());
        a.findViewById(R.id.save_ecgreport).performClick();
        // The file name is built from the report time's digits from year to minute, without
        // seconds, followed by a dash; its content is the report string.
        File f = new File(folder, "ECG_201503021020-.txt");
        assertEquals("BPM:70", new String(Files.readAllBytes(f.toPath())));
        assertTrue(a.isFinishing());
    }
}
