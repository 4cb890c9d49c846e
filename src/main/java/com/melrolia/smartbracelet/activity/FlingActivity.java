package com.melrolia.smartbracelet.activity;

import android.content.Context;

import com.melrolia.smartbracelet.service.BLEService;
import com.yl.ekgrr.EkgRR;

/**
 * Base of the measure and workout screens, which host FlingFragments and use mContext from the
 * moment the service connects.
 */
public class FlingActivity extends ServiceConnectActivity {
	protected Context mContext = this;

	/**
	 * Stops the bracelet's ECG, as the prepare screen does when the user leaves it: the measure
	 * screens call it as they go.
	 */
	protected void stopECG() {
		BLEService service = getBLEService();
		if (service != null) {
			service.NotifyECGStart(false);
			service.initEventTimer();
		}
		EkgRR.isECGStarted = false;
		EkgRR.isCoaching = false;
	}
}
