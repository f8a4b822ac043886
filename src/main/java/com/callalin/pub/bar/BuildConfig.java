package com.callalin.pub.bar;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.callalin.pub.bar";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "product";
    public static final int CON_DOWNLOAD = 20;
    public static final String PUB_SERVER = "203.0.113.30:8/api-patch";        
    public static final String PUB_STATIC_SERVER = "203.0.113.30:8/download";
    public static final String REPORT_SERVER = "logs.example";
    public static final String REPORT_LOG_TYPE = "nxpatcher.sdk.android";
    public static final String SERVICE_SCHEME = "http";
    public static final String SERVICE_VERSION = "v1.1";
}
