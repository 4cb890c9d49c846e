package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), which can't be had. */
public class CameraUpdateFactory {
    /**
     * This factory has no initialization check, unlike Google Maps, which throws until its factory
     * is initialized.
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        CameraUpdate update = new CameraUpdate();
        update.position = position;
        return update;
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        CameraUpdate update = new CameraUpdate();
        update.bounds = bounds;
        update.padding = padding;
        return update;
    }
}
