package com.cyvofen.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.prorebaterewards.PRORewards";
  public static final String BUILD_TYPE = "wl";
  public static final String FLAVOR = "whitelabel";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.0.32";
}
