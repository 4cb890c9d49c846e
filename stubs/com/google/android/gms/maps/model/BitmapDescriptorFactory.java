package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import mapstandin.MapCanvas;

/** Stand-in for Google Maps' BitmapDescriptorFactory (com.google.android.gms.maps.model), which can't be had. */
public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(MapCanvas.copyIcon(bitmap));
    }
}
