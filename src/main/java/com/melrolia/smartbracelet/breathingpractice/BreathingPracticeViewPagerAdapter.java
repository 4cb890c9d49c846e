/*
 * Serves pages from a caller-owned list of views. instantiateItem adds the view for a position and
 * returns it as its key, isViewFromObject compares by identity, and destroyItem only detaches the
 * view, so it can be added again later.
 */
package com.melrolia.smartbracelet.breathingpractice;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of page views, one view a page.
 */
public class BreathingPracticeViewPagerAdapter extends PagerAdapter {
	private List<View> views;

	public BreathingPracticeViewPagerAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
