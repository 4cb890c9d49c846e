package com.melrolia.cwtlib;

import com.melrolia.cwtlib.RangeFunctor.LinearRangeFunctor;
import com.melrolia.cwtlib.Wavelet.Wavelet;

public class CWTalgorithm {
	/**
	 * Continuous wavelet transform through the FFT. For each scale a = scale*fs (in samples when
	 * fs is 1), row r holds W(a,b) = (1/sqrt(a)) * sum over t of f(t)*psi((t-b)/a), taken
	 * circularly, for b = 0..n-1. n must be a power of two. A unit impulse gives c/sqrt(a) at its
	 * own position (0.3067 at scale 8 for the Mexican hat).
	 */
	public static WTransform cwtft(Signal s, LinearRangeFunctor scales, Wavelet motherWavelet,
			String name) {
		int n = s.n;
		double[] fre = new double[n];
		double[] fim = new double[n];
		for (int i = 0; i < n; i++) {
			fre[i] = s.re[i];
			fim[i] = s.im == null ? 0 : s.im[i];
		}
		fft(fre, fim, false);

		double[][] out = new double[scales.count()][];
		for (int r = 0; r < out.length; r++) {
			double a = scales.value(r) * s.fs;
			double[] re = new double[n];
			double[] im = new double[n];
			for (int k = 0; k < n; k++) {
				double w = 2 * Math.PI * (k <= n / 2 ? k : k - n) / n;
				// The wavelet is real and even, so its conjugate spectrum is itself.
				double h = motherWavelet.fourier(a * w) * Math.sqrt(a) / n;
				re[k] = fre[k] * h;
				im[k] = fim[k] * h;
			}
			fft(re, im, true);
			out[r] = re;
		}
		return new WTransform(out);
	}

	/**
	 * In-place radix-2 FFT, exp(-i...) forward; the inverse is not divided by n. The length must
	 * be a power of two.
	 */
	static void fft(double[] re, double[] im, boolean inverse) {
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			double ang = 2 * Math.PI / len * (inverse ? 1 : -1);
			for (int i = 0; i < n; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(ang * k), wi = Math.sin(ang * k);
					int p = i + k, q = p + len / 2;
					double xr = re[q] * wr - im[q] * wi;
					double xi = re[q] * wi + im[q] * wr;
					re[q] = re[p] - xr;
					im[q] = im[p] - xi;
					re[p] += xr;
					im[p] += xi;
				}
			}
		}
	}
}
