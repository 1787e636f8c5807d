package com.obvetia.highheelschina.mg;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.obvetia.highheelschina.mg";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 651;
  public static final String VERSION_NAME = "3.3.4";
}
