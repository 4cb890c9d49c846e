package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the Baidu location SDK's fix (com.baidu.location.BDLocation), which can't be had:
 * made by the LocationClient stand-in from a fix of Android's LocationManager. Coordinates are
 * passed on as the platform gives them (no bd09ll conversion); the speed is in km/h and the time
 * is the fix time as "yyyy-MM-dd HH:mm:ss", as the SDK gives them.
 */
public class BDLocation {
    private final double mLatitude;
    private final double mLongitude;
    private final double mAltitude;
    private final float mRadius;
    private final float mSpeed;
    private final String mTime;

    BDLocation(Location location) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mAltitude = location.getAltitude();
        mRadius = location.getAccuracy();
        mSpeed = location.getSpeed() * 3.6f;
        mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return mRadius;
    }

    /** Speed in km/h. */
    public float getSpeed() {
        return mSpeed;
    }

    public String getTime() {
        return mTime;
    }
}
