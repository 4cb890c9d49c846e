/*
 * An immutable breathing level that can travel in an Intent or Bundle through Parcelable.
 * writeToParcel and CREATOR must keep the same field order, because the values are read back by
 * position, not by name.
 */
package com.melrolia.smartbracelet.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A breathing coaching level: seconds to inhale, hold and exhale, and the number of cycles.
 */
public class LevelParameter implements Parcelable {
	private String mName;
	private int mInhale;
	private int mHold;
	private int mOuthale;
	private int mTimes;

	public LevelParameter(String name, int inhale, int hold, int outhale, int times) {
		mName = name;
		mInhale = inhale;
		mHold = hold;
		mOuthale = outhale;
		mTimes = times;
	}

	public String getName() {
		return mName;
	}

	public int getInhale() {
		return mInhale;
	}

	public int getHold() {
		return mHold;
	}

	public int getOuthale() {
		return mOuthale;
	}

	public int getTimes() {
		return mTimes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written as one string followed by four ints in constructor order: inhale, hold, outhale,
		// times.
		dest.writeString(mName);
		dest.writeInt(mInhale);
		dest.writeInt(mHold);
		dest.writeInt(mOuthale);
		dest.writeInt(mTimes);
	}

	public static final Creator<LevelParameter> CREATOR = new Creator<LevelParameter>() {

		@Override
		public LevelParameter createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the four readInt calls fill inhale, hold,
			// outhale and times in the order they were written.
			return new LevelParameter(source.readString(), source.readInt(), source.readInt(),
					source.readInt(), source.readInt());
		}

		@Override
		public LevelParameter[] newArray(int size) {
			return new LevelParameter[size];
		}
	};
}
