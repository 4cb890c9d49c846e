/*
 * Unlike Google Maps' PolylineOptions, this has no width() or add() setters, and its fields are
 * public.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps' line description (com.google.android.gms.maps.model.PolylineOptions), which can't be had. */
public class PolylineOptions {
    public final List<LatLng> points = new ArrayList<LatLng>();
    public int color = 0xFF000000;
    public float width = 10;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
