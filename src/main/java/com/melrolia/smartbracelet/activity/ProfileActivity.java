package com.melrolia.smartbracelet.activity;

import android.os.Bundle;

import com.melrolia.smartbracelet.fragment.ProfileBriefFragment;
import com.jallania.WMe2.R;

/**
 * Hosts ProfileBriefFragment, the profile and goals, opened from the home screen's left menu. The
 * fragment finishes it once the goals are saved.
 */
public class ProfileActivity extends CustomActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_stack);
		setTitle(R.string.profile_title);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.single_fragment, new ProfileBriefFragment()).commit();
		}
	}
}
