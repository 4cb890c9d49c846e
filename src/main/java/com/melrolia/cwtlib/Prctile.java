/*
 * Computes a percentile by linear interpolation. The first signal_count values are sorted, and
 * sorted value i is placed at percent position 100*(i+0.5)/n. A value below the first position
 * gives the minimum, and a value at or above the last position gives the maximum.
 */
package com.melrolia.cwtlib;

public class Prctile {
	static float prctile(double[] signal, int signal_count, float value,
			float prctile_value) {
		int i = 0;
		float[] R_check = new float[signal_count];
		float[] R_check_02 = new float[signal_count];

		for (i = 0; i < signal_count; i++) {
			R_check[i] = (float) signal[i];
			// For n = 101, i = 50 sits at exactly 5050/101 = 50, so the median is the middle
			// sorted value.
			R_check_02[i] = (float) (100 * (i + 1 - 0.5) / signal_count);
		}
		QuickSort.sort(R_check, signal_count);

		for (i = 0; i < signal_count; i++) {
			if (value < R_check_02[0]) {
				prctile_value = R_check[0];
			} else if (i + 1 < signal_count
					&& ((value > R_check_02[i] && value < R_check_02[i + 1])
					|| value == R_check_02[i])) {
				prctile_value = (float) (((R_check[i + 1] - R_check[i]) / (R_check_02[i + 1] - R_check_02[i]))
						* (value - R_check_02[i]) + R_check[i]);
			} else if (value >= R_check_02[signal_count - 1]) {
				prctile_value = R_check[signal_count - 1];
			}
		}
		return prctile_value;
	}
}
