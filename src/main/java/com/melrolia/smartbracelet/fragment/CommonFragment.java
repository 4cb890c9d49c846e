package com.melrolia.smartbracelet.fragment;

import android.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class CommonFragment extends Fragment {
	/** Called once the fragment's views have been laid out and have their sizes. */
	public void onActivityGlobalLayout() {
	}
}
