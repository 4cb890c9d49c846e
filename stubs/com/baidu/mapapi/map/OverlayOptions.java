package com.baidu.mapapi.map;

import mapstandin.MapCanvas;

/**
 * Stand-in for the Baidu map SDK's overlay description (com.baidu.mapapi.map.OverlayOptions),
 * which can't be had: each kind draws itself on the stand-in renderer.
 */
public abstract class OverlayOptions {
    abstract void addTo(MapCanvas canvas);
}
