/*
 * A static flag for debug logging, off until setEnabled(true) runs.
 */
package com.up.ads.debug;

/**
 * 调试日志开关，由服务端配置控制。
 */
public class DebugSwitch {
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }
}
