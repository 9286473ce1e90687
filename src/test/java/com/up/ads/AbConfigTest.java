/*
 * Checks the A/B test config flow. Init fetches a default config, initAbtConfigJson fetches an
 * account config, and reads are per placement. It also checks refusals before init and when
 * disabled, and doubling retry delays. Timed steps run by sleeping so background work can post to
 * the main looper, then idling that looper forward with Robolectric.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.up.ads.base.util.PrefsHelper;
import com.up.ads.strings.AdKeys;

import org.junit.Test;

import java.time.Duration;

/**
 * The A/B config fetched, stored and read per placement.
 */
public class AbConfigTest extends SdkTestBase {
    private static final String DEFAULT_ABT = "{\"code\":200,\"data\":{\"p1\":{\"group\":\"default\"}}}";
    /**
     * The refresh_interval of 60 seconds is what later schedules the next account fetch.
     */
    private static final String ACCOUNT_ABT = "{\"code\":200,\"data\":{\"refresh_interval\":60,\"p1\":{\"group\":\"b\"}}}";

    /**
     * Waiting for the stored default config makes the default fetch request index 0, so the
     * account fetch that follows is index 1.
     */
    private void initAndWaitForDefault() throws Exception {
        answer("abtest", DEFAULT_ABT);
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        await(() -> PrefsHelper.hasKey(app, AdKeys.DEFAULT_ABT_CONFIG));
    }

    @Test
    public void accountConfigIsFetchedStoredAndReadPerPlacement() throws Exception {
        initAndWaitForDefault();
        answer("abtest", ACCOUNT_ABT);
        UPAdsSdk.initAbtConfigJson("player-1", true, 5, "s1", "red", 2, new String[]{"gold"});
        await(() -> PrefsHelper.hasKey(app, AdKeys.ACCOUNT_ABT_CONFIG));

        assertEquals("b", UPAdsSdk.getAbtConfig("p1").getString("group"));
        assertEquals("{\"group\":\"b\"}", UPAdsSdk.getAbtConfigString("p1"));
        assertTrue(requests("/abtest").get(1).contains("channel=player-1"));
        // The "red" argument travels inside a URL-encoded extra_json parameter.
        assertTrue(requests("/abtest").get(1).contains("extra_json=%7B%22extra_str%22%3A%22red%22"));

        // the refresh interval schedules the next fetch
        Thread.sleep(500);
        // Idling 61 seconds passes the 60-second interval, which brings a third /abtest request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> requests("/abtest").size() == 3);
    }

    @Test
    public void readFallsBackToDefaultWhileAccountConfigIsMissing() throws Exception {
        initAndWaitForDefault();
        UPAdsSdk.initAbtConfigJson("player-1", false, 0, "", "", 0, null);
        // The account fetch is not awaited, so p1 comes from the default config; p2 is in neither
        // config and gives null.
        assertEquals("default", UPAdsSdk.getAbtConfig("p1").getString("group"));
        assertNull(UPAdsSdk.getAbtConfig("p2"));
    }

    @Test
    public void refusals() throws Exception {
        // Before init nothing can be read, and initAbtConfigJson sends no request.
        assertNull(UPAdsSdk.getAbtConfig("p1"));
        UPAdsSdk.initAbtConfigJson("player-1", false, 0, "", "", 0, null);
        assertTrue(server.requests().isEmpty());

        // With abtest_disabled set to 1, the flag gets stored. After that, reads return null and
        // further calls send no new /abtest request.
        adConfig("{\"abtest_disabled\":1}");
        initAndWaitForDefault();
        int asked = requests("/abtest").size();
        UPAdsSdk.initAbtConfigJson("", false, 0, "", "", 0, null);
        assertNull(UPAdsSdk.getAbtConfig(""));
        await(() -> PrefsHelper.getBoolean(app, UPAdsSdk.KEY_ADS_ABTEST_DISENALBE));
        UPAdsSdk.initAbtConfigJson("player-1", false, 0, "", "", 0, null);
        assertNull(UPAdsSdk.getAbtConfig("p1"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(asked, requests("/abtest").size());
    }

    @Test
    public void laterCallFetchesItsOwnAccountAfterRetriesRanOut() throws Exception {
        initAndWaitForDefault();
        answer("abtest", "{\"code\":500}");
        int asked = requests("/abtest").size();
        UPAdsSdk.initAbtConfigJson("player-1", false, 0, "", "", 0, null);
        // Each pass waits for the next request and then idles 2^attempt seconds: 2, 4, and so on
        // up to 256. That is eight requests in all, the first plus seven retries, and the final
        // 256 seconds brings no ninth.
        for (int attempt = 1; attempt <= 8; attempt++) {
            int seen = asked + attempt;
            await(() -> requests("/abtest").size() == seen);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1L << attempt));
        }
        Thread.sleep(300);
        assertEquals(asked + 8, requests("/abtest").size());

        answer("abtest", ACCOUNT_ABT);
        UPAdsSdk.initAbtConfigJson("player-2", false, 0, "", "", 0, null);
        await(() -> PrefsHelper.hasKey(app, AdKeys.ACCOUNT_ABT_CONFIG));
        // The request at index asked + 8 is the first one after the retries ran out, and it
        // carries the new channel.
        assertTrue(requests("/abtest").get(asked + 8).contains("channel=player-2"));
    }

    @Test
    public void failedAnswerIsRetriedWithDoublingBackoff() throws Exception {
        answer("abtest", "{\"code\":500}");
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        await(() -> requests("/abtest").size() == 1);
        Thread.sleep(500);
        // 1.9 s brings no retry, while 0.2 s more, 2.1 s in all, brings the second request. The
        // next 4 s brings the third, so the delay doubles from 2 to 4 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        Thread.sleep(300);
        assertEquals(1, requests("/abtest").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> requests("/abtest").size() == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        await(() -> requests("/abtest").size() == 3);
    }
}
