/*
 * Tests UPAdsSdk.init under each global zone: forced foreign, auto with a stored zone, auto
 * decided by the country-code lookup, auto when every lookup fails, and auto while offline, plus
 * the small setters and getters. Each test starts from the base class's reset static state and an
 * empty request log, so the requests it checks come only from that test. Background work is
 * observed through await, which pumps the main looper until the condition holds.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.up.ads.base.util.PrefsHelper;
import com.up.channel.UpAnalysis;

import org.junit.Test;

/**
 * Init with each zone, and the small calls.
 */
public class InitTest extends SdkTestBase {
    /**
     * Preference the tests read to see which zone init stored, and write to seed the auto mode.
     */
    private static final String ZONE_KEY = "key_ads_global_zone_foreign";

    @Test
    public void initForeignAsksForConfigAbtAndStartup() throws Exception {
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        assertTrue(UPAdsSdk.isInited());
        assertTrue(UPAdsSdk.getInitTimestamp() > 0);
        assertTrue(PrefsHelper.getBoolean(app, ZONE_KEY));
        // Config, A/B and startup requests go out asynchronously, so the test waits for all three
        // instead of checking right after init.
        await(() -> !requests("/ad_config/").isEmpty() && !requests("/abtest").isEmpty()
                && !requests("__event=_STARTUP").isEmpty());

        long first = UPAdsSdk.getInitTimestamp();
        // A second init with another zone is expected to change sIsIpForeign but keep the first
        // timestamp and send no second _STARTUP event.
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneDomestic);
        assertFalse(UPAdsSdk.sIsIpForeign);
        assertEquals(first, UPAdsSdk.getInitTimestamp());
        assertEquals(1, requests("__event=_STARTUP").size());
    }

    @Test
    public void autoReusesStoredZoneWithoutAsking() throws Exception {
        // A stored false means domestic; the test then expects auto mode to use it and make no
        // country-code request at all.
        PrefsHelper.putBoolean(app, ZONE_KEY, false);
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
        assertTrue(UPAdsSdk.isInited());
        assertFalse(UPAdsSdk.sIsIpForeign);
        await(() -> !requests("/ad_config/").isEmpty());
        assertTrue(requests("get_country_code").isEmpty());
    }

    @Test
    public void autoDomesticAnswerGivesDomestic() throws Exception {
        // The answer file holds a JSON string, which the server unquotes, so the response body is
        // the bare country code.
        answer("get_country_code", "\"CN\"");
        UPAdsSdk.init(app);
        await(UPAdsSdk::isInited);
        assertFalse(UPAdsSdk.sIsIpForeign);
        // The default of true makes this pass only if false was actually stored.
        assertFalse(PrefsHelper.getBoolean(app, ZONE_KEY, true));
    }

    @Test
    public void autoWithEveryHostFailingGivesForeign() throws Exception {
        // No get_country_code answer file exists here, so every lookup gets a 500.
        UPAdsSdk.init(app);
        await(UPAdsSdk::isInited);
        // The test expects exactly six lookup attempts before init falls back to foreign.
        assertEquals(6, requests("get_country_code").size());
        assertTrue(UPAdsSdk.sIsIpForeign);
        assertTrue(PrefsHelper.hasKey(app, ZONE_KEY));
    }

    @Test
    public void autoOfflineWaitsForConnectivityBroadcast() throws Exception {
        answer("get_country_code", "\"US\"");
        // Offline clears the active network and sends no broadcast.
        setOnline(false);
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
        // The sleep and idle give background threads and queued main-looper tasks time to run, so
        // the negative checks below are not merely early.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UPAdsSdk.isInited());
        assertTrue(server.requests().isEmpty());

        // Going online sends CONNECTIVITY_ACTION, and the test expects this broadcast to resume
        // init, which then asks the country-code host.
        setOnline(true);
        await(UPAdsSdk::isInited);
        assertTrue(UPAdsSdk.sIsIpForeign);
        assertFalse(requests("get_country_code").isEmpty());
    }

    @Test
    public void smallCallsReachTheirParts() throws Exception {
        adConfig("{\"log_enabled\":1}");
        UPAdsSdk.setDebuggable(true);
        assertTrue(UPAdsSdk.isDebuggable());
        UPAdsSdk.setManifestPackageName("com.example.host");
        assertEquals("com.example.host", UPAdsSdk.getManifestPackageName());
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        await(UPAdsSdk::isLogOpened);

        assertEquals(UpAnalysis.getOpenId(app), UPAdsSdk.getOpenId(app));
        UPAdsSdk.setCustomerId("customer-7");
        // UpAnalysis writes the customer id only once it holds a context, which the getOpenId call
        // two lines up stores; the check reads the up_channel preferences directly.
        assertEquals("customer-7", app.getSharedPreferences("up_channel", 0).getString("customer_id", null));
    }
}
