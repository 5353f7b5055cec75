package com.dorvevex.app;

/**
 * Build-time application constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorvevex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 37;
    public static final String VERSION_NAME = "0.8.7";
    public static final String API_URL = "https://service.example/api/v1/";
}
