package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InitTest extends SdkTestBase {

    @Test
    public void initForeignAsksForConfigAbtAndStartup() throws Exception {
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        assertTrue(UPAdsSdk.isInited());
        assertTrue(UPAdsSdk.sIsIpForeign);
        await(() -> !requests("/ad_config/").isEmpty() && !requests("/abtest").isEmpty() && !requests("__event=_STARTUP").isEmpty());
    }
}
