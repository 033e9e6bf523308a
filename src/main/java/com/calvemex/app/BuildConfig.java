package com.calvemex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calvemex.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
