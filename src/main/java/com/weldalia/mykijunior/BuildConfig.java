package com.weldalia.mykijunior;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldalia.mykijunior";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.5.0.5eb3846";
  public static final int VERSION_CODE = 201223001;
}
