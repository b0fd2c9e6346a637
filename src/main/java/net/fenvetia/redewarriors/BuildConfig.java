package net.fenvetia.redewarriors;

/**
* Automatically generated file. DO NOT MODIFY
*/
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "net.fenvetia.redewarriors.perftest";
  public static final String BUILD_TYPE = "perftest";
  public static final String FLAVOR = "full";
  public static final String STORE_API_TOKEN = "YOUR_STORE_API_TOKEN";
  public static final String BUILD_DATE = "30.04";
  public static final String VERSION_NAME = "WARRIORS-990880-PERF";
  public static final String CLIENT_SOURCE = "perf";
  public static final int VERSION_CODE = 990880;
}
