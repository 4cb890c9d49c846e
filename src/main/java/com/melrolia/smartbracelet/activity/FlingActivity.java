package com.melrolia.smartbracelet.activity;

import android.content.Context;

/**
 * Base of the measure and workout screens, which host FlingFragments and use mContext from the
 * moment the service connects.
 */
public class FlingActivity extends ServiceConnectActivity {
	protected Context mContext = this;
}
