package com.velvivio.tallavo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvivio.tallavo";
  public static final String BUILD_TYPE = "release";
  public static final String PBSServer = "https://production.vendor.example/api/v1/";
  public static final String PBSServer_v2 = "https://api.vendor.example/tallavo/v2/";
  public static final String RabbitMQServer = "amqps://app-user:%1$srabbitmq.vendor.example:5671/tallavo";
  public static final String VelvivioApiServer = "https://api.vendor.example/v1/";
  public static final int VERSION_CODE = 148;
  public static final String VERSION_NAME = "2.15.4";
  public static final boolean DEBUG_LOG = false;
}
