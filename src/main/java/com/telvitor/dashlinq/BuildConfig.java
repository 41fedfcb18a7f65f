package com.telvitor.dashlinq;

/**
 * Build constants, written by hand for the Maven build (Gradle would generate this class). ACRA reads
 * the fields by reflection (App.attachBaseContext), and App.onCreate turns logging on or off with
 * LOGGER_ENABLED.
 */
public final class BuildConfig {
   public static final boolean DEBUG = Boolean.parseBoolean("true");
   public static final String APPLICATION_ID = "com.telvitor.dashlinq";
   public static final String BUILD_TYPE = "debug";
   public static final String FLAVOR = "";
   public static final int VERSION_CODE = 1;
   public static final String VERSION_NAME = "1.0";
   // Logger and FileLogger output.
   public static final boolean LOGGER_ENABLED = DEBUG;
}
