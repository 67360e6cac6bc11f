package com.fenrezo.app;

/** Build-time constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.instamedical.app";
    public static final String FLAVOR         = "direct";
    public static final String BUILD_TYPE     = "release";
    public static final String VERSION_NAME   = "3.1.64";
    public static final int    VERSION_CODE   = 30164;
    public static final String WEB_VERSION    = "3.1.64";
    public static final String SERVER_BASE    = "https://server.example";
    public static final boolean SELF_UPDATE   = true;
    public static final boolean DEBUG         = false;
}
