package com.elronix.softphonelib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vodafone.phone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vodafone_commercial";
  public static final int VERSION_CODE = 3837;
  public static final String VERSION_NAME = "3.8.3.7";
}
