package com.calririo.connect.mobile.full;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calririo.connect.mobile.full.beta";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 235;
  public static final String VERSION_NAME = "2.2.25";
  public static final String ACCOUNT_TYPE = "com.calririo.connect.mobile.full.beta.account";
  public static final String AUTHORITY = "com.calririo.connect.mobile.full.beta.provider";
}
