package com.melrolia.smartbracelet.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<CustLocation> mReceived = new ArrayList<CustLocation>();

    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(2f);
        return location;
    }

    // one fix a second, the client's scan span
    private void deliver(Location location) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager platform = (android.location.LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(platform).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    // Without Play services the workout's TYPE_GOOGLE manager falls back to the Baidu client. The
    // first fix of a start only seeds the stability check, a coarse one (radius 100 m or more)
    // breaks the pair, and the second of two fine fixes starts the track.
    private LocationManager started() {
        LocationManager manager = new LocationManager(mApp, LocationManager.TYPE_GOOGLE);
        manager.registerListener(new LocationManager.LocationManagerListener() {
            @Override
            public void singleLocation(double latitude, double longitude, float radius, long time) {
            }

            @Override
            public void singleLocation(CustLocation location) {
                mReceived.add(location);
            }
        });
        manager.start();
        return manager;
    }

    @Test
    public void secondOfTwoFineFixesStartsTheTrack() {
        started();
        deliver(fix(25.0330, 121.5654, 8));
        deliver(fix(25.0331, 121.5654, 120));
        deliver(fix(25.0332, 121.5654, 8));
        assertEquals(0, mReceived.size());

        deliver(fix(25.0333, 121.5655, 9));
        assertEquals(1, mReceived.size());
        CustLocation first = mReceived.get(0);
        assertEquals(25.0333, first.getLatitude(), 1e-9);
        assertEquals(121.5655, first.getLongitude(), 1e-9);
        assertEquals(9f, first.getRadius(), 0.001f);
        assertEquals(2f, first.getSpeed(), 0.001f);
    }

    // A workout paused and resumed stops and starts the manager; west of Greenwich and south of
    // the equator both coordinates are below zero.
    @Test
    public void trackStartsAgainAfterAStopSouthWestOfZero() {
        LocationManager manager = started();
        manager.stop();
        manager.start();
        deliver(fix(-23.5505, -46.6333, 8));
        deliver(fix(-23.5506, -46.6333, 9));
        assertEquals(1, mReceived.size());
    }
}
