package com.ixsaren.android.socialshare;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
