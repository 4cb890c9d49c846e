package com.melrolia.smartbracelet.slidingmenu;

import android.app.Activity;

/**
 * Base of the screen that holds a SlidingMenu. The menu is declared in the screen's own layout,
 * and the menus are android.app fragments, which Activity already hosts.
 */
public class SlidingFragmentActivity extends Activity {
}
