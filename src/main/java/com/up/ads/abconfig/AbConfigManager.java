/*
 * Fetches an A/B-test configuration over the network, stores the raw response in preferences under
 * a default or an account key, and serves per-placement JSON objects from that stored copy.
 * getInstance hands out one instance for an empty account id and one shared by every non-empty id,
 * while the game parameters live in static fields both instances share. initAbtConfig records
 * those parameters (only for a non-empty id) and calls scheduleRefresh, whose posted Runnable
 * calls AbConfigClient.getAbtConfig and reposts itself after the server's refresh interval or a
 * doubling backoff. getAbtConfigJson returns null until initAbtConfig has run with a non-empty
 * account id.
 */
package com.up.ads.abconfig;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.abconfig.callback.Callback;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.LogHelper;
import com.up.ads.base.util.AdUtils;
import com.up.ads.base.util.EventTracker;
import com.up.ads.base.util.PrefsHelper;
import com.up.ads.debug.DebugLogger;
import com.up.ads.debug.DebugSwitch;
import com.up.channel.Util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * UP 广告中控
 */

public class AbConfigManager {
    /**
     * Used for a null or empty account id.
     */
    private static AbConfigManager defaultInstance;
    /**
     * Shared by every non-empty account id; the id's value plays no part in picking it.
     */
    private static AbConfigManager accountInstance;

    /**
     * Counts online attempts since the last code-200 response or the last give-up.
     */
    private int retryCount;
    private final int MAX_RETRY = 8; // 重试最大次数
    /**
     * Doubled before each failure repost, so consecutive failures wait 2, 4, 8 … 256 s; reset to 1
     * on success or give-up.
     */
    private int backoffSec = 1; // 指数退避时间(s)
    private Runnable refreshTask;

    /**
     * Stops a second request from starting while one is pending; both callback paths clear it.
     */
    private boolean requestInFlight;

    /**
     * Set only by initAbtConfig with a non-empty id, and checked by getAbtConfigJson as its
     * precondition.
     */
    private static String gameAccountId;
    private static boolean male;
    private static int gameLevelsReached;
    private static String gameServerId;
    private static String gameFaction;
    private static int gameLevelsFromBeginning;
    private static String[] preferredCurrencies;

    public AbConfigManager() {
    }

    public static AbConfigManager getInstance(String accountId) {
        if (TextUtils.isEmpty(accountId)) {
            if (defaultInstance == null) {
                defaultInstance = new AbConfigManager();
            }
            return defaultInstance;
        } else {
            if (accountInstance == null) {
                accountInstance = new AbConfigManager();
            }
            return accountInstance;
        }
    }

    /**
     * 初始化中控配置
     *
     * @param context      应用ctx
     */
    public void initAbtConfig(final Context context, final String accountId, final boolean male, final int gameLevelsReached,
                              final String gameServerId, final String gameFaction,
                              final int gameLevelsFromBeginning, final String[] preferredCurrencies) {

        // A default-config call with an empty id leaves earlier account parameters untouched.
        if (!TextUtils.isEmpty(accountId)){
            gameAccountId = accountId;
            AbConfigManager.male = male;
            AbConfigManager.gameLevelsReached = gameLevelsReached;
            AbConfigManager.gameServerId = gameServerId;
            AbConfigManager.gameFaction = gameFaction;
            AbConfigManager.gameLevelsFromBeginning = gameLevelsFromBeginning;
            AbConfigManager.preferredCurrencies = preferredCurrencies;
        }
        scheduleRefresh(context, accountId, male, gameLevelsReached, gameServerId, gameFaction, gameLevelsFromBeginning, preferredCurrencies);
    }

    /**
     * 每到配置过期时间进行配置刷新
     */
    private void scheduleRefresh(final Context context, final String accountId, final boolean male, final int gameLevelsReached,
                                 final String gameServerId, final String gameFaction,
                                 final int gameLevelsFromBeginning, final String[] preferredCurrencies) {

        // Each call builds the task from its own arguments and drops any pending run of the
        // previous one, so a later account id or parameter set is the one fetched.
        AdUtils.removeCallbacks(refreshTask);
        {
            refreshTask = new Runnable() {
                @Override
                public void run() {

                    // The default fetch stops once an account config is stored, since
                    // getAbtConfigJson reads that one first.
                    if (TextUtils.isEmpty(accountId) && PrefsHelper.hasKey(context, AdKeys.ACCOUNT_ABT_CONFIG)) {
                        return;
                    }
                    // While offline the task re-checks every 3000 ms without counting an attempt.
                    if (!Util.isNetworkAvailable(context)) {
                        AdUtils.postDelayed(refreshTask, 3000);
                        return;
                    }

                    // The counter rises on every online attempt and is reset by a successful
                    // code-200 response. After eight failures in a row the task stops and resets
                    // the counter and backoff, so the next scheduleRefresh starts afresh.
                    retryCount++;

                    if (retryCount > MAX_RETRY) {
                        retryCount = 0;
                        backoffSec = 1;
                        return;
                    }

                    // The attempt is already counted here, so skipped runs also move toward the
                    // limit.
                    if (requestInFlight) {
                        return;
                    }

                    requestInFlight = true;
                    AbConfigClient.getAbtConfig(context, accountId, male, gameLevelsReached, gameServerId, gameFaction, gameLevelsFromBeginning, preferredCurrencies, new Callback<String>() {
                        @Override
                        public void onSuccess(String response) {
                            handleResponse(response);
                        }

                        public void handleResponse(String response) {
                            requestInFlight = false;
                            // The response is decoded only for parsing; the undecoded text is what
                            // gets stored, and getAbtConfigJson decodes it again on read.
                            String decoded = UpDecode.decodeTextForString(response, null);
                            JSONObject result;
                            try {
                                if (DebugSwitch.isEnabled()) {
                                    DebugLogger.debug("ABTest Result:"+decoded);
                                }
                                result = new JSONObject(decoded);
                                // A non-200 code goes through the same backoff path as a network
                                // failure.
                                if (result.optInt(AdKeys.KEY_CODE) != 200) {
                                    onFailed(null);
                                    return;
                                }
                                retryCount = 0;
                                backoffSec = 1;

                                if (TextUtils.isEmpty(accountId)) {
                                    PrefsHelper.putString(UPAdsSdk.getContext(), AdKeys.DEFAULT_ABT_CONFIG, response);
                                } else {
                                    PrefsHelper.putString(UPAdsSdk.getContext(), AdKeys.ACCOUNT_ABT_CONFIG, response);
                                }

                                // Without a data object the response is still stored but no
                                // further refresh is posted.
                                JSONObject data = result.optJSONObject(AdKeys.KEY_DATA);
                                if (data == null) {
                                    return;
                                }
                                // The interval is in seconds, so 600 posts the next run after
                                // 600000 ms; zero or missing means no periodic refresh.
                                long intervalSec = data.optLong(AdKeys.KEY_REFRESH_INTERVAL);
                                if (intervalSec > 0) {
                                    if (!TextUtils.isEmpty(accountId)) {
                                        AdUtils.removeCallbacks(refreshTask);
                                        AdUtils.postDelayed(refreshTask, intervalSec * 1000);
                                    } else {
                                        // The default config keeps refreshing only until an
                                        // account config exists.
                                        if (!PrefsHelper.hasKey(context, AdKeys.ACCOUNT_ABT_CONFIG)) {
                                            AdUtils.removeCallbacks(refreshTask);
                                            AdUtils.postDelayed(refreshTask, intervalSec * 1000);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                // Decode or JSON parse errors are treated as a failed request.
                                onFailed(null);
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {
                            if (DebugSwitch.isEnabled()) {
                                DebugLogger.error("ABTest request fail, exception:"+e);
                            }
                            requestInFlight = false;
                            backoffSec *= 2;
                            // With eight failures in a row the delays total 2+4+…+256 = 510 s
                            // before the ninth run gives up.
                            AdUtils.postDelayed(refreshTask, backoffSec * 1000);
                        }
                    });
                }
            };
        }
        // The first run is posted at once rather than delayed.
        AdUtils.post(refreshTask);

    }

    /**
     * 提供外部获取中控配置接口
     */
    public JSONObject getAbtConfigJson(Context context, String placementId) {
        if (TextUtils.isEmpty(gameAccountId)) {
            LogHelper.cpLogE("请先使用gameAccountId调用initAbtConfigJson方法进行初始化");
            return null;
        }
        JSONObject obj = null;
        try {
            HashMap<String, String> params = new HashMap<>();
            String event;
            params.put("__placement_id", placementId);
            // The account config takes precedence over the default one.
            String content = PrefsHelper.getString(context, AdKeys.ACCOUNT_ABT_CONFIG);
            if (TextUtils.isEmpty(content)) {
                if (!TextUtils.isEmpty(gameAccountId)) {
                    if (Util.isNetworkAvailable(context)) {
                        // The refresh runs asynchronously, so this call still falls back to the
                        // default config.
                        scheduleRefresh(context, gameAccountId, male, gameLevelsReached, gameServerId, gameFaction, gameLevelsFromBeginning, preferredCurrencies);
                    }
                }
                content = PrefsHelper.getString(context, AdKeys.DEFAULT_ABT_CONFIG);
                // The "__abt_config" parameter records the source: "a" for default, "b" for
                // account, empty for none.
                params.put("__abt_config", "a");
                event = AdKeys.ABT_EVENT_DEFAULT;
            } else {
                params.put("__abt_config", "b");
                event = AdKeys.ABT_EVENT_ACCOUNT;
            }
            if (!TextUtils.isEmpty(content)) {
                JSONObject json;
                try {
                    String decoded = UpDecode.decodeTextForString(content, null);
                    json = new JSONObject(decoded);
                    // Handles both a full response with a data wrapper and a bare placement map.
                    if (json.has(AdKeys.KEY_DATA)) {
                        json = json.optJSONObject(AdKeys.KEY_DATA);
                    }
                    if (json.has(placementId)) {
                        obj = json.optJSONObject(placementId);
                    }
                } catch (Throwable e) {
                    // ignore
                }
            } else {
                // Overrides the "a" marking when neither stored config has content.
                params.put("__abt_config", "");
                event = AdKeys.ABT_EVENT_EMPTY;
            }
            // The tracking event fires only when no placement object was found, and at most once
            // per refresh period for each event key.
            if (obj == null && PrefsHelper.isRefreshDue(context, event)) {
                PrefsHelper.saveTime(context, event, System.currentTimeMillis());
                EventTracker.getInstance().event("_NEW_ABT_E").params(params).send(false);
            }
        } catch (Throwable e) {
            //ignore
        }
        // Null when no config is stored, the placement is absent, or parsing failed.
        return obj;
    }
}
