package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import mapstandin.MapCanvas;

/** Stand-in for the Baidu map SDK's BitmapDescriptorFactory (com.baidu.mapapi.map), which can't be had. */
public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(MapCanvas.copyIcon(bitmap));
    }
}
