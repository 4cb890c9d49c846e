/*
 * Lets the user pick an exercise mode from an eight-page swipe pager and start either a solo or a
 * team workout. onCreate shows a reminder dialog, builds the pager, binds to BLEService and reads
 * the stored profile, whose name, gender and age go out as intent extras. Each page selection sets
 * mCategory. That value enables or disables the team button, shows or hides the custom-name field,
 * and picks which screen the start button opens. When the bound service reports no Bluetooth
 * connection, a pairing screen is opened for a result first, and onActivityResult resumes the
 * chosen path on RESULT_OK.
 */
package com.melrolia.smartbracelet.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.provider.BraceletInfo;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;
import com.melrolia.smartbracelet.util.WorkoutExerciseUtils;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.List;

public class WorkoutActivity extends CustomActionBarActivity{
	ImageView mRunImage;
	ImageView mBikeImage;
	Button mTeamButton;
	TextView mBpmText;
	/**
	 * Mode type of the selected page, from WorkoutExerciseUtils.getModeTypeByIndex. It holds 0
	 * until the first onPageSelected call, and 0 sends the start button to the music-walk level
	 * screen and disables the team button.
	 */
	int mCategory;
	String customNameValue="";
	private int mGender;
    private String mName;
	private int mAge;
	ExerciseModePagerAdapter mExerciseModePagerAdapter;
	List<View> viewList;
	ViewPager mViewPager;
	private View itemView;
	private LayoutInflater inflater;
	private ImageView imageView;
	LinearLayout ride_or_run;
	EditText customName;
	private BLEService mBluetoothLeService;
    /**
     * Request codes for the pairing and level screens; onActivityResult maps each one back to the
     * step that was waiting on it.
     */
    private static final int REQUEST_PAIR_MY_START = 50;
    private static final int REQUEST_PAIR_MY_TEAM = 51;
    private static final int REQUEST_PAIR_MUSIC_WALK = 52;
    private static final int REQUEST_MUSICWALK_LEVEL = 53;
    public static final String WORKOUT_TYPE = "workout_type";
    public static final String WALK_PACE = "walk_pace";
    public static final int TYPE_MY = 1;
    public static final int TYPE_TEAM = 2;
    public static final String EXTRA_TYPE = "extra_type";
    public static final String BPM_VALUE = "bpm_value";
    public static final String AGE_VALUE = "age_value";
    public static final String NAME = "name";
    public static final String GENDER = "gender";
    public static final String EXTRA_CATEGORY = "extra_category";
    private static final int MEG_START_MYTEAM = 1;
    Dialog dongleRemindDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workout_select_activity);
		mBpmText = (TextView)findViewById(R.id.bpm_text);
		mLeft.setImageResource(R.drawable.ic_menu_back);
		showDongleRemindView();
		ride_or_run = (LinearLayout)findViewById(R.id.ride_or_run);
		mViewPager = (ViewPager)findViewById(R.id.exercise_mode);
		viewList = new ArrayList<View>();
		inflater = LayoutInflater.from(this);
		customName = (EditText)findViewById(R.id.custom_mode);
		customName.setVisibility(View.INVISIBLE);
		mTeamButton = (Button)findViewById(R.id.workout_team_start);

		// All eight pages come from one layout; the adapter fills in each page's image and text by
		// position, so the WorkoutExerciseUtils lookups receive positions 0 to 7.
		for(int i=0;i<8;i++){
			itemView = inflater.inflate(R.layout.workout_select_exercise_mode, null);
			viewList.add(itemView);
		}
        mExerciseModePagerAdapter = new ExerciseModePagerAdapter(viewList);
        mViewPager.setAdapter(mExerciseModePagerAdapter);
        // Keeps three pages on each side of the current one attached, with a 10-pixel gap between
        // pages.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageMargin(10);
        // Touches on the surrounding layout scroll the pager
        ride_or_run.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mViewPager.dispatchTouchEvent(event);
			}});
		mViewPager.setOnPageChangeListener(new ExerciseModeListener());
		// Called before any page is selected, so with mCategory still 0 the team button starts
		// disabled.
		updateTeamButton();
		// Until onServiceConnected runs, mBluetoothLeService is null, and the start buttons treat
		// null as connected and go straight to the workout.
		bindService();
		getInfo();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK continues; a cancelled pairing or level screen leaves the user here. A
        // successful level screen closes this activity as well.
        if (requestCode == REQUEST_PAIR_MY_START) {
            if (resultCode == RESULT_OK) {
                enterMyStart();
            }
        }else if(requestCode == REQUEST_PAIR_MY_TEAM){
            if (resultCode == RESULT_OK) {
                enterMyTeam();
            }
        }else if(requestCode == REQUEST_PAIR_MUSIC_WALK){
            if (resultCode == RESULT_OK) {
                eneterMusicWalkLevel();
            }
        }else if(requestCode == REQUEST_MUSICWALK_LEVEL){
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.button_ConfirmRemind:
	    	dongleRemindDialog.dismiss();
			break;
		case R.id.workout_my_start:
		    // A null service counts as connected. A non-zero category goes to HRV recording and 0
		    // goes to the music-walk level screen; the request code passed to pairing records
		    // which one to resume.
		    if(mBluetoothLeService == null || mBluetoothLeService.isBTConnected()){
	            if(mCategory != 0) {
	                enterMyStart();
	            } else {
	                eneterMusicWalkLevel();
	            }
		    } else {
	            if(mCategory != 0) {
	                Utility.startPairedForResult(WorkoutActivity.this, REQUEST_PAIR_MY_START, true);
	            } else {
	                Utility.startPairedForResult(WorkoutActivity.this, REQUEST_PAIR_MUSIC_WALK, true);
	            }
		    }
			break;
		case R.id.workout_team_start:
		    if(mBluetoothLeService == null || mBluetoothLeService.isBTConnected()){
                enterMyTeam();
            } else {
                Utility.startPairedForResult(WorkoutActivity.this, REQUEST_PAIR_MY_TEAM, true);
            }
			break;
	    case R.id.heart_rate:
	        Intent restIntent = new Intent(WorkoutActivity.this, RestHeartRateActivity.class);
	        restIntent.putExtra("default_bpm", mBpmText.getText());
	        startActivity(restIntent);
	        break;
		default:
			break;
		}
	}
	
    public void eneterMusicWalkLevel() {
        Intent intent = new Intent(WorkoutActivity.this, WorkoutMuiscWalkLevel.class);

        // The text was set in onResume by String.valueOf on the stored int, so it parses back to
        // that number.
        intent.putExtra(BPM_VALUE, Integer.parseInt(mBpmText.getText().toString()));
        intent.putExtra(AGE_VALUE, mAge);
        intent.putExtra(NAME, mName);
        intent.putExtra(GENDER, mGender);
        startActivityForResult(intent, REQUEST_MUSICWALK_LEVEL);
    }
    
	public void enterMyStart(){
		Intent hrvMeasIntent = new Intent(WorkoutActivity.this, WorkoutHRVRecordingActivity.class);
		hrvMeasIntent.putExtra(BPM_VALUE, Integer.parseInt(mBpmText.getText().toString()));
		hrvMeasIntent.putExtra(AGE_VALUE, mAge);
		hrvMeasIntent.putExtra(NAME, mName);
		hrvMeasIntent.putExtra(GENDER, mGender);
		if(customName != null){
			// The custom name is read at start time, so text typed while another mode was selected
			// is also picked up here.
			customNameValue = customName.getText().toString();
		}
		// Mode 7 is the custom mode with a user-given name
		if(mCategory == 7 
				&& customNameValue != null 
				&& !customNameValue.trim().isEmpty()){
			hrvMeasIntent.putExtra(WORKOUT_TYPE, customNameValue);
		}else if(mCategory != 0){
			hrvMeasIntent.putExtra(WORKOUT_TYPE, WorkoutExerciseUtils.getModeNameByModeType(mCategory));
		}
		startActivity(hrvMeasIntent);
		// finish() removes this screen from the back stack, so Back from the recording screen does
		// not return here.
		finish();
	}
	
	public void enterMyTeam(){
		Bundle friendParam = new Bundle();
		Intent friendMeasIntent = new Intent(WorkoutActivity.this, FriendViewActivity.class);
		friendMeasIntent.putExtras(friendParam);
		startActivity(friendMeasIntent);
		finish();
	}
	
    private void bindService() {
        Intent gattServiceIntent = new Intent(this, BLEService.class);
        // BIND_AUTO_CREATE creates the service for the binding; the separate startService call
        // with the COMMAND_START action keeps it started after this activity unbinds.
        bindService(gattServiceIntent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        Intent intentStart = new Intent("com.melrolia.smartbracelet.COMMAND_START");
        intentStart.setClass(this, BLEService.class);
        startService(intentStart);
    }	

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder service) {
            // The cast to LocalBinder assumes an in-process binding to BLEService.
            mBluetoothLeService = ((BLEService.LocalBinder) service)
                    .getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so a value saved to the default_bpm preference while another
		// screen was on top shows on return; 80 is used when nothing is stored.
		mBpmText.setText(String.valueOf(Utility.getSharedPreferenceValue(getApplication(), "default_bpm", 80)));
	}
	
   @Override
    protected void onDestroy() {
        // A dialog still showing at destroy would leak its window. unbindService pairs with the
        // bind made in onCreate.
        if (dongleRemindDialog != null && dongleRemindDialog.isShowing()) {
            dongleRemindDialog.dismiss();
        }
        unbindService(mServiceConnection);
        super.onDestroy();
    }
	
	private class ExerciseModeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			if(mViewPager != null){
				// Redraws the pager on each scroll frame.
				mViewPager.invalidate();
			}
		}

		@Override
		public void onPageSelected(int index) {

			if(viewList == null || viewList.isEmpty()){
				return;
			}
			// Exactly one page ends up selected: the page at index is marked and the rest are
			// cleared. Only the selected page updates mCategory, the custom-name field and the
			// team button.
			for(int i=0;i<viewList.size();i++ ){
				View v = viewList.get(i);
				ImageView imageView = (ImageView)v.findViewById(R.id.mode_image);
				if(i == index){
					mCategory = WorkoutExerciseUtils.getModeTypeByIndex(index);
					v.setSelected(true);
					if(mCategory == 7){
						customName.setVisibility(View.VISIBLE);
					}else{
						customName.setVisibility(View.INVISIBLE);
					}
					updateTeamButton();
				}else{
					v.setSelected(false);
				}
			}
			
		}
		
	}
	
	/**
	 * Serves the prebuilt views from the list instead of creating new ones, so each page keeps its
	 * view and selection state across scrolling.
	 */
	public class ExerciseModePagerAdapter extends PagerAdapter{
		
		private List<View> mList;

		public ExerciseModePagerAdapter(List<View> list){
			mList = list;
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is detached but stays in the list for reuse when the page comes back into
			// range.
			container.removeView(mList.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys, because instantiateItem returns the view itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mList.get(position);
			imageView = (ImageView)view.findViewById(R.id.mode_image);
			TextView modeTextView = (TextView)view.findViewById(R.id.mode_text);
			imageView.setImageDrawable(getResources().getDrawable(WorkoutExerciseUtils.getShowImageByIndex(position)));
			modeTextView.setText(WorkoutExerciseUtils.getShowNameStringByIndex(position));
			// Page 0 is marked selected when it is built, because setting the adapter does not
			// fire onPageSelected for the first page; mCategory still stays 0.
			if(position == 0){
				if(imageView != null){
					view.setSelected(true);
				}
			}
			// Removing first prevents addView from throwing when the view still has this container
			// as its parent.
			container.removeView(mList.get(position));
			container.addView(mList.get(position));
			return mList.get(position);
		}
	}
	
	private void getInfo() {
        String whereStr = null;
        String[] whereArg = null;
        Cursor cursor = null;

        String WME_PROJECTION[] = new String[] {
                "name",
                "gender",
                "birthday",
        };
    
        // Queries the whole profile table with no filter.
        cursor = getApplicationContext().getContentResolver().query(
                BraceletInfo.Profile.CONTENT_URI,
                WME_PROJECTION, whereStr, whereArg, null);
        
        if (cursor != null && cursor.getCount() > 0) {
            String birthdated;
            // Each row overwrites the fields, so the last row's values win. getAge results below 0
            // are clamped; for example, -1 becomes 0. With no rows, name stays null and gender and
            // age stay 0.
            for (int i = 0; i <cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                    mName = cursor.getString(0);
                    mGender = cursor.getInt(1);
                    birthdated = cursor.getString(2);
                    mAge = Math.max(Utility.getAge(birthdated), 0);
            }
            // The cursor is closed on both branches, whether or not it had rows.
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
	}
	
	private void updateTeamButton() {
	    if (mCategory == 0) {
	        mTeamButton.setEnabled(false);
	    } else {
	        mTeamButton.setEnabled(true);
	    }
	}
    private void showDongleRemindView() {
        // The dialog cannot be cancelled, so Back does not close it; only the confirm button
        // (handled in onClick) or onDestroy dismisses it.
        dongleRemindDialog = new Dialog(this, android.R.style.Theme_Dialog);
        // 去除标题
        dongleRemindDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dongleRemindDialog.setCancelable(false);
        // 设置它的ContentView
        dongleRemindDialog.setContentView(R.layout.workout_dongle_remind);
        dongleRemindDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);// 对，就是这一行去掉了默认背景
        Button okButton = (Button) dongleRemindDialog
                .findViewById(R.id.button_ConfirmRemind);
        okButton.setOnClickListener(this);
        TextView tv = (TextView) dongleRemindDialog
                .findViewById(R.id.textView_RemindText);
        // The reminder text is a string resource parsed as HTML, so its markup is shown as
        // styling.
        tv.setText(Html.fromHtml(this.getString(R.string.workout_dongle_remind)));
        setDialogWindowAttr(dongleRemindDialog);
        dongleRemindDialog.show();
    }

    /**
     * Resizes only the reminder dialog to a share of the screen; other dialogs get their own
     * attributes written back unchanged. For example, a 1080×1920 screen gives 1080/1.2 = 900 wide
     * and 1920/1.3 = 1476.9, truncated to 1476 high.
     */
    public void setDialogWindowAttr(Dialog dlg) {
        Window window = null;
        WindowManager.LayoutParams lp = null;
        Display display = getWindowManager().getDefaultDisplay();
        // 屏幕分辨率
        Point screenSize = new Point();
        display.getSize(screenSize);
        window = dlg.getWindow();
        lp = window.getAttributes();

        if (dlg.equals(dongleRemindDialog)) {
            lp.gravity = Gravity.CENTER;
            lp.width = (int) ((double) screenSize.x / 1.2);
            lp.height = (int) ((double) screenSize.y / 1.3);
        } 
        dlg.getWindow().setAttributes(lp);
    }
}
