package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import mapstandin.MapCanvas;

/**
 * Stand-in for the Baidu map SDK's map (com.baidu.mapapi.map.BaiduMap), which can't be had: it
 * passes camera changes and overlays to the plain renderer of the stand-in MapFragment.
 */
public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }

    private final MapCanvas mCanvas;

    BaiduMap(MapCanvas canvas) {
        mCanvas = canvas;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.zoom != null) {
            mCanvas.setZoom(update.zoom);
        }
        if (update.target != null) {
            mCanvas.setCenter(update.target.latitude, update.target.longitude);
        }
        if (update.bounds != null) {
            mCanvas.fitBounds(update.bounds.southwest.latitude, update.bounds.southwest.longitude,
                    update.bounds.northeast.latitude, update.bounds.northeast.longitude, 0);
        }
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

    /**
     * Returns nothing in this stub, unlike the Baidu map SDK, where addOverlay returns the Overlay
     * it has added to the map.
     */
    public void addOverlay(OverlayOptions options) {
        options.addTo(mCanvas);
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
