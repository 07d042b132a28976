package com.dalbemex.najda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dalbemex.najda";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 118;
    public static final String VERSION_NAME = "1.5.118";
    public static final String APP_KEY = "YOUR_APP_KEY";
}
