/*
 * Replacement for the maker's analytics library, with the members the SDK calls: the ids of this
 * install kept in preferences, the customer id, the app key given at init, and the privacy switch
 * that clears what it keeps.
 */
package com.up.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class UpAnalysis {
    private static final String PREFS = "up_channel";
    private static Context sContext;
    private static boolean sDebug;

    private static SharedPreferences prefs(Context context) {
        sContext = context.getApplicationContext();
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String id(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    public static String getOpenId(Context context) {
        return id(context, "open_id");
    }

    public static String getUserId(Context context) {
        return id(context, "user_id");
    }

    public static String getProductId(Context context) {
        return prefs(context).getString("product_id", "");
    }

    public static void init(Context context, String appKey, String appSecret, String channel) {
        prefs(context).edit().putString("product_id", appKey).apply();
        if (sDebug) {
            Log.d("UpAnalysis", "init " + appKey);
        }
    }

    public static void setCustomerId(String customerId) {
        if (sContext != null) {
            prefs(sContext).edit().putString("customer_id", customerId).apply();
        }
    }

    public static void disableAccessPrivacyInformation() {
        if (sContext != null) {
            prefs(sContext).edit().clear().apply();
        }
    }

    public static void enableDebugMode(boolean enable) {
        sDebug = enable;
    }
}
