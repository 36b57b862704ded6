package com.ellevel.play.kikorun;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ellevel.play.kikorun";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 176;
    public static final String VERSION_NAME = "2.5.0";
}
