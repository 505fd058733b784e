package com.ixsaren.android.iap;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
