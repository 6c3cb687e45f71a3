package com.altalin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.altalin";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 145;
  public static final String VERSION_NAME = "0.1.144";
  public static final String RELAY_BASE_URL = "https://relay.example";
}
