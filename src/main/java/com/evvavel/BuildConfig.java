package com.evvavel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.evvavel.asknhs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor_asknhs";
  public static final int VERSION_CODE = 30013011;
  public static final String VERSION_NAME = "3.13.1";
}
