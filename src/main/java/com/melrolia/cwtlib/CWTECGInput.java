package com.melrolia.cwtlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The HRV analysis behind ECGLibHandler, in Java: its callers name the JNI methods of a native
 * library that is not in the tree. ResultFromJNI and BPResultFromJNI find the R-peaks of the ECG
 * with cwtlib's own detector (CWTtransECGforMeasure, the one ECGValueobject runs live), check the
 * signal and compute mean HR, SDNN and the VLF, LF, HF and total powers of the RR series.
 *
 * Stand-in part: ANS age and the blood-pressure estimate have no model anywhere in the tree.
 * getANSJNI passes back the age it was given, and getTPSJNI/getTPDJNI the pressures it was given,
 * in the doubled form that the screens halve: the reference pressures of BPResultFromJNI doubled,
 * the calibration pressures of ResultFromJNI (stored from an earlier getTPSJNI/getTPDJNI, so
 * doubled already) as they are. Before any calibration (pressures 0) a clean measurement's result
 * is RESULT_NO_PRESSURE.
 */
public class CWTECGInput {
	/** Samples per second: ECGValueobject's blocks of 512 samples are its seconds. */
	static final int FS = 512;
	static final int RESULT_OK = 0, RESULT_NO_SIGNAL = 2, RESULT_NO_PRESSURE = 3,
			RESULT_HAND_SHAKING = 4, RESULT_ARRHYTHMIA = 5;
	/** Half width of the QRS section compared between beats, 125 ms. */
	private static final int QRS_HALF = 64;
	/** Hand shaking when the beats match their average shape worse than this on the whole. */
	private static final double MIN_BEAT_LIKENESS = 0.8;
	/** Arrhythmia when more than this share of RR intervals is 20% off their median. */
	private static final double MAX_IRREGULAR_SHARE = 0.1;

	private int result = -1, ansAge, tps, tpd;
	private float hr, sdnn, vlf, lf, hf, tp;
	private int[] rPeaks = new int[0];

	/**
	 * The calibration run; spRef and dpRef are the user's cuff pressures in mmHg.
	 */
	public int BPResultFromJNI(double[] ecg, int age, int man, int minutes, int spRef, int dpRef) {
		return analyse(ecg, age, spRef * 2, dpRef * 2);
	}

	/**
	 * A measurement; spCal and dpCal are the stored results of the calibration run.
	 */
	public int ResultFromJNI(double[] ecg, int age, int man, int minutes, int spCal, int dpCal) {
		analyse(ecg, age, spCal, dpCal);
		// Without a calibration there is no pressure: the screens blank it for this result.
		if (result == RESULT_OK && (spCal == 0 || dpCal == 0)) {
			result = RESULT_NO_PRESSURE;
		}
		return result;
	}

	private int analyse(double[] ecg, int age, int sp, int dp) {
		ansAge = age;
		tps = sp;
		tpd = dp;
		// The callers copy the ECG into a longer zero-filled array.
		int n = ecg.length;
		while (n > 0 && ecg[n - 1] == 0) {
			n--;
		}
		rPeaks = findRPeaks(ecg, n);
		hr = 0;
		sdnn = vlf = lf = hf = tp = -1;
		if (rPeaks.length > 2) {
			rrStatistics();
		}
		result = check(ecg, n);
		return result;
	}

	/**
	 * The detector, run as ECGValueobject runs it (8-second windows a second apart), keeps the
	 * beats of each window's last second and misses one that falls at the very end of a window. So
	 * it runs twice, the second run half a second later, and a beat found by both is kept once.
	 */
	private static int[] findRPeaks(double[] ecg, int n) {
		int N = CWTtransECGforMeasure.N;
		ArrayList<Integer> found = new ArrayList<Integer>();
		for (int offset = 0; offset < 512; offset += 256) {
			CWTtransECGforMeasure detector = new CWTtransECGforMeasure();
			detector.init();
			for (int k = 0; offset + k * 512 + N <= n; k++) {
				int start = offset + k * 512;
				detector.ECGTransformM(Arrays.copyOfRange(ecg, start, start + N), k);
			}
			for (int p : detector.getRpeakarray()) {
				found.add(offset + p);
			}
		}
		Collections.sort(found);
		int[] peaks = new int[found.size()];
		int count = 0;
		for (int p : found) {
			if (count == 0 || p - peaks[count - 1] > CWTtransECGforMeasure.DEFAULT_R_INTERVAL) {
				peaks[count++] = p;
			}
		}
		return Arrays.copyOf(peaks, count);
	}

	/**
	 * No signal: under one beat in 2 seconds. Hand shaking: the QRS sections of the beats look
	 * too little alike. Arrhythmia: too many RR intervals 20% off their median.
	 */
	private int check(double[] ecg, int n) {
		if (rPeaks.length < 3 || rPeaks.length < n / FS / 2) {
			return RESULT_NO_SIGNAL;
		}
		// The beats' sum: its shape is their average's.
		double[] sum = new double[2 * QRS_HALF];
		int beats = 0;
		for (int p : rPeaks) {
			if (p >= QRS_HALF && p + QRS_HALF <= n) {
				for (int i = 0; i < sum.length; i++) {
					sum[i] += ecg[p - QRS_HALF + i];
				}
				beats++;
			}
		}
		double likeness = 0;
		for (int p : rPeaks) {
			if (p >= QRS_HALF && p + QRS_HALF <= n) {
				likeness += correlation(sum, Arrays.copyOfRange(ecg, p - QRS_HALF, p + QRS_HALF));
			}
		}
		if (likeness / beats < MIN_BEAT_LIKENESS) {
			return RESULT_HAND_SHAKING;
		}
		int[] rr = new int[rPeaks.length - 1];
		for (int i = 0; i < rr.length; i++) {
			rr[i] = rPeaks[i + 1] - rPeaks[i];
		}
		int[] sorted = rr.clone();
		Arrays.sort(sorted);
		int median = sorted[sorted.length / 2];
		int irregular = 0;
		for (int d : rr) {
			if (Math.abs(d - median) > median / 5) {
				irregular++;
			}
		}
		return irregular > rr.length * MAX_IRREGULAR_SHARE ? RESULT_ARRHYTHMIA : RESULT_OK;
	}

	private static double correlation(double[] a, double[] b) {
		double ma = 0, mb = 0;
		for (int i = 0; i < a.length; i++) {
			ma += a[i] / a.length;
			mb += b[i] / b.length;
		}
		double ab = 0, aa = 0, bb = 0;
		for (int i = 0; i < a.length; i++) {
			ab += (a[i] - ma) * (b[i] - mb);
			aa += (a[i] - ma) * (a[i] - ma);
			bb += (b[i] - mb) * (b[i] - mb);
		}
		return aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
	}

	/**
	 * Mean HR and SDNN of the RR intervals (ms), and their powers (ms^2) in the VLF (0.0033-0.04
	 * Hz), LF (0.04-0.15 Hz) and HF (0.15-0.4 Hz) bands: the series, put at each interval's end
	 * and resampled at 4 Hz, less its mean, through the FFT.
	 */
	private void rrStatistics() {
		int m = rPeaks.length - 1;
		double[] rr = new double[m];
		double[] at = new double[m];
		double mean = 0;
		for (int i = 0; i < m; i++) {
			rr[i] = (rPeaks[i + 1] - rPeaks[i]) * 1000.0 / FS;
			at[i] = (double) rPeaks[i + 1] / FS;
			mean += rr[i] / m;
		}
		double squares = 0;
		for (double d : rr) {
			squares += (d - mean) * (d - mean);
		}
		hr = (float) (60000 / mean);
		sdnn = (float) Math.sqrt(squares / (m - 1));

		int len = (int) ((at[m - 1] - at[0]) * 4) + 1;
		int nfft = Integer.highestOneBit(len) < len ? Integer.highestOneBit(len) * 2 : len;
		double[] re = new double[nfft];
		double[] im = new double[nfft];
		double resampledMean = 0;
		for (int i = 0, j = 0; i < len; i++) {
			double t = at[0] + i / 4.0;
			while (j < m - 2 && at[j + 1] < t) {
				j++;
			}
			re[i] = rr[j] + (rr[j + 1] - rr[j]) * (t - at[j]) / (at[j + 1] - at[j]);
			resampledMean += re[i] / len;
		}
		for (int i = 0; i < len; i++) {
			re[i] -= resampledMean;
		}
		CWTalgorithm.fft(re, im, false);
		vlf = lf = hf = 0;
		for (int k = 1; k < nfft / 2; k++) {
			double f = k * 4.0 / nfft;
			// One-sided, so that the powers of all bands add up to the variance.
			float power = (float) (2 * (re[k] * re[k] + im[k] * im[k]) / ((double) len * nfft));
			if (f >= 0.0033 && f < 0.04) {
				vlf += power;
			} else if (f >= 0.04 && f < 0.15) {
				lf += power;
			} else if (f >= 0.15 && f < 0.4) {
				hf += power;
			}
		}
		tp = vlf + lf + hf;
	}

	public float getLFJNI() {
		return lf;
	}

	public float getHFJNI() {
		return hf;
	}

	public int getANSJNI() {
		return ansAge;
	}

	public float getHRJNI() {
		return hr;
	}

	public int getTPSJNI() {
		return tps;
	}

	public int getTPDJNI() {
		return tpd;
	}

	/**
	 * The R-peaks, as sample indices into the ECG last given.
	 */
	public int[] geTrrarrayJNI() {
		return rPeaks;
	}

	public int geTrrCountJNI() {
		return rPeaks.length;
	}

	public float getTPJNI() {
		return tp;
	}

	public float getVLFJNI() {
		return vlf;
	}

	public float getSDNNJNI() {
		return sdnn;
	}

	/**
	 * The result code of the ECG checks.
	 */
	public int getEcgValueJNI() {
		return result;
	}

	/**
	 * The stand-in makes no judgement of the pressures: always 0.
	 */
	public int getBpValueJNI() {
		return 0;
	}
}
