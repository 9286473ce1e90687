/*
 * Holds the zone flag and the reporting switch as static state. Both keep their defaults, foreign
 * and reporting off, until they are set. init fills EventTracker's configParams with the package
 * name, the SDK name, and the user and open ids from UpAnalysis, and puts the app id in
 * extraParams.
 */
package com.up.ads;

import android.content.Context;

import com.up.ads.base.util.EventTracker;
import com.up.ads.core.common.DeviceInfo;
import com.up.ads.core.config.ConfigKeys;
import com.up.channel.UpAnalysis;

/**
 * 基础层：保存区域（国外/国内），填写请求所需的追踪参数，以及日志与上报开关。
 */
public class UpBaseSdk {
    private static boolean sIsForeign = true;
    private static boolean sOpenReporting = false;

    /**
     * Events sent before this runs carry no configParams in their query.
     */
    public static void init(Context context, boolean isForeign) {
        sIsForeign = isForeign;
        EventTracker.configParams.put(ConfigKeys.PUBLIC_KEY, context.getPackageName());
        EventTracker.configParams.put(ConfigKeys.SECRET_KEY, ConfigKeys.SDK_NAME);
        EventTracker.configParams.put(ConfigKeys.USER_KEY, UpAnalysis.getUserId(context));
        EventTracker.configParams.put(ConfigKeys.SESSION_KEY_2, UpAnalysis.getOpenId(context));
        EventTracker.extraParams.put(ConfigKeys.EXTRA_KEY_ID, DeviceInfo.getAppId(context));
    }

    public static boolean baseFlavorIsForeign() {
        return sIsForeign;
    }

    public static void setDebuggable(boolean debuggable) {
        UpAnalysis.enableDebugMode(debuggable);
    }

    public static void setIsOpenReporting(boolean open) {
        sOpenReporting = open;
    }

    public static boolean isOpenReporting() {
        return sOpenReporting;
    }
}
