package com.melrolia.smartbracelet.util;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast for the whole app: a new message replaces the one on screen instead of queueing
 * behind it.
 */
public class SmartToast {
    private static Toast sToast;

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText_2(context, context.getText(resId), duration);
    }

    public static Toast makeText_2(Context context, CharSequence text, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        return sToast;
    }
}
