package com.jaldetra.handy;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.jaldetra.handy";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.10";
    public static final String SITE = "https://www.stonesite.example";
}
