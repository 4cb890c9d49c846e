/*
 * Holds a friend's name and an int type code, travels between Android components as a Parcelable,
 * and sorts by name. writeToParcel writes the name and then the type, and CREATOR reads them back
 * in that same order into an instance built with the empty constructor, so both sides must change
 * together.
 */
package com.melrolia.smartbracelet.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class FriendInfo implements Parcelable, Comparable<FriendInfo>{
	public FriendInfo() {
		super();
	}
	
	public static final int TYPE_MY_TEAM = 1;
	public static final int TYPE_NOT_MY_TEAM = 2;
	public static final int TYPE_WAITING_RESPONSE = 3;
	
	private String friendName;
	private int friendType;					// one of the TYPE_* constants
	
	public FriendInfo(String friendName, int friendType) {
		super();
		this.friendName = friendName;
		this.friendType = friendType;
	}
	
	public String getFriendName() {
		return friendName;
	}
	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}
	public int getFriendType() {
		return friendType;
	}
	public void setFriendType(int friendType) {
		this.friendType = friendType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(friendName);
		dest.writeInt(friendType);
	}
	
	public static final Creator<FriendInfo> CREATOR = new Creator<FriendInfo>() {

		@Override
		public FriendInfo createFromParcel(Parcel source) {
			FriendInfo friendInfo = new FriendInfo();
			friendInfo.friendName = source.readString();
			friendInfo.friendType = source.readInt();
			return friendInfo;
		}

		@Override
		public FriendInfo[] newArray(int size) {
			return new FriendInfo[size];
		}
	};
	
	@Override
    public int compareTo(FriendInfo another) {
		if (another == null) 
			return 0;
		
		String name = another.getFriendName();
		if (!TextUtils.isEmpty(friendName) && !TextUtils.isEmpty(name)) 
			return this.friendName.compareTo(name);
		
        return 0;
    }
}
