package com.jallania.WMe2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
