/*
 * Takes the median of the first count values by converting them to float and asking Prctile for
 * the 50th percentile.
 */
package com.melrolia.cwtlib;

public class Median {
	static double median_float(double[] Data, int count, double median_value) {
		float prctile_value=0;
		double[] R_check = new double[count + 100];
		
		for (int i = 0; i < count; i++) {
			R_check[i] = (float) Data[i];
		}
		prctile_value = Prctile.prctile(R_check, count, 50, prctile_value);
		return prctile_value;
	}
}
