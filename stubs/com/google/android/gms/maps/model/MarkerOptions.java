package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' marker description (com.google.android.gms.maps.model.MarkerOptions), which can't be had. */
public class MarkerOptions {
    public LatLng position;
    public BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
