package com.up.ads.unity;

import com.up.ads.config.core.AdConfigManager;

/**
 * Entry point for the app's focus changes.
 */
public class BaseProxy {

    /**
     * Back in the foreground, placements not refreshed for five minutes are refreshed.
     */
    public static void onApplicationFocus(boolean hasFocus) {
        // Losing focus does nothing. Only regaining it triggers checkReport.
        if (hasFocus) {
            AdConfigManager.getInstance().checkReport();
        }
    }
}
