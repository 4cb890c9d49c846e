package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * Stand-in for the Baidu map SDK's camera change (com.baidu.mapapi.map.MapStatusUpdate), which
 * can't be had: a new zoom, a new centre or a box to fit; BaiduMap applies it.
 */
public class MapStatusUpdate {
    Float zoom;
    LatLng target;
    LatLngBounds bounds;
}
