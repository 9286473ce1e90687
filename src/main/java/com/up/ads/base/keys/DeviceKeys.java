/*
 * Holds the advertising-id parameter name, which EventTracker.reset removes again.
 */
package com.up.ads.base.keys;

/**
 * 设备相关的参数名。
 */
public class DeviceKeys {
    public static final String ADVERTISING_ID = "gaid";
}
