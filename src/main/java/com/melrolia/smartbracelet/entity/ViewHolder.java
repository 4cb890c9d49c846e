/*
 * Package-private holder that caches three TextViews and a ProgressBar for one list row.
 */
package com.melrolia.smartbracelet.entity;

import android.widget.ProgressBar;
import android.widget.TextView;

class ViewHolder{
	TextView pairingText;
	TextView connectButton;
	TextView deviceName;
	ProgressBar progressBar;
}
