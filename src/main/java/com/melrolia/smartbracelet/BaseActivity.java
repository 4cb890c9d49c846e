package com.melrolia.smartbracelet;

import android.app.Activity;

/**
 * Root of the app's activities. Each screen builds its own action bar.
 */
public class BaseActivity extends Activity {
}
