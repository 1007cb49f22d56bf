package com.cymevo.visitor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cymevo.visitor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cymevo_gk";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "1.0.103";
  public static final boolean ALLOW_CREATE_ACCOUNT = true;
  public static final boolean DISPLAY_ABOUT = true;
}
