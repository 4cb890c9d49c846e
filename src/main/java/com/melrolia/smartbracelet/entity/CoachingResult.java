package com.melrolia.smartbracelet.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a breathing coaching session: the level practised, the cycles done and the cycles hit.
 */
public class CoachingResult implements Parcelable {
	private String mLevelName;
	private int mCycle;
	private int mHit;

	public void setLevelName(String levelName) {
		mLevelName = levelName;
	}

	public int getCycle() {
		return mCycle;
	}

	public void setCycle(int cycle) {
		mCycle = cycle;
	}

	public int getHit() {
		return mHit;
	}

	public void setHit(int hit) {
		mHit = hit;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this order.
		dest.writeString(mLevelName);
		dest.writeInt(mCycle);
		dest.writeInt(mHit);
	}

	public static final Creator<CoachingResult> CREATOR = new Creator<CoachingResult>() {

		@Override
		public CoachingResult createFromParcel(Parcel source) {
			CoachingResult result = new CoachingResult();
			result.mLevelName = source.readString();
			result.mCycle = source.readInt();
			result.mHit = source.readInt();
			return result;
		}

		@Override
		public CoachingResult[] newArray(int size) {
			return new CoachingResult[size];
		}
	};
}
