package com.melrolia.cwtlib.cwtlib_demo;

import android.util.Log;

public class Main {
	private static final String TAG = "ECGLibResult";

	/**
	 * Logs one line with the input size and every result of a CWTECGInput run.
	 */
	public static void printECGLibResult(int size, int result, int ansAge, int hr, float lf,
			float hf, int tps, int tpd, float tp, float vlf, float sdnn) {
		Log.d(TAG, "size=" + size + " result=" + result + " ansAge=" + ansAge + " HR=" + hr
				+ " LF=" + lf + " HF=" + hf + " TPS=" + tps + " TPD=" + tpd + " TP=" + tp
				+ " VLF=" + vlf + " SDNN=" + sdnn);
	}
}
