package com.solravio.store;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solravio.store";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String SERVER_URL = "https://appstore.example";
  public static final String TRUST_PUBLIC_KEY = "${trust.public.key}";
}
