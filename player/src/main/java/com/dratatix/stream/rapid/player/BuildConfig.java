package com.dratatix.stream.rapid.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dratatix.stream.rapid.player";
  public static final String BUILD_TYPE = "release";
  public static final String GIT_HASH = "01443fb0";
  public static final String VERSION_CODE = "30004";
}
