/*
 * Writes to Logcat under one tag at debug, info or error level; it checks no switch itself.
 */
package com.up.ads.debug;

import android.util.Log;

/**
 * 调试日志输出，调用方先检查 DebugSwitch。
 */
public class DebugLogger {
    private static final String TAG = "UPAdsDebug";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
