/*
 * Collects gender, birthday, height and weight for a new profile, starting from the values passed
 * in the fragment arguments. Height and weight are shown in one unit system: when setHeightText or
 * setWeightText switches one row's unit, the other row's text and cached value are converted too.
 * Clicking a row opens a ChooserDialog seeded from the current texts, and its answer comes back
 * through onResult into the cached fields. The next button rejects a zero height or weight.
 * Otherwise it stores unit preferences and default goals, replaces the profile row in the content
 * provider, starts a cloud upload and opens ConnectSearchActivity.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.activity.ConnectSearchActivity;
import com.melrolia.smartbracelet.activity.ProfileLoginActivity;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUploadService;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.ChooserDialog;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The dialog type codes 1, 2 and 3 stand for height, weight and birthday, both when a
 * ChooserDialog is built in showDialog and when onResult switches on its answer.
 */
public class ProfileBriefLoginFragment extends CommonFragment implements View.OnClickListener,ChooserDialog.onCompleteResultLisener {
    private final static String TAG = "ProfileBriefLoginFragment";
    /**
     * These codes only select a branch in showDialog; they are not the type codes handed to
     * ChooserDialog.
     */
    private static final int SHOW_HEIGHT_CHOOSER_DIALOG = 10;
    private static final int SHOW_WEIGHT_CHOOSER_DIALOG = 11;
    private static final int SHOW_BIRTHDAY_CHOOSER_DIALOG = 12;

    private LinearLayout mGenderLayout;
    private LinearLayout mBirthdayLayout;
    private LinearLayout mHeightLayout;
    private LinearLayout mWeightLayout;

    private TextView mSexTV;
    private TextView mBirthdayTV;
    private TextView mHeightTV;
    private TextView mHeightUnitTV;
    private TextView mWeightTV;
    private TextView mWeightUnitTV;

    private Activity mActivity;
    private ImageView mMale;
    private ImageView mFemale;

    private Button mButtonNext;
    /**
     * Nothing in this class assigns it, so it stays 0; it serves only as the fallback for the
     * "gender" argument.
     */
    private int mGender;
    Animation mFadeAnim;
    private String mProfileName;
    private String mPasswordText;

    //profile cash data
    private int mGenderCash = 1;
    /**
     * Holds centimetres while mHeightCashUnit is 0 and total inches while it is 1; for example, 67
     * is shown as 5' 7''.
     */
    private int mHeightCashValue;
    private int mHeightCashUnit = 0;
    /**
     * Holds kilograms or pounds according to mWeightCashUnit. Unit changes overwrite it with the
     * converted number, so it always matches the shown weight text.
     */
    private int mWeightCashValue;
    private int mWeightCashUnit = 0;
    private int mWeightValue;
    private String mBirthdayCashValueStr = "1970/01/01";

    boolean mHasProfile  = false;
    boolean mSaveInstanceStateNull = true;

    private LinearLayout mGenderImage;
    public byte [] mImage;
    public byte [] mImageCash;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for inflating the layout, building dialogs and reaching the content resolver, so
        // onAttach must run before onCreateView.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mProfileName = bundle.getString("profilename");
            mPasswordText = bundle.getString("password");
            // Without a "gender" entry the fallback is 0, which setGenderImage shows as the female
            // button selected.
            mGenderCash = bundle.getInt("gender", mGender);
            mBirthdayCashValueStr = bundle.getString("birthday", "1970/01/01");
            mBirthdayCashValueStr = Utility.formatBirthdayString(mBirthdayCashValueStr);
            // Missing numeric arguments read as 0, which means metric units and zero values; the
            // next button rejects those until the user picks real ones.
            mHeightCashValue = bundle.getInt("height");
            mHeightCashUnit = bundle.getInt("height_unit");
            mWeightCashValue= bundle.getInt("weight");
            mWeightCashUnit= bundle.getInt("weight_unit");
        }

        if(savedInstanceState == null){
            mSaveInstanceStateNull = true;
        } else {
            mSaveInstanceStateNull = false;
        }
        // Runs on every creation, recreation included, so these preferences read 2 and "" until
        // the next button and saveProfileInfo write the chosen units.
        Utility.setSharedPreferenceValue(getActivity(), "unitsset", 2);
        Utility.setSharedPreferenceValue(getActivity(), "key_units", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the container is ignored.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.profile_brief_frg_login,null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGenderLayout = (LinearLayout) view.findViewById(R.id.login_gender_layout);
        mBirthdayLayout = (LinearLayout) view.findViewById(R.id.login_birthday_layout);
        mHeightLayout = (LinearLayout) view.findViewById(R.id.login_height_layout);
        mWeightLayout = (LinearLayout) view.findViewById(R.id.login_weight_layout);
        mMale = (ImageView) view.findViewById(R.id.login_male_imbtn);
        mFemale = (ImageView) view.findViewById(R.id.login_famale_imbtn);
        mSexTV = (TextView) view.findViewById(R.id.login_sex_text);
        mBirthdayTV = (TextView) view.findViewById(R.id.login_birthday_text);
        mHeightTV = (TextView) view.findViewById(R.id.login_height_text);
        mHeightUnitTV = (TextView) view.findViewById(R.id.login_height_unit);
        mWeightTV = (TextView) view.findViewById(R.id.login_weight_text);
        mWeightUnitTV = (TextView) view.findViewById(R.id.login_weight_unit);
        mGenderLayout.setOnClickListener(this);
        mHeightLayout.setOnClickListener(this);
        mWeightLayout.setOnClickListener(this);
        mBirthdayLayout.setOnClickListener(this);
        mFadeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade);
        mButtonNext = (Button) view.findViewById(R.id.profile_next);
        mButtonNext.setOnClickListener(this);
        setGenderImage(mGenderCash);
        // For TW, CN, JP, KR and HK the birthday is shown as getBirthdayShow returns it; every
        // other country also passes it through changeBirthdayFormat. onResult repeats the same
        // rule.
        String able = this.getResources().getConfiguration().locale.getCountry();
        if(!(able.equals("TW") || able.equals("CN") || able.equals("JP") || able.equals("KR") || able.equals("HK"))){
            mBirthdayTV.setText(Utility.changeBirthdayFormat(Utility.getBirthdayShow(mBirthdayCashValueStr)));
        } else {
            mBirthdayTV.setText(Utility.getBirthdayShow(mBirthdayCashValueStr));
        }
        // The weight first, so that setHeightText finds it in its unit and converts nothing: the
        // layout's placeholder 0 would take the place of the stored weight.
        setWeightText(mWeightCashUnit);
        setHeightText(mHeightCashUnit);
    }

    /**
     * Fades in each row whose value text is still empty and clears the animation from rows that
     * already have a value, drawing attention to missing fields.
     */
    public void startViewsAnimation() {
        if (TextUtils.isEmpty(mSexTV.getText())) {
            mGenderLayout.startAnimation(mFadeAnim);
        } else {
            mGenderLayout.setAnimation(null);
        }
        if (TextUtils.isEmpty(mHeightTV.getText())) {
            mHeightLayout.startAnimation(mFadeAnim);
        } else {
            mHeightLayout.setAnimation(null);
        }
        if (TextUtils.isEmpty(mWeightTV.getText())) {
            mWeightLayout.startAnimation(mFadeAnim);
        } else {
            mWeightLayout.setAnimation(null);
        }
        if (TextUtils.isEmpty(mBirthdayTV.getText())) {
            mBirthdayLayout.startAnimation(mFadeAnim);
        } else {
            mBirthdayLayout.setAnimation(null);
        }

    }

    /**
     * 1 selects the male image and 0 the female image; any other value leaves both unselected.
     */
    private void setGenderImage(int gender) {
        if (1 == gender) {
            mMale.setImageResource(R.drawable.btn_male_selected);
            mFemale.setImageResource(R.drawable.btn_female_normal);
        } else if (0 == gender){
            mMale.setImageResource(R.drawable.btn_male_normal);
            mFemale.setImageResource(R.drawable.btn_female_selected);
        } else {
            mMale.setImageResource(R.drawable.btn_male_normal);
            mFemale.setImageResource(R.drawable.btn_female_normal);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_gender_layout:
                // Toggles between 0 and 1. Any other value, such as an unset gender, becomes 1.
                if (mGenderCash == 0) {
                    mGenderCash = 1;
                } else if (mGenderCash == 1) {
                    mGenderCash = 0;
                } else {
                    mGenderCash = 1;
                }
                setGenderImage(mGenderCash);
                break;
            case R.id.login_birthday_layout:
                showDialog(SHOW_BIRTHDAY_CHOOSER_DIALOG);
                break;
            case R.id.login_height_layout:
                showDialog(SHOW_HEIGHT_CHOOSER_DIALOG);
                break;
            case R.id.login_weight_layout:
                showDialog(SHOW_WEIGHT_CHOOSER_DIALOG);
                break;
            case R.id.profile_next:
                // "0" matches a zero metric height or weight. "0' 0'' " (with its trailing space)
                // matches the text that setHeightText and changeHeightText write for a zero
                // imperial height.
                if (mHeightTV.getText().toString().equals("0") || mHeightTV.getText().toString().equals("0' 0'' ")|| mWeightTV.getText().toString().equals("0")){
                    Toast.makeText(getActivity(), R.string.info_null_tips,Toast.LENGTH_SHORT).show();
                    break;
                }
                // Height and weight units are kept equal by onResult, so the height unit stands
                // for both.
                Utility.setSharedPreferenceValue(getActivity(), "unitsset", mHeightCashUnit);
                Utility.setSharedPreferenceValue(getActivity(), "has_set_profile_complete", true);
                // Saving comes first because gotoConnectSearch finishes the activity that
                // saveProfileInfo reads the photo path from.
                saveProfileInfo();
                gotoConnectSearch();
                break;
        default:
            break;
        }
    }

    public void showDialog(int type) {
        Dialog dialog = null;
        switch (type) {
            case SHOW_HEIGHT_CHOOSER_DIALOG:
                // The dialog gets its starting value from the shown text, not only from the cache,
                // so a converted display is what the user edits.
                if (mHeightUnitTV.getText().toString().equals(getResources().getString(R.string.profile_unit_ft))) {
                    String heightValueStr = mHeightTV.getText().toString();// 0' 0''
                    if (heightValueStr.indexOf("'") > -1) {
                        // For "5' 7'' ", the text before the first ' is "5" and the text between
                        // it and the first '' is " 7"; trimmed, they give 5*12+7 = 67 inches.
                        String pos0ValueStr =  heightValueStr.substring(0, heightValueStr.indexOf("'"));
                        String pos1ValueStr =  heightValueStr.substring(heightValueStr.indexOf("'") + 1,heightValueStr.indexOf("''"));
                        int pos0Value = Integer.parseInt(pos0ValueStr.trim());
                        int pos1Value = Integer.parseInt(pos1ValueStr.trim());
                        mHeightCashValue = pos0Value * 12 + pos1Value;// total inches
                    }
                    mHeightCashUnit = 1;
                } else {
                    mHeightCashUnit = 0;
                    // A metric height text is a plain number of centimetres, parsed as it stands.
                    mHeightCashValue = Integer.valueOf(mHeightTV.getText().toString());// centimeter
                }
                // Passed as {value, unit}; onResult expects the same two-element order back for
                // types 1 and 2.
                String[] heightValue= { String.valueOf(mHeightCashValue), String.valueOf(mHeightCashUnit) };
                dialog = new ChooserDialog(mActivity, 1,
                        heightValue, this);
                break;
            case SHOW_WEIGHT_CHOOSER_DIALOG:
                // Pounds are detected from the label; anything else counts as kilograms.
                if (mWeightUnitTV.getText().toString().equals(getResources().getString(R.string.profile_unit_lb))) {
                    mWeightCashUnit = 1;
                } else {
                    mWeightCashUnit = 0;
                }
                mWeightCashValue = Integer.valueOf(mWeightTV.getText().toString());
                String[] weightValue = { String.valueOf(mWeightCashValue), String.valueOf(mWeightCashUnit) };
                dialog = new ChooserDialog(mActivity, 2, weightValue, this);
                break;
            case SHOW_BIRTHDAY_CHOOSER_DIALOG:
                // The birthday dialog receives only the cached date string and returns one in
                // value[0].
                String[] birthdayValue = { mBirthdayCashValueStr };
                dialog = new ChooserDialog(mActivity, 3, birthdayValue, this);
                break;
            default:
                break;
        }
        if (dialog != null)
            dialog.show();
    }

    /**
     * Called by ChooserDialog with the type code it was built with.
     */
    @Override
    public void onResult(String[] value, int dialogType) {
        switch (dialogType) {
            case 1:
                mHeightCashValue = Integer.valueOf(value[0]);
                mHeightCashUnit = Integer.valueOf(value[1]);
                setHeightText(mHeightCashUnit);
                // setHeightText has already converted the weight row to the new system, so only
                // the weight unit field is left to align.
                mWeightCashUnit = mHeightCashUnit;
                break;
            case 2:
                mWeightCashValue = Integer.valueOf(value[0]);
                mWeightCashUnit = Integer.valueOf(value[1]);
                setWeightText(mWeightCashUnit);
                // Mirror of the height case: setWeightText converted the height row, and the
                // height unit follows.
                mHeightCashUnit = mWeightCashUnit;
                break;
            case 3:
                mBirthdayCashValueStr = value[0];

                String able = this.getResources().getConfiguration().locale.getCountry();
                if(!(able.equals("TW") || able.equals("CN") || able.equals("JP") || able.equals("KR") || able.equals("HK"))){
                    mBirthdayTV.setText(Utility.changeBirthdayFormat(Utility.getBirthdayShow(mBirthdayCashValueStr)));
                } else {
                    mBirthdayTV.setText(Utility.getBirthdayShow(mBirthdayCashValueStr));
                }
                break;
            default:
                break;
        }
    }

    // unit type 0: metric (cm / kg), 1: imperial (ft / lb)
    private void setHeightText(int unitType){
        // Values other than 0 and 1 leave both rows untouched.
        switch (unitType) {
        case 0:
            mHeightTV.setText(String.valueOf(mHeightCashValue));
            mHeightUnitTV.setText(getString(R.string.profile_unit_cm));
            changeWeightText(unitType, getString(R.string.profile_unit_kg));
            break;
        case 1:
            // 67 inches gives 67/12 = 5 feet and 67%12 = 7 inches, shown as "5' 7'' ". The floor
            // on an int remainder changes nothing.
            int ftValue = mHeightCashValue / 12;
            int inchValue = (int) Math.floor(mHeightCashValue % 12);
            mHeightTV.setText(ftValue + "' " + inchValue + "'' ");// feet and inch
            mHeightUnitTV.setText(getString(R.string.profile_unit_ft));
            changeWeightText(unitType, getString(R.string.profile_unit_lb));
            break;
        }
    }

    /**
     * Both cases show the cached number as it is; they differ only in the unit label and in which
     * unit the height row is converted to.
     */
    private void setWeightText(int unitType){
        switch (unitType) {
        case 0:
            mWeightTV.setText(String.valueOf(mWeightCashValue));
            mWeightUnitTV.setText(getString(R.string.profile_unit_kg));
            changeHeightText(unitType, getString(R.string.profile_unit_cm));
            break;
        case 1:
            mWeightTV.setText(String.valueOf(mWeightCashValue));
            mWeightUnitTV.setText(getString(R.string.profile_unit_lb));
            changeHeightText(unitType, getString(R.string.profile_unit_ft));
            break;
        }
    }

    /**
     * Converts the height row into the given unit, updating the text and, where it computes a new
     * number, mHeightCashValue. It returns early when the height label already shows unitString,
     * so calling it for the unit already shown is harmless.
     */
    private void changeHeightText(int unitType, String unitString) {
        String heightUnitText = (String) mHeightUnitTV.getText();
        String heightValueStr = (String) mHeightTV.getText();
        // Checked before the label, so a null height text stops the method without relabelling.
        if (heightValueStr == null || heightValueStr == "0' 0''") {
            return;
        }
        if (heightUnitText == null || heightUnitText.equals(unitString)) {
            return;
        }
        // The label is changed before the value is parsed, so the switch below works from the old
        // text.
        mHeightUnitTV.setText(unitString);
        switch (unitType) {
        case 0:
            // Only text with a foot mark is converted; text without one leaves this at 0, and 0 is
            // what gets shown and cached.
            int transformedCmvalue = 0;
                if (heightValueStr.indexOf("'") > -1) {
                    String pos0ValueStr = heightValueStr.substring(0,heightValueStr.indexOf("'"));
                    String pos1ValueStr = heightValueStr.substring(heightValueStr.indexOf("'") + 1, heightValueStr.indexOf("''"));
                    int pos0Value = Integer.parseInt(pos0ValueStr.trim());
                    int pos1Value = Integer.parseInt(pos1ValueStr.trim());
                    int totalInchValue = pos0Value * 12 + pos1Value;
                    // The result is rounded up: "5' 7'' " is 67 inches, 67*2.54 = 170.18, shown as
                    // 171.
                    transformedCmvalue = (int) Math.ceil(totalInchValue * 2.54);
                }
                mHeightTV.setText(String.valueOf(transformedCmvalue));
                mHeightCashValue = transformedCmvalue;
                break;
        case 1:
            // Text that is already in feet and inches is rewritten in the same format, and the
            // cached value is left as is.
            if (heightValueStr.indexOf("'") > -1) {
                String ftValueStr = heightValueStr.substring(0, heightValueStr.indexOf("'"));
                String inValueStr = heightValueStr.substring(heightValueStr.indexOf("'") + 1, heightValueStr.indexOf("''"));
                int ftValue = Integer.parseInt(ftValueStr.trim());
                int inchValue = Integer.parseInt(inValueStr.trim());
                mHeightTV.setText(String.valueOf(ftValue)+"' "+inchValue+"'' ");
            } else {
                int heightValue = Integer.parseInt(heightValueStr);
                if (heightValue == 0){
                    mHeightTV.setText("0' 0'' ");
                } else {
                    // Centimetres go to inches, then split into feet and inches, both rounded
                    // down: 171 cm is 67.32 inches, so 5 feet and 7 inches, and 67 is cached.
                    float inValue = (float) (heightValue / 2.54);// total inches
                    int ftValue = (int) (inValue / 12);// feet
                    int inchValue = (int)Math.floor(inValue % 12);// inch
                    mHeightTV.setText(String.valueOf(ftValue)+"' "+inchValue+"'' ");
                    mHeightCashValue = ftValue * 12 + inchValue;
                }
            }
            break;
        }
    }

    /**
     * Converts the weight row into the given unit, updating the text and mWeightCashValue. It
     * returns early when the weight label already shows unitString.
     */
    private void changeWeightText(int unitType, String unitString) {
        String weightUnitText = (String) mWeightUnitTV.getText();
        String weightValueStr = (String) mWeightTV.getText();
        // A null weight text is treated as 0, which converts to 0 in either direction.
        if (weightValueStr == null) {
            weightValueStr = "0";
        }
        if (weightUnitText == null || weightUnitText.equals(unitString)) {
            return;
        }
        mWeightUnitTV.setText(unitString);
        // The weight text is always a plain integer; unlike height, it has no feet-and-inches
        // form.
        int weightValue = Integer.parseInt(weightValueStr);

        switch (unitType) {
        case 0:
            // Pounds to kilograms, rounded up: 150 lb * 0.45359 = 68.04, stored as 69.
            int kgValue = (int) Math.ceil(weightValue * 0.45359);
            mWeightTV.setText(String.valueOf(kgValue));
            mWeightCashValue = kgValue;
            break;
        case 1:
            // Kilograms to pounds, rounded down: 69 kg * 2.2046 = 152.12, stored as 152.
            int lbValue = (int) Math.floor(weightValue * 2.2046);
            mWeightTV.setText(String.valueOf(lbValue));
            mWeightCashValue = lbValue;
            break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Writes the unit preference and the default goals on every call. The provider row is written
     * only when a profile name came in the arguments; it then also starts the profile upload.
     */
    public void saveProfileInfo() {

        // The shown birthday is compared in both orders that the locale-dependent display in
        // onViewCreated and onResult can give the default date.
        if ("1970/01/01".equals(mBirthdayTV.getText().toString())||"01/01/1970".equals(mBirthdayTV.getText().toString())) {
            // keep default birthdate
            mBirthdayCashValueStr = "1970/01/01";
        }
        // The height unit decides the stored unit system; the weight unit equals it after any
        // dialog change.
        if (mHeightCashUnit == 0 ) {
            Utility.setSharedPreferenceValue(getActivity(), "key_units", "units_mu");
        } else {
            Utility.setSharedPreferenceValue(getActivity(), "key_units", "units_iu");
        }
        // Default goal values are written on every save, replacing any earlier ones.
        Utility.setSharedPreferenceValue(mActivity, "walk", 5000);
        Utility.setSharedPreferenceValue(mActivity, "sleep", 360);
        Utility.setSharedPreferenceValue(mActivity, "measure", 2);
        Utility.setSharedPreferenceValue(mActivity, "workout", 120);
        // The cast requires the host activity to be ProfileLoginActivity.
        String bitmapStr = ((ProfileLoginActivity)getActivity()).getPhotoPath();
        if (!TextUtils.isEmpty(mProfileName)) {
            Uri uri = BraceletInfo.Profile.CONTENT_URI;
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", mProfileName);
            contentValues.put("gender", mGenderCash);
            contentValues.put("height", mHeightCashValue);
            Log.i("Fisher", "mHeightCashUnit=" + mHeightCashUnit);
            Log.i("Fisher", "mWeightCashUnit=" + mWeightCashUnit);
            contentValues.put("height_unit", mHeightCashUnit);
            contentValues.put("weight", mWeightCashValue);
            contentValues.put("weight_unit", mWeightCashUnit);
            contentValues.put("birthday", mBirthdayCashValueStr);
            contentValues.put("image", bitmapStr);
            contentValues.put("password", mPasswordText);
            contentValues.put("isUploaded", 0);
            ContentResolver cr = mActivity.getContentResolver();
            ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
            // A delete with no selection comes before the insert, so the batch removes the
            // existing rows at this URI and then adds the new profile.
            oprList.add(ContentProviderOperation.newDelete(uri).build());
            oprList.add(ContentProviderOperation.newInsert(uri).withValues(contentValues).build());
            try {
                // The authority string must match the one that serves
                // BraceletInfo.Profile.CONTENT_URI. A failed batch is caught here, and the upload
                // below is still requested.
                cr.applyBatch("com.jallania.WMe2.provider", oprList);
            } catch (RemoteException e) {

            } catch (OperationApplicationException e) {

            } finally {
                oprList.clear();
            }
            // Requested after the write, with isUploaded set to 0 in the row just inserted.
            KiiCloudUtils.uploadToKiiCloud(getActivity(),KiiCloudUploadService.UPLOAD_TYPE_PROFILE);
        }
    }

    /**
     * Expects "year,month,day" and returns it as "year/month/day" with the month zero-padded from
     * 0 to 9. For example, "1990,5,3" gives "1990/05/3".
     */
    public String getAge(String birthday) {
        String age = null;
        if (!TextUtils.isEmpty(birthday)) {
            String[] values = birthday.split(",");
            // Input that does not split into exactly three parts gives the default "1970/01/01";
            // an empty or null input gives null.
            if (values.length == 3) {
                int year = Integer.valueOf(values[0]);
                int month = Integer.valueOf(values[1]);
                int day = Integer.valueOf(values[2]);

                Calendar now = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                // A date after the current moment returns null.
                if (calendar.after(now)) {
                    return age;
                }
                if ((month >= 0) && (month <= 9)) {
                    age = year + "/0" + month + "/" + day;
                } else {
                    age = year + "/" + month + "/" + day;
                }
            } else {
                age = "1970/01/01";
            }
        }
        return age;
    }

    private void gotoConnectSearch() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ConnectSearchActivity.class);
        startActivityForResult(intent, 0);
        // finishAffinity finishes this activity and the activities below it in the task with the
        // same affinity, so pressing back cannot return into this login flow.
        getActivity().finishAffinity();
    }
}
