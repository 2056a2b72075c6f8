package com.torrivex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torrivex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 322307;
  public static final String VERSION_NAME = "1.30.020.322307";
}
