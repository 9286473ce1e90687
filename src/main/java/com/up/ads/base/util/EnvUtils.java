/*
 * Reports the network type and reads the built-in default config from the classpath as trimmed
 * UTF-8 text.
 */
package com.up.ads.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.up.ads.strings.AdKeys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 运行环境：网络类型与随 SDK 发布的内置默认配置。
 */
public class EnvUtils {
    private static final String DEFAULT_CONFIG = "/com/up/ads/default_config.txt";

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, or one that is not connected all give
        // none.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? AdKeys.NETWORK_WIFI : "mobile";
    }

    /**
     * The built-in default config, encoded for AdUtils.getDecodeKey; null when it can't be read.
     */
    public static String getDefaultConfig() {
        // A missing resource gives a null stream, so in.read throws and the catch returns null,
        // just as it does for any read error.
        try (InputStream in = EnvUtils.class.getResourceAsStream(DEFAULT_CONFIG)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8").trim();
        } catch (Throwable e) {
            return null;
        }
    }
}
