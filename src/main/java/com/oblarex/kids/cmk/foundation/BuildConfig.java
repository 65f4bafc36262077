package com.oblarex.kids.cmk.foundation;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.oblarex.kids.cmk.foundation";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.9.0-r15";
    public static final int VERSION_CODE = 14;
    public static final String GATEWAY_BASE_URL = "http://10.0.2.2:8790";
}
