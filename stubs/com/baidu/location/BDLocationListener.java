package com.baidu.location;

/** Stand-in for the Baidu location SDK's listener (com.baidu.location.BDLocationListener). */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
