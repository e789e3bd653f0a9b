package com.garlano.itunerwear;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garlano.mytunernews";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "news";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
}
