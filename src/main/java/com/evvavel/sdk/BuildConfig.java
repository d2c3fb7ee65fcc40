package com.evvavel.sdk;

/**
 * Build constants of the SDK, in the form of com.evvavel.BuildConfig.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evvavel.sdk";
  public static final String BUILD_TYPE = "release";
}
