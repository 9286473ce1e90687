/*
 * Writes SDK messages to the Android log under one shared tag that setTAG can change. cpLogI and
 * cpLogE print only while UPAdsSdk.isDebuggable() is true, d and i print only after
 * enableDebugMode(true), and both e methods always print.
 */
package com.up.ads.tool;

import android.util.Log;

import com.up.ads.UPAdsSdk;

/**
 * SDK 日志：cpLog 面向接入方（setDebuggable 打开时输出），d/i 在调试模式下输出，e 总是输出。
 */
public class LogHelper {
    private static String sTag = "UPAdsSdk";
    private static boolean sDebugMode = false;

    public static void setTAG(String tag) {
        sTag = tag;
    }

    public static void enableDebugMode(boolean enable) {
        sDebugMode = enable;
    }

    public static void cpLogI(String msg) {
        if (UPAdsSdk.isDebuggable()) {
            Log.i(sTag, msg);
        }
    }

    public static void cpLogE(String msg) {
        if (UPAdsSdk.isDebuggable()) {
            Log.e(sTag, msg);
        }
    }

    public static void d(String msg) {
        if (sDebugMode) {
            Log.d(sTag, msg);
        }
    }

    public static void i(String msg) {
        if (sDebugMode) {
            Log.i(sTag, msg);
        }
    }

    public static void e(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.e(sTag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable e) {
        Log.e(sTag, msg, e);
    }
}
