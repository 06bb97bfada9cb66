package com.cyvonia.blld.android.customer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cyvonia.blld.android.customer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String APP_API = "https://api.example";
  public static final String UPDATE_API = "https://update.example/api/checkversion";
  public static final String DEVICE_CODE = "";
  public static final boolean meta_data_not_quinox_mode = true;
}
