package com.melrolia.smartbracelet.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallania.WMe2.R;
import com.melrolia.smartbracelet.BaseActivity;

/**
 * Activity with the app's title bar (R.layout.summary_action_bar) as its action bar: a left
 * button, the title in the middle and a right icon. The views are set in onCreate, before the
 * subclass calls setContentView.
 */
public class CustomActionBarActivity extends BaseActivity implements View.OnClickListener {
	protected ImageView mLeft;
	protected TextView mTitle;
	protected ImageView mRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View customActionBarView = getLayoutInflater().inflate(R.layout.summary_action_bar, null);
		ActionBar actionBar = getActionBar();
		// A screen that asks for no title (FriendViewActivity) has no action bar.
		if (actionBar != null) {
			actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		}
		mLeft = (ImageView) customActionBarView.findViewById(R.id.left);
		mLeft.setOnClickListener(this);
		mTitle = (TextView) customActionBarView.findViewById(R.id.middle);
		mTitle.setText(getTitle());
		mRight = (ImageView) customActionBarView.findViewById(R.id.right);
	}

	/** setTitle shows in the bar's title; a title a screen sets on the bar itself stands. */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (mTitle != null) {
			mTitle.setText(title);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.left) {
			onClickLeft();
		}
	}

	/** The left button goes back. */
	public void onClickLeft() {
		finish();
	}
}
