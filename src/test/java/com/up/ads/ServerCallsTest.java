/*
 * Tests AdSdkChecker against the ad SDK classes present on the test classpath, and
 * AbConfigClient's bidding, ping and callback-report requests. The three requests share one
 * Callback, which records a success result or an exception and sets answered either way, so await
 * can wait for whichever path fires.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.up.ads.abconfig.AbConfigClient;
import com.up.ads.abconfig.callback.Callback;
import com.up.ads.sdkcheck.AdSdkChecker;

import org.junit.Test;

/**
 * The ad SDK check, and the server calls that nothing in the SDK calls yet.
 */
public class ServerCallsTest extends SdkTestBase {
    private String success;
    private Exception failure;
    /**
     * Set on both paths; the tests wait on it, not on a result.
     */
    private boolean answered;

    private final Callback<String> callback = new Callback<String>() {
        @Override
        public void onSuccess(String result) {
            success = result;
            answered = true;
        }

        @Override
        public void onFailed(Exception e) {
            failure = e;
            answered = true;
        }
    };

    @Test
    public void adSdkCheckReportsPresentAndAbsentNetworks() {
        assertTrue(AdSdkChecker.isAdNetworkReady("admob"));
        // Versions come from the classes on the classpath, prefixed with "ver. "; an absent
        // network gives "N/A".
        assertEquals("ver. 23.0.0", AdSdkChecker.getAdSdkVersion(app, "admob"));
        assertEquals("ver. 4.9.2", AdSdkChecker.getAdSdkVersion(app, "unity"));
        assertFalse(AdSdkChecker.isAdNetworkReady("vungle"));
        assertEquals("N/A", AdSdkChecker.getAdSdkVersion(app, "vungle"));
        assertFalse(AdSdkChecker.isAdNetworkReady("no-such-network"));
    }

    /**
     * Clearing all three fields first keeps a previous call's result from being read as this
     * one's.
     */
    private void bid() throws Exception {
        success = null;
        failure = null;
        answered = false;
        AbConfigClient.requestBidding("bid-1", "0.5", callback);
        await(() -> answered);
    }

    @Test
    public void biddingHandsOnTheDecodedDataAndFailsOtherwise() throws Exception {
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        answer("bidding", "{\"code\":200,\"data\":{\"price\":1.5}}");
        bid();
        // The server encodes the bidding answer; the callback is expected to receive only the data
        // object as JSON text.
        assertEquals("{\"price\":1.5}", success);
        assertTrue(requests("/bidding/").get(0).contains("bid_id_key=bid-1"));

        // An empty data string and a non-200 code each fail with their own message.
        answer("bidding", "{\"code\":200,\"data\":\"\"}");
        bid();
        assertEquals("response data is empty", failure.getMessage());
        answer("bidding", "{\"code\":500}");
        bid();
        assertEquals("response is not 200", failure.getMessage());
        // Without an answer file the server replies 500; only the absence of a success is checked.
        new java.io.File(answers, "bidding.json").delete();
        bid();
        assertNull(success);
    }

    @Test
    public void pingReachesTheServerAndReportCallbackFails() throws Exception {
        // The proxy setting routes this host to the local server, which records it with its path
        // and query.
        AbConfigClient.pingUrl("http://api.adserver.example/ping?x=1");
        await(() -> !requests("/ping?x=1").isEmpty());

        AbConfigClient.reportCallback(app, "{}", "video", "7", callback);
        await(() -> answered);
        // The test expects this request to end in failure.
        assertNull(success);
    }
}
