package io.valralor.android.mwDev;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.intellex.pcpress";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pcPress";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.6.0";
    public static final String YOUTUBE_DEVELOPER_KEY = "";
}
