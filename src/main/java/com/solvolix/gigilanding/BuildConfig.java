package com.solvolix.gigilanding;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvolix.gigilanding";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 162;
  public static final String VERSION_NAME = "1.6.2";
  public static final String UTSVersion = "42393643304142";
  public static final String OAK = "YOUR_OAK";
}
