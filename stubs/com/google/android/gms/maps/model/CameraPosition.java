package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' camera state (com.google.android.gms.maps.model.CameraPosition), which
 * can't be had: target and zoom (tilt and bearing are not drawn).
 */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
    }
}
