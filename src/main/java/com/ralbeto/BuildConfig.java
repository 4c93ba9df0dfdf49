package com.ralbeto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralbeto";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 185;
  public static final String VERSION_NAME = "2.85";
  public static final boolean MULTI_AGGREGATION_ENABLED = true;
}
