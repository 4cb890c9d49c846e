/*
 * Delivers filtered location fixes from one of two back ends chosen at construction. One is the
 * platform location service, used only when Google Play services is available. The other is the
 * Baidu LocationClient, used otherwise. Fixes from either listener are wrapped as CustLocation
 * with the current device time. Each gets its speed recomputed against the last kept point and
 * then passes through GpsDataFilter. Accepted fixes are appended to mTrackPointList and sent to
 * the registered listener. Callers construct the object, register a listener, then call start()
 * and stop(). The track state lives in mIsSeekingStartPoint and mTrackPointList.
 */
package com.melrolia.smartbracelet.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationManager {
    public static final String TAG = "LocationManager";
    public static final int TYPE_BAIDU = 0x100;
    public static final int TYPE_GOOGLE = 0x101;

    public static final boolean mUseGPSDataFilter = true;
    private LocationManagerListener mListener;
    /**
     * Passed to requestLocationUpdates as the minimum interval in milliseconds and minimum
     * distance in meters.
     */
    private static final long MIN_TIME = 1000;
    private static final float MIN_DISTANCE = 1;

    // Google Service
    android.location.LocationManager locationManager;
    /**
     * Stays null when getBestProvider finds no enabled provider matching the criteria, and then
     * start() does nothing for the Google path.
     */
    String mGPSProvider;

    private Context mContext;

    // Baidu Service
    public LocationClient mBaiduLocationClient = null;
    public BaiduLocationListenner mBaiduLocationListenner = null;

    /**
     * The constructor can switch this from TYPE_GOOGLE to TYPE_BAIDU, so callers should not assume
     * the type they passed.
     */
    private int mServerType = TYPE_GOOGLE;

    /**
     * This class only ever calls the CustLocation overload.
     */
    public interface LocationManagerListener {
        public void singleLocation(double latitude, double longitude, float radius, long time);

        public void singleLocation(CustLocation location);
    }

    public LocationManager(Context context, int serverType) {
        mContext = context.getApplicationContext();
        mServerType = serverType;

        // Creating the filter also clears the shared start-point candidate in GpsDataFilter.
        mGpsDataFilter = new GpsDataFilter();

        if (mServerType == TYPE_GOOGLE) {
            if (!isServicesConnected(mContext)) {
                mServerType = TYPE_BAIDU;
            } else {
                locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();

                criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
                criteria.setSpeedRequired(true);
                criteria.setCostAllowed(true);
                // The second argument restricts the choice to enabled providers.
                String provider = locationManager.getBestProvider(criteria, true);
                mGPSProvider = provider;
                Log.d(TAG, "provider " + provider);
            }
        }

        if (mServerType == TYPE_BAIDU) {
            Log.d(TAG, "Type baidu");
            mBaiduLocationClient = new LocationClient(mContext);
            mBaiduLocationListenner = new BaiduLocationListenner();
            mBaiduLocationClient.registerLocationListener(mBaiduLocationListenner);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true); // open gps
            option.setCoorType("bd09ll"); // set coordinate type. If it is
                                          // GPS, use baidu map type
            option.setScanSpan(1000); // set scan time if it is auto update
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

            mBaiduLocationClient.setLocOption(option);
        }

    }

    public void start() {
        // A fresh start makes the next accepted fix a new start point, and that clears the old
        // track list.
        mIsSeekingStartPoint = true;
        if (mServerType == TYPE_BAIDU && mBaiduLocationClient != null) {
            Log.d(TAG, "start BAIDU");
            // Unregistering first keeps repeated start() calls from registering the same listener
            // twice.
            mBaiduLocationClient.unRegisterLocationListener(mBaiduLocationListenner);
            mBaiduLocationClient.registerLocationListener(mBaiduLocationListenner);
            mBaiduLocationClient.start();
            mBaiduLocationClient.requestLocation();
        } else if (mServerType == TYPE_GOOGLE && locationManager != null && mGPSProvider != null) {
            Log.d(TAG, "start Google");
            locationManager.requestLocationUpdates(mGPSProvider, MIN_TIME, MIN_DISTANCE, mLocationListener);
            locationManager.getLastKnownLocation(mGPSProvider);
        }
    }

    /**
     * Leaves mTrackPointList and the seeking flag as they are. Only start() resets the flag.
     */
    public void stop() {
        if (mServerType == TYPE_BAIDU && mBaiduLocationClient != null) {
            Log.d(TAG, "stop BAIDU");
            mBaiduLocationClient.unRegisterLocationListener(mBaiduLocationListenner);
            mBaiduLocationClient.stop();
        } else if (mServerType == TYPE_GOOGLE && locationManager != null) {
            locationManager.removeUpdates(mLocationListener);
        }
    }

    public void registerListener(LocationManagerListener listener) {
        // A null listener is ignored, so unRegisterListener is the only way to clear it.
        if (listener != mListener && listener != null) {
            mListener = listener;
        }
    }

    public void unRegisterListener() {
        mListener = null;
    }

    // check if google play services is offered
    public static boolean isServicesConnected(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean isAvailable = false;
        Log.i(TAG, "resultCode = " + resultCode);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play services is available.");
            isAvailable = true;
        }
        return isAvailable;
    }

    public boolean checkGPSEnable() {
        // Obtained lazily, so this also works when the Baidu back end was chosen and the field was
        // never set.
        if (locationManager == null) {
            locationManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Only the Baidu back end supports a one-off request, and only after its client has started.
     */
    public void requestLocation() {
        if (mServerType == TYPE_BAIDU && mBaiduLocationClient != null && mBaiduLocationClient.isStarted()) {
            mBaiduLocationClient.requestLocation();
        }
    }

    /**
     * Applies the same 0.1-degree test as GpsDataFilter.isZeroPoint, but to raw coordinates.
     */
    public static boolean isZeroPoint(double lati, double longi) {
        // Location in the Atlantic Ocean
        return Math.abs(lati) < 0.1 && Math.abs(longi) < 0.1;
    }

    public class BaiduLocationListenner implements BDLocationListener {
        int count = 0;
        String lastUpdateTime;

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes without a time string are dropped before conversion.
            if (location == null || location.getTime() == null) {
                return;
            }
            Log.d(TAG, "BDLocation:lati:" + location.getLatitude() + ", longi:" + location.getLongitude());
            handleNewLocation(location);
        }
    }

    private void handleNewLocation(BDLocation location) {
        long currentTime = new Date().getTime();
        // The device clock at arrival is passed to CustLocation together with the raw fix.
        CustLocation currentLocation = new CustLocation(location, currentTime);
        addNewLocation(currentLocation);
    }

    private void handleNewLocation(Location location) {
        long currentTime = new Date().getTime();
        CustLocation currentLocation = new CustLocation(location, currentTime);
        addNewLocation(currentLocation);
    }

    private final LocationListener mLocationListener = new LocationListener() {
        long lastUpdateTime = 0;

        @Override
        public void onLocationChanged(final Location location) {
            if (location != null) {
                Log.i(TAG, "Location changed : Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());
                handleNewLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "onProviderDisabled");

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "onStatusChanged");
        }
    };

    /**
     * True until a start point is accepted, and set back to true by start().
     */
    private boolean mIsSeekingStartPoint = true;
    private GpsDataFilter mGpsDataFilter;
    /**
     * The last element is the reference point for speed and distance checks on each new fix.
     */
    private List<CustLocation> mTrackPointList = new ArrayList<CustLocation>();

    // if correct, return true
    private boolean addNewLocation(CustLocation location) {
        // This must run before addCheck, because isSpeedAcceptable reads the speed recomputed
        // here.
        location = updateGpsAltitudeSpeed(location);
        boolean returnValue = false;
        if (mGpsDataFilter.isLocationValid(location) && mGpsDataFilter.addCheck(mTrackPointList, location)) {
            if (mIsSeekingStartPoint) {
                // After to get a stable location, start to use it
                if (mGpsDataFilter.isDataStable(location) && mGpsDataFilter.isStartPointAccuracyAcceptable(location)) {
                    returnValue = true;
                    // Drops any points left from an earlier run so the track begins at the stable
                    // start point.
                    mTrackPointList.clear();
                    mTrackPointList.add(location);
                    mIsSeekingStartPoint = false;
                    if (mListener != null) {
                        mListener.singleLocation(location);
                    }
                }
            } else {
                if (isMiddlePointAccuracyAcceptable(location)) {
                    Log.d(TAG, "isMiddlePointAccuracyAcceptable");
                    returnValue = true;
                    mTrackPointList.add(location);
                    if (mListener != null) {
                        mListener.singleLocation(location);
                    }
                }
            }
        }

        return returnValue;
    }

    private boolean isMiddlePointAccuracyAcceptable(CustLocation location) {
        // Also guards against an empty list, which cannot normally occur once seeking has ended.
        return (!mTrackPointList.isEmpty()) && mGpsDataFilter.isMiddlePointAccuracyAcceptable(location);
    }

    /**
     * Speed is the distance from the last kept point divided by the seconds between the two
     * timestamps. With an empty list, the speed from the provider is left as is.
     */
    private CustLocation updateGpsAltitudeSpeed(CustLocation location) {
        float speed = 0;
        if (mTrackPointList.size() > 0) {
            CustLocation latest = mTrackPointList.get(mTrackPointList.size() - 1);
            speed = GpsUtils.getSpeed(mContext, latest, location);
            if (speed >= 0) {
                location.setSpeed(speed);
            }
        }
        return location;
    }
}
