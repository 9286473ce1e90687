/*
 * Names the request parameters that UpBaseSdk.init fills, and the preference keys for the A/B and
 * device-info state.
 */
package com.up.ads.core.config;

import com.up.ads.base.keys.PrivacyKeys;

/**
 * 配置请求使用的参数名与偏好键。
 */
public class ConfigKeys {
    public static final String CONFIG_PATH = "/";
    public static final String SEPARATOR = "/";
    /**
     * Also the secret_key value in UpBaseSdk.init and the decode key that AdUtils.getDecodeKey
     * returns.
     */
    public static final String SDK_NAME = "upads";
    public static final String PUBLIC_KEY = "public_key";
    public static final String SECRET_KEY = "secret_key";
    public static final String USER_KEY = "user_key";
    public static final String SESSION_KEY_2 = "session_id";
    public static final String EXTRA_KEY_ID = "extra_id";
    public static final String KEY_AB_VALIDATED = "ab_validated";
    public static final String KEY_DEVICE_INFO = "device_info_enabled";
    public static final String KEY_STRING = "device_info_string";
    /** The privacy status is one preference, written by UPAdsSdk and compared here. */
    public static final String KEY_STATUS = PrivacyKeys.STATUS;
}
