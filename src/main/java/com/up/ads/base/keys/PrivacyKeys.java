/*
 * Names the SDK version parameter and the privacy status preference.
 */
package com.up.ads.base.keys;

/**
 * 隐私相关的参数名与偏好键。
 */
public class PrivacyKeys {
    public static final String SDK_VERSION = "sdk_version";
    public static final String STATUS = "access_privacy_status";
}
