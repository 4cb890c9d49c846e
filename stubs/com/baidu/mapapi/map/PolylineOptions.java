package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

import mapstandin.MapCanvas;

/** Stand-in for the Baidu map SDK's line overlay (com.baidu.mapapi.map.PolylineOptions), which can't be had. */
public class PolylineOptions extends OverlayOptions {
    private List<LatLng> mPoints;
    private int mWidth = 5;
    private int mColor = 0xFF000000;

    /**
     * Baidu's SDK rejects a null list or one of fewer than two points, but this stub checks
     * nothing.
     */
    public PolylineOptions points(List<LatLng> points) {
        mPoints = points;
        return this;
    }

    public PolylineOptions width(int width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    @Override
    void addTo(MapCanvas canvas) {
        double[] lat = new double[mPoints.size()];
        double[] lng = new double[mPoints.size()];
        for (int i = 0; i < lat.length; i++) {
            lat[i] = mPoints.get(i).latitude;
            lng[i] = mPoints.get(i).longitude;
        }
        canvas.addLine(lat, lng, mColor, mWidth);
    }
}
