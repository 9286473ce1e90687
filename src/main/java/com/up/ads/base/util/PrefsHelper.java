/*
 * Wraps one private SharedPreferences file for the SDK. Each call fetches the file from the given
 * Context, and writes use apply, so they return before the disk write finishes. Missing keys read
 * as false, 0, 0L or null. isRefreshDue and saveTime work as a pair: saveTime stores a timestamp,
 * and isRefreshDue tests whether more than a day has passed since it.
 */
package com.up.ads.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的偏好存储。
 */
public class PrefsHelper {
    private static final String PREFS_NAME = "up_ads_prefs";
    /** A missed A/B read is reported at most once a day for each kind. */
    private static final long REFRESH_WINDOW = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasKey(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Example: a key never saved reads 0, so the difference is the whole epoch time, far over
     * 86,400,000, and a refresh is due at once. The test is strict, so exactly 24 h after saving
     * is not yet due. A clock set back gives a negative difference and no refresh.
     */
    public static boolean isRefreshDue(Context context, String key) {
        return System.currentTimeMillis() - getLong(context, key) > REFRESH_WINDOW;
    }

    public static void saveTime(Context context, String key, long time) {
        putLong(context, key, time);
    }
}
