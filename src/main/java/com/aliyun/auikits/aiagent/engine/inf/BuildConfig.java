package com.aliyun.auikits.aiagent.engine.inf;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.aliyun.auikits.aiagent.engine.inf";
    public static final String BUILD_TYPE = "release";
}
