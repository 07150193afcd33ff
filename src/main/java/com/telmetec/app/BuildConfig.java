package com.telmetec.app;

/**
 * Automatically generated file. Don't modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telmetec.app.preview059";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 99;
  public static final String VERSION_NAME = "0.0.99";
}
