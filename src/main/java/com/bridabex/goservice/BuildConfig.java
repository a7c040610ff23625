package com.bridabex.goservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bridabex.goservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "goservice";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "1.4.3";
  public static final String FRESHCHAT_API_ID = "YOUR_FRESHCHAT_APP_ID";
  public static final String FRESHCHAT_API_KEY = "YOUR_FRESHCHAT_APP_KEY";
}
