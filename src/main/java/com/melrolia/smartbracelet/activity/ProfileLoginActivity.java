/*
 * Hosts a sign-up or log-in screen that copies profile fields from the launching intent into a
 * single ProfileBriefLoginFragment. onCreate reads the extras into fields and sets the title by
 * whether the screen came from setup. On the log-in path it also stores a unit preference if none
 * is saved yet. initContentView then hands the same fields to the fragment as arguments; it runs
 * only on a fresh start, since the framework restores the fragment after recreation. A RESULT_OK
 * from a child activity closes this screen with RESULT_OK, and deleteProfileInfo removes profile
 * rows through a content provider batch.
 */
package com.melrolia.smartbracelet.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import com.melrolia.smartbracelet.fragment.ProfileBriefLoginFragment;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;

public class ProfileLoginActivity extends CustomActionBarActivity {

    /**
     * Boolean extra key; true selects the sign-up title and skips the unit preference defaulting
     * in onCreate.
     */
    public static final String EXTRA_FROM_SETUP = "isFromSetUp";
    /**
     * Fallbacks used when the launching intent lacks the matching extra; the same values seed the
     * fields below.
     */
    public static final int DEFAULT_GENDER = 1;
    public static final int DEFAULT_HEIGHT = 0;
    public static final int DEFAULT_HEIGHT_UNIT = 0;
    public static final int DEFAULT_WEIGHT = 0;
    public static final int DEFAULT_WEIGHT_UNIT = 0;
    private int mGender = DEFAULT_GENDER;
    private int mHeight = DEFAULT_HEIGHT;
    private int mHeight_unit = DEFAULT_HEIGHT_UNIT;
    private int mWeight = DEFAULT_WEIGHT;
    private int mWeight_unit = DEFAULT_WEIGHT_UNIT;
    private String mBirthday;
    private String mProfileName;
    private String mPassWord;
    private String mEmail;
    private String mPhotoPath;
    private boolean mFromSetup = false;
    Context mContext;
    public static byte[] mImage;
    ProfileBriefLoginFragment mProfileNewFrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_login_activity);
        mLeft.setVisibility(View.GONE);
        mRight.setVisibility(View.GONE);
        mContext = this;
        Intent receiveIntent = this.getIntent();
        if (receiveIntent != null) {
            mFromSetup = receiveIntent.getBooleanExtra(EXTRA_FROM_SETUP, false);
            mProfileName = receiveIntent.getStringExtra("profilename");
            mPassWord = receiveIntent.getStringExtra("password");
            mEmail = receiveIntent.getStringExtra("email");
            mPhotoPath = receiveIntent.getStringExtra("photo");
            setBitmap(mPhotoPath);
            mGender = receiveIntent.getIntExtra("gender", DEFAULT_GENDER);
            mBirthday = receiveIntent.getStringExtra("birthday");
            mHeight = receiveIntent.getIntExtra("height", DEFAULT_HEIGHT);
            mHeight_unit = receiveIntent.getIntExtra("height_unit", DEFAULT_HEIGHT_UNIT);
            mWeight = receiveIntent.getIntExtra("weight", DEFAULT_WEIGHT);
            mWeight_unit = receiveIntent.getIntExtra("weight_unit", DEFAULT_WEIGHT_UNIT);
        }
        if (mFromSetup) {
            mTitle.setText(getResources().getString(R.string.signup_title));
        } else {
            mTitle.setText(getResources().getString(R.string.log_in));
            // The null default makes isEmpty true when no unit system has been stored yet.
            String unitstr = Utility.getSharedPreferenceValue(getApplicationContext(),
                    "key_units", null);
            if (TextUtils.isEmpty(unitstr)) {
                // Height unit 0 maps to "units_mu" and any other value to "units_iu"; for example
                // a height_unit extra of 1 stores "units_iu". An existing non-empty preference is
                // left as it is.
                if (mHeight_unit == 0) {
                    Utility.setSharedPreferenceValue(getApplicationContext(),
                            "key_units", "units_mu");
                } else {
                    Utility.setSharedPreferenceValue(getApplicationContext(),
                            "key_units", "units_iu");
                }
            }
        }

        FragmentManager fm = getFragmentManager();
        // After a configuration change the restored fragment is found here in R.id.profile; on a
        // first start this lookup gives null.
        mProfileNewFrag = (ProfileBriefLoginFragment)fm.findFragmentById(R.id.profile);
        // Adding only when there is no saved state avoids placing a second fragment over the
        // restored one.
        if (savedInstanceState == null) {
            initContentView();
        }
    }

    private void initContentView() {
        if (mProfileNewFrag == null) {
            mProfileNewFrag = new ProfileBriefLoginFragment();
        }
        // Argument keys mirror the intent extra keys; the photo path is not passed and stays
        // reachable through getPhotoPath.
        Bundle bundle = new Bundle();
        bundle.putString("profilename", mProfileName);
        bundle.putString("password", mPassWord);
        bundle.putString("email", mEmail);
        bundle.putInt("gender", mGender);
        bundle.putString("birthday", mBirthday);
        bundle.putInt("height", mHeight);
        bundle.putInt("height_unit", mHeight_unit);
        bundle.putInt("weight", mWeight);
        bundle.putInt("weight_unit", mWeight_unit);

        mProfileNewFrag.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager()
                .beginTransaction();
        ft.add(R.id.profile, mProfileNewFrag);
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any child result of RESULT_OK is passed on to this
        // activity's caller and closes the screen; other results leave it open.
        if (Activity.RESULT_OK == resultCode) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClickLeft() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Forwards to the fragment; does nothing while mProfileNewFrag is null.
     */
    public void startViewsAnimation() {
        if (mProfileNewFrag != null) {
            mProfileNewFrag.startViewsAnimation();
        }
    }

    public String getPhotoPath() {
        return mPhotoPath;
    }

    public void setBitmap(String bitmap) {
        mPhotoPath = bitmap;
    }

    public void deleteProfileInfo() {
        // Stores the integer 2 under "unitsset" before the profile rows are deleted.
        Utility.setSharedPreferenceValue(getApplicationContext(), "unitsset", 2);
        Uri uri = BraceletInfo.Profile.CONTENT_URI;
        ContentResolver cr = getApplicationContext().getContentResolver();
        ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
        // The delete is built with no selection on the profile URI.
        oprList.add(ContentProviderOperation.newDelete(uri).build());
        try {
            cr.applyBatch("com.jallania.WMe2.provider", oprList);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        } finally {
            oprList.clear();
        }
    }
}
