package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient), which can't
 * be had: it takes its fixes from Android's LocationManager (the GPS provider when the option
 * opens GPS, else the network provider, every scan span) and hands each to the registered
 * listeners as a BDLocation, on the main thread.
 */
public class LocationClient {
    private final LocationManager mLocationManager;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final LocationListener mPlatformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mLocationManager.requestLocationUpdates(getProvider(), mOption.mScanSpan, 0, mPlatformListener, Looper.getMainLooper());
        }
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            mLocationManager.removeUpdates(mPlatformListener);
        }
    }

    public boolean isStarted() {
        return mStarted;
    }

    /** Hands the provider's latest fix, if it has one, to the listeners at once. */
    public void requestLocation() {
        if (mStarted) {
            Location location = mLocationManager.getLastKnownLocation(getProvider());
            if (location != null) {
                deliver(location);
            }
        }
    }

    private String getProvider() {
        return mOption.mOpenGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private void deliver(Location location) {
        BDLocation bdLocation = new BDLocation(location);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}
