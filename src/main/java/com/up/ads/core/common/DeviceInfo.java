/*
 * Reads device and app facts from Build, Locale and the PackageManager, and builds the headers
 * that EventTracker attaches to each post.
 */
package com.up.ads.core.common;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设备与应用信息，供请求参数与请求头使用。
 */
public class DeviceInfo {

    public static Map<String, String> getRequestHeaders(Context context) {
        // Builds a new map on each call, so a caller can add headers without affecting others.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        // The User-Agent joins the SDK token, the Android release and the device model.
        headers.put("User-Agent", "UPAdsSdk/3009.1 (Android " + getOsVersion() + "; " + Build.MODEL + ")");
        return headers;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static int getSdkVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static String getLanguage(Context context) {
        // Language and country come from the process's default locale at call time, not from the
        // Context.
        return Locale.getDefault().getLanguage();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
