/*
 * Checks that ECGFilter's ECG_ProcessCurrSamplefloat_067_15Hz passes a 2 Hz sine at about unit
 * amplitude and cuts a 50 Hz sine below 0.02, each sampled at 512 per second.
 */
package com.melrolia.cwtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ECGFilterTest {
    private static double peakAfterSettling(double hz) {
        ECGFilter filter = new ECGFilter();
        filter.Filter_Reset();
        double peak = 0;
        for (int i = 0; i < 1024; i++) {
            double out = filter.ECG_ProcessCurrSamplefloat_067_15Hz(Math.sin(2 * Math.PI * hz * i / 512), 0);
            // The first 201 outputs are skipped, so the filter's start-up transient cannot set the
            // peak.
            if (i > 200) {
                peak = Math.max(peak, Math.abs(out));
            }
        }
        return peak;
    }

    @Test
    public void lowPassKeepsTheEcgBandAndDropsMainsHum() {
        assertEquals(1.0, peakAfterSettling(2), 0.05);
        assertTrue(peakAfterSettling(50) < 0.02);
    }
}
