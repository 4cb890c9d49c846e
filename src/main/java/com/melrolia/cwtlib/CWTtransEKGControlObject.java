/*
 * Detects heartbeat features in one window of N ECG samples per call and turns the spacing of
 * detected peaks into a rate. ECGTransform copies the window into ecgSamples and runs a continuous
 * wavelet transform with a Mexican hat wavelet. It then picks R candidates from local maxima of
 * transform row 3 and prunes them by amplitude, by spacing and optionally by a Q-R-S-T shape test.
 * The private search helpers then locate Q, S and T around each surviving candidate, and the rate
 * comes from the intervals between refined R positions. Threshold, reference interval, calibration
 * counters and the Q/R/S/T lists persist between calls, so init must run first, and indexcount 0
 * restarts the adaptive values.
 */
package com.melrolia.cwtlib;

import com.melrolia.cwtlib.RangeFunctor.LinearRangeFunctor;
import com.melrolia.cwtlib.Wavelet.MexicanHat;
import com.melrolia.cwtlib.Wavelet.Wavelet;

import java.util.ArrayList;

public class CWTtransEKGControlObject {

	/**
	 * Samples per window; ecgSamples holds the current window, and every search helper clips its
	 * range to [0, N).
	 */
	public static final int N = 4096;
	double[] ecgSamples = new double[N];
	public static final Wavelet WAVELET = new MexicanHat();
	/**
	 * Adaptive minimum transform value for an R candidate; it starts at DEFAULT_THRESHOLD and is
	 * blended toward the mean accepted coefficient after each call that is not in reset.
	 */
	int threshold;
	/**
	 * Minimum spacing in samples between accepted R positions, set to 0.6 of RRinterval_ref; the
	 * spacing pass uses the larger of this and DEFAULT_R_INTERVAL.
	 */
	float dynamic_Rinterval;
	public static final double ASTP = 1, AMIN = 1,
			AMAX = 9;
	public static final int MaxBound = 1000;

	public static final double DEFAULT_LB_F_FIRST3 = 0.65, DEFAULT_LB_F_LATER = 0.8,
			DEFAULT_DYNAMIC_RINTERVAL_F = 0.6;

	public static final int DEFAULT_THRESHOLD = 15;
	public static final int DEFAULT_R_INTERVAL = 140;
	/**
	 * @Fields DEFAULT_AVG_F : Default parameter 
	 */
	public static final double DEFAULT_AVG_F = 0.8, DEFAULT_D_R_I_F = 0.6,
			DEFAULT_THR_F = 0.1;
	boolean FactorBool, QRSTfilterBool;
	double D_R_I_F, Avg_F, LB_F, Thr_F, avgR_value, avgR_final, avgR1_value;
	ArrayList<Integer> deleteIndexArr, Qpeakarray, Rpeakarray, Speakarray,
			Tpeakarray, RcurrentArray;
	ArrayList<Integer> Ravgtemp, RRtempArr, QtempArr, StempArr, TtempArr;
	float RRinterval, RRinterval_ref, lastheartbeat, heartbeat;
	boolean calcul_ref, breath, cal_reset_bool;
	ArrayList<Double> CWTarr;
	int cal_count_three, cal_reset_count, resetStatus;
	int activityType;

	/**
	 * Must be called before ECGTransform, which dereferences these lists; it also restores default
	 * factors but leaves the calibration counters and threshold untouched.
	 */
	public void init() {
		Ravgtemp = new ArrayList<Integer>();
		RRtempArr = new ArrayList<Integer>();
		QtempArr = new ArrayList<Integer>();
		StempArr = new ArrayList<Integer>();
		TtempArr = new ArrayList<Integer>();
		Qpeakarray = new ArrayList<Integer>();
		Rpeakarray = new ArrayList<Integer>();
		Speakarray = new ArrayList<Integer>();
		Tpeakarray = new ArrayList<Integer>();
		RcurrentArray = new ArrayList<Integer>();
		deleteIndexArr = new ArrayList<Integer>();

		CWTarr = new ArrayList<Double>();
		calcul_ref = false;
		QRSTfilterBool = false;
		setAvgFactor();
		breath = true;
		cal_reset_count = 0;
	}

	void setQRSTFilter(boolean QRSTBool) {
		QRSTfilterBool = QRSTBool;
	}

	void setAvgFactorEnable(boolean AFE) {
		FactorBool = AFE;
		setAvgFactor();
	}

	void setAvgFactor() {

		D_R_I_F = DEFAULT_DYNAMIC_RINTERVAL_F;
		Avg_F = DEFAULT_AVG_F;
		LB_F = DEFAULT_LB_F_FIRST3;
		Thr_F = DEFAULT_THR_F;
		activityType = 0;

	}

	/**
	 * Index of the largest sample in [i - l/2, i + l/2), clipped to [0, N); ties keep the earliest
	 * index. For i = 100 and l = 40 it scans 80 through 119.
	 */
	private int Maxecg_i(int i, int l) {
		int min_i, max_i;
		if (i - l / 2 < 0) {
			min_i = 0;
		} else {
			min_i = i - l / 2;
		}
		if (l / 2 + i >= N) {
			max_i = N;
		} else {
			max_i = i + l / 2;
		}
		double maxium = ecgSamples[min_i];
		int maxi = min_i;

		for (int x = min_i; x < max_i - 1; x++) {
			if (ecgSamples[x + 1] > maxium) {
				maxium = ecgSamples[x + 1];
				maxi = x + 1;
			}
		}

		return maxi;
	}

	private int Minecg_i(int i, int l) {
		int min_i, max_i;
		if (i - l / 2 < 0) {
			min_i = 0;
		} else {
			min_i = i - l / 2;
		}
		if (l / 2 + i >= N) {
			max_i = N;
		} else {
			max_i = i + l / 2;
		}
		double minium = ecgSamples[min_i];
		int mini = min_i;

		for (int x = min_i; x < max_i - 1; x++) {
			if (ecgSamples[x + 1] < minium) {
				minium = ecgSamples[x + 1];
				mini = x + 1;
			}
		}

		return mini;
	}

	/**
	 * Index of the smallest sample in [i - l, i], clipped at 0; because the comparison is strict,
	 * ties keep the earliest index.
	 */
	private int BackwardMin(int i, int l) {
		int min_i;
		if (i - l < 0) {
			min_i = 0;
		} else {
			min_i = i - l;
		}
		double minium = ecgSamples[min_i];

		for (int x = min_i + 1; x <= i; x++) {
			if (ecgSamples[x] < minium) {
				minium = ecgSamples[x];
				min_i = x;
			}
		}

		return min_i;
	}

	/**
	 * Index of the smallest sample in [i, i + l], clipped at N - 1; it scans backward, so ties
	 * keep the latest index.
	 */
	private int ForwardMin(int i, int l) {
		int min_i;
		if (i + l >= N) {
			min_i = N - 1;
		} else {
			min_i = i + l;
		}

		double minium = ecgSamples[min_i];

		for (int x = min_i - 1; x >= i; x--) {
			if (ecgSamples[x] < minium) {
				minium = ecgSamples[x];
				min_i = x;
			}
		}

		return min_i;
	}

	/**
	 * Returns the first strict local maximum at or after i within l samples, or i itself when none
	 * is found before N - 1. Index 0 is returned unchanged because its x - 1 neighbour would be
	 * out of range.
	 */
	private int ForwardT(int i, int l) {
		if (i != 0) {
			for (int x = i; x < i + l; x++) {
				if (x < N - 1) {
					if (ecgSamples[x] > ecgSamples[x - 1]
							&& ecgSamples[x] > ecgSamples[x + 1]) {
						i = x;
						break;
					}
				} else {
					break;
				}
			}
		}

		return i;
	}

	/**
	 * For indexcount 0 the chosen list (0 Q, 1 R, 2 S, 3 T) is replaced by a copy of tempArray.
	 * Later calls append only positions above 3N/8 = 1536, shifted by indexcount * N/8; for
	 * indexcount 2, position 2000 becomes 1024 + 2000 = 3024.
	 */
	void executepeakarray(ArrayList<Integer> tempArray, int indexcount,
			int switchindex) {
		if (indexcount == 0) {
			switch (switchindex) {
			case 0:
				Qpeakarray = (ArrayList<Integer>) tempArray.clone();
				break;
			case 1:
				Rpeakarray = (ArrayList<Integer>) tempArray.clone();
				break;
			case 2:
				Speakarray = (ArrayList<Integer>) tempArray.clone();
				break;
			case 3:
				Tpeakarray = (ArrayList<Integer>) tempArray.clone();
				break;
			default:

				break;
			}
		} else {
			for (int i = 0; i < tempArray.size(); i++) {
				int x = tempArray.get(i);
				if (x > 3 * N / 8) {

					switch (switchindex) {
					case 0:
						Qpeakarray.add(indexcount * N / 8 + x);
						break;
					case 1:
						Rpeakarray.add(indexcount * N / 8 + x);
						break;
					case 2:
						Speakarray.add(indexcount * N / 8 + x);
						break;
					case 3:
						Tpeakarray.add(indexcount * N / 8 + x);
						break;
					default:

						break;
					}
				}
			}

		}

	}

	/**
	 * Returns the rate as an int, or 0 when no interval survives, when a jump forces a reset, or
	 * when the previous call left calcul_ref set. ecgArr may not be longer than N; a shorter one
	 * leaves the previous window's tail samples in place.
	 */
	public synchronized int ECGTransform(double[] ecgArr, int indexcount) {
		int R1_count = 0;
		int Rcount = 0;
		int R125count = 0;
		int Rtemp = 0;
		int intervalcount = 0;
		int dropcount = 0;
		int QRSTcount = 0;
		float tempRRinterval = 0;
		RRinterval = 0;
		avgR_value = 0;
		avgR_final = 0;
		avgR1_value = 0;
		// indexcount 0 restarts the threshold, spacing and reference interval; the calibration
		// counters are left as they are.
		if (indexcount == 0) {
			RRinterval_ref = 0;
			threshold = DEFAULT_THRESHOLD;
			dynamic_Rinterval = DEFAULT_R_INTERVAL;

		}

		for (int x = 0; x < ecgArr.length; x++) {
			ecgSamples[x] = ecgArr[x];
		}

		Signal mSignal = new Signal(N, ecgSamples, null, 1,
				"Signal_NEW");

		LinearRangeFunctor Scales = new LinearRangeFunctor(ASTP, ASTP, AMAX);

		WTransform wt = CWTalgorithm.cwtft(mSignal, Scales, WAVELET,
				"WT_NEW");

		int tempcount = 0;
		// A candidate must be a strict local maximum of row 3 above 15 and inside (threshold,
		// MaxBound). One within DEFAULT_R_INTERVAL samples of the last accepted candidate is only
		// counted, because Rtemp moves on acceptance alone.
		for (int i = 1; i < N - 2; i++) {

			if (wt.re(3, i) > 15) {
				if (wt.re(3, i) > wt.re(3, i - 1)) {
					if (wt.re(3, i) > wt.re(3, i + 1)) {
						R1_count++;
						avgR1_value = avgR1_value + wt.re(3, i);

						if (wt.re(3, i) > threshold && wt.re(3, i) < MaxBound) {
							if (Rcount != 0 && i - Rtemp <= DEFAULT_R_INTERVAL) {
								R125count++;

							} else {
								Rtemp = i;
								Ravgtemp.add(i);
								if (wt.re(3, i) > MaxBound)
									tempcount++;
								else
									avgR_value = avgR_value + wt.re(3, i);

								Rcount++;
							}
						}
					}
				}
			}
		}

		avgR_value = avgR_value / (Rcount - tempcount);
		avgR1_value = avgR1_value / R1_count;
		// Amplitude pruning: with avgR_value 100 the cutoff is 65 for indexcount 0 to 2 and 80
		// from 3 on.
		for (int i = 0; i < Ravgtemp.size(); i++) {
			if (indexcount >= 3) {
				LB_F = DEFAULT_LB_F_LATER;
			} else {
				LB_F = DEFAULT_LB_F_FIRST3;

			}
			if (wt.re(3, Ravgtemp.get(i)) < (avgR_value * LB_F)) {
				deleteIndexArr.add(i);
			}

		}
		// Positions are removed from the end so earlier stored indices stay valid; intValue
		// selects remove-by-position rather than remove-by-object.
		for (int i = deleteIndexArr.size() - 1; i >= 0; i--) {

			Ravgtemp.remove(deleteIndexArr.get(i).intValue());
		}
		deleteIndexArr.clear();
		Rcount = 0;
		tempcount = 0;
		Rtemp = 0;
		// The spacing pass compares each transform position with the previous refined R position,
		// which is the sample maximum within 20 samples either side. RRtempArr keeps the refined
		// positions, aligned by index with Ravgtemp.
		for (int i = 0; i < Ravgtemp.size(); i++) {

			if (Rcount == 0
					|| Ravgtemp.get(i) - Rtemp > MAX(dynamic_Rinterval,
							DEFAULT_R_INTERVAL)) {

				int maxi = Maxecg_i(Ravgtemp.get(i), 40);
				Rtemp = maxi;
				Rcount++;
				RRtempArr.add(maxi);
			} else {
				deleteIndexArr.add(i);
				tempcount++;
			}

		}
		for (int i = deleteIndexArr.size() - 1; i >= 0; i--) {
			Ravgtemp.remove(deleteIndexArr.get(i).intValue());
		}
		deleteIndexArr.clear();

		// Q is the lowest sample up to 70 before the candidate, re-centred on the lowest sample
		// within 15 of it. S is found the same way up to 50 after, and T is the first peak within
		// 120 after S.
		for (int i = 0; i < Ravgtemp.size(); i++) {
			int QQ = BackwardMin(Ravgtemp.get(i), 70);
			int minQ = Minecg_i(QQ, 30);
			QtempArr.add(minQ);
		}
		for (int i = 0; i < Ravgtemp.size(); i++) {
			int SS = ForwardMin(Ravgtemp.get(i), 50);
			int minS = Minecg_i(SS, 30);
			StempArr.add(minS);
		}
		for (int i = 0; i < Ravgtemp.size(); i++) {
			int maxT = ForwardT(StempArr.get(i), 120);
			TtempArr.add(maxT);
		}
		// A beat passes when Q is below R, S is below Q and T is below R; failing beats are
		// removed only when QRSTfilterBool is set.
		for (int i = 0; i < Ravgtemp.size(); i++) {
			if (ecgSamples[QtempArr.get(i)] < ecgSamples[Ravgtemp.get(i)]) {
				if (ecgSamples[StempArr.get(i)] < ecgSamples[QtempArr
						.get(i)]) {
					if (ecgSamples[TtempArr.get(i)] < ecgSamples[Ravgtemp
							.get(i)]) {

						QRSTcount++;
						continue;

					}
				}
			}

			if (QRSTfilterBool) {
				deleteIndexArr.add(i);
			}
		}
		deleteIndexArr.size();
		// Removing the same position from all five lists keeps them aligned by index.
		for (int i = deleteIndexArr.size() - 1; i >= 0; i--) {
			QtempArr.remove(deleteIndexArr.get(i).intValue());
			Ravgtemp.remove(deleteIndexArr.get(i).intValue());
			StempArr.remove(deleteIndexArr.get(i).intValue());
			TtempArr.remove(deleteIndexArr.get(i).intValue());
			RRtempArr.remove(deleteIndexArr.get(i).intValue());
		}
		deleteIndexArr.clear();

		for (int i = 0; i < Ravgtemp.size(); i++) {

			avgR_final = avgR_final + wt.re(3, Ravgtemp.get(i));

		}
		avgR_final = avgR_final / Ravgtemp.size();
		// Intervals are taken between consecutive refined R positions. Once a reference exists
		// after the first window, an interval longer than min(600, 1.4 * RRinterval_ref) is
		// dropped, e.g. 420 for a reference of 300; otherwise the limit is 600.
		if (RRtempArr.size() > 1) {
			for (int i = 0; i < RRtempArr.size() - 1; i++) {

				tempRRinterval = (RRtempArr.get(i + 1) - RRtempArr.get(i));

				if (indexcount != 0 && RRinterval_ref != 0) {
					if (tempRRinterval > MIN(600.0F, (RRinterval_ref * 1.4))) {
						dropcount++;
					} else {
						intervalcount++;
						RRinterval = RRinterval + tempRRinterval;
					}

				} else {

					if (tempRRinterval <= 600.0F) {
						RRinterval = RRinterval + tempRRinterval;
						intervalcount++;
					} else {
						dropcount++;

					}

				}
			}
		}
		if (intervalcount == 0) {
			RRinterval_ref = 0;
			heartbeat = 0;
			resetStatus = 100;
			cal_reset_count = 0;
		} else {
			// A mean interval of 255 gives 255 / 510 = 0.5, and 60 / 0.5 = 120.
			heartbeat = 1.0F / (RRinterval / intervalcount / 510.0F) * 60.0F;
			// The first four successful calls (cal_count_three 0 to 3) calibrate: they accept the
			// rate, set the reference interval and report resetStatus 0, 101, 102 or 103.
			if (cal_count_three <= 3) {
				if (cal_count_three == 0)
					resetStatus = 0;
				else
					resetStatus = cal_count_three + 100;
				cal_reset_count = 1;
				cal_count_three++;
				lastheartbeat = heartbeat;
				RRinterval_ref = RRinterval / intervalcount;
				cal_reset_bool = false;

			} else {
				// After calibration, a jump of more than 25 from lastheartbeat while
				// cal_reset_count is above 2 zeroes the rate and flags a reset; this test runs
				// before the 15-step hold below.
				if (cal_reset_count > 2
						&& (heartbeat > lastheartbeat + 25 || heartbeat < lastheartbeat - 25)) {
					lastheartbeat = 0;
					heartbeat = 0;
					cal_reset_count++;
					cal_reset_bool = true;
					resetStatus = cal_reset_count + 60;
					cal_reset_count = 0;

				} else if (cal_reset_count < 9) {
					// A jump of more than 15 holds the previous rate and counts up; an accepted
					// rate reports the incremented count and restarts the count at 1.
					if (heartbeat > lastheartbeat + 15
							|| heartbeat < lastheartbeat - 15) {
						heartbeat = lastheartbeat;
						cal_reset_count++;
						resetStatus = cal_reset_count + 30;
					} else {
						cal_reset_bool = false;
						lastheartbeat = heartbeat;
						cal_reset_count++;
						resetStatus = cal_reset_count;
						cal_reset_count = 1;
					}
				} else if (cal_reset_count == 9) {
					if (heartbeat > lastheartbeat + 15
							|| heartbeat < lastheartbeat - 15) {
						lastheartbeat = 0;
						heartbeat = 0;
						cal_reset_count++;
						cal_reset_bool = true;
						resetStatus = cal_reset_count + 30;
						cal_reset_count = 0;
					} else {
						cal_reset_bool = false;
						lastheartbeat = heartbeat;
						cal_reset_count++;
						RRinterval_ref = RRinterval / intervalcount;
						resetStatus = cal_reset_count;
						cal_reset_count = 1;
					}
				}

			}

		}
		// calcul_ref here still holds the previous call's decision. A threshold of 15 with
		// avgR_final 200 becomes (int)(13.5 + 16) = 29.
		if (!calcul_ref) {
			threshold = (int) (threshold * (1 - Thr_F) + (float) avgR_final
					* Avg_F * Thr_F);
			dynamic_Rinterval = (float) (RRinterval_ref * D_R_I_F);
		} else {
			heartbeat = 0;
		}

		// A reset restores the default threshold and spacing and restarts calibration, which makes
		// the next call return 0.
		if ((intervalcount == 0 || (dropcount >= RRtempArr.size() || cal_reset_bool))) {
			calcul_ref = true;
			threshold = DEFAULT_THRESHOLD;
			dynamic_Rinterval = DEFAULT_R_INTERVAL;
			cal_count_three = 0;
		} else {
			calcul_ref = false;
		}

		executepeakarray(QtempArr, indexcount, 0);
		executepeakarray(RRtempArr, indexcount, 1);
		executepeakarray(StempArr, indexcount, 2);
		executepeakarray(TtempArr, indexcount, 3);
		// Compares signal amplitude at the last three refined R positions: all equal toggles
		// breath, non-decreasing sets it false, non-increasing sets it true, and any other pattern
		// keeps it.
		if (RRtempArr.size() > 3) {
			if (ecgSamples[RRtempArr.get(RRtempArr.size() - 1)] == ecgSamples[RRtempArr
					.get(RRtempArr.size() - 2)]
					&& ecgSamples[RRtempArr.get(RRtempArr.size() - 2)] == ecgSamples[RRtempArr
							.get(RRtempArr.size() - 3)]) {
				breath = !breath;
			} else if (ecgSamples[RRtempArr.get(RRtempArr.size() - 1)] >= ecgSamples[RRtempArr
					.get(RRtempArr.size() - 2)]
					&& ecgSamples[RRtempArr.get(RRtempArr.size() - 2)] >= ecgSamples[RRtempArr
							.get(RRtempArr.size() - 3)]) {
				breath = false;
			} else if (ecgSamples[RRtempArr.get(RRtempArr.size() - 1)] <= ecgSamples[RRtempArr
					.get(RRtempArr.size() - 2)]
					&& ecgSamples[RRtempArr.get(RRtempArr.size() - 2)] <= ecgSamples[RRtempArr
							.get(RRtempArr.size() - 3)]) {
				breath = true;

			}

		}

		// These temporary lists are fields reused across calls, so they must be empty before the
		// next call.
		Ravgtemp.clear();
		RRtempArr.clear();
		QtempArr.clear();
		StempArr.clear();
		TtempArr.clear();
		deleteIndexArr.clear();
		return (int) heartbeat;
	}

	boolean getbreath() {
		return breath;
	}

	public ArrayList<Integer> getQpeakarray() {
		return Qpeakarray;
	}

	public ArrayList<Integer> getRpeakarray() {
		return Rpeakarray;
	}

	public ArrayList<Integer> getSpeakarray() {
		return Speakarray;
	}

	public ArrayList<Integer> getTpeakarray() {
		return Tpeakarray;
	}

	public String getRpeakstring() {

		return "";
	}

	/**
	 * Returns the larger value as an int; a float winner is truncated.
	 */
	private int MAX(float a, int b) {
		if (a > b)
			return (int) a;
		else
			return b;
	}

	private float MIN(float a, double b) {
		if (a > b)
			return (float) b;
		else
			return a;
	}

}
