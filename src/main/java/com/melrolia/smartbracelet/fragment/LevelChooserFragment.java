/*
 * Shows seven breathing-practice levels, fills each row with its inhale, hold and exhale values,
 * and starts a practice session for the row the user taps. Levels 1 to 5 read their values from
 * Constants tables, level 6 is a custom level kept in SharedPreferences and changed through
 * EditCustomLevelActivity, and level 7 uses fixed fields. onClick builds mParam and calls
 * enterPreparePage. That method opens PairActivity when the host reports no Bluetooth connection,
 * otherwise it calls enterPractice. onActivityResult then either starts practice after pairing,
 * shows an alert, or stores and displays edited custom values.
 */
package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.activity.BreathingPracticeActivity;
import com.melrolia.smartbracelet.activity.EditCustomLevelActivity;
import com.melrolia.smartbracelet.activity.LevelChooserActivity;
import com.melrolia.smartbracelet.activity.PairActivity;
import com.melrolia.smartbracelet.entity.LevelParameter;
import com.melrolia.smartbracelet.util.Constants;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.view.LevelCusLinearLayout;
import com.melrolia.smartbracelet.view.LevelHighLinearLayout;
import com.melrolia.smartbracelet.view.LevelLinearLayout;
import com.jallania.WMe2.R;

public class LevelChooserFragment extends CommonFragment implements View.OnClickListener {
    
    /**
     * Parameters of the last tapped level. The field keeps them across the pairing round trip, so
     * enterPractice can still use them after onActivityResult returns.
     */
    LevelParameter mParam;
    /**
     * Intent extra keys used both to send the custom values to the edit page and to read the
     * edited values back from its result.
     */
    public static final String CUSLEVEL_INHALE_DURATION = "cuslevel_inhale_duration";
    public static final String CUSLEVEL_HOLD_DURATION = "cuslevel_hold_duration";
    public static final String CUSLEVEL_EXHALE_DURATION = "cuslevel_exhale_duration";
    public static final String CUSLEVEL_CYCLE = "cuslevel_cycle";
    
    /**
     * Row background for each level, indexed by level - 1. Index 6 (level 7) reuses the level 1
     * drawable, and this class reads the array only for levels 1 to 5 and 7.
     */
    public static final int PRACTICE_LEVEL_LEFT_BG[] = {
        R.drawable.level1_left_bg,
        R.drawable.level2_left_bg,
        R.drawable.level3_left_bg,
        R.drawable.level4_left_bg,
        R.drawable.level5_left_bg,
        R.drawable.levelcus_left_bg,
        R.drawable.level1_left_bg
        };
    
    /**
     * Text views of the custom row, assigned only in the level 6 branch of initLinearLayout;
     * onActivityResult writes edited values into them.
     */
    private TextView mTvActionInhaleDuration;
    private TextView mTvActionHoldDuration;
    private TextView mTvActionExhaleDuration;
    private TextView mTvTotalDuration;
        
    /**
     * Preference file name and keys used to persist the custom level; they are separate from the
     * intent extra keys above.
     */
    private static final String CUS_LEVEL_PREFRENCE = "cus_level_prefrence";
    private static final String KEY_CUS_LEVEL_INHALE_DURATION = "cus_level_inhale_duration";;
    private static final String KEY_CUS_LEVEL_HOLD_DURATION = "cus_level_hold_duration";;
    private static final String KEY_CUS_LEVEL_EXHALE_DURATION = "cus_level_exhale_duration";;
    private static final String KEY_CUS_LEVEL_CYCLE = "cus_level_cycle";;
    
    /**
     * Custom values used when the preferences hold nothing yet: 2 inhale, 1 hold, 4 exhale and 20
     * cycles.
     */
    public static final int DEFAULT_CUS_INHALE_DURATION = 2; 
    public static final int DEFAULT_CUS_HOLD_DURATION = 1; 
    public static final int DEFAULT_CUS_EXHALE_DURATION = 4; 
    public static final int DEFAULT_CUS_CYCLE = 20; 

    int mCusInhaleDuration = DEFAULT_CUS_INHALE_DURATION;
    int mCusHoldDuration = DEFAULT_CUS_HOLD_DURATION;
    int mCusExhaleDuration = DEFAULT_CUS_EXHALE_DURATION;
    int mCusCycle = DEFAULT_CUS_CYCLE;
    
    /**
     * Fixed level 7 values: 4 inhale, 1 hold, 8 exhale and 20 cycles.
     */
    final int HIGH_LEVEL_INHALE_TIMES = 4;
    final int HIGH_LEVEL_HOLD_TIMES = 1;
    final int HIGH_LEVEL_EXHALE_TIMES = 8;
    final int HIGH_LEVEL_CYCLE = 20;
   
    SharedPreferences mCusLevelPrefrence = null;
    
    private static final String TAG = "WME@LevelChooserFragment";
    
    /**
     * Request code for the edit page, kept apart from 101 (pairing) and 0 (practice).
     */
    public static final int REQUESTCODE_EDIT_CUSLEVEL = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Loaded in onCreate, before any view exists, so initLinearLayout can show the saved
        // custom values straight away.
        mCusLevelPrefrence =   getActivity().getSharedPreferences(CUS_LEVEL_PREFRENCE, Context.MODE_PRIVATE);
                
        mCusInhaleDuration = mCusLevelPrefrence.getInt(KEY_CUS_LEVEL_INHALE_DURATION, DEFAULT_CUS_INHALE_DURATION);
        mCusHoldDuration = mCusLevelPrefrence.getInt(KEY_CUS_LEVEL_HOLD_DURATION, DEFAULT_CUS_HOLD_DURATION);
        mCusExhaleDuration = mCusLevelPrefrence.getInt(KEY_CUS_LEVEL_EXHALE_DURATION, DEFAULT_CUS_EXHALE_DURATION);
        mCusCycle = mCusLevelPrefrence.getInt(KEY_CUS_LEVEL_CYCLE, DEFAULT_CUS_CYCLE);
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout parameters are not applied here.
        View view = inflater.inflate(R.layout.level_chooser, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        // The number passed picks the branch in initLinearLayout and indexes level - 1 into the
        // arrays, so 6 must stay the custom row and 7 the high row.
        initLinearLayout(view, R.id.level1_item, 1);
        initLinearLayout(view, R.id.level2_item, 2);
        initLinearLayout(view, R.id.level3_item, 3);
        initLinearLayout(view, R.id.level4_item, 4);
        initLinearLayout(view, R.id.level5_item, 5);
        initLinearLayout(view, R.id.levelcus_item, 6);
        initLinearLayout(view, R.id.levelHigh_item, 7);
    }

   
    private void initLinearLayout(View view, int linearLayoutId, int level) {
       // In the custom row, the row itself and its edit and practice buttons all report clicks to
       // onClick; the value views are kept in fields for later updates.
       if(level == 6){
           LevelCusLinearLayout linearLayout = (LevelCusLinearLayout)view.findViewById(linearLayoutId);
           linearLayout.setOnClickListener(this);
           
           TextView tvEdit = (TextView) linearLayout.findViewById(R.id.cus_btn_eidt);
           TextView tvBtnPractice = (TextView) linearLayout.findViewById(R.id.cus_btn_practice);
           tvEdit.setOnClickListener(this);
           tvBtnPractice.setOnClickListener(this);
           
           mTvActionInhaleDuration = (TextView) linearLayout.findViewById(R.id.cus_inhale_duration);
           mTvActionHoldDuration = (TextView) linearLayout.findViewById(R.id.cus_hold_duration);
           mTvActionExhaleDuration = (TextView) linearLayout.findViewById(R.id.cus_exhale_duration);
           mTvTotalDuration = (TextView) linearLayout.findViewById(R.id.cus_cycle);
                      
           mTvActionInhaleDuration.setText(Integer.toString(mCusInhaleDuration));
           mTvActionHoldDuration.setText(Integer.toString(mCusHoldDuration));
           mTvActionExhaleDuration.setText(Integer.toString(mCusExhaleDuration));
           mTvTotalDuration.setText(Integer.toString(mCusCycle));
           
       }else if(level == 7){
           LevelHighLinearLayout linearLayout = (LevelHighLinearLayout) view.findViewById(linearLayoutId);
           // The level 7 row gets only a name, a background and a click listener; no durations are
           // written into it.
           linearLayout.setLevelName(Constants.PRACTICE_LEVEL_NAME[level - 1]);
          
           LinearLayout leftBgLayout = (LinearLayout)linearLayout.findViewById(R.id.practice_level);
           leftBgLayout.setBackgroundResource(PRACTICE_LEVEL_LEFT_BG[level - 1]);
          
           linearLayout.setOnClickListener(this);
                   
       }else{
           LevelLinearLayout linearLayout = (LevelLinearLayout) view.findViewById(linearLayoutId);
           linearLayout.setLevelName(Constants.PRACTICE_LEVEL_NAME[level - 1]);
          
           LinearLayout leftBgLayout = (LinearLayout)linearLayout.findViewById(R.id.practice_level);
           leftBgLayout.setBackgroundResource(PRACTICE_LEVEL_LEFT_BG[level - 1]);
           
           TextView tvActionInhaleDuration = (TextView) linearLayout.findViewById(R.id.action_inhale_duration);
           TextView tvActionHoldDuration = (TextView) linearLayout.findViewById(R.id.action_hold_duration);
           TextView tvActionExhaleDuration = (TextView) linearLayout.findViewById(R.id.action_exhale_duration);
           TextView tvTotalDuration = (TextView) linearLayout.findViewById(R.id.total_duration);
                              
           // Each PRACTICE_ACTION_DURATION row holds inhale, hold and exhale in columns 0, 1 and
           // 2; for example, level 3 reads row 2.
           tvActionInhaleDuration.setText(Integer.toString(Constants.PRACTICE_ACTION_DURATION[level - 1][0]));
           tvActionHoldDuration.setText(Integer.toString(Constants.PRACTICE_ACTION_DURATION[level - 1][1]));
           tvActionExhaleDuration.setText(Integer.toString(Constants.PRACTICE_ACTION_DURATION[level - 1][2]));
           tvTotalDuration.setText(Integer.toString(Constants.PRACTICE_ACTION_TOTAL_DURATION[level - 1]));
           
           linearLayout.setOnClickListener(this);
       }
    }

    private void enterEditCustomLevelPage() {
        // Sends the current custom values so the editor starts from what the row shows.
        Intent intent = new Intent(this.getActivity(), EditCustomLevelActivity.class);
        intent.putExtra(CUSLEVEL_INHALE_DURATION, mCusInhaleDuration);
        intent.putExtra(CUSLEVEL_HOLD_DURATION, mCusHoldDuration);
        intent.putExtra(CUSLEVEL_EXHALE_DURATION, mCusExhaleDuration);
        intent.putExtra(CUSLEVEL_CYCLE, mCusCycle);
    
        // The edited values come back to onActivityResult under REQUESTCODE_EDIT_CUSLEVEL.
        startActivityForResult(intent, REQUESTCODE_EDIT_CUSLEVEL);
    }

    @Override
    public void onClick(View v) {
        // level stays -1 for any view id not matched below; mParam then stays null and nothing
        // starts.
        int level = -1;
        // Cleared on every click so an earlier selection is never reused.
        mParam = null;
        switch (v.getId()) {
            case R.id.left:
            case R.id.right:
                getActivity().finish();
                return;
            case R.id.level1_item:
                level = 1;
                break;
            case R.id.level2_item:
                level = 2;
                break;
            case R.id.level3_item:
                level = 3;
                break;
            case R.id.level4_item:
                level = 4;
                break;
            case R.id.level5_item:
                level = 5;
                break;
            case R.id.cus_btn_practice:
            // The practice button and the row itself both start the custom level with its stored
            // values.
            case R.id.levelcus_item:
                level = 6;  
                mParam = new LevelParameter(Constants.PRACTICE_LEVEL_NAME[5], mCusInhaleDuration, mCusHoldDuration, 
                    mCusExhaleDuration, mCusCycle);
                break;
            case R.id.levelHigh_item:
                level = 7;
                mParam = new LevelParameter(Constants.PRACTICE_LEVEL_NAME[6], HIGH_LEVEL_INHALE_TIMES, 
                        HIGH_LEVEL_HOLD_TIMES, HIGH_LEVEL_EXHALE_TIMES, HIGH_LEVEL_CYCLE);
                break;
            // The edit button only opens the editor and returns without starting practice.
            case R.id.cus_btn_eidt:
               enterEditCustomLevelPage();
               return;
        }
       
        // Builds levels 1 to 5 from Constants with the cycle count fixed at 20;
        // PRACTICE_ACTION_TOTAL_DURATION is only displayed. For example, level 2 uses
        // PRACTICE_LEVEL_NAME[1], PRACTICE_ACTION_DURATION[1][0..2] and 20.
        if(level != -1 && level !=6 && level != 7){
            mParam = new LevelParameter(Constants.PRACTICE_LEVEL_NAME[level - 1], 
                Constants.PRACTICE_ACTION_DURATION[level - 1][0], Constants.PRACTICE_ACTION_DURATION[level - 1][1], 
                Constants.PRACTICE_ACTION_DURATION[level - 1][2], 20);
        }
        
        // mParam is null only when no level id matched.
        if(mParam != null){
           enterPreparePage();
        }

       
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        
        // 101: pairing page; 200: pairing timed out; 201: bluetooth unavailable
        if(Activity.RESULT_OK  == resultCode && (requestCode == 101)){
            // Pairing succeeded, and mParam still holds the level chosen before pairing began.
            enterPractice();
        }else if(PairActivity.RESULT_TIMEOUT == resultCode){
            // Matched on the result code alone and shown as an alert dialog of type 4 with the
            // given string.
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);
            bundle.putInt("stringId", R.string.timeout_wait_long);
            Utility.startAlertDialogActivity(getActivity(), bundle);
        }else if(PairActivity.RESULT_NO_BLUETOOTH == resultCode){
            Bundle bundle = new Bundle();
            bundle.putInt("type", 4);
            bundle.putInt("stringId", R.string.timeout_bluetooth);
            Utility.startAlertDialogActivity(getActivity(), bundle);
        }else if(requestCode == REQUESTCODE_EDIT_CUSLEVEL){
            // With no returned data, the current values and the preferences stay unchanged.
            if(data == null){
                return;
            }
            
            // A missing extra falls back to 1, not to the DEFAULT_CUS constants.
            mCusInhaleDuration = data.getIntExtra(CUSLEVEL_INHALE_DURATION, 1);
            mCusHoldDuration = data.getIntExtra(CUSLEVEL_HOLD_DURATION, 1);;
            mCusExhaleDuration = data.getIntExtra(CUSLEVEL_EXHALE_DURATION, 1);;
            mCusCycle = data.getIntExtra(CUSLEVEL_CYCLE, 1);
            
            // Persisted so the next onCreate reloads these values; apply writes in the background
            // while the fields already hold the new values.
            SharedPreferences.Editor editor = mCusLevelPrefrence.edit();
            editor.putInt(KEY_CUS_LEVEL_INHALE_DURATION, mCusInhaleDuration);
            editor.putInt(KEY_CUS_LEVEL_HOLD_DURATION, mCusHoldDuration);
            editor.putInt(KEY_CUS_LEVEL_EXHALE_DURATION, mCusExhaleDuration);
            editor.putInt(KEY_CUS_LEVEL_CYCLE, mCusCycle);
            editor.apply();
                    
            // Refreshes the custom row so it matches what a later click will send.
            mTvActionInhaleDuration.setText(Integer.toString(mCusInhaleDuration));
            mTvActionHoldDuration.setText(Integer.toString(mCusHoldDuration));
            mTvActionExhaleDuration.setText(Integer.toString(mCusExhaleDuration));
            mTvTotalDuration.setText(Integer.toString(mCusCycle));
            
        }
    }

    private void enterPreparePage() {
        // The cast requires the host to be a LevelChooserActivity; getActivity() is null once the
        // fragment is detached.
        LevelChooserActivity activity = (LevelChooserActivity)getActivity();
        
               
        // When the activity is null this falls through to enterPractice, which checks again and
        // does nothing.
        if(activity != null && !activity.isBTConnected()){
            Intent intent = new Intent(activity, PairActivity.class);
            // Request code 101 is the one onActivityResult checks for a successful pairing before
            // it starts practice.
            intent.putExtra("auto_finish", true);
            startActivityForResult(intent, 101);
        }else{
            enterPractice();
        }
    }

    private void enterPractice() {
        LevelChooserActivity activity = (LevelChooserActivity)getActivity();
        if (activity != null && mParam != null) {
            Bundle bundle = new Bundle();
            // The practice screen receives the chosen level as a Parcelable under
            // "level_parameter", with the measure type set to "practice".
            bundle.putParcelable("level_parameter", mParam);
            bundle.putString("key_practice_measure_type", "practice");
            Intent intent = new Intent(activity, BreathingPracticeActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);      
        }
    }

}
