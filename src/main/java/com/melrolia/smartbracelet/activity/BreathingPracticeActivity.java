/*
 * Shows a three-page swipeable breathing guide (inhale, exhale, rhythm) and then hands off to a
 * practice screen. onCreate builds one ImageView per picture for the ViewPager adapter, links
 * three indicator dots to the pages, and binds to and starts BLEService. onPageSelected swaps the
 * heading and text, moves the dot, and shows the start button only on the last page. Tapping start
 * sends the user to pairing first when the bound service reports no connection. enterCoaching then
 * forwards the launch extras to PracticeMeasurePrepareActivity.
 */
package com.melrolia.smartbracelet.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.smartbracelet.breathingpractice.BreathingPracticeViewPagerAdapter;
import com.melrolia.smartbracelet.service.BLEService;
import com.melrolia.smartbracelet.util.Utility;
import com.jallania.WMe2.R;

import java.util.ArrayList;
import java.util.List;

public class BreathingPracticeActivity extends CustomActionBarActivity implements ViewPager.OnPageChangeListener,View.OnClickListener{
	private BreathingPracticeViewPagerAdapter vpAdapter;  
	private List<View> views;  
	private ViewPager vp;

	private Button startButton;	

	//引导图片资源  
	private static final int[] pics = { R.drawable.inhale, R.drawable.exhale, R.drawable.rhythm};  									 

	private TextView breathingTitle,breathing_Doc;

	private Bundle breathBundle;
	private TextView mTitle;
	private static final int REQUEST_PAIR = 1;
	private BLEService mBluetoothLeService;
	/**
	 * mBluetoothLeService stays null until the bind completes and becomes null again after a
	 * disconnect. onClick treats null as needing no pairing.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Binding gives this screen a service reference for connection checks. The explicit start with
	 * the COMMAND_START action also puts the service in the started state, so the unbind in
	 * onDestroy alone does not end it.
	 */
	private void bindService() {
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		Intent intentStart = new Intent("com.melrolia.smartbracelet.COMMAND_START");
		intentStart.setClass(this, BLEService.class);
		startService(intentStart);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * Page order follows pics: 0 is inhale, 1 is exhale and 2 is rhythm. Only the rhythm page
	 * shows the start button.
	 */
	@Override  
	public void onPageSelected(int position) {  
		setCurDot(position);

		switch (position) {
		case 0:
			breathingTitle.setText(getString(R.string.inhale));
			breathing_Doc.setText(getString(R.string.breathing_introduction_inhale));
			startButton.setVisibility(View.INVISIBLE);
			break;
		case 1:
			breathingTitle.setText(getString(R.string.exhale));
			breathing_Doc.setText(getString(R.string.breathing_introduction_exhale));
			startButton.setVisibility(View.INVISIBLE);
			break;
		case 2:
			breathingTitle.setText(getString(R.string.breathing_title_rhythm));
			breathing_Doc.setText(getString(R.string.breathing_introduction_rhythm)); 
			startButton.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}			
	}  

	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.breath_layout);

		mTitle = (TextView) findViewById(R.id.middle);
		mLeft.setImageResource(R.drawable.ic_menu_back);
		mLeft.setOnClickListener(this);
		breathingTitle = (TextView) findViewById(R.id.breath_title);
		breathing_Doc = (TextView) findViewById(R.id.breath_doc);

		// The dimension's pixel size is divided by density to give a dp value, which
		// setTextSize(float) applies as sp. For example, 48 px at density 3.0 gives 16.
		final float scale = getResources().getDisplayMetrics().density;
		float demin = getResources().getDimensionPixelSize(R.dimen.healthcenter_title_size);
		mTitle.setText(getString(R.string.breathing_practice_title));
		mTitle.setTextSize(demin / scale);

		startButton = (Button) findViewById(R.id.breath_start_button);
		// These texts match page 0, because onPageSelected is not called for the initial page.
		breathingTitle.setText(getString(R.string.inhale));
		breathing_Doc.setText(getString(R.string.breathing_introduction_inhale));

		//初始化视图列表
		views = new ArrayList<View>();  
		//初始化引导图片列表
		ImageView mImageView;
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		for(int i =0; i<pics.length; i++) {
			mImageView = new ImageView(this);
			mImageView.setLayoutParams(mParams);
			mImageView.setImageResource(pics[i]);
			views.add(mImageView);
		}

		vp = (ViewPager) findViewById(R.id.viewpager);
		//初始化adapter  
		vpAdapter = new BreathingPracticeViewPagerAdapter(views);  
		vp.setAdapter(vpAdapter);  
		//绑定回调  
		vp.setOnPageChangeListener(this);
		//初始化引导点  
		initDots();	

		startButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		// The extras may be null, and in that case enterCoaching only finishes.
		breathBundle = intent.getExtras();
		Log.d("BreathingPracticeActivity", "breathBundle:" + breathBundle);
		
		bindService();
	}  

	/**
	 * Ignores positions outside 0 to pics.length-1, so a stray tag cannot move the pager out of
	 * range.
	 */
	private void setCurrentView(int position){
		if (position < 0 || position >= pics.length) {    
			return;  
		}  
		vp.setCurrentItem(position);  
	}   

	private ImageView[] dots; 

	//记录当前选中位置  
	private int currentIndex; 
	//初始化dot视图  
	private void initDots(){    
		LinearLayout ll = (LinearLayout) findViewById(R.id.page_dotnum);    
		dots = new ImageView[pics.length];    
		//循环取得小点图片  
		for (int i = 0; i < pics.length; i++) {    
			// Each dot's tag holds its page index so onClick can jump to that page. A disabled dot
			// marks the current page, and page_dotnum must hold one child per picture.
			dots[i] = (ImageView) ll.getChildAt(i);      
			dots[i].setEnabled(true);
			dots[i].setOnClickListener(this);    
			dots[i].setTag(i);//设置位置tag，方便取出与当前位置对应    
		}    
		currentIndex = 0;    
		dots[currentIndex].setEnabled(false);//选中状态    
	}  

	//设置当前的引导点  
	private void setCurDot(int positon){    
		// Skips out-of-range positions and the page that is already current. Otherwise it disables
		// the new dot and re-enables the old one.
		if (positon < 0 || positon > pics.length - 1 || currentIndex == positon) {      
			return;    
		}  
		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);    
		currentIndex = positon;  
	}  

	@Override    
	public void onClick(View v) {    
		switch (v.getId()){
		case R.id.left:
			if (mLeft != null) {
				finish();
			}
			break;
		case R.id.breath_start_button:
			// If the service is bound but disconnected, pairing runs first and onActivityResult
			// continues afterwards. If the service is not bound yet, the tap goes straight to
			// coaching.
			if (mBluetoothLeService != null && !mBluetoothLeService.isBTConnected()) {
				Utility.startPairedForResult(BreathingPracticeActivity.this, REQUEST_PAIR, true);
			} else {
				enterCoaching();
			}
			break;
		default:
			// Any other view, such as a dot tagged in initDots, moves the pager to the page in its
			// Integer tag.
			if (v.getTag() instanceof Integer) {
				setCurrentView((Integer) v.getTag());
			}
			break;
		}
	}

	/**
	 * Starts the practice screen only when launch extras exist, and adds
	 * need_show_pwv_measure_button=false to them first. This screen finishes either way.
	 */
	private void enterCoaching() {
		Intent intentpractice = new Intent(BreathingPracticeActivity.this, PracticeMeasurePrepareActivity.class);
		if (breathBundle != null) {
			breathBundle.putBoolean("need_show_pwv_measure_button", false);			
			intentpractice.putExtras(breathBundle);
			startActivity(intentpractice);
		}
		BreathingPracticeActivity.this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pairing continues. Any other result leaves the user on the guide.
		if (requestCode == REQUEST_PAIR
				&& resultCode == RESULT_OK) {
			enterCoaching();
		}
	}

	@Override
	protected void onDestroy() {  
		super.onDestroy();
		unbindService(mServiceConnection);
	}  
}
