package com.melrolia.smartbracelet.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Fragment of the measure screens. mContext and mActivity hold the host while attached.
 */
public class FlingFragment extends CommonFragment {
	protected Context mContext;
	protected Activity mActivity;
	protected boolean mIsFirstCalibrationDone;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		mContext = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
		mContext = null;
	}

	/** What a slide to the right does: move on from this page. */
	public void doSlideRightAction() {
	}

	/** Calls onActivityGlobalLayout once, after the first layout of v. */
	protected void addOnGlobalLayoutListener(final View v) {
		v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				onActivityGlobalLayout();
			}
		});
	}
}
