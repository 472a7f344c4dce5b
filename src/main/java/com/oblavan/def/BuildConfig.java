package com.oblavan.def;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oblavan.grandemotte";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "grandemotte";
  public static final int VERSION_CODE = 1007;
  public static final String VERSION_NAME = "1.2.3";
}
