package com.aliyun.auikits.aiagent.util;

import android.util.Log;

/**
 * Writes the library's log lines to android.util.Log under one tag.
 */
public final class Logger {
    private static final String TAG = "AUIAIChat";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
