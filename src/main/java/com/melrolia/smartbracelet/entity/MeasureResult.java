/*
 * A mutable holder for fourteen measurement values, seven from each engine, filled through
 * setters. The implicit no-argument constructor leaves every value at 0, so an unset value reads
 * as zero and is parcelled as zero. Parcelable lets a filled result pass between components.
 * writeToParcel and CREATOR walk the fields in declaration order, and each read must match the int
 * or float type of its write.
 */
package com.melrolia.smartbracelet.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of an HRV measurement. The plain values come from the HRV engine (EkgRR), the _Plus values
 * from ECGLibHandler.
 */
public class MeasureResult implements Parcelable {
	/**
	 * These ints and the two floats below stay 0 until their setter is called.
	 */
	private int mAnsAge;
	private int mAgility;
	private int mBpm;
	private int mSdnn;
	private int mEmotion;
	private float mAgeHF;
	private float mAgeLF;
	private int mAnsAge_Plus;
	private int mBpm_Plus;
	private int mTPS_Plus;
	private int mTPD_Plus;
	private int mResult_Plus;
	/**
	 * Within the _Plus pair, LF is declared before HF, the reverse of the plain pair above; the
	 * parcel order follows the declarations.
	 */
	private float mAgeLF_Plus;
	private float mAgeHF_Plus;

	public int getAnsAge() {
		return mAnsAge;
	}

	public void setAnsAge(int value) {
		mAnsAge = value;
	}

	public int getAgility() {
		return mAgility;
	}

	public void setAgility(int value) {
		mAgility = value;
	}

	public int getBpm() {
		return mBpm;
	}

	public void setBpm(int value) {
		mBpm = value;
	}

	public int getSdnn() {
		return mSdnn;
	}

	public void setSdnn(int value) {
		mSdnn = value;
	}

	public int getEmotion() {
		return mEmotion;
	}

	public void setEmotion(int value) {
		mEmotion = value;
	}

	public float getAgeHF() {
		return mAgeHF;
	}

	public void setAgeHF(float value) {
		mAgeHF = value;
	}

	public float getAgeLF() {
		return mAgeLF;
	}

	public void setAgeLF(float value) {
		mAgeLF = value;
	}

	public int getAnsAge_Plus() {
		return mAnsAge_Plus;
	}

	public void setAnsAge_Plus(int value) {
		mAnsAge_Plus = value;
	}

	public int getBpm_Plus() {
		return mBpm_Plus;
	}

	public void setBpm_Plus(int value) {
		mBpm_Plus = value;
	}

	public int getTPS_Plus() {
		return mTPS_Plus;
	}

	public void setTPS_Plus(int value) {
		mTPS_Plus = value;
	}

	public int getTPD_Plus() {
		return mTPD_Plus;
	}

	public void setTPD_Plus(int value) {
		mTPD_Plus = value;
	}

	public int getResult_Plus() {
		return mResult_Plus;
	}

	public void setResult_Plus(int value) {
		mResult_Plus = value;
	}

	public float getAgeLF_Plus() {
		return mAgeLF_Plus;
	}

	public void setAgeLF_Plus(float value) {
		mAgeLF_Plus = value;
	}

	public float getAgeHF_Plus() {
		return mAgeHF_Plus;
	}

	public void setAgeHF_Plus(float value) {
		mAgeHF_Plus = value;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this order.
		dest.writeInt(mAnsAge);
		dest.writeInt(mAgility);
		dest.writeInt(mBpm);
		dest.writeInt(mSdnn);
		dest.writeInt(mEmotion);
		// HF is written before LF here. Both are floats, so if the reader's order differed,
		// nothing would fail, but the two values would be exchanged.
		dest.writeFloat(mAgeHF);
		dest.writeFloat(mAgeLF);
		dest.writeInt(mAnsAge_Plus);
		dest.writeInt(mBpm_Plus);
		dest.writeInt(mTPS_Plus);
		dest.writeInt(mTPD_Plus);
		dest.writeInt(mResult_Plus);
		// For the _Plus pair the order is LF then HF, matching the declarations, so it is the
		// opposite of the plain pair.
		dest.writeFloat(mAgeLF_Plus);
		dest.writeFloat(mAgeHF_Plus);
	}

	public static final Creator<MeasureResult> CREATOR = new Creator<MeasureResult>() {

		@Override
		public MeasureResult createFromParcel(Parcel source) {
			// Fills the private fields directly rather than through setters, which the anonymous
			// class may do because it is nested in MeasureResult.
			MeasureResult result = new MeasureResult();
			result.mAnsAge = source.readInt();
			result.mAgility = source.readInt();
			result.mBpm = source.readInt();
			result.mSdnn = source.readInt();
			result.mEmotion = source.readInt();
			result.mAgeHF = source.readFloat();
			result.mAgeLF = source.readFloat();
			result.mAnsAge_Plus = source.readInt();
			result.mBpm_Plus = source.readInt();
			result.mTPS_Plus = source.readInt();
			result.mTPD_Plus = source.readInt();
			result.mResult_Plus = source.readInt();
			result.mAgeLF_Plus = source.readFloat();
			result.mAgeHF_Plus = source.readFloat();
			return result;
		}

		@Override
		public MeasureResult[] newArray(int size) {
			// The array's slots are all null; Parcel fills them.
			return new MeasureResult[size];
		}
	};
}
