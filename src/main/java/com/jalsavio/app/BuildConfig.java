package com.jalsavio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalsavio.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 49;
  public static final String VERSION_NAME = "1.9.1";
  public static final int APP_VERSION_CODE = 49;
  public static final String APP_VERSION_NAME = "1.9.1";
}
