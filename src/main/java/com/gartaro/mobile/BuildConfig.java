package com.gartaro.mobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
