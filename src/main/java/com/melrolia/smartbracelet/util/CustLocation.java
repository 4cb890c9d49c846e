package com.melrolia.smartbracelet.util;

import android.location.Location;

import com.baidu.location.BDLocation;

/**
 * One fix of a track: position, altitude, accuracy radius (m), speed (m/s) and the device time
 * (ms) at which it was received.
 */
public class CustLocation {
    private double mLatitude;
    private double mLongitude;
    private double mAltitude;
    private float mRadius;
    private float mSpeed;
    private long mTime;

    public CustLocation(Location location, long time) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mAltitude = location.getAltitude();
        mRadius = location.getAccuracy();
        mSpeed = location.getSpeed();
        mTime = time;
    }

    /** Baidu gives the speed in km/h. */
    public CustLocation(BDLocation location, long time) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mAltitude = location.getAltitude();
        mRadius = location.getRadius();
        mSpeed = location.getSpeed() / 3.6f;
        mTime = time;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
    }

    public long getTime() {
        return mTime;
    }

    /** Pause points are not recorded: every fix is a moving one. */
    public boolean isPause() {
        return false;
    }
}
