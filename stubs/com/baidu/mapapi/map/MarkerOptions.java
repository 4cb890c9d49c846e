package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import mapstandin.MapCanvas;

/** Stand-in for the Baidu map SDK's marker overlay (com.baidu.mapapi.map.MarkerOptions), which can't be had. */
public class MarkerOptions extends OverlayOptions {
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    @Override
    void addTo(MapCanvas canvas) {
        canvas.addMarker(mPosition.latitude, mPosition.longitude, mIcon.bitmap);
    }
}
