/*
 * Lets the user choose a walking pace in one of three bands (slow, moderate, fast) and then starts
 * WorkoutHRVRecordingActivity with that pace and the bpm, age, name and gender extras this screen
 * was launched with. Each band has its own NumberPicker, filled from a string-array resource. The
 * pickers sit in a layout that starts below the screen and slides up or down through a
 * ValueAnimator. mWalkPaceType picks which picker is shown and which one is read. mWalkPace holds
 * the number that is displayed and passed on. BLEService is bound and started in onCreate and
 * unbound in onDestroy, and the start button asks it whether the bracelet is connected.
 */
package com.melrolia.smartbracelet.activity;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;
import com.jallania.WMe2.R;

public class WorkoutMuiscWalkLevel extends CustomActionBarActivity {

    /**
     * Codes kept in mWalkPaceType. The switches in getPickerSelctedNumber and updateWalkPacePicker
     * match only these three, so any other value makes both of them do nothing.
     */
    private static final int WALKPACE_TYPE_SLOW     = 1;
    private static final int WALKPACE_TYPE_MODERATE = 2;
    private static final int WALKPACE_TYPE_FAST     = 3;

    /**
     * Pace numbers parsed from each band's label at its default picker index. initWalkPacePicker
     * sets them, and a band button copies one into mWalkPace. Being static, they are shared by all
     * instances and refilled on each onCreate.
     */
    private static int sSlowDefaultValue     = 0;
    private static int sModerateDefaultValue = 0;
    private static int sFastDefaultValue     = 0;

    Button        mSlowBtn;
    Button        mModerateBtn;
    Button        mFastBtn;
    TextView      mWalkPaceText;
    LinearLayout  mPickerLayout;
    NumberPicker  mSlowPicker;
    NumberPicker  mModeratePicker;
    NumberPicker  mFastPicker;
    String[]      mSlowWalkPaceLabel;
    String[]      mModerateWalkPaceLabel;
    String[]      mFastWalkPaceLabel;
    int           mWalkPaceType;
    int           mWalkPace;
    float         mScale;
    int           mScreenHeight;
    /**
     * Picker layout height in pixels from the dimension resource; it is the distance the layout
     * slides.
     */
    float         mPickerLayoutDefHeight;
    /**
     * The slide that is running, kept so that a new slide can cancel it before starting.
     */
    private ValueAnimator mSlideAnim;

    private static final int REQUEST_PAIR_MUSIC_WALK = 1;
    /**
     * Picker indexes, not pace values; index 0 is the first label of each array.
     */
    private static final int FAST_PICKER_DEFAULT_VALUE = 0;
    private static final int SLOW_PICKER_DEFAULT_VALUE = 0;
    private static final int MODERATE_PICKER_DEFAULT_VALUE = 0;

    /**
     * Copied from the launching intent's extras in onCreate and forwarded unchanged by
     * enterMyStart.
     */
    int mGender;
    String mName;
    int mBMP;
    int mActualAge;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. The start button
     * treats null as "do not ask for pairing".
     */
    BLEService mBluetoothLeService;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder service) {
            // The cast expects the binder returned for this intent to be a BLEService.LocalBinder.
            mBluetoothLeService = ((BLEService.LocalBinder) service).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE and also sends a COMMAND_START start request. The service is
     * then started as well as bound, so the unbind in onDestroy alone does not stop it.
     */
    private void bindService() {
        Intent gattServiceIntent = new Intent(this, BLEService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        Intent intentStart = new Intent("com.melrolia.smartbracelet.COMMAND_START");
        intentStart.setClass(this, BLEService.class);
        startService(intentStart);  
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workout_musicwalk_level_activity);
        mLeft.setImageResource(R.drawable.ic_menu_back);

        /* Get screen info */
        mScale = getResources().getDisplayMetrics().density;
        // Full display height in pixels. Using it as translationY puts the picker layout just off
        // the bottom edge.
        Display display = getWindowManager().getDefaultDisplay();
        mScreenHeight = display.getHeight();
        mPickerLayoutDefHeight = getResources().getDimension(R.dimen.workout_musicwalk_picker_layout_height);

        /* Get all buttons */
        mSlowBtn     = (Button) findViewById(R.id.slow);
        mModerateBtn = (Button) findViewById(R.id.moderate);
        mFastBtn     = (Button) findViewById(R.id.fast);
        // Just below, the text is set while mWalkPace still holds its field default of 0, so it
        // reads "0" until updateWalkPace overwrites it further down.
        mWalkPaceText = (TextView) findViewById(R.id.walk_pace_text);
        
        /* Default walk pace type */
        mModerateBtn.setSelected(true);

        /* Default walk pace value */
        mWalkPaceText.setText(String.valueOf(mWalkPace));

        /* Picker Layout */
        mPickerLayout = (LinearLayout) findViewById(R.id.walkpace_picker_layout);
        mPickerLayout.setTranslationY(mScreenHeight);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPickerLayout.getLayoutParams();
        // The layout height is forced to the dimension value, truncated to int, plus one pixel.
        params.height = (int)mPickerLayoutDefHeight + 1;
        mPickerLayout.setLayoutParams(params);

        /* Picker */
        mSlowPicker = (NumberPicker) findViewById(R.id.walkpace_picker_slow);
        mSlowPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);       
        mModeratePicker = (NumberPicker) findViewById(R.id.walkpace_picker_moderate);
        mModeratePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);       
        mFastPicker = (NumberPicker) findViewById(R.id.walkpace_picker_fast);
        // Order matters here: the pickers must be found before initWalkPacePicker fills them.
        // initWalkPacePicker must run before updateWalkPace, because it sets the mWalkPaceType and
        // mWalkPace that updateWalkPace reads.
        mFastPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        /* Prepare the picker */
        initWalkPacePicker();
        /* Update walk pace according to default type and value */  
        updateWalkPace();

        mPickerLayout.setTranslationY(mScreenHeight);

        // A missing int extra reads as 0 and a missing name reads as null. Both are forwarded as
        // they are.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mBMP = bundle.getInt("bpm_value");
                mActualAge= bundle.getInt("age_value");
                mName = bundle.getString("name");
                mGender = bundle.getInt("gender");
            }
        }

        bindService();

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch(view.getId()) {
            // Done: read the chosen label into mWalkPace, show it, then slide down. The slide
            // starts from the current translationY, so a slide-up still in progress is continued
            // smoothly rather than jumping.
            case R.id.done:
                /* Get picker selected value; */
                getPickerSelctedNumber();
                /* Show the value and slide the picker layout down */
                updateWalkPaceText();
                animToPosition(mPickerLayout.getTranslationY(), mScreenHeight, 500);
                break;
            // Each band button selects only itself, resets its picker to index 0 and sets
            // mWalkPace to that band's default. mWalkPace changes again only when done reads the
            // picker.
            case R.id.slow:
                /* Update  Button status */
                mSlowBtn.setSelected(true);
                mModerateBtn.setSelected(false);
                mFastBtn.setSelected(false);
                /* Update default picker number */
                mSlowPicker.setValue(SLOW_PICKER_DEFAULT_VALUE);
                /* Update walk pace type */
                mWalkPaceType = WALKPACE_TYPE_SLOW;
                /* Update walk pace value */
                mWalkPace = sSlowDefaultValue;
                updateWalkPace();
                break;
            case R.id.moderate:
                /* Update  Button status */
                mSlowBtn.setSelected(false);
                mModerateBtn.setSelected(true);
                mFastBtn.setSelected(false);
                /* Update default picker number */
                mModeratePicker.setValue(MODERATE_PICKER_DEFAULT_VALUE);
                /* Update walk pace type */
                mWalkPaceType = WALKPACE_TYPE_MODERATE;
                /* Update walk pace value */
                mWalkPace = sModerateDefaultValue;
                updateWalkPace();
                break;
            case R.id.fast:
                /* Update  Button status */
                mSlowBtn.setSelected(false);
                mModerateBtn.setSelected(false);
                mFastBtn.setSelected(true);
                /* Update default picker number */
                mFastPicker.setValue(FAST_PICKER_DEFAULT_VALUE);
                /* Update walk pace type */
                mWalkPaceType = WALKPACE_TYPE_FAST;
                /* Update walk pace value */
                mWalkPace = sFastDefaultValue;
                updateWalkPace();
                break;
            // The slide always starts from mScreenHeight, whatever the current position. For
            // example, with a 1920 px screen and a 600 px layout, translationY goes from 1920 to
            // 1320 over 500 ms, so the layout's bottom meets the screen's bottom.
            case R.id.workpace:
                /* Show picker layout */
                mPickerLayout.setVisibility(View.VISIBLE);
                /* Slide the picker layout up */
                animToPosition(mScreenHeight, mScreenHeight - mPickerLayoutDefHeight, 500);
                break;
            case R.id.start:
                // Pairing is requested only when the service is bound and reports no connection.
                // If the service is not bound yet, the workout starts directly.
                if(mBluetoothLeService != null && (!mBluetoothLeService.isBTConnected()))
                {
                    Utility.startPairedForResult(this, REQUEST_PAIR_MUSIC_WALK, true);
                }else {
                    enterMyStart();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the index from the picker of the current band and parses the label at that index with
     * Integer.valueOf. Labels must be decimal integers or NumberFormatException is thrown. For
     * example, with labels {"80","90","100"} and index 2, mWalkPace becomes 100.
     */
    private void getPickerSelctedNumber() {
        int index = 0;
        switch (mWalkPaceType) {
            case WALKPACE_TYPE_SLOW:
                index = mSlowPicker.getValue();
                mWalkPace = Integer.valueOf(mSlowWalkPaceLabel[index]);
                break;
            case WALKPACE_TYPE_MODERATE:
                index = mModeratePicker.getValue();
                mWalkPace = Integer.valueOf(mModerateWalkPaceLabel[index]);
                break;
            case WALKPACE_TYPE_FAST:
                index = mFastPicker.getValue();
                mWalkPace = Integer.valueOf(mFastWalkPaceLabel[index]);
                break;
            default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the pairing request moves on. Any other result leaves the
        // user on this screen.
        if(REQUEST_PAIR_MUSIC_WALK==requestCode && resultCode == RESULT_OK)
        {
            enterMyStart();
        }
    }

    /**
     * Refreshes the number first, then shows the picker that matches mWalkPaceType.
     */
    public void updateWalkPace() {
        updateWalkPaceText();
        updateWalkPacePicker();
    }

    public void updateWalkPaceText() {
        mWalkPaceText.setText(String.valueOf(mWalkPace));
    }

    /**
     * For each band, the labels become the displayed values and the range is 0..length-1, so each
     * index maps to exactly one label. The band default is parsed from label 0, and an empty array
     * would throw there. The method ends with moderate as the starting band.
     */
    private void initWalkPacePicker() {
        Resources resource = getResources();

        /* Slow */
        mSlowWalkPaceLabel = resource
                .getStringArray(R.array.workout_musicwalk_slow_picker_label);
        mSlowPicker.setDisplayedValues(mSlowWalkPaceLabel);
        mSlowPicker.setMinValue(0);
        mSlowPicker.setMaxValue(mSlowWalkPaceLabel.length - 1);
        mSlowPicker.setValue(SLOW_PICKER_DEFAULT_VALUE);
        sSlowDefaultValue = Integer.valueOf(mSlowWalkPaceLabel[SLOW_PICKER_DEFAULT_VALUE]);

        /* Moderate */
        mModerateWalkPaceLabel = resource
                .getStringArray(R.array.workout_musicwalk_moderate_picker_label);
        mModeratePicker.setDisplayedValues(mModerateWalkPaceLabel);
        mModeratePicker.setMinValue(0);
        mModeratePicker.setMaxValue(mModerateWalkPaceLabel.length - 1);
        mModeratePicker.setValue(MODERATE_PICKER_DEFAULT_VALUE);
        sModerateDefaultValue = Integer.valueOf(mModerateWalkPaceLabel[MODERATE_PICKER_DEFAULT_VALUE]);

        /* Fast */
        mFastWalkPaceLabel = resource
                .getStringArray(R.array.workout_musicwalk_fast_picker_label);
        mFastPicker.setDisplayedValues(mFastWalkPaceLabel);
        mFastPicker.setMinValue(0);
        mFastPicker.setMaxValue(mFastWalkPaceLabel.length - 1);
        mFastPicker.setValue(FAST_PICKER_DEFAULT_VALUE);
        sFastDefaultValue = Integer.valueOf(mFastWalkPaceLabel[FAST_PICKER_DEFAULT_VALUE]);

        mWalkPaceType = WALKPACE_TYPE_MODERATE;
        mWalkPace = sModerateDefaultValue;
    }

    /**
     * Exactly one picker stays VISIBLE; the other two are GONE and take no layout space.
     */
    public void updateWalkPacePicker() {
        switch (mWalkPaceType) {
            case WALKPACE_TYPE_SLOW:
                mSlowPicker.setVisibility(View.VISIBLE);
                mModeratePicker.setVisibility(View.GONE);
                mFastPicker.setVisibility(View.GONE);
                break;
            case WALKPACE_TYPE_MODERATE:
                mSlowPicker.setVisibility(View.GONE);
                mModeratePicker.setVisibility(View.VISIBLE);
                mFastPicker.setVisibility(View.GONE);
                break;
            case WALKPACE_TYPE_FAST:
                mSlowPicker.setVisibility(View.GONE);
                mModeratePicker.setVisibility(View.GONE);
                mFastPicker.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * workout_type is the mode name for type 0 from WorkoutExerciseUtils. RESULT_OK is set for
     * whoever started this screen, and finish removes it so Back does not return here.
     */
    public void enterMyStart() {
        Intent intent = new Intent(WorkoutMuiscWalkLevel.this,
                WorkoutHRVRecordingActivity.class);
        intent.putExtra("bpm_value", mBMP);
        intent.putExtra("age_value", mActualAge);
        intent.putExtra("name", mName);
        intent.putExtra("gender", mGender);
        intent.putExtra("workout_type",WorkoutExerciseUtils.getModeNameByModeType(0));
        intent.putExtra("walk_pace", mWalkPace);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call made in onCreate.
        unbindService(mServiceConnection);

    }

    /**
     * Cancels any slide already running so two animators never write translationY at once. It then
     * animates linearly from curValue to toValue, writing each frame to the picker layout.
     */
    private void animToPosition(float curValue, float toValue, long duration) {
        if (mSlideAnim != null) {
            mSlideAnim.cancel();
            mSlideAnim = null;
        }

        mSlideAnim = ValueAnimator.ofFloat(curValue, toValue);
        mSlideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ValueAnimator.ofFloat produces Float values, so the cast holds.
                float value = (Float) animation.getAnimatedValue();
                mPickerLayout.setTranslationY(value);
            }
        });
        mSlideAnim.setDuration(duration);
        mSlideAnim.setInterpolator(new LinearInterpolator());
        mSlideAnim.start();
    }
}
