/*
 * Filters ECG samples one at a time, using delay lines held in static arrays, so every ECGFilter
 * instance shares the same filter history. ECG_ProcessCurrSamplefloat_067_15Hz passes each sample
 * through the 101-tap FIR routine only and ignores its FilteredOut argument. IIR_filter runs the
 * second-order recursion on its own x and y lines. Filter_Reset zeroes all three delay lines, so a
 * new stream starts without earlier samples in its output.
 */
package com.melrolia.cwtlib;

public class ECGFilter {
	static int IIR_Order = 2; // HPF
	static int FIR_Order = 100; // LPF
	static int IIR_CoeffLength = IIR_Order + 1;
	static int FIR_CoeffLength = FIR_Order + 1;

	/**
	 * In each delay line, index 0 holds the newest sample, and each call shifts older values up by
	 * one before writing the new one.
	 */
	static double[] x = new double[IIR_CoeffLength];
	static double[] y = new double[IIR_CoeffLength];
	static double[] x_ = new double[FIR_CoeffLength];

	double[] Coeff_b_iir_HPF_067Hz = { 0.998118, -0.998118, 0.0 };
	double[] Coeff_a_iir_HPF_067Hz = { 1.0, -0.996237, 0.0 };
	double[] Coeff_b_fir_LPF_15Hz = { -3.74137891e-06, -4.85227958e-06, -3.63163872e-06,
			1.11041775e-07, 5.26364432e-06, 9.28010368e-06, 8.40999776e-06,
			-1.56883174e-06, -2.40734065e-05, -6.00450717e-05, -0.000106274506,
			-0.000154313502, -0.00019062908, -0.000198498287, -0.00016173512,
			-6.97404816e-05, 7.72806568e-05, 0.00026457013, 0.000462258087,
			0.000629252577, 0.000721795477, 0.000705455285, 0.000567821738,
			0.000328076397, 3.94109381e-05, -0.000218725874, -0.000359319528,
			-0.000315036797, -6.83065092e-05, 0.000324073436, 0.000720990813,
			0.000909417828, 0.000642789242, -0.000297067587, -0.00202376391,
			-0.00447130615, -0.00733900451, -0.0100746416, -0.0119091048,
			-0.0119464632, -0.00930170304, -0.00326644984, 0.0065262133,
			0.0199707937, 0.0364226509, 0.054716386, 0.0732754664,
			0.0903018046, 0.104017626, 0.112920163, 0.116005271,
			0.112920163, 0.104017626, 0.0903018046, 0.0732754664,
			0.054716386, 0.0364226509, 0.0199707937, 0.0065262133,
			-0.00326644984, -0.00930170304, -0.0119464632, -0.0119091048,
			-0.0100746416, -0.00733900451, -0.00447130615, -0.00202376391,
			-0.000297067587, 0.000642789242, 0.000909417828, 0.000720990813,
			0.000324073436, -6.83065092e-05, -0.000315036797, -0.000359319528,
			-0.000218725874, 3.94109381e-05, 0.000328076397, 0.000567821738,
			0.000705455285, 0.000721795477, 0.000629252577, 0.000462258087,
			0.00026457013, 7.72806568e-05, -6.97404816e-05, -0.00016173512,
			-0.000198498287, -0.00019062908, -0.000154313502, -0.000106274506,
			-6.00450717e-05, -2.40734065e-05, -1.56883174e-06, 8.40999776e-06,
			9.28010368e-06, 5.26364432e-06, 1.11041775e-07, -3.63163872e-06,
			-4.85227958e-06, -3.74137891e-06 };

	/**
	 * Computes y[0] as the sum of b[n]x[n] minus the sum of a[n]y[n] for n from 1, so a[0] is
	 * never read and is taken as 1. With the shown high-pass pair, a constant input of 1 settles
	 * at 0 because b sums to 0.
	 */
	double IIR_filter(double Data_in, double[] Coeff_a, double[] Coeff_b) {
		double temp = 0, temp1 = 0;

		for (int i = IIR_Order; i >= 1; i--) {
			x[i] = x[i - 1];
			y[i] = y[i - 1];
		}

		x[0] = Data_in;
		for (int n = 0; n <= IIR_Order; n++) {

			temp = temp + (Coeff_b[n] * x[n]);
			if (n != 0)
				temp1 = temp1 + (Coeff_a[n] * y[n]);

		}

		y[0] = temp - temp1;
		double Data_out = y[0];
		return Data_out;

	}

	/**
	 * The output is the dot product of the 101 coefficients with the last 101 inputs, newest
	 * first; for the first 100 calls after a reset, the older taps are zero.
	 */
	double FIR_filter(double Data_in, double[] Coeff) {

		for (int i = FIR_Order; i >= 1; i--) {
			x_[i] = x_[i - 1];
		}

		x_[0] = Data_in;

		double temp = 0;
		for (int n = 0; n <= FIR_Order; n++) {
			temp = temp + (Coeff[n] * x_[n]);
		}
		double FIR_Fout = temp;
		return FIR_Fout;
	}

	public double ECG_ProcessCurrSamplefloat_067_15Hz(double CurrAqsSample,
			double FilteredOut) {
		// Filter Implementation
		double FIR_Fout = (double) FIR_filter(CurrAqsSample,
				Coeff_b_fir_LPF_15Hz);

		return FIR_Fout;
	}

	void Filter_Reset() {
		for (int i = 0; i < FIR_CoeffLength; i++) {
			x_[i] = 0;
		}
		for (int i = 0; i < IIR_CoeffLength; i++) {
			x[i] = 0;
			y[i] = 0;
		}
	}
}
