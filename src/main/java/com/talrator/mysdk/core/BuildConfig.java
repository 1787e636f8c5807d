package com.talrator.mysdk.core;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final String MYSDK_VERSION = "4.2.2-landscape";
    public static final String LIBRARY_PACKAGE_NAME = "com.talrator.mysdk.core";
    // Fields from default config.
}
