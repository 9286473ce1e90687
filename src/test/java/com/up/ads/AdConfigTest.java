/*
 * Checks how the ad config is fetched, cached, parsed and refreshed. It covers server and cached
 * configs, the one-day rule between a version check and a full fetch, and the default config with
 * retries when the server fails. It also covers waiting for the network, and loading placements by
 * hand or on resume after five minutes. Placements are read back by keys such as BANNER_main and
 * REWARDVIDEO_reward_video.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sm.up.decode.UpDecode;
import com.up.ads.base.util.PrefsHelper;
import com.up.ads.config.core.AdConfigManager;
import com.up.ads.config.download.DownloadConfig;
import com.up.ads.strings.AdKeys;
import com.up.ads.stub.AdNetworks;
import com.up.ads.tool.utils.StringUtils;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

/**
 * The ad config loaded, parsed and refreshed; placements handed to their loaders.
 */
public class AdConfigTest extends SdkTestBase {
    /**
     * The JSON's outer object is left open, so each test appends its own fields and the closing
     * brace.
     */
    private static final String CONFIG = "{\"version\":\"v1\",\"log_enabled\":1,"
            + "\"privacy\":[{\"policy\":\"http://example.com/policy\",\"terms\":\"http://example.com/terms\"}],"
            + "\"ad_units\":{\"banner\":{\"main\":{\"units\":[{\"id\":\"b1\",\"type\":\"admob\"}]}},"
            + "\"interstitial\":{\"inter1\":{\"units\":[{\"id\":\"i1\",\"type\":\"admob\"},{\"id\":\"i2\",\"type\":\"vungle\"}]}},"
            + "\"reward_video\":{\"units\":[{\"id\":\"r1\",\"type\":\"unity\"}]}}";

    private final AdConfigManager manager() {
        return AdConfigManager.getInstance();
    }

    private void init() {
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
    }

    @Test
    public void serverConfigIsCachedParsedAndLoaded() throws Exception {
        // an empty randoms list leaves the rest of the config to be parsed
        adConfig(CONFIG + ",\"float_config\":{\"max_pool_size\":2,\"randoms\":[]}}");
        init();
        // Two loads are expected, admob:i1 and unity:r1, as the final assertion lists.
        await(() -> AdNetworks.loaded().size() == 2);

        assertEquals("b1", manager().getPlacement("BANNER_main").getUnits().get(0).unitId);
        assertEquals(2, manager().getInterstitialConfig("INTERSTITIAL_inter1").getUnits().size());
        assertEquals("r1", manager().getRewardConfig("REWARDVIDEO_reward_video").getUnits().get(0).unitId);
        // The log_enabled value of 1 is what turns isLogOpened on.
        assertTrue(UPAdsSdk.isLogOpened());
        assertEquals("v1", DownloadConfig.getInstance().getConfigVersion());
        assertEquals("http://example.com/terms", DownloadConfig.getInstance().getPrivacyTerms());
        String cached = StringUtils.getStringFromFile(app, AdKeys.CACHE_FILE);
        // The cache file holds the config in encoded form, so it is decoded before the text is
        // checked.
        assertTrue(UpDecode.decodeTextForString(cached, null).contains("\"inter1\""));
        // the vungle unit is skipped: that network's SDK is absent
        assertEquals(Arrays.asList("admob:i1", "unity:r1"), AdNetworks.loaded().stream().sorted().toList());
    }

    @Test
    public void cacheIsParsedThenOnlyTheVersionIsCheckedUntilADayHasPassed() throws Exception {
        // The cache is written in the same encoded form, with CONFIG wrapped in a code/data
        // envelope. Setting the last config time to now means a start only checks the version; the
        // answer v1 matches the cache, so no /ad_config/ request is made.
        StringUtils.saveStringToFile(app, AdKeys.CACHE_FILE,
                UpDecode.encodeTextForString("{\"code\":200,\"data\":" + CONFIG + "}}", null));
        PrefsHelper.putLong(app, AdKeys.PREF_LAST_CONFIG_TIME, System.currentTimeMillis());
        answer("config_version", "{\"code\":200,\"data\":\"v1\"}");
        init();
        await(() -> !requests("/config_version/").isEmpty() && manager().configParsed);
        assertNotNull(manager().getInterstitialConfig("INTERSTITIAL_inter1"));
        Thread.sleep(300);
        assertTrue(requests("/ad_config/").isEmpty());

        resetAndStart();
        // 86400001 ms is one day plus one millisecond, just past the limit. So the next start
        // makes a full fetch and skips the version check.
        PrefsHelper.putLong(app, AdKeys.PREF_LAST_CONFIG_TIME, System.currentTimeMillis() - 86400001L);
        init();
        await(() -> !requests("/ad_config/").isEmpty());
        assertTrue(requests("/config_version/").isEmpty());
    }

    @Test
    public void failingServerWithNoCacheGivesDefaultConfigAndRetries() throws Exception {
        init();
        // No config answer is set here, so the default config's local_cache interstitial is used.
        await(() -> manager().getInterstitialConfig("INTERSTITIAL_local_cache") != null);
        assertEquals("default-interstitial", manager().getInterstitialConfig("INTERSTITIAL_local_cache").getUnits().get(0).unitId);
        // The retries come 1, 4 and 16 seconds apart, each delay four times the last.
        for (int seconds : new int[]{1, 4, 16}) {
            int asked = requests("/ad_config/").size();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            await(() -> requests("/ad_config/").size() == asked + 1);
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        Thread.sleep(300);
        // Even after 100 more seconds there are four requests in all, the first plus three
        // retries.
        assertEquals(4, requests("/ad_config/").size());
    }

    @Test
    public void offlineFetchWaitsForTheNetwork() throws Exception {
        adConfig(CONFIG + "}");
        // While the device is offline no fetch is sent; going online starts it.
        setOnline(false);
        init();
        Thread.sleep(300);
        assertTrue(requests("/ad_config/").isEmpty());
        setOnline(true);
        await(() -> manager().getRewardConfig("REWARDVIDEO_reward_video") != null);
    }

    @Test
    public void manualLoadingAndFiveMinuteRefreshOnResume() throws Exception {
        // The report_on_start value of 1 keeps placements from loading after the parse until
        // loadUpAdsByManual is called.
        adConfig(CONFIG + ",\"report_on_start\":1}");
        init();
        await(() -> manager().configParsed && manager().getRewardConfig("REWARDVIDEO_reward_video") != null);
        Thread.sleep(300);
        assertTrue(AdNetworks.loaded().isEmpty());

        UPAdsSdk.loadUpAdsByManual();
        await(() -> AdNetworks.loaded().size() == 2);
        // A resume within five minutes of the last load loads nothing new. After six idle minutes
        // a resume loads both units again, bringing the count from 2 to 4.
        UPAdsSdk.onApplicationResume();
        Thread.sleep(300);
        assertEquals(2, AdNetworks.loaded().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        UPAdsSdk.onApplicationResume();
        await(() -> AdNetworks.loaded().size() == 4);
        assertFalse(manager().pendingLoad);
    }
}
