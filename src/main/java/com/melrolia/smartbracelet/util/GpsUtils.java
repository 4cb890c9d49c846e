package com.melrolia.smartbracelet.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpsUtils {
    public static LatLng convertToBaiduLatLng(CustLocation location) {
        LatLng llA = new LatLng(location.getLatitude(), location.getLongitude());
        return llA;
    }

    /**
     * Concatenates the segments in order into a new list. The inner lists are not modified.
     */
    public static List<CustLocation> convertToList(List<List<CustLocation>> lists) {
        List<CustLocation> result = new ArrayList<CustLocation>();
        for (List<CustLocation> recordList : lists) {
            result.addAll(recordList);
        }
        return result;
    }

    // split List<Location> to List<List<Location>> by check 
    // whether the distance between seeking point and current point is greater than threshold distance
    public static List<List<CustLocation>> convertToLists(Context context, List<CustLocation> list) {
        List<List<CustLocation>> resultList = new ArrayList<List<CustLocation>>();
        List<CustLocation> tempList = new ArrayList<CustLocation>();
        
        CustLocation initLocation = list.get(0);
        tempList.add(initLocation);
        resultList.add(tempList);
        
        for (int i = 1; i < list.size(); i++) {
            CustLocation currentLocation = list.get(i);
            // if find a break point, then new list for rest points
            if (isBreakPoint(context, initLocation, currentLocation)) {
                List<CustLocation> tempList1 = new ArrayList<CustLocation>();
                tempList1.add(currentLocation);
                resultList.add(tempList1);
                // or add point to last list
            } else {
                resultList.get(resultList.size() - 1).add(currentLocation);
            }
            initLocation = currentLocation;
        }
        return resultList;
    }

    // if distance between two locations is greater than distance maximum, then consider them as break point
    private static boolean isBreakPoint(Context context, CustLocation init, CustLocation end) {
        return getDistance(context, init, end) > GpsDataFilter.DISTANCE_MAXIMUM;
    }

    // get meters between two locations
    public static float getDistance(Context context, CustLocation start, CustLocation end) {
        float distance = 0;
        if (start.getLatitude() == end.getLatitude() && start.getLongitude() == end.getLongitude()) {
            return distance;
        }
        float[] results = new float[1];
        Location.distanceBetween(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(), results);
        distance = results[0];
        return distance;
    }

    // get meters between two locations
    public static float getDistance(double lat1, double lng1, double lat2, double lng2) {
        float distance = 0;
        if (lat1 == lat2 && lng1 == lng2) {
            return distance;
        }
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        distance = results[0];
        return distance;
    }

    // get climb between two locations
    public static float getGpsClimb(CustLocation start, CustLocation end) {
        // Descents are clamped to 0, so only ascent is counted.
        float climb = (float) (end.getAltitude() - start.getAltitude());
        climb = climb > 0 ? climb : 0;
        return climb;
    }

    // get climb between two barometer altitudes
    public static double getBarometerClimb(double pre, double now) {
        double climb = now - pre;
        climb = climb > 0.2f ? climb : 0;
        return climb;
    }

    // get approximate distance between two locations
    public static double getApproximateDistance(CustLocation start, CustLocation end) {
        return Math.abs(start.getLatitude() - end.getLatitude()) + Math.abs(start.getLongitude() - end.getLongitude());
    }

    // address geocoder
    public static List<Address>  getAddressByGeocoder(Context context, Location location) {
        Geocoder gc = new Geocoder(context, Locale.getDefault());
        List<Address> locationAddress = null;
        try {
            locationAddress = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (Exception e) {
        }

        return locationAddress;
    }

    // get duration in seconds between two locations
    public static float getDuration(CustLocation start, CustLocation end) {
        return (end.getTime() - start.getTime()) / 1000f;
    }

    // get speed in meters per second between two locations
    public static float getSpeed(Context context, CustLocation start, CustLocation end) {
        return getDuration(start, end) <= 0 ? 0 : getDistance(context, start, end) / getDuration(start, end);
    }

    // get average altitude
    public static float getAvAltitudeFromList(List<CustLocation> list) {
        if (list == null || list.size() == 0) {
            return 0;
        }
        double sumAlt = 0;
        for (CustLocation tempLocation : list) {
            sumAlt += tempLocation.getAltitude();
        }
        return (float) sumAlt / list.size();
    }
    
    // merge points that lie on a nearly straight line, then recalculate the speeds
    public static List<CustLocation> convert2RoadPoints(Context context, List<CustLocation> ptsList) {
        // rewrite points
        if (ptsList.size() < 3) {
            return ptsList;
        }
        List<CustLocation> afterStopPoints = new ArrayList<CustLocation>();
        afterStopPoints.add(ptsList.get(0));
        afterStopPoints.add(ptsList.get(1));
        for (int i = 0; i <= ptsList.size() - 3; i++) {
            CustLocation pointA = ptsList.get(i);
            CustLocation pointB = ptsList.get(i + 1);
            CustLocation pointC = ptsList.get(i + 2);
            // if the last kept segment is longer than 100m, keep point C
            if (getDistance(context, afterStopPoints.get(afterStopPoints.size() - 2), afterStopPoints.get(afterStopPoints.size() - 1)) > 100.0f) {
                afterStopPoints.add(pointC);
            } else {
                // there is no stop point in between
                if (!pointA.isPause() && !pointB.isPause()) {
                    // determine whether three points are straight
                    if (!isStraight(context, pointA, pointB, pointC)) {
                        afterStopPoints.add(pointC);
                    } else {
                        afterStopPoints.set(afterStopPoints.size() - 1, pointC);
                    }
                } else {
                    afterStopPoints.add(pointC);
                }
            }
        }
        ptsList = reCalculateSpeed(context, afterStopPoints);
        return ptsList;
    }

    private static boolean isPointsStraight(Context context, CustLocation pointA, CustLocation pointB, CustLocation pointC) {
        float distancAB, distancBC, distancAC;
        distancAB = getDistance(context, pointA, pointB);
        distancBC = getDistance(context, pointB, pointC);
        distancAC = getDistance(context, pointA, pointC);
        // segment AB is too long to be merged
        if (distancAB >= 100.0f) {
            return false;
        }
        // if (AB + BC - AC)/AC <= 0.008, then points are straight
        if (distancAB + distancBC <= 1.008f * distancAC) {
            return true;
        } else {
            return false;
        }
    }

    private static final double STRAIGHT_ANGLE = 20.0f * Math.PI / 180;

    /**
     * Treats latitude and longitude differences as plane vectors. The bend at B counts as straight
     * when the angle between A->B and B->C is under 20 degrees, which means a cos above about
     * 0.94.
     */
    private static boolean isStraight(Context context, CustLocation pointA, CustLocation pointB, CustLocation pointC) {
        // segment AB is too long to be merged
        if (getDistance(context, pointA, pointB) >= 100.0f) {
            return false;
        }

        // if cos is greater than threshold, then angle is less than threshold.
        double x1 = pointB.getLatitude() - pointA.getLatitude();
        double y1 = pointB.getLongitude() - pointA.getLongitude();
        double x2 = pointC.getLatitude() - pointB.getLatitude();
        double y2 = pointC.getLongitude() - pointB.getLongitude();

        // for the three points are in one position, consider them as straight
        if (x1 == 0 && x2 == 0 && y1 == 0 && y2 == 0) {
            return true;
        }

        // If only one of A-B or B-C has zero length, cosTheta is NaN, the comparison is false, and
        // the points count as not straight.
        double lenght1 = Math.sqrt(x1 * x1 + y1 * y1);
        double lenght2 = Math.sqrt(x2 * x2 + y2 * y2);
        // calculate cos value by dot vector
        double cosTheta = (x1 * x2 + y1 * y2) / (lenght1 * lenght2);

        boolean returnValue = cosTheta > Math.cos(STRAIGHT_ANGLE);
        return returnValue;
    }

    /**
     * Replaces the speed of points 1 to size-2 with the speed from their predecessor. The first
     * and last points keep their speed. Changes the list in place and returns it.
     */
    public static List<CustLocation> reCalculateSpeed(Context context, List<CustLocation> list) {
        for (int i = 1; i < list.size() - 1; i++) {
            CustLocation start = list.get(i - 1);
            CustLocation end = list.get(i);
            end.setSpeed(getSpeed(context, start, end));
        }
        return list;
    }

    /**
     * In-place bubble sort by ascending time. Equal times are never swapped, so their order is
     * kept. Each pass stops at the last swap of the previous pass, since everything past it is
     * already in order, and the sort ends when that index is 0. Empty and single-point lists come
     * back unchanged.
     */
    public static List<CustLocation> sortList(List<CustLocation> list) {
        int lastExChange = 0;
        int unsorted_till = list.size() - 1;
        for (int j = list.size() - 1; j > 0; j = unsorted_till) {
            lastExChange = 0;
            for (int k = 0; k < unsorted_till; k++) {
                if (list.get(k).getTime() > list.get(k + 1).getTime()) {
                    lastExChange = k;
                    CustLocation temp = list.get(k);
                    list.set(k, list.get(k + 1));
                    list.set(k + 1, temp);
                }
            }
            unsorted_till = lastExChange;
        }
        return list;
    }
}
