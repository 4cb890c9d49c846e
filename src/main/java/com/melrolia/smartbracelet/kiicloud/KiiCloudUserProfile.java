/*
 * Plain holder for a user's profile values, all kept as strings that default to null; the full
 * constructor assigns its twelve arguments to the matching fields in order. UNIT_MU and UNIT_IU
 * select a unit system: code 0 pairs with the cm and kg labels, and code 1 pairs with ft, in and
 * lb. The gender constants are the two string values for mGender.
 */
package com.melrolia.smartbracelet.kiicloud;

public class KiiCloudUserProfile {
    public static final int UNIT_MU = 0;
    public static final int UNIT_IU = 1;
    public static final String UNIT_MU_HEIGHT = "cm";
    public static final String UNIT_MU_WEIGHT = "kg";
    public static final String UNIT_IU_HEIGHT = "ft";
    public static final String UNIT_IU_HEIGHT_IN = "in";
    public static final String UNIT_IU_WEIGHT = "lb";
    
	public static final String GENDER_FEMALE = "Female";
	public static final String GENDER_MALE = "Male";
    
	public String mUserName = null;
	public String mDisplayName = null;
	public String mGender = null;
	public String mHeight = null;
	public String mWeight = null; 
	public String mBirthday = null; 
	public String mAgreement = null;
	public String mIdNumber = null;
	public String mAppVersion = null;
	public String mFWVersion = null;
	public String mImagePath = null;
	public String mImageMD5 = null;
	
	public KiiCloudUserProfile() {
		
	}
	public KiiCloudUserProfile(String username, String displayname, String gender, String height, 
			String weight, String birthday, String agreement, String idnumber, String appversion, 
			String fwversion, String imagepath, String imagemd5) {
		mUserName = username;
		mDisplayName = displayname;
		mGender = gender;
		mHeight = height;
		mWeight = weight;
	    mBirthday = birthday;
		mAgreement = agreement;
		mIdNumber = idnumber;
		mAppVersion = appversion;
		mFWVersion = fwversion;
		mImagePath = imagepath;
		mImageMD5 = imagemd5;
	}
}
