package com.aldevo.pickupkey;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
