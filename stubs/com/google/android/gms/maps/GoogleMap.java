package com.google.android.gms.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import mapstandin.MapCanvas;

/**
 * Stand-in for Google Maps' map (com.google.android.gms.maps.GoogleMap), which can't be had: it
 * passes camera moves, lines and markers to the plain renderer of the stand-in MapFragment.
 */
public class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    private final MapCanvas mCanvas;

    GoogleMap(MapCanvas canvas) {
        mCanvas = canvas;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mCanvas.whenLoaded(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void clear() {
        mCanvas.clear();
    }

    public void addPolyline(PolylineOptions options) {
        double[] lat = new double[options.points.size()];
        double[] lng = new double[options.points.size()];
        for (int i = 0; i < lat.length; i++) {
            lat[i] = options.points.get(i).latitude;
            lng[i] = options.points.get(i).longitude;
        }
        mCanvas.addLine(lat, lng, options.color, options.width);
    }

    /**
     * Returns nothing, unlike Google Maps, whose addMarker returns the Marker added and whose
     * addPolyline returns the Polyline.
     */
    public void addMarker(MarkerOptions options) {
        mCanvas.addMarker(options.position.latitude, options.position.longitude, options.icon.bitmap);
    }

    /**
     * Bounds are fitted only when the map is drawn, so no map size is needed, unlike Google Maps,
     * which throws before layout.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            mCanvas.setZoom(update.position.zoom);
            mCanvas.setCenter(update.position.target.latitude, update.position.target.longitude);
        } else {
            LatLng sw = update.bounds.southwest;
            LatLng ne = update.bounds.northeast;
            mCanvas.fitBounds(sw.latitude, sw.longitude, ne.latitude, ne.longitude, update.padding);
        }
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        mCanvas.snapshot(new MapCanvas.SnapshotListener() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
