/*
 * Decides whether a new CustLocation fix may join a track. A fix is rejected when it sits within
 * 0.1 degree of latitude 0, longitude 0, when its speed is not strictly between 0 and 100, when it
 * lies less than 1.5 m from the last kept point, or when its accuracy radius is too large.
 * sTempLocation and mContext are static, so every instance shares them. Each constructor call sets
 * mContext, which isDistanceLongEnough needs, and clears sTempLocation.
 */
package com.melrolia.smartbracelet.util;

import android.content.Context;
import android.util.Log;

import com.melrolia.smartbracelet.BraceletApplication;

import java.util.List;

public class GpsDataFilter {
    private static final String TAG = "LocationManager";
    /**
     * Holds the previous fix seen by isDataStable between calls.
     */
    private static CustLocation sTempLocation;
    private static Context mContext;

    private static final float START_POINT_RADIUS = 100.0f; // unit meters
    private static final float MIDDLE_POINT_RADIUS = 150.0f; // unit meters
    private static final double DISTANCE_MINIMUM = 1.5; // minimum distance threshold to acceptable consecutive locations as different points
    /**
     * Read by GpsUtils.isBreakPoint to split a list into separate segments.
     */
    public static final double DISTANCE_MAXIMUM = 300; // distance threshold to acceptable consecutive locations as different points
    public static final double MAX_VELOCITY_VALUE = 100; // 360 km/h

    public GpsDataFilter() {
        mContext = BraceletApplication.getInstance().getApplicationContext();
        sTempLocation = null;
    }

    /**
     * Only the zero-point test can fail here, so returnValue is never set to false.
     */
    public boolean isLocationValid(CustLocation newLocation) {
        boolean returnValue = true;
        // check if the location in on the Atlantic Ocean
        if (isZeroPoint(newLocation)) {
            Log.d(TAG, "isZeroPoint false");
            return false;
        }
        return returnValue;
    }

    /**
     * Both bounds are exclusive, so a speed of 0 is rejected. For example, GpsUtils.getSpeed gives
     * 0 for two fixes with equal timestamps.
     */
    public boolean isSpeedAcceptable(CustLocation location) {
        float speed = location.getSpeed();
        boolean returnValue = speed > 0 && speed < MAX_VELOCITY_VALUE;
        if (!returnValue) {
            Log.d(TAG, "isSpeedAcceptable false");
        }
        return returnValue;
    }

    /**
     * An empty list accepts the fix with no speed or distance test, so the first point of a track
     * is only checked by the caller. Otherwise speed is tested first, then the distance to the
     * last element.
     */
    public boolean addCheck(List<CustLocation> list, CustLocation newLocation) {
        if (list.isEmpty()) {
            return true;
        } else {
            if (!isSpeedAcceptable(newLocation)) {
                return false;
            } else {
                CustLocation latest = list.get(list.size() - 1);
                return isDistanceLongEnough(latest, newLocation);
            }
        }
    }

    /**
     * Needs two consecutive good fixes. The first call only stores the fix and returns false.
     * Radii 120, 80, 90 give false (stored), false (120 fails, so 80 replaces it), then true. A
     * success leaves the stored fix unchanged.
     */
    public boolean isDataStable(CustLocation location) {
        boolean returnValue = false;
        if (sTempLocation == null) {
            sTempLocation = location;
            Log.d(TAG, "isStartPointAccuracyAcceptable false, first point");
        } else {
            if (isStartPointAccuracyAcceptable(sTempLocation) && isStartPointAccuracyAcceptable(location)) {
                Log.d(TAG, "isStartPointAccuracyAcceptable true");
                returnValue = true;
            } else {
                sTempLocation = location;
                Log.d(TAG, "isStartPointAccuracyAcceptable, only one");
            }
        }
        return returnValue;
    }

    public boolean isStartPointAccuracyAcceptable(CustLocation location) {
        float radius = location.getRadius();
        // The bound is strict, so a radius of exactly 100 fails.
        boolean returnValue = radius < START_POINT_RADIUS;
        if (!returnValue) {
            Log.d(TAG, "isStartPointAccuracyAcceptable false, radius:" + radius);
        }

        return returnValue;
    }

    public boolean isMiddlePointAccuracyAcceptable(CustLocation location) {
        float radius = location.getRadius();

        if (!(radius < MIDDLE_POINT_RADIUS)) {
            Log.d(TAG, "isMiddlePointAccuracyAcceptable false, radius:" + radius);
        }

        return radius < MIDDLE_POINT_RADIUS;
    }

    /**
     * Uses the static mContext set by the constructor.
     */
    public boolean isDistanceLongEnough(CustLocation latest, CustLocation end) {
        boolean returnValue = GpsUtils.getDistance(mContext, latest, end) >= DISTANCE_MINIMUM;
        if (!returnValue) {
            Log.d(TAG, "isDistanceLongEnough false");
        }
        return returnValue;
    }

    public boolean isZeroPoint(CustLocation location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Location in the Atlantic Ocean
        if (Math.abs(latitude) < 0.1 && Math.abs(longitude) < 0.1) {
            Log.d(TAG, "isZeroPoint true");
        }
        return Math.abs(latitude) < 0.1 && Math.abs(longitude) < 0.1;
    }

}
