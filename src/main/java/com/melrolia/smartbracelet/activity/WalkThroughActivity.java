/*
 * Builds two intro pages from one layout, each with its own text, in a ViewPager with one dot per
 * page; the dot of the page in view turns blue. The adapter only adds and removes these prepared
 * views, and this class, as page-change listener, recolours the dots. On each create the privacy
 * dialog opens while the stored confirmation flag is false.
 */
package com.melrolia.smartbracelet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.BaseActivity;
import com.melrolia.smartbracelet.breathingpractice.BreathingPracticeViewPagerAdapter;
import com.melrolia.smartbracelet.util.PrivacyPolicyDialog;
import com.melrolia.smartbracelet.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The intro pages a new user sees (MainActivity sends a user without a profile here), with the
 * privacy policy until it is confirmed. Log in leads to LoginActivity.
 */
public class WalkThroughActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * One page is built per entry; keep the count equal to mIndicators, two, so that each page has
     * a dot.
     */
    private static final int[] PAGE_TEXTS = { R.string.walkthrough_page0, R.string.walkthrough_page1 };
    private ImageView[] mIndicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough);

        List<View> pages = new ArrayList<View>();
        for (int text : PAGE_TEXTS) {
            View page = getLayoutInflater().inflate(R.layout.walkthrough_page, null);
            ((TextView) page.findViewById(R.id.login_dscp)).setText(text);
            pages.add(page);
        }
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new BreathingPracticeViewPagerAdapter(pages));
        pager.setOnPageChangeListener(this);
        mIndicators = new ImageView[] { (ImageView) findViewById(R.id.imageView_p0),
                (ImageView) findViewById(R.id.imageView_p1) };
        // ViewPager does not report the first page, so the dots are set for page 0 here.
        onPageSelected(0);
        findViewById(R.id.button_log_in).setOnClickListener(this);
        if (!Utility.getSharedPreferenceValue(this, "privacy_policy_confirmed", false)) {
            new PrivacyPolicyDialog(this).startPrivacyPolicy();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click opens LoginActivity; only the log-in button registers this listener.
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < mIndicators.length; i++) {
            // For example, on page 1 dot 0 turns gray and dot 1 turns blue.
            mIndicators[i].setImageResource(i == position ? R.drawable.round_bg_blue_item : R.drawable.round_bg_gray_item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
