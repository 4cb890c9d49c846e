/*
 * Carries one health center's record in public fields and passes it between components as a
 * Parcelable. Several accessor pairs reach the same field under different names: getTitle and
 * getmName both read mName, getUri and getmUrl both read mUrl, and getSubtitle and getmAddress
 * both read mAddress. A value set through one name is therefore seen through the others.
 * writeToParcel and CREATOR share one fixed sequence of thirteen strings and one int, and that
 * sequence is the only thing that ties each parceled value to its field.
 */
package com.melrolia.smartbracelet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class HealthCenterInfo implements Parcelable {
	/**
	 * Copies each argument into its field one for one. The share flag stays a string and is not
	 * parsed.
	 */
	public HealthCenterInfo(String id, String agreement, String name,
			String username, String password, String address, String url,
			String introduction, String logo, String icon, String contract,
			int priority, String isshare, String about){
		mId = id;
		mAgreement = agreement;
		mName = name;
		mUsername = username;
		mPassword = password;
		mAddress = address;
		mUrl = url;
		mIntroduction = introduction;
		mLogo = logo;
		mIcon = icon;
		mContract = contract;
		mPriority = priority;
		mIsShare = isshare;
		mAbout = about;
	}
	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmUsername() {
		return mUsername;
	}

	public void setmUsername(String mUsername) {
		this.mUsername = mUsername;
	}

	public String getmPassword() {
		return mPassword;
	}

	public void setmPassword(String mPassword) {
		this.mPassword = mPassword;
	}

	public String getmAddress() {
		return mAddress;
	}

	public void setmAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getmIntroduction() {
		return mIntroduction;
	}

	public void setmIntroduction(String mIntroduction) {
		this.mIntroduction = mIntroduction;
	}

	public String getmLogo() {
		return mLogo;
	}

	public void setmLogo(String mLogo) {
		this.mLogo = mLogo;
	}

	public String getmIcon() {
		return mIcon;
	}

	public void setmIcon(String mIcon) {
		this.mIcon = mIcon;
	}

	public String getmContract() {
		return mContract;
	}

	public void setmContract(String mContract) {
		this.mContract = mContract;
	}

	public String getAgreement() {
		return mAgreement;
	}

	public void setAgreement(String mAgreement) {
		this.mAgreement = mAgreement;
	}
	
	/**
	 * getUri and setUri are aliases of getmUrl and setmUrl and read and write the same mUrl field.
	 */
	public String getUri() {
		return mUrl;
	}

	public void setUri(String mUrl) {
		this.mUrl = mUrl;
	}
	/**
	 * These accessors duplicate getmUsername, setmUsername, getmPassword and setmPassword on the
	 * same two fields.
	 */
	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String mUsername) {
		this.mUsername = mUsername;
	}
	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String mPassword) {
		this.mPassword = mPassword;
	}
	/**
	 * The fields are public, so code such as the list adapter reads mIcon, mName, mAddress and
	 * mIsShare directly without going through the accessors.
	 */
	public String mId;
	public String mAgreement;
	public String mName; // 医疗中心的名字

	public String mUsername;
	public String mPassword;
	public String mAddress; // 医疗中心地址
	public String mUrl; // 医疗中心URL
	public String mIntroduction; // 医疗中心简单介绍
	public String mLogo; // logo图标位置
	public String mIcon; // 中等图标位置，用于列表中的图标显示
	public String mContract;
	public int mPriority;
	public String mIsShare;
	public String mAbout;

	/**
	 * Leaves every string field null and mPriority at 0. CREATOR relies on this before it fills
	 * the fields from the parcel.
	 */
	public HealthCenterInfo() {
	}
	
	/**
	 * Display-oriented aliases: title maps to mName, subtitle to mAddress, description to
	 * mIntroduction, icon path to mIcon and logo path to mLogo.
	 */
	public String getTitle() {
		return mName;
	}

	public void setTitle(String title) {
		mName = title;
	}

	public String getIconPath() {
		return mIcon;
	}

	public void setIconPath(String icon) {
		mIcon = icon;
	}

	public String getLogoPath() {
		return mLogo;
	}

	public void setLogoPath(String logo) {
		mLogo = logo;
	}

	public String getSubtitle() {
		return mAddress;
	}

	public void setSubtitle(String subtitle) {
		mAddress = subtitle;
	}

	/**
	 * Returns the share flag as the raw stored text in mIsShare.
	 */
	public String getInShare() {
		return mIsShare;
	}

	public void setInShare(String inShare) {
		mIsShare = inShare;
	}

	public String getDescription() {
		return mIntroduction;
	}

	public void setDescription(String description) {
		mIntroduction = description;
	}

	public String getAbout() {
		return mAbout;
	}

	public void setAbout(String about) {
		mAbout = about;
	}
	
	public String getContract() {
		return mContract;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the parcel layout, and CREATOR reads in exactly this sequence. A
		// new field has to be added at the same position on both sides, or every later read shifts
		// by one.
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeString(mIsShare);
		dest.writeString(mIntroduction);
		dest.writeString(mLogo);
		dest.writeString(mIcon);
		dest.writeString(mAbout);
		dest.writeString(mUsername);
		dest.writeString(mPassword);
		dest.writeString(mUrl);
		dest.writeString(mAgreement);
		// mPriority is the only int. It sits after mAgreement and before mContract, and CREATOR's
		// readInt at the matching point keeps the string reads that follow aligned.
		dest.writeInt(mPriority);
		dest.writeString(mContract);
	}
	
	public static final Creator<HealthCenterInfo> CREATOR = new Creator<HealthCenterInfo>() {

		@Override
		public HealthCenterInfo createFromParcel(Parcel source) {
			// Rebuilds the object from the empty constructor with direct field writes, mirroring
			// the order used in writeToParcel.
			HealthCenterInfo healthCenterInfo = new HealthCenterInfo();
			healthCenterInfo.mId = source.readString();
			healthCenterInfo.mName = source.readString();
			healthCenterInfo.mAddress = source.readString();
			healthCenterInfo.mIsShare = source.readString();
			healthCenterInfo.mIntroduction = source.readString();
			healthCenterInfo.mLogo = source.readString();
			healthCenterInfo.mIcon = source.readString();
			healthCenterInfo.mAbout = source.readString();
			healthCenterInfo.mUsername = source.readString();
			healthCenterInfo.mPassword = source.readString();
			healthCenterInfo.mUrl = source.readString();
			healthCenterInfo.mAgreement = source.readString();
			healthCenterInfo.mPriority = source.readInt();
			healthCenterInfo.mContract = source.readString();
			return healthCenterInfo;
		}

		@Override
		public HealthCenterInfo[] newArray(int size) {
			return new HealthCenterInfo[size];
		}
	};
}
