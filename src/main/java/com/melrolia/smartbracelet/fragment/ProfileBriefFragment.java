/*
 * Shows and edits the user profile and the daily goals in two panes, switched by the left and
 * right buttons. A CursorLoader reads the first profile row into the plain fields and copies them
 * into the *Cash fields. The gender toggle, the ChooserDialog results and the photo flow change
 * those fields and write only the changed columns back to the profile table, each time clearing
 * isUploaded and calling KiiCloudUtils.uploadToKiiCloud. Goal seekbars map progress to values kept
 * in shared preferences and sent to the bound BLEService on save. Logout wipes the provider tables
 * and preferences and restarts at WalkThroughActivity.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrolia.smartbracelet.BraceletApplication;
import com.melrolia.smartbracelet.activity.RestHeartRateActivity;
import com.melrolia.smartbracelet.activity.WalkThroughActivity;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUploadService;
import com.melrolia.smartbracelet.kiicloud.KiiCloudUtils;
import com.melrolia.smartbracelet.notification.NotificationUtil;
import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.PhotoChooserUtility;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.ChoosePhotoMunuDialog;
import com.melrolia.smartbracelet.view.ChooserDialog;
import com.jallania.WMe2.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Receives its own view clicks, ChooserDialog results through onResult and photo menu picks
 * through onChoosePhotoItemClick, so every edit path ends in one of this class's saveInfo*
 * methods.
 */
public class ProfileBriefFragment extends CommonFragment implements View.OnClickListener, ChooserDialog.onCompleteResultLisener, ChoosePhotoMunuDialog.onChoosePhotoLisener{
    private static final String TAG = "ProfileBriefFragment";
    private Button mLeftButton;
    private Button mRightButton;
    private LinearLayout mBriefLayout;

    private LinearLayout mGoalLayout;

    /**
     * Pane ids passed to updateView and kept in the saved state; only these two values change
     * which pane is visible.
     */
    private static final int SELECTED_BRIEF = 2;
    private static final int SELECTED_GOAL = 3;
    private static final String SELECTED_EXTRA = "selected";
    /**
     * Written by onSaveInstanceState under SELECTED_EXTRA and read back in onCreate, so a
     * recreated fragment reopens the pane that was showing.
     */
    int mSelected;

    ImageView mPhoto;
    private static final int MESSAGE_SHOW_COMPLETE_DIALOG = 1;
    
    private ImageView mMale;
    private ImageView mFemale;
    private EditText mDisplayName;
    /**
     * Prefix for camera temp file names; getPhotoFileName appends a _yyyyMMdd_HHmmss timestamp and
     * ".jpg".
     */
    static final String PHOTO_NAME = "wme_img";
    /**
     * Preference read on goal save with default true; when it is false the device is sent -1
     * instead of the walk goal.
     */
    public static final String KEY_GOAL_BRACELET = "key_goal_accomplishment_bracelet";
    
    Animation mFadeAnim;
    
    private String mUserName;
    /**
     * Set by setPhotoToView to the internal-storage JPEG path and written to the "image" column by
     * saveInfoPhoto; onLoadFinished decodes whatever path that column holds.
     */
    public String profilePhotoPath;
    public byte[] mImage;
    
    public byte[] mImageCash;
    
    /**
     * Static, so it outlives this fragment instance: set by saveInfoDisplayName, read by
     * onLoadFinished, and reset to null only on logout.
     */
    public static String NEW_DISPLAY_NAME=null;
    
    private LinearLayout mGenderLayout;
    //genderCash value control the buttom UI: 0 female, 1 male
    //gender is the value from the cursor: 0 female,1 male
    private int mGender;
    private int mGenderCash = 1;
    private LinearLayout mBirthdayLayout;
    private LinearLayout mHeightLayout;
    private LinearLayout mWeightLayout;
    private TextView mSexTV;
    private TextView mHeightTV;
    private TextView mHeightUnitTV;
    private TextView mWeightTV;
    private TextView mWeightUnitTV;
    private TextView mBirthdayTV;
    private TextView mBPM;
    private RelativeLayout mBPMLayout;
    private Button mLogout;
    
    private static final int SHOW_HEIGHT_CHOOSER_DIALOG=10;
    private static final int SHOW_WEIGHT_CHOOSER_DIALOG=11;
    private static final int SHOW_BIRTHDAY_CHOOSER_DIALOG=12;
    
    //value: 0:metric unit ,1: english unit
    private int mHeightUnit;
    private int mWeightUnit;
        
    /**
     * Values exactly as read from the profile row in onLoadFinished; the *Cash fields below are
     * the working copies.
     */
    private int mHeightValue;
    private String mBirthdayValueStr="1970/01/01";
    private int mWeightValue;
    
    /**
     * Working copies seeded from the row in onLoadFinished, replaced by ChooserDialog results in
     * onResult and written by saveInfoHeight, saveInfoWeight and saveInfoBirthday. In unit 1 the
     * height value is total inches, which setHeightText splits by 12.
     */
    private int mHeightCashUnit;
    private int mHeightCashValue;
    private int mWeightCashUnit;
    private int mWeightCashValue;
    private String mBirthdayCashValueStr="1970/01/01";
    
//  Seekbar
    private SeekBar mWalkSeekbar;
    private SeekBar mSleepSeekbar;
    private SeekBar mMeasureSeekbar;
    private SeekBar mWorkoutSeekbar;
    private TextView mWalkText;
    private TextView mSleepTextH;
    private TextView mSleepTextM;
    private TextView mMeasureText;
    private TextView mWorkoutTextH;
    private TextView mWorkoutTextM;
    private Button mGoalSave;
    
    /**
     * Camera target created in onChoosePhotoItemClick; onActivityResult code 1 reads it, and
     * setPhotoToView deletes it once the cropped image is saved.
     */
    File mTempFile=null;
    
    /**
     * Converted goal values, not raw progress; the seekbar listener keeps them in step with the
     * labels.
     */
    public int mWalkProgress;
    public int mSleepProgress;
    public int mMeasureProgress;
    public int mWorkoutProgress;
    
    boolean mHasProfile=false;
    boolean mSaveInstanceStateNull = true;

    private Activity mActivity;

    /**
     * One listener shared by all four seekbars and dispatched on view id; it runs for user drags
     * and also when updateView calls setProgress.
     */
    private SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == R.id.walkseekbar) {
                // Progress 0 gives 1000 steps and progress 80 gives (80 + 20) * 50 = 5000;
                // updateView inverts this with value / 50 - 20.
                mWalkProgress = (progress + 20) * 50;
                mWalkText.setText(String.valueOf(mWalkProgress));
            } else if (seekBar.getId() == R.id.sleepseekbar) {
                // Minutes in 15-minute steps: progress 28 gives (28 + 4) * 15 = 480, shown as 8
                // and "00"; progress 30 gives 510, shown as 8 and 30.
                mSleepProgress = (progress + 4) * 15;
                int hour = mSleepProgress/60;
                int min = mSleepProgress%60;
                mSleepTextH.setText(String.valueOf(hour));
                // Minutes can only be 0, 15, 30 or 45, so only zero needs padding to two digits.
                if (min == 0) {
                    mSleepTextM.setText("00");
                } else {
                    mSleepTextM.setText(String.valueOf(min));
                }
                
            } else if (seekBar.getId() == R.id.measureseekbar) {
                // Plain offset so that progress 0 means a count of 1.
                mMeasureProgress = progress + 1;
                mMeasureText.setText(String.valueOf(mMeasureProgress));
            } else if (seekBar.getId() == R.id.workoutseekbar) {
                // Half-hour steps: progress 2 gives 90 minutes, shown as 1 and 30; minutes are
                // only ever 0 or 30.
                mWorkoutProgress = (progress + 1) * 30;
                int hour = mWorkoutProgress/60;
                int min = mWorkoutProgress%60;
                mWorkoutTextH.setText(String.valueOf(hour));
                if (min == 0) {
                    mWorkoutTextM.setText("00");
                } else {
                    mWorkoutTextM.setText(String.valueOf(min));
                }
            }
            
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // BIND_AUTO_CREATE starts BLEService if it is not running. mBluetoothLeService is set
        // later in onServiceConnected, so every use checks it for null; onDetach undoes this
        // binding.
        Intent gattServiceIntent = new Intent(mActivity, BLEService.class);
        gattServiceIntent.setPackage(mActivity.getPackageName());
        mActivity.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // The pane comes from saved state when there is one; a fresh start always opens the
        // profile pane.
        if (savedInstanceState == null) {
            this.mSaveInstanceStateNull=true;
        } else {
            this.mSaveInstanceStateNull=false;
        }
        if (savedInstanceState != null) {
            mSelected = savedInstanceState.getInt(SELECTED_EXTRA, SELECTED_BRIEF);
        } else {
            mSelected = SELECTED_BRIEF;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and returned as the fragment's root view.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.profile_brief_frg, null);
        mLeftButton = (Button) view.findViewById(R.id.left_switch);
        mRightButton = (Button) view.findViewById(R.id.right_switch);
        mBriefLayout = (LinearLayout) view.findViewById(R.id.profile_brief_show);
        mGoalLayout = (LinearLayout) view.findViewById(R.id.profile_goal);
        mMale = (ImageView)view.findViewById(R.id.profile_male_imbtn);
        mFemale = (ImageView)view.findViewById(R.id.profile_famale_imbtn);
        mDisplayName = (EditText)view.findViewById(R.id.profile_brief_display_name);
        
        mGenderLayout=(LinearLayout)view.findViewById(R.id.profile_gender_layout);
        mBirthdayLayout=(LinearLayout)view.findViewById(R.id.profile_birthday_layout);
        mHeightLayout=(LinearLayout)view.findViewById(R.id.profile_height_layout);
        mWeightLayout=(LinearLayout)view.findViewById(R.id.profile_weight_layout);
        mBPMLayout=(RelativeLayout)view.findViewById(R.id.profile_bpm_infos);
        mSexTV=(TextView)view.findViewById(R.id.profile_sex_text);
        mHeightTV=(TextView)view.findViewById(R.id.profile_height_text);
        mHeightUnitTV=(TextView)view.findViewById(R.id.profile_height_unit);
        mWeightTV=(TextView)view.findViewById(R.id.profile_weight_text);
        mWeightUnitTV=(TextView)view.findViewById(R.id.profile_weight_unit);
        mBirthdayTV=(TextView)view.findViewById(R.id.profile_birthday_text);
        mBPM=(TextView)view.findViewById(R.id.profile_bpm_value);
        mLogout=(Button)view.findViewById(R.id.profile_logout);
        
        mGenderLayout.setOnClickListener(this);
        mBirthdayLayout.setOnClickListener(this);
        mHeightLayout.setOnClickListener(this);
        mWeightLayout.setOnClickListener(this);
        mBPMLayout.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        
        mWalkSeekbar = (SeekBar) view.findViewById(R.id.walkseekbar);
        mSleepSeekbar = (SeekBar) view.findViewById(R.id.sleepseekbar);
        mMeasureSeekbar = (SeekBar) view.findViewById(R.id.measureseekbar);
        mWorkoutSeekbar = (SeekBar) view.findViewById(R.id.workoutseekbar);
        mWalkText = (TextView) view.findViewById(R.id.goal_walk_value);
        mSleepTextH = (TextView) view.findViewById(R.id.goal_sleep_hour_value);
        mSleepTextM = (TextView) view.findViewById(R.id.goal_sleep_min_value);
        mMeasureText = (TextView) view.findViewById(R.id.goal_measure_value);
        mWorkoutTextH = (TextView) view.findViewById(R.id.goal_workout_hour_value);
        mWorkoutTextM = (TextView) view.findViewById(R.id.goal_workout_min_value);

        mWalkSeekbar.setOnSeekBarChangeListener(seekbarListener);
        mSleepSeekbar.setOnSeekBarChangeListener(seekbarListener);
        mMeasureSeekbar.setOnSeekBarChangeListener(seekbarListener);
        mWorkoutSeekbar.setOnSeekBarChangeListener(seekbarListener);

        mGoalSave = (Button) view.findViewById(R.id.profile_goal_save);
        mGoalSave.setOnClickListener(this);
        
        // Profile values arrive asynchronously in mProfileCursor.onLoadFinished; until then the
        // *Cash fields keep their defaults, which is what ChooserDialog would be given if opened
        // early.
        getLoaderManager().initLoader(0, null, mProfileCursor);
        
        mPhoto = (ImageView) mBriefLayout.findViewById(R.id.profile_brief_addphoto);
        mPhoto.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
        
        // The Done key saves the name and hides the keyboard; returning true consumes that action,
        // other actions fall through to default handling.
        mDisplayName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveInfoDisplayName();
                    Utility.hideKeyboard(getActivity(), mDisplayName);
                    handled = true;
                }
                return handled;
			}
		});
        // Runs last because it uses the seekbars and switch buttons looked up above.
        updateView(mSelected);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Gender 1 selects the male image, 0 the female image, and any other value leaves both
     * unselected.
     */
    private void setGenderImage(int gender){
        if (1==gender){
        	//male
           mMale.setImageResource(R.drawable.btn_male_selected);
           mFemale.setImageResource(R.drawable.btn_female_normal);
        }else if (0==gender ){
        	//female
           mMale.setImageResource(R.drawable.btn_male_normal);
           mFemale.setImageResource(R.drawable.btn_female_selected);
        }else{
           mMale.setImageResource(R.drawable.btn_male_normal);
           mFemale.setImageResource(R.drawable.btn_female_normal);
        }
    }
        
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.profile_brief_addphoto:
            ChoosePhotoMunuDialog dialog = new ChoosePhotoMunuDialog(mActivity, this);
                dialog.show();
            break;
        case R.id.profile_gender_layout:
        	// Toggles 0 to 1 and 1 to 0; any other value, such as one read from the row, becomes
        	// 1.
        	if (0==mGenderCash){
        		mGenderCash=1;
        	}else if (1==mGenderCash){
        		mGenderCash=0;
        	}else{
        		mGenderCash=1;
        	}
        	setGenderImage(mGenderCash);
        	// Each toggle is written to the provider at once rather than on leaving the screen.
        	saveInfoGender();
        	break;
        case R.id.profile_birthday_layout:
        	showDialog(SHOW_BIRTHDAY_CHOOSER_DIALOG);
        	break;
        case R.id.profile_height_layout:
        	showDialog(SHOW_HEIGHT_CHOOSER_DIALOG);
        	break;
        case R.id.profile_weight_layout:
        	showDialog(SHOW_WEIGHT_CHOOSER_DIALOG);
        	break;
        case R.id.profile_bpm_infos:
            Intent intent = new Intent();
            intent.setClass(getActivity(), RestHeartRateActivity.class);
            // Passes the label text, which onResume fills from the "default_bpm" preference.
            intent.putExtra("bpm_value", mBPM.getText().toString());
            getActivity().startActivity(intent);
            break;
        case R.id.profile_logout:
            // Saves the typed name before asking, so the edit is kept even if the user answers no.
            saveInfoDisplayName();
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            .setMessage(getString(R.string.logout_config))
            .setPositiveButton(getResources().getString(R.string.logout_yes), new DialogInterface.OnClickListener() {
                
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                   // Sets "unitsset" to 2, the same value clearDBInfo writes.
                   Utility.setSharedPreferenceValue(getActivity(), "unitsset", 2);
                   
                   Intent intentLogout = new Intent();
                   intentLogout.setClass(getActivity(), WalkThroughActivity.class);
                   intentLogout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                   // Provider tables are cleared before the activities finish so the next start
                   // sees no profile.
                   clearDBInfo();
                   NEW_DISPLAY_NAME = null;
                   
                   if (mBluetoothLeService != null) {
                       mBluetoothLeService.disconnect();
                   }
                   NotificationUtil.cancelNotificationService(getActivity().getApplicationContext());
                
                   // finishAffinity only schedules the finish, so getActivity() still returns the
                   // activity for the start call and the preference resets below.
                   getActivity().finishAffinity();
                   getActivity().startActivity(intentLogout);
                   // Resets the first-run guide, sync counters, remembered bracelet name and
                   // address, and measurement averages to their starting values.
                   Utility.setSharedPreferenceValue(getActivity(),
                           "show_first_time_guide", true);
                   
                   // delete sync data
                   Utility.setSharedPreferenceValue(getActivity(),
                           "sync_day", 0);
                   Utility.setSharedPreferenceValue(getActivity(),
                           "sync_step", String.valueOf(0));
                   Utility.setSharedPreferenceValue(getActivity(),
                           "sync_sleep", String.valueOf(0));
                   Utility.setSharedPreferenceValue(getActivity(),
                           "sync_sleep_time", String.valueOf(0));
                   
                   Utility.setSharedPreferenceValue(getActivity(), "isFirstLogin", false);
                   Utility.setSharedPreferenceValue(getActivity(), "BLE_NAME", "");
                   Utility.setSharedPreferenceValue(getActivity(), "BLE_ADRESS", "");
                   Utility.setSharedPreferenceValue(getActivity(), "previous_ble_mac", "");
                   Utility.setSharedPreferenceValue(getActivity(), "need_start_notification", false);
                   Utility.setSharedPreferenceValue(getActivity(), "has_set_profile_complete", false);
                   
                   Utility.setSharedPreferenceValue(getActivity(),"has_connect_wme_once", false);
                   Utility.setSharedPreferenceValue(getActivity(),"perference_pwv_measure_sp_ave", 0);
                   Utility.setSharedPreferenceValue(getActivity(),"perference_pwv_measure_dp_ave", 0);
                   Utility.setSharedPreferenceValue(getActivity(),"perference_pwv_measure_calibration_sp",0);
                   Utility.setSharedPreferenceValue(getActivity(),"perference_pwv_measure_calibration_dp",0);
                   // A separate preference file; its five long counters are set to 0 and commit
                   // writes them synchronously.
                   SharedPreferences sp = getActivity().getSharedPreferences("notification_native", Context.MODE_PRIVATE);
                   SharedPreferences.Editor editor = sp.edit();
                   if (editor !=null){
                	   editor.putLong("isHasDaysContinue", 0);
                	   editor.putLong("isHasOver10000StepToday", 0);
                	   editor.putLong("isHRVMeasure", 0);
                	   editor.putLong("isWorkOutMeasure", 0);
                	   editor.putLong("isEveryWeekAllAverage", 0);
                	   
                	   editor.commit();
                   }
                   
               }
           })
           .setNegativeButton(getResources().getString(R.string.logout_no), new DialogInterface.OnClickListener() {
               
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                   
                }
            }).show();
            break;
        case R.id.profile_goal_save:
            // Stores converted values with the same formulas as the seekbar listener, so
            // updateView can turn them back into progress, e.g. 5000 steps back to 80.
            Utility.setSharedPreferenceValue(mActivity, "walk", (mWalkSeekbar.getProgress() + 20) * 50);
            Utility.setSharedPreferenceValue(mActivity, "sleep", (mSleepSeekbar.getProgress() + 4) * 15);
            Utility.setSharedPreferenceValue(mActivity, "measure", mMeasureSeekbar.getProgress() + 1);
            Utility.setSharedPreferenceValue(mActivity, "workout", (mWorkoutSeekbar.getProgress() + 1) * 30);
            
            // Only the walk goal is sent to the device; it is read back from the preference just
            // written, with 5000 as fallback.
            boolean flag=Utility.getSharedPreferenceValue(getActivity(), KEY_GOAL_BRACELET, true);
            
            
            // Skipped when the service is not bound yet; the preferences are still saved.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.sendGoalToDevcie(0,
                        flag?Utility.getSharedPreferenceValue(mActivity, "walk", 5000):-1);
            }
            // Closes the host activity immediately after saving.
            getActivity().finish();
            break;
        case R.id.left_switch:
            updateView(SELECTED_BRIEF);
            break;
        case R.id.right_switch:
            updateView(SELECTED_GOAL);
            // Leaving the profile pane saves the display name and hides the keyboard, like the
            // Done key.
            saveInfoDisplayName();
            Utility.hideKeyboard(getActivity(), mDisplayName);
            break;
        }
    }

    /**
     * Kinds 1, 2 and 3 given to ChooserDialog match the dialogType cases in onResult. For example
     * a 170 cm height opens kind 1 with {"170", "0"}; birthday passes only the date string.
     */
    public void showDialog(int type){
    	Dialog dialog=null;
    	switch (type) {
        case SHOW_HEIGHT_CHOOSER_DIALOG:
        	String[] heightValue={String.valueOf(mHeightCashValue),
        			String.valueOf(mHeightCashUnit)};
        	dialog=new ChooserDialog(mActivity, 1,heightValue,this);
			break;
		case SHOW_WEIGHT_CHOOSER_DIALOG:
			String[] weightValue={String.valueOf(mWeightCashValue),
        			String.valueOf(mWeightCashUnit)};
        	dialog=new ChooserDialog(mActivity, 2,weightValue,this);
			break;
		case SHOW_BIRTHDAY_CHOOSER_DIALOG:
			String[] birthdayValue={mBirthdayCashValueStr};
			dialog=new ChooserDialog(mActivity, 3,birthdayValue,this);
			break;
		default:
			break;
		}
    	if (null!=dialog){
    		dialog.show();
    	}
			
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_EXTRA, mSelected);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 reads the file given to the camera and code 2 the URI in the returned intent;
        // both go to startPhotoZoom with 170. Code 3 then loads the result from
        // PhotoChooserUtility.getTempUri.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 1:
                Uri uriCamera = Uri.fromFile(mTempFile);
                PhotoChooserUtility.startPhotoZoom(this, uriCamera, 170);
                break;
            case 2:
                Uri uriImage = data.getData();
                PhotoChooserUtility.startPhotoZoom(this, uriImage, 170);
                break;
            case 3:
                Uri uri = PhotoChooserUtility.getTempUri();
                if (uri != null) {
                setPhotoToView(uri);
                }
                break;
            }
        }
    }
    
    /**
     * Saves the bitmap as <mUserName>.jpg in internal storage, shows it as the photo background
     * and records the path. mUserName comes from onLoadFinished, so the file name depends on the
     * profile row having loaded.
     */
    private void setPhotoToView(Uri uri) {
    	Bitmap photo=PhotoChooserUtility.getBitmapFromUri(uri, getActivity());
    	
        saveMyBitmap(mUserName, photo);
        profilePhotoPath = getActivity().getFilesDir()
                .getAbsolutePath() + "/" + mUserName + ".jpg";
        BitmapDrawable bitmapDrawable= new BitmapDrawable(photo);
        mPhoto.setBackground(bitmapDrawable);
        saveInfoPhoto();
        // mTempFile is only set on the camera path, so the gallery path skips this deletion.
        if (mTempFile!=null){
            if (mTempFile.exists()&&mTempFile.isFile()){
            	mTempFile.delete();
            }
            saveInfoPhoto();
        }
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 100 to the app files directory, replacing any earlier
     * file of the same name.
     */
    public void saveMyBitmap(String bitName, Bitmap mBitmap) {
        File f = new File(mActivity.getFilesDir().getAbsolutePath()+"/"+bitName + ".jpg");
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    } 
    
    /**
     * Builds PHOTO_NAME, then the current time as _yyyyMMdd_HHmmss, then ".jpg", so each camera
     * shot gets a new name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("_yyyyMMdd_HHmmss");
        return PHOTO_NAME + dateFormat.format(date) + ".jpg";
    }

    /**
     * Sets each seekbar from its stored goal with the inverse of the listener formulas. With no
     * stored walk goal the default 0 gives 0 / 50 - 20 = -20, which the SeekBar clamps to its
     * minimum.
     */
    private void updateView(int selected) {
        mWalkSeekbar.setProgress(Integer.valueOf(Utility.getSharedPreferenceValue(mActivity, "walk", 0))
                / 50 - 20);
        mSleepSeekbar.setProgress(Integer.valueOf(Utility.getSharedPreferenceValue(mActivity, "sleep", 0))
                / 15 - 4);
        mMeasureSeekbar.setProgress(Integer.valueOf(Utility.getSharedPreferenceValue(mActivity, "measure", 0)) - 1);
        mWorkoutSeekbar.setProgress(Integer.valueOf(Utility.getSharedPreferenceValue(mActivity, "workout", 0))
                / 30 - 1);

        // Saved even when it is neither pane id; in that case the visible pane stays as it was.
        mSelected = selected;

        if (SELECTED_BRIEF == selected) {
            mLeftButton.setSelected(true);
            mRightButton.setSelected(false);

            mBriefLayout.setVisibility(View.VISIBLE);
            mGoalLayout.setVisibility(View.GONE);
        } else if (SELECTED_GOAL == selected) {
            mLeftButton.setSelected(false);
            mRightButton.setSelected(true);

            mBriefLayout.setVisibility(View.GONE);
            mGoalLayout.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onResult(String[] value,int dialogType) {
		switch (dialogType) {
		case 1:
			mHeightCashValue=Integer.valueOf(value[0]);
			mHeightCashUnit=Integer.valueOf(value[1]);
			setHeightText(mHeightCashUnit);
			
			saveInfoHeight();
			break;
		case 2:
			mWeightCashValue=Integer.valueOf(value[0]);
			mWeightCashUnit=Integer.valueOf(value[1]);
			setWeightText(mWeightCashUnit);
			
			saveInfoWeight();
			break;
		case 3:
			mBirthdayCashValueStr=value[0];
			
			// Country codes TW, CN, JP, KR and HK show getBirthdayShow output unchanged; all other
			// countries pass it through changeBirthdayFormat. onLoadFinished makes the same
			// choice.
			String able = getResources().getConfiguration().locale.getCountry();
			if(!able.equals("TW") && !able.equals("CN") && !able.equals("JP") && !able.equals("KR") && !able.equals("HK")){
				mBirthdayTV.setText(Utility.changeBirthdayFormat(Utility.getBirthdayShow(mBirthdayCashValueStr)));
			}else{
			    mBirthdayTV.setText(Utility.getBirthdayShow(mBirthdayCashValueStr));
			}
			
			saveInfoBirthday();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows mHeightCashValue in the given unit, then makes the weight label follow the same unit
	 * system through changeWeightText.
	 */
	private void setHeightText(int unitType){
		switch (unitType) {
		case 0:
			mHeightTV.setText(String.valueOf(mHeightCashValue));
			mHeightUnitTV.setText(getString(R.string.profile_unit_cm));
			changeWeightText(unitType,getString(R.string.profile_unit_kg));
			break;
		case 1:
			// Total inches split into feet and inches: 70 gives 5' 10''.
			int ftValue=(int) (mHeightCashValue/12);
			int inchValue=(int) Math.floor(mHeightCashValue%12);
			mHeightTV.setText(new StringBuilder(
				 String.valueOf(ftValue)).append("' ")
				 .append(inchValue).append("'' ").toString());
			
			mHeightUnitTV.setText(getString(R.string.profile_unit_ft));
			changeWeightText(unitType,getString(R.string.profile_unit_lb));
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Shows mWeightCashValue as stored in either unit, then converts the height label to the
	 * matching system through changeHeightText.
	 */
	private void setWeightText(int unitType){
		switch (unitType) {
		case 0:
			mWeightTV.setText(String.valueOf(mWeightCashValue));
			mWeightUnitTV.setText(getString(R.string.profile_unit_kg));
			changeHeightText(unitType,getString(R.string.profile_unit_cm));
			break;
			
		case 1:
			mWeightTV.setText(String.valueOf(mWeightCashValue));
			mWeightUnitTV.setText(getString(R.string.profile_unit_lb));
			changeHeightText(unitType,getString(R.string.profile_unit_ft));
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Converts the height currently shown in the labels, not mHeightCashValue, and only when the
	 * unit label differs from unitString. The cached fields keep their values.
	 */
	private void changeHeightText(int unitType,String unitString){
		String heightUnitText=(String) mHeightUnitTV.getText();
		String heightValueStr=(String) mHeightTV.getText();
		if (heightValueStr==null){

			heightValueStr="0";
		}
		
		if (heightUnitText!=null&&!heightUnitText.equals(unitString)){
			mHeightUnitTV.setText(unitString);
			switch (unitType) {
			case 0:
				int transformedCmvalue = 0;
				// Parses "5' 10'' ": text before the first ' is 5, text between it and the first
				// '' is 10, giving 5 * 12 + 10 = 70 inches. A label with no ' leaves the result at
				// 0.
				if (heightValueStr.indexOf("'")  > -1) {
				    String pos0ValueStr  = heightValueStr.substring(0, heightValueStr.indexOf("'"));
				    String pos1ValueStr = heightValueStr.substring(heightValueStr.indexOf("'") + 1, heightValueStr.indexOf("''"));

                    int pos0Value = Integer.parseInt(pos0ValueStr.trim());
                    int pos1Value = Integer.parseInt(pos1ValueStr.trim());
                    int totalInchValue  = pos0Value * 12 + pos1Value;

                    // Rounds up: 70 inches * 2.54 = 177.8 becomes 178.
                    transformedCmvalue = (int) Math.ceil(totalInchValue * 2.54);
				} 
				
				this.mHeightTV.setText(String.valueOf(transformedCmvalue));
				break;
			case 1:
				// Already in feet and inches, so the label is only rebuilt.
				if (heightValueStr.indexOf("'") > -1) {
					String ftValueStr  = heightValueStr.substring(0, heightValueStr.indexOf("'"));
				    String inValueStr = heightValueStr.substring(heightValueStr.indexOf("'") + 1, heightValueStr.indexOf("''"));
				    
				    int ftValue=Integer.parseInt(ftValueStr.trim());
				    int inchValue=Integer.parseInt(inValueStr.trim());
				    
				    this.mHeightTV.setText(new StringBuilder(
							 String.valueOf(ftValue)).append("' ")
							 .append(inchValue).append("'' ").toString());

				} else {
				    // Centimetres to feet and inches: 178 / 2.54 = 70.08 inches, giving 5' 10''; 0
				    // shows 0' 0''.
				    int heightValue=Integer.parseInt(heightValueStr);
				    if (heightValue == 0) {
				        this.mHeightTV.setText("0' 0'' ");
				    } else {
				        float inValue = (float) (heightValue / 2.54);
	                    int ftValue = (int) (inValue / 12);
	                    int inchValue = (int) Math.floor(inValue%12);
	                    this.mHeightTV.setText(new StringBuilder(
                                 String.valueOf(ftValue)).append("' ")
                                 .append(inchValue).append("'' ").toString());
				    }
				}
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Converts the weight in the label, not mWeightCashValue, and only when the unit label differs
	 * from unitString. The label must hold a plain integer, or parseInt throws.
	 */
	private void changeWeightText(int unitType,String unitString){
		String weightUnitText=(String) mWeightUnitTV.getText();
		String weightValueStr=(String) mWeightTV.getText();
		if (weightValueStr==null){
			weightValueStr="0";
		}
		
		if (weightUnitText!=null&&!weightUnitText.equals(unitString)){
			mWeightUnitTV.setText(unitString);
			int weightValue=Integer.parseInt(weightValueStr);
			switch (unitType) {
			case 0:
				// Pounds to kilograms, rounded up: 154 * 0.45359 = 69.85 becomes 70.
				int kgValue=(int) Math.ceil((weightValue*0.45359));
				mWeightTV.setText(String.valueOf(kgValue));

				break;
			case 1:
				// Kilograms to pounds, rounded down: 70 * 2.2046 = 154.32 becomes 154.
				int lbValue=(int) Math.floor((weightValue*2.2046));
				mWeightTV.setText(String.valueOf(lbValue));
				break;
				
			default:
				break;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Releases the binding made in onAttach, while mActivity is still set.
		mActivity.unbindService(mServiceConnection);
		super.onDetach();
	}
	
	/**
	 * Fills the profile pane from the first row of the profile table and seeds the *Cash fields
	 * that edits start from.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mProfileCursor = new LoaderManager.LoaderCallbacks<Cursor>() {
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			
		}
		
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			String displayName;
			// Reads only the first row; a null or empty cursor leaves the views and fields
			// unchanged.
			if (null != cursor && cursor.moveToFirst()) {
			    mUserName = cursor.getString(cursor.getColumnIndex("name"));

			    // NEW_DISPLAY_NAME is static and set by saveInfoDisplayName. Once a name has been
			    // saved, it wins over the column for every later load until logout clears it.
			    if (NEW_DISPLAY_NAME == null) {
			        displayName = cursor.getString(cursor.getColumnIndex("display_name"));
			    } else {
			        displayName = NEW_DISPLAY_NAME;
			    }
			    Log.i("WME@KiiCloudUtils", "TAG_mUserName: " + mUserName + " | " + "displayName: " + displayName);

			    mHeightValue=cursor.getInt(cursor.getColumnIndex("height"));
			    mHeightUnit=cursor.getInt(cursor.getColumnIndex("height_unit"));
			    mWeightValue=cursor.getInt(cursor.getColumnIndex("weight"));
			    mWeightUnit=cursor.getInt(cursor.getColumnIndex("weight_unit"));
			    mBirthdayValueStr=cursor.getString(cursor.getColumnIndex("birthday"));
			    mGender=cursor.getInt(cursor.getColumnIndex("gender"));

                // A missing, empty or undecodable path keeps the current photo; any exception here
                // is printed and the rest of the load carries on.
                try {
                    String filepath = cursor.getString(cursor.getColumnIndex("image"));
                    if (filepath != null && !filepath.isEmpty()) {
                        Log.i(TAG, "ProfileBriefFragment filepath="+ filepath);
                        Bitmap bmpout=BitmapFactory.decodeFile(filepath);
                        Log.i(TAG, "bmpout=" + bmpout);
                        if (null != bmpout) {
                            BitmapDrawable bitmapDrawable= new BitmapDrawable(bmpout);
                            mPhoto.setBackground(bitmapDrawable);
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
			    
			    // mark the original data
			    mGenderCash=mGender;
			    mHeightCashValue=mHeightValue;
			    mHeightCashUnit=mHeightUnit;
			    
			    mWeightCashValue=mWeightValue;
			    mWeightCashUnit=mWeightUnit;
			    
			    // change format of birthday_string
			    mBirthdayValueStr=Utility.formatBirthdayString(mBirthdayValueStr);
			    mBirthdayCashValueStr=mBirthdayValueStr;
			    mImageCash=mImage;
			    
			    
			    // update UI with cursor info
			    setGenderImage(mGenderCash);
			    setHeightText(mHeightCashUnit);
			    setWeightText(mWeightCashUnit);
			    
			    // Falls back to the account name when no display name has been stored or saved.
			    if (displayName == null || displayName.isEmpty()) {
                    mDisplayName.setText(mUserName);
                } else {
                    mDisplayName.setText(displayName);
                }

				// birthday format changed according to country
				String able = getResources().getConfiguration().locale.getCountry();
				if(able.equals("TW") || able.equals("CN") || able.equals("JP") || able.equals("KR") || able.equals("HK")){
					mBirthdayTV.setText(Utility.getBirthdayShow(mBirthdayValueStr));
				}else{
			    	mBirthdayTV.setText(Utility.changeBirthdayFormat(Utility.getBirthdayShow(mBirthdayValueStr)));
				}
			}
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Queries every column of every profile row; only the first row is used.
			Uri uri = BraceletInfo.Profile.CONTENT_URI;
			return new CursorLoader(mActivity, uri, null, null, null, null);
		}
	};
	
    private BLEService mBluetoothLeService = null;
	/**
	 * mBluetoothLeService is non-null only between onServiceConnected and onServiceDisconnected;
	 * initialize is called once per connection.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
            mBluetoothLeService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

	@Override
	public void onChoosePhotoItemClick(int id) {
		switch (id) {
        case R.id.take_photo :
            mTempFile = new File(Environment.getExternalStorageDirectory(),
                    getPhotoFileName());
            PhotoChooserUtility.takePhotoFromCamera(this, mTempFile);
            break;
  
        case R.id.choose_from_phone:
            PhotoChooserUtility.choosePhotoFromPhone(this);
            break;
  
        default:
            break;
        }
	}
	
	/**
	 * Resets the unit preferences and the last measure result, then deletes all rows from fourteen
	 * provider tables in one batch.
	 */
	public void clearDBInfo(){
		//restore the default value
		  Utility.setSharedPreferenceValue(getActivity(), "unitsset", 2);
          Utility.setSharedPreferenceValue(getActivity(), "key_units", ""); 	
          
          Utility.setSharedPreferenceValue(BraceletApplication.getInstance(),"key_last_measure_result",0);
          
		  Uri profileUri = BraceletInfo.Profile.CONTENT_URI;
		  Uri coachingUri = BraceletInfo.Coaching.CONTENT_URI;
		  Uri dailySummaryUri = BraceletInfo.DailySummary.CONTENT_URI;
		  Uri dayCoachingUri = BraceletInfo.DayCoaching.CONTENT_URI;
		  Uri ecgHistoryUri = BraceletInfo.ECGHistory.CONTENT_URI;
		  Uri eventUri = BraceletInfo.Event.CONTENT_URI;
		  Uri eventTypeUri=BraceletInfo.EventType.CONTENT_URI;
		  Uri friendPhotoUri = BraceletInfo.FriendPhoto.CONTENT_URI;
		  Uri friendsUri = BraceletInfo.Friends.CONTENT_URI;
		  Uri healthCenterUri = BraceletInfo.HealthCenter.CONTENT_URI;
		  Uri measureUri = BraceletInfo.Measure.CONTENT_URI;
		  Uri pedoHistoryUri = BraceletInfo.PedoHistory.CONTENT_URI;
		  Uri sleepHistoryUri = BraceletInfo.SleepHistory.CONTENT_URI;
		  Uri sleepSegmentUri = BraceletInfo.SleepSegment.CONTENT_URI;
		  Uri workoutHistoryUri = BraceletInfo.WorkoutHistory.CONTENT_URI;
		
		  ContentResolver cr = mActivity.getContentResolver();
          ArrayList<ContentProviderOperation> oprList = new ArrayList<>();
          oprList.add(ContentProviderOperation.newDelete(profileUri).build());
          oprList.add(ContentProviderOperation.newDelete(coachingUri).build());
          oprList.add(ContentProviderOperation.newDelete(dailySummaryUri).build());
          oprList.add(ContentProviderOperation.newDelete(dayCoachingUri).build());
          oprList.add(ContentProviderOperation.newDelete(ecgHistoryUri).build());
          oprList.add(ContentProviderOperation.newDelete(eventUri).build());
          oprList.add(ContentProviderOperation.newDelete(friendPhotoUri).build());
          oprList.add(ContentProviderOperation.newDelete(friendsUri).build());
          oprList.add(ContentProviderOperation.newDelete(healthCenterUri).build());
          oprList.add(ContentProviderOperation.newDelete(measureUri).build());
          oprList.add(ContentProviderOperation.newDelete(pedoHistoryUri).build());
          oprList.add(ContentProviderOperation.newDelete(sleepHistoryUri).build());
          oprList.add(ContentProviderOperation.newDelete(sleepSegmentUri).build());
          oprList.add(ContentProviderOperation.newDelete(workoutHistoryUri).build());

          try {
              // All deletes go to the provider in one applyBatch call; a RemoteException or
              // OperationApplicationException ends it without being reported, and logout
              // continues.
              cr.applyBatch("com.jallania.WMe2.provider", oprList);
          } catch (RemoteException e) {

          } catch (OperationApplicationException e) {

          } finally {
              oprList.clear();
          }
		  
		
	}
	
	/**
	 * Writes the photo path and a new image_md5 to the profile row and queues a profile upload.
	 */
	public void saveInfoPhoto(){
		Uri uri = BraceletInfo.Profile.CONTENT_URI;
        ContentValues cv = new ContentValues();
        
        cv.put("image",profilePhotoPath);
        // The MD5 is taken from the current time in seconds, so it differs on each save rather
        // than depending on the image bytes.
        String time = Long.toString(System.currentTimeMillis() / 1000);
        String md5 = Utility.makeMD5String(time);
        cv.put("image_md5", md5);
        // mark isUploaded to be false
        ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
        cv.put("isUploaded", 0);
        // A null selection updates every row of the profile table.
        cr.update(uri, cv, null, null);
        KiiCloudUtils.uploadToKiiCloud(getActivity(), KiiCloudUploadService.UPLOAD_TYPE_PROFILE);
	}
	
	/**
	 * Stores the edited name in the provider and in the static NEW_DISPLAY_NAME, so later loads
	 * show it even before the provider value is read back.
	 */
	public void saveInfoDisplayName(){
		Uri uri = BraceletInfo.Profile.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("display_name",mDisplayName.getText().toString());
        NEW_DISPLAY_NAME=mDisplayName.getText().toString();
        ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
        cv.put("isUploaded", 0);
        cr.update(uri, cv, null, null);
        KiiCloudUtils.uploadToKiiCloud(getActivity(), KiiCloudUploadService.UPLOAD_TYPE_PROFILE);
	}
	
	/**
	 * Same write pattern as the other saveInfo methods: one field, isUploaded set to 0, then a
	 * profile upload.
	 */
	public void saveInfoGender(){
		Uri uri = BraceletInfo.Profile.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("gender",mGenderCash);
        
        ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
        cv.put("isUploaded", 0);
        cr.update(uri, cv, null, null);
        KiiCloudUtils.uploadToKiiCloud(getActivity(), KiiCloudUploadService.UPLOAD_TYPE_PROFILE);
	}
	
	/**
	 * Stores mBirthdayCashValueStr exactly as ChooserDialog returned it.
	 */
	public void saveInfoBirthday(){
		Uri uri = BraceletInfo.Profile.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("birthday",mBirthdayCashValueStr);
        
        ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
        cv.put("isUploaded", 0);
        cr.update(uri, cv, null, null);
        KiiCloudUtils.uploadToKiiCloud(getActivity(), KiiCloudUploadService.UPLOAD_TYPE_PROFILE);
	}
	
	/**
	 * Stores the value with its unit, so the value is cm with unit 0 and total inches with unit 1.
	 */
	public void saveInfoHeight(){
		Uri uri = BraceletInfo.Profile.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("height",mHeightCashValue);
        cv.put("height_unit",mHeightCashUnit);
        
        ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
        cv.put("isUploaded", 0);
        cr.update(uri, cv, null, null);
        KiiCloudUtils.uploadToKiiCloud(getActivity(), KiiCloudUploadService.UPLOAD_TYPE_PROFILE);
	}
	
	/**
	 * Stores the value with its unit, kg with unit 0 and lb with unit 1.
	 */
	public void saveInfoWeight(){
		Uri uri = BraceletInfo.Profile.CONTENT_URI;
        ContentValues cv = new ContentValues();
        cv.put("weight",mWeightCashValue);
        cv.put("weight_unit",mWeightCashUnit);
        
        ContentResolver cr = getActivity().getApplicationContext().getContentResolver();
        cv.put("isUploaded", 0);
        cr.update(uri, cv, null, null);
        KiiCloudUtils.uploadToKiiCloud(getActivity(), KiiCloudUploadService.UPLOAD_TYPE_PROFILE);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    int mbpmNum = Utility.getSharedPreferenceValue(getActivity(), 
                "default_bpm", 80);
	    mBPM.setText(String.valueOf(mbpmNum));
	}

}
