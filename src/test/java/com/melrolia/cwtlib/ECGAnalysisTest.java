package com.melrolia.cwtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melrolia.cwtlib.RangeFunctor.LinearRangeFunctor;
import com.melrolia.cwtlib.Wavelet.MexicanHat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ECGAnalysisTest {
    private static final int FS = 512;
    /** P, Q, R, S, T: amplitude (R = 1), offset (s, scaled by sqrt(RR)), width (s). */
    private static final double[][] WAVES = {{0.15, -0.2, 0.025}, {-0.1, -0.03, 0.01},
            {1, 0, 0.01}, {-0.25, 0.03, 0.01}, {0.3, 0.3, 0.05}};
    private final Context context = RuntimeEnvironment.getApplication();

    /** Beats after the given RR intervals (s), R of 80 counts over the base, Gaussian noise. */
    private static ArrayList<Integer> ecg(int seconds, double base, double noise, double... rr) {
        ArrayList<Double> beats = new ArrayList<Double>();
        for (double t = 0.3; t < seconds + 1; t += rr[beats.size() % rr.length]) {
            beats.add(t);
        }
        double qt = Math.sqrt(rr[0]);
        Random random = new Random(7);
        ArrayList<Integer> samples = new ArrayList<Integer>();
        for (int i = 0; i < seconds * FS; i++) {
            double t = (double) i / FS, v = base + noise * random.nextGaussian();
            for (double b : beats) {
                for (double[] w : WAVES) {
                    double d = (t - b - w[1] * qt) / w[2];
                    v += Math.abs(d) < 6 ? 80 * w[0] * Math.exp(-d * d / 2) : 0;
                }
            }
            samples.add((int) Math.round(v));
        }
        return samples;
    }

    /** Feeds the samples a second at a time, letting each second's CWT thread finish, as at 512/s. */
    private static ECGValueobject measure(ArrayList<Integer> raw) throws InterruptedException {
        ECGValueobject.getInstance().finish();
        ECGValueobject ecg = ECGValueobject.getInstance();
        int threads = Thread.activeCount();
        for (int i = 0; i < raw.size(); i++) {
            ecg.InputECGRawdata(raw.get(i), 0);
            for (long end = System.currentTimeMillis() + 5000; i % FS == FS - 1
                    && Thread.activeCount() > threads && System.currentTimeMillis() < end;) {
                Thread.sleep(1);
            }
        }
        return ecg;
    }

    @Test
    public void heartRateLiveAndAfterTheMeasurement() throws InterruptedException {
        for (int bpm : new int[] {60, 120}) {
            ECGValueobject ecg = measure(ecg(75, 2000, 2, 60.0 / bpm));
            // The live rate reads 512 samples as 510 (the detectors' formula): 60 shows 59.
            assertEquals(bpm, ecg.getHeartBeat(), 1.5);
            assertEquals(bpm, ecg.getHeartRateAverage(), 1.5);
            // Baseline removed: the trace sits at its offset of 128.
            ArrayList<Integer> sorted = new ArrayList<Integer>(ecg.getEcgArray());
            Collections.sort(sorted);
            assertEquals(128, sorted.get(sorted.size() / 2), 3);

            ECGLibHandler handler = new ECGLibHandler();
            assertEquals(0, handler.CalculateBpData(context, 40, ecg.getEcgArray(), true, false, 75));
            assertEquals(bpm, handler.getHR(), 1);
            assertEquals(75 * bpm / 60, handler.getrrCount(), 2);
            assertTrue(handler.getSDNN() < 5);
        }
    }

    @Test
    public void signalChecksGiveTheResultCode() {
        ECGLibHandler handler = new ECGLibHandler();
        ArrayList<Integer> flat = new ArrayList<Integer>(Collections.nCopies(75 * FS, 128));
        assertEquals(2, handler.CalculateBpData(context, 40, flat, true, false, 75));
        assertEquals(4, handler.CalculateBpData(context, 40, ecg(75, 128, 25, 0.8), true, false, 75));
        // Every sixth beat comes early, the next late.
        assertEquals(5, handler.CalculateBpData(context, 40,
                ecg(75, 128, 2, 1, 1, 1, 1, 0.6, 1.4), true, false, 75));
    }

    @Test
    public void rrVariabilityAndItsBands() {
        // RR = 1 s + 50 ms * sin(2 pi 0.1 t), one RR per beat: SDNN 50/sqrt(2) ms, all of it LF.
        double[] rr = new double[100];
        double t = 0.3;
        for (int i = 0; i < rr.length; i++) {
            rr[i] = 1 + 0.05 * Math.sin(2 * Math.PI * 0.1 * t);
            t += rr[i];
        }
        ECGLibHandler handler = new ECGLibHandler();
        assertEquals(0, handler.CalculateBpData(context, 40, ecg(100, 128, 2, rr), true, false, 120));
        assertEquals(35.4, handler.getSDNN(), 2);
        assertTrue(handler.getLF() > 10 * handler.getHF());
        assertEquals(handler.getSDNN() * handler.getSDNN(), handler.getTP(), 150);
    }

    @Test
    public void waveletScaleIsInSamples() {
        // The detectors' fixed thresholds rest on this: an impulse gives c/sqrt(8) at scale 8, row 7.
        double[] impulse = new double[4096];
        impulse[2048] = 1;
        WTransform wt = CWTalgorithm.cwtft(new Signal(4096, impulse, null, 1, "impulse"),
                new LinearRangeFunctor(1, 1, 8), new MexicanHat(), "WT");
        assertEquals(2 / (Math.sqrt(3) * Math.pow(Math.PI, 0.25)) / Math.sqrt(8), wt.re(7, 2048), 1e-3);
    }
}
