package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's map options (com.baidu.mapapi.map.BaiduMapOptions), which
 * can't be had: the first camera state; the stand-in map draws no compass or zoom buttons.
 */
public class BaiduMapOptions {
    MapStatus mapStatus;

    public BaiduMapOptions mapStatus(MapStatus status) {
        mapStatus = status;
        return this;
    }

    public BaiduMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }
}
