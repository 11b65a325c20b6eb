package com.fentetix.gallery;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.fentetix.gallery";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "DangBei";
  public static final int VERSION_CODE = 20160831;
  public static final String VERSION_NAME = "V1.1.1";
}
