package com.valratra.bridge;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.valratra.bridge";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
