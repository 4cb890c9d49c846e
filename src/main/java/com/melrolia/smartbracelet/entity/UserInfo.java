package com.melrolia.smartbracelet.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person measured as a guest: age in years (-1 when unknown), gender 1 male, 0 female.
 */
public class UserInfo implements Parcelable {
	private int mAge;
	private int mGender;

	public int getAge() {
		return mAge;
	}

	public void setAge(int age) {
		mAge = age;
	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		mGender = gender;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the fields back in this order.
		dest.writeInt(mAge);
		dest.writeInt(mGender);
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {

		@Override
		public UserInfo createFromParcel(Parcel source) {
			UserInfo result = new UserInfo();
			result.mAge = source.readInt();
			result.mGender = source.readInt();
			return result;
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
