package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mapstandin.MapCanvas;

/**
 * Stand-in for Google Maps' map fragment (com.google.android.gms.maps.MapFragment), which can't
 * be had: its view is the stand-in renderer; getMap() gives the map from the creation of the view
 * on, null before.
 */
public class MapFragment extends Fragment {
    private GoogleMap mMap;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapCanvas canvas = new MapCanvas(getActivity());
        mMap = new GoogleMap(canvas);
        return canvas;
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
