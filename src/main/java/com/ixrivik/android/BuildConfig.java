package com.ixrivik.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixrivik.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ixrivik";
  public static final int VERSION_CODE = 216;
  public static final String VERSION_NAME = "1.1.3";
}
