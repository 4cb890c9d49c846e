/*
 * Holds two private static helpers over CustLocation data. getNearbyPoint moves a location onto a
 * straight line, taking latitude as x and longitude as y, and writes the result back into the same
 * object. getAverageSpeed computes a time-weighted mean speed for a list.
 */
package com.melrolia.smartbracelet.util;

import java.util.List;

public class GpsLinearFitter {
    /**
     * One coefficient means y = k*x. Two coefficients mean coefficients[0] is the intercept and
     * coefficients[1] the slope. Any other length returns the location untouched.
     */
    private static CustLocation getNearbyPoint(CustLocation location, double[] coefficients) {
        // data validation
        if (coefficients.length == 0 || coefficients.length > 2) {
            return location;
        }
        // locationData
        double[] point2 = {
            location.getLatitude(), location.getLongitude()
        };
        double x0 = point2[0];
        double y0 = point2[1];
        // linear function coefficients
        double k = 1;
        double b = 0;
        if (coefficients.length == 1) {
            k = coefficients[0];
            b = 0;
        }
        if (coefficients.length == 2) {
            k = coefficients[1];
            b = coefficients[0];
        }
        // nearby point
        double c = y0 + x0 / k;
        // Gives the foot of the perpendicular from (x0, y0) to the line. With k=1, b=0 and the
        // point (2, 0): c=2, x=2*1/2=1, y=1.
        double x = (c - b) * k / (k * k + 1);
        double y = k * x + b;

        double[] point1 = {
            x, y
        };

        location = updateLocation(location, point1);
        return location;
    }

    /**
     * Mutates the caller's object and returns that same reference.
     */
    private static CustLocation updateLocation(CustLocation location, double[] point) {
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        return location;
    }

    // get average speed
    private static float getAverageSpeed(List<CustLocation> list) {
        // Each interval is weighted by the speed of its later point. Times 0, 10, 30 with later
        // speeds 2 and 4 give (10*2+20*4)/30 ≈ 3.33. A single-element list gives 0/0, and an empty
        // one throws on get.
        float totalTime = list.get(list.size() - 1).getTime() - list.get(0).getTime();
        float totalDistacne = 0;
        for (int i = 1; i < list.size(); i++) {
            float distance = list.get(i).getTime() - list.get(i - 1).getTime();
            totalDistacne += distance * list.get(i).getSpeed();
        }
        return totalDistacne / totalTime;
    }
}
