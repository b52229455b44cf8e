package de.torralix.fleetbutler;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.carshare";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carshareProduction";
  public static final int VERSION_CODE = 917;
  public static final String VERSION_NAME = "3.2.8";
  public static final int ALLOWED_INCORRECT_PIN_ATTEMPTS = 5;
  public static final int AUTHENTICATION_INVALIDATION_MINUTES = 15;
  public static final int PIN_INVALIDATION_MINUTES = 15;
      public static final String FLAVOR_customer = "carshare";
  public static final boolean USE_PRODUCTION_BACKEND = true;
      public static final String HOST_URL = "https://portal.fleet.example";
      public static final String REMOTE_DEBUG_HOST_URL = "https://remotelog.fleet.example";
      public static final String FLAVOR_endpoint = "production";
}
