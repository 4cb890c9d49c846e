package com.melrolia.cwtlib;

/**
 * The wavelet coefficients: one row a scale, one column a sample of the signal.
 */
public class WTransform {
	private final double[][] re;

	WTransform(double[][] re) {
		this.re = re;
	}

	public double re(int row, int col) {
		return re[row][col];
	}
}
