package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' camera change (com.google.android.gms.maps.CameraUpdate), which can't
 * be had: a camera position, or a box to fit with a padding in pixels; GoogleMap applies it.
 */
public class CameraUpdate {
    CameraPosition position;
    LatLngBounds bounds;
    int padding;
}
