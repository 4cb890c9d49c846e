package com.baidu.mapapi.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mapstandin.MapCanvas;

/**
 * Stand-in for the Baidu map SDK's map fragment (com.baidu.mapapi.map.MapFragment), which can't
 * be had: its view is the stand-in renderer, set to the options' first camera state; the map is
 * there from the creation of the view on.
 */
public class MapFragment extends Fragment {
    private BaiduMapOptions mOptions;
    private BaiduMap mBaiduMap;

    public static MapFragment newInstance(BaiduMapOptions options) {
        MapFragment fragment = new MapFragment();
        fragment.mOptions = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvas canvas = new MapCanvas(getActivity());
        mBaiduMap = new BaiduMap(canvas);
        MapStatus status = mOptions != null ? mOptions.mapStatus : null;
        if (status != null) {
            canvas.setZoom(status.zoom);
            if (status.target != null) {
                canvas.setCenter(status.target.latitude, status.target.longitude);
            }
        }
        return canvas;
    }

    public BaiduMap getBaiduMap() {
        return mBaiduMap;
    }
}
