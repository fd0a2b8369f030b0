package com.selnedex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
