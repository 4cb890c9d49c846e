/*
 * Runs CWTECGInput calculations over a recorded ECG sample list and reports the derived metrics.
 * Each Calculate method returns -1 unless the list holds at least LIMIT_TIME whole blocks of 512
 * samples. Otherwise it copies the samples into a zero-padded double buffer, encodes sex as 1 or
 * -1, calls CWTECGInput, and passes the result plus each getter's value to Main.printECGLibResult.
 * The getters take no input and only report what mCEInput returns, so the Calculate methods read
 * them right after their own call.
 */
package com.melrolia.cwtlib;

import android.content.Context;
import android.util.Log;

import com.melrolia.cwtlib.cwtlib_demo.Main;
import com.melrolia.smartbracelet.util.Utility;

import java.util.ArrayList;

public class ECGLibHandler {
	private static final String TAG = "ECGLibHandler";

	/**
	 * Minimum recording length in 512-sample blocks, and also the divisor that turns time_limit
	 * into the time argument.
	 */
	final int LIMIT_TIME = 60;
	final int REDUNDANCY_DATA = 10 * 512;
	/**
	 * One CWTECGInput per handler; every Calculate method and every getter goes through this same
	 * instance.
	 */
	CWTECGInput mCEInput;

	public ECGLibHandler() {
		mCEInput = new CWTECGInput();
	}

	public int CalculateBpData(Context context, int age,
			ArrayList<Integer> ecgArray, boolean mSex, boolean guest_flag,
			int time_limit) {
		int result = -1;
		Log.d(TAG, "CalculateBpData() with ecgArray size= " + ecgArray.size());

		// Integer division counts whole blocks: 30720 samples give 60 and pass, while 30719 give
		// 59 and leave result at -1.
		if ((ecgArray.size() / 512) >= LIMIT_TIME) {
			int personcal_sp_value = 0;
			int personcal_dp_value = 0;

			// Guest and regular measurements keep separate averaged sp/dp values, and 0 is passed
			// as the fallback for each read.
			if (guest_flag) {
				personcal_sp_value = Utility.getSharedPreferenceValue(
						context, "perference_pwv_guest_measure_sp_ave", 0);
				personcal_dp_value = Utility.getSharedPreferenceValue(
						context, "perference_pwv_guest_measure_dp_ave", 0);
			} else {
				personcal_sp_value = Utility.getSharedPreferenceValue(
						context, "perference_pwv_measure_sp_ave", 0);
				personcal_dp_value = Utility.getSharedPreferenceValue(
						context, "perference_pwv_measure_dp_ave", 0);
			}

			// Fixed buffer of 97280 samples (190 blocks of 512); shorter inputs leave the tail at
			// 0.0, and a longer list throws ArrayIndexOutOfBoundsException in the copy loop.
			double[] Current_Data = new double[97280];
			for (int i = 0; i < ecgArray.size(); i++) {
				Current_Data[i] = ecgArray.get(i);
			}

			// Sex is encoded as 1 when mSex is true and -1 otherwise.
			int man = -1;
			if (mSex == true) {
				man = 1;
			}
			// Integer division: a time_limit of 120 gives 2, 90 gives 1, and anything below 60
			// gives 0.
			int time = time_limit / LIMIT_TIME;
			result = mCEInput.BPResultFromJNI(Current_Data, age, man, time,
					personcal_sp_value, personcal_dp_value);

			Log.i(TAG, "time : " + time);
			Log.i(TAG, "spAve : " + personcal_sp_value);
			Log.i(TAG, "dpAve : " + personcal_dp_value);
			Log.d(TAG, "***result= " + result);
			Log.d(TAG, "***result= " + result);

			// The getters are evaluated here, right after BPResultFromJNI, in argument order: ANS
			// age, HR, LF, HF, TPS, TPD, TP, VLF and SDNN.
			Main.printECGLibResult(ecgArray.size(), result, getANSAge(),
					getHR(), getLF(), getHF(), getTPS(), getTPD(), getTP(),
					getVLF(), getSDNN());

		} else {
			Log.w(TAG, "the size of raw data is less than 20s!!! result= "
					+ result);
		}

		return result;
	}

	public int CalculateData(Context context, int age,
			ArrayList<Integer> ecgArray, boolean mSex, boolean guest_flag,
			int time_limit) {
		int result = -1;
		Log.d(TAG, "CalculateData() with ecgArray size= " + ecgArray.size());
		if ((ecgArray.size() / 512) >= LIMIT_TIME) {
			int personcal_sp_value = 0;
			int personcal_dp_value = 0;
			// Guest calibration values are used once: after reading, both keys are written back to
			// 0, so a second call without a new calibration passes 0 and 0. The regular keys are
			// not reset.
			if (guest_flag) {
				personcal_sp_value = Utility.getSharedPreferenceValue(
						context, "perference_pwv_guest_measure_calibration_sp", 0);
				personcal_dp_value = Utility.getSharedPreferenceValue(
						context, "perference_pwv_guest_measure_calibration_dp", 0);
				Utility.setSharedPreferenceValue(context, "perference_pwv_guest_measure_calibration_sp", 0);
				Utility.setSharedPreferenceValue(context, "perference_pwv_guest_measure_calibration_dp", 0);
			} else {
				personcal_sp_value = Utility.getSharedPreferenceValue(
						context, "perference_pwv_measure_calibration_sp", 0);
				personcal_dp_value = Utility.getSharedPreferenceValue(
						context, "perference_pwv_measure_calibration_dp", 0);
			}

			// Same 97280-sample limit as in CalculateBpData.
			double[] Current_Data = new double[97280];
			Log.i(TAG, "ecgArray.size()= " + ecgArray.size());
			for (int i = 0; i < ecgArray.size(); i++) {
				Current_Data[i] = ecgArray.get(i);
			}
			int man = -1;
			if (mSex == true) {
				man = 1;
			}
			int time = time_limit / LIMIT_TIME;
			// Same argument layout as BPResultFromJNI, but with calibration values instead of
			// averages.
			result = mCEInput.ResultFromJNI(Current_Data, age, man, time,
					personcal_sp_value, personcal_dp_value);

			Log.i(TAG, "age : " + age);
			Log.i(TAG, "man : " + man);
			Log.i(TAG, "time : " + time);
			Log.i(TAG, "calibrationSp : " + personcal_sp_value);
			Log.i(TAG, "calibrationDp : " + personcal_dp_value);
			Log.d(TAG, "***result= " + result);
			Main.printECGLibResult(ecgArray.size(), result, getANSAge(),
					getHR(), getLF(), getHF(), getTPS(), getTPD(), getTP(),
					getVLF(), getSDNN());

		} else {
			Log.w(TAG, "the size of raw data is less than 60s!!! result= "
					+ result);
		}

		return result;
	}

	/**
	 * Variant without preferences: it takes Double samples, passes time 1 and 0 for both pressure
	 * values, and uses a 131072-sample buffer (256 blocks of 512).
	 */
	public int CalculateData2(int age, ArrayList<Double> ecgArray, boolean mSex) {
		int result = -1;
		Log.d(TAG, "CalculateData() with ecgArray size= " + ecgArray.size());
		if ((ecgArray.size() / 512) >= LIMIT_TIME) {

			double[] Current_Data = new double[256 * 512];
			for (int i = 0; i < ecgArray.size(); i++) {
				Current_Data[i] = ecgArray.get(i);
			}

			int man = -1;
			if (mSex == true) {
				man = 1;
			}

			result = mCEInput.ResultFromJNI(Current_Data, age, man, 1, 0, 0);

			Log.d(TAG, "***result= " + result);
			 Main.printECGLibResult(ecgArray.size(), result,getANSAge(),getHR(),
			 getLF(),getHF(),getTPS(),getTPD(), getTP(), getVLF(), getSDNN());

		} else {

			Log.w(TAG, "the size of raw data is less than 20s!!! result= "
					+ result);

		}

		return result;
	}

	public float getLF() {

		float LF = mCEInput.getLFJNI();
		Log.d(TAG, "***LF= " + LF);
		return LF;
	}

	public float getHF() {
		float HF = mCEInput.getHFJNI();
		Log.d(TAG, "***HF= " + HF);
		return HF;
	}

	public int getANSAge() {
		int ANSAge = mCEInput.getANSJNI();
		Log.d(TAG, "***ANSAge= " + ANSAge);
		return ANSAge;
	}

	public int getHR() {
		// The cast truncates toward zero, so 72.9 becomes 72.
		int HR = (int) mCEInput.getHRJNI();
		Log.d(TAG, "***HR= " + HR);
		return HR;
	}

	public int getTPS() {
		int tps = mCEInput.getTPSJNI();
		Log.d(TAG, "***tps= " + tps);
		return tps;
	}

	public int getTPD() {
		int tpd = mCEInput.getTPDJNI();
		Log.d(TAG, "***TPD= " + tpd);
		return tpd;
	}

	public int[] getRRArray() {
		// The array is returned as received; this method makes no copy.
		int[] RR_array = mCEInput.geTrrarrayJNI();
		Log.d(TAG, "***RR_array = " + RR_array);
		return RR_array;
	}

	public int getrrCount() {
		int rrCount = mCEInput.geTrrCountJNI();
		Log.d(TAG, "***rrCount = " + rrCount);
		return rrCount;
	}

	public float getTP() {
		float tp = mCEInput.getTPJNI();
		Log.d(TAG, "***tp = " + tp);
		return tp;
	}

	public float getVLF() {
		float vlf = mCEInput.getVLFJNI();
		Log.d(TAG, "***vlf = " + vlf);
		return vlf;
	}

	public float getSDNN() {
		float sdnn = mCEInput.getSDNNJNI();
		Log.d(TAG, "***sdnn = " + sdnn);
		return sdnn;
	}

	public int getEcgValue() {
		int value = mCEInput.getEcgValueJNI();
		Log.d(TAG, "***ecgValue = " + value);
		return value;
	}

	public int getBpValue() {
		int value = mCEInput.getBpValueJNI();
		Log.d(TAG, "***bpValue = " + value);
		return value;
	}
}
