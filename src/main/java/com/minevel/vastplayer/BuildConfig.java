package com.minevel.vastplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.minevel.vastplayer";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "general";
  public static final int VERSION_CODE = 2112;
  public static final String VERSION_NAME = "2.1.12";
}
