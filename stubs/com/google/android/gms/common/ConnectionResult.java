package com.google.android.gms.common;

/** Stand-in for Google Play services' result codes (com.google.android.gms.common.ConnectionResult), which can't be had. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
