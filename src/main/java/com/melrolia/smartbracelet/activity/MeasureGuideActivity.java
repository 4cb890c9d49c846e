/*
 * Three-page measurement guide that advances itself. onResume starts a 3000 ms handler tick, and
 * each tick moves to the next page. Each page selection updates the three indicators and the title
 * and prompt text. The tick after the last page opens PracticeMeasurePrepareActivity with the
 * level parameter from the starting Intent and closes this screen. onPause and onDestroy clear the
 * handler queue, so the timer runs only while the screen is in the foreground.
 */
package com.melrolia.smartbracelet.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melrolia.smartbracelet.entity.LevelParameter;
import com.melrolia.smartbracelet.fragment.MeasureGuideFragment;
import com.jallania.WMe2.R;
import com.yl.ekgrr.EkgRR;

public class MeasureGuideActivity extends FlingActivity implements ServiceConnectActivity.OnServiceConnectedChangeListener {

    /**TAG*/
    private static final String TAG = "WME@CoachingGuideActivity";
    
    //constant value
    /**update guide mode duration*/
    private static final int UPDATE_GUIDE_DURATION = 3000;
    private static final int MSG_UPDATE_GUIDE = 1;
    
    private static final int GUIDE_PAGE_COUNT = 3;
    
    private CoachingGuidePagerAdapter mGuidePagerAdapter = null;
    private ViewPager mViewPager = null;
    
    private View mIndicator1 = null;
    private View mIndicator2 = null;
    private View mIndicator3 = null;
    
    private TextView mGuideTitle = null;
    private TextView mGuidePrompt = null;
    
    /**
     * Counts timer ticks, not the page shown: onPageSelected never updates it and onResume does
     * not reset it. After a swipe the next tick still goes to mIndex + 1, and after a pause the
     * guide resumes from where the timer stopped.
     */
    private int mIndex = 0;
    
    private int mCurrStatus = -1;
    
    LevelParameter mLevelParams;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        if (intent != null) {
        	// Stays null when there is no intent or no such extra; it is passed on unchanged to
        	// the prepare screen.
        	mLevelParams = (LevelParameter) intent.getParcelableExtra("level_parameter");
        }
        
        setContentView(R.layout.coaching_guide);
        mLeft.setImageResource(R.drawable.ic_menu_back);
        mRight.setVisibility(View.GONE);
        mTitle.setText(R.string.measure);
        
        InitView();
    }
    
    private void InitView() {
        mIndicator1 = findViewById(R.id.indicator_p0);
        mIndicator2 = findViewById(R.id.indicator_p1);
        mIndicator3 = findViewById(R.id.indicator_p2);
        
        // onPageSelected is not fired for the starting page, so page 0's indicator is marked here
        // by hand.
        mIndicator1.setSelected(true);
        
        mGuideTitle = (TextView) findViewById(R.id.guide_title);
        mGuidePrompt = (TextView) findViewById(R.id.guide_prompt);
        
        mViewPager = (ViewPager)findViewById(R.id.practice_guide_viewpager);
        mGuidePagerAdapter = new CoachingGuidePagerAdapter(getFragmentManager());   
        mViewPager.setAdapter(mGuidePagerAdapter);
        
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int page) {
                // Each case selects one indicator and clears the other two so exactly one shows as
                // current; a page outside 0 to 2 changes nothing.
                switch (page) {
                case 0: {
                    mIndicator1.setSelected(true);
                    mIndicator2.setSelected(false);
                    mIndicator3.setSelected(false);
                    mGuideTitle.setText(R.string.measure_guide_step1_title);
                    mGuidePrompt.setText(R.string.measure_guide_step1_prompt);
                    break;
                }
                case 1: {
                    mIndicator1.setSelected(false);
                    mIndicator2.setSelected(true);
                    mIndicator3.setSelected(false);
                    mGuideTitle.setText(R.string.measure_guide_step2_title);
                    mGuidePrompt.setText(R.string.measure_guide_step2_prompt);
                    break;
                }
                case 2: {
                    mIndicator1.setSelected(false);
                    mIndicator2.setSelected(false);
                    mIndicator3.setSelected(true);
                    mGuideTitle.setText(R.string.measure_guide_step3_title);
                    mGuidePrompt.setText(R.string.measure_guide_step3_prompt);
                    break;
                }
                default: 
                    break;
                }
            }
        });
    }
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The ECG and breath statuses and mCurrStatus are read for this log line only; no
            // branch below depends on them.
            Log.i(TAG, "handleMessage:" + msg.what + " EkgRR.getECGstatus():"
                    + EkgRR.getECGstatus() + " mCurrStatus:" + mCurrStatus+" EkgRR.getBreathStatus():"+EkgRR.getBreathStatus());
            
            switch (msg.what) {
            case MSG_UPDATE_GUIDE:
                mIndex++;
                // Trace from onResume: ticks at 3, 6 and 9 s give mIndex 1, 2 and 3. The first two
                // show pages 1 and 2 and queue the next tick, and at 3 the prepare screen opens,
                // about 9 s after the guide appears.
                if (mIndex >= GUIDE_PAGE_COUNT) {
                	enterPrepareActivity();
                } else {
                	mViewPager.setCurrentItem(mIndex);
                	sendEmptyMessageDelayed(MSG_UPDATE_GUIDE, UPDATE_GUIDE_DURATION);
                }
                break;

            default:
                break;
            
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        
        // Clearing the queue first stops a repeated resume from queueing a second tick, which
        // would advance pages twice as fast.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_GUIDE, UPDATE_GUIDE_DURATION);
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        mHandler.removeCallbacksAndMessages(null);
    }

    private void enterPrepareActivity()
	{
		Log.i(TAG, "enterMeasure");

		Bundle data = new Bundle();
		// The prepare screen learns this is a measurement through key_practice_measure_type,
		// together with the same level parameter this screen received.
		data.putParcelable("level_parameter", mLevelParams);
		data.putString("key_practice_measure_type", "measure");
		Intent intent = new Intent(this, PracticeMeasurePrepareActivity.class);
		intent.putExtras(data);
		startActivityForResult(intent, 0);
		finish();
	}
    
    /**
     * Builds one MeasureGuideFragment per page, each with its step image; getCount limits
     * positions to 0 to 2, so the pager never reaches the null fallback in getItem.
     */
    class CoachingGuidePagerAdapter extends FragmentPagerAdapter {

        public CoachingGuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	MeasureGuideFragment fg = null;
            if (position == 0) {
            	fg = new MeasureGuideFragment(R.drawable.icon_step1);
            } else if (position == 1) {
            	fg = new MeasureGuideFragment(R.drawable.icon_step2);
            } else if (position == 2) {
            	fg = new MeasureGuideFragment(R.drawable.icon_step3);
            }
            return fg;
        }

        @Override
        public int getCount() {
            return GUIDE_PAGE_COUNT;
        }

    }

}
