/*
 * Runs the SDK's network calls for remote config, A/B grouping, status and callback reporting,
 * bidding and region checks, each inside a Runnable handed to AdUtils.runOnWorker or to a thread
 * of its own, and delivers results through a Callback. fetchConfig, fetchDecodedConfig,
 * fetchRawConfig and reportStatus share one flow: on the foreign flavor they wait up to 2000 ms
 * for USER_KEY to appear in EventTracker.configParams, build the URL from an ApiUrls base plus the
 * public and secret keys, merge configParams and extraParams into a query, encode it with UpDecode
 * and POST it. The three fetches then accept only a JSON reply whose status code is 200.
 * getAbtConfig runs on the worker once the SDK is initialised; before that it runs on one daemon
 * thread, tracked by the static abConfigThread, which waits for init itself. checkHostsReachable
 * starts one probe thread per URL and reports only the first answer.
 */
package com.up.ads.abconfig;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.tool.http.HttpClient;
import com.up.ads.tool.http.HttpUtils;
import com.up.ads.tool.http.UrlQuery;
import com.up.ads.tool.utils.StringUtils;
import com.up.ads.base.util.AdUtils;
import com.up.ads.core.common.DeviceInfo;
import com.up.ads.base.util.EventTracker;
import com.up.ads.core.config.ConfigKeys;
import com.up.ads.strings.AdKeys;
import com.up.ads.config.download.DownloadConfig;
import com.up.ads.abconfig.callback.Callback;
import com.up.channel.UpAnalysis;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @noinspection all*/
public class AbConfigClient {

    /**
     * Non-null only while the pre-init daemon started by getAbtConfig is pending. That thread
     * clears the field when it gives up or finishes, which lets a later pre-init call start a new
     * one.
     */
    private static Thread abConfigThread;

    /**
     * Sends a request to the given URL and discards both the response and any error, so the caller
     * gets no sign of the outcome.
     */
    public static void pingUrl(final String url) {
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.getInstance().url(url).build().execute();
                } catch (Throwable ignore) {
                }
            }
        });
    }

    /**
     * 获取配置
     */
    public static void fetchConfig(final Callback<String> callback) {
        // Every path through this task ends in a callback call. If onSuccess itself throws, the
        // catch below also calls onFailed, so both can run for one request.
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls every 100 ms for up to 2000 ms and then carries on whether or not the
                    // key arrived. The re-read comes before the sleep, so one more sleep follows
                    // the read that finds the key: a key set at 250 ms is seen at about 300 ms,
                    // and the loop exits at about 400 ms. Interrupts are swallowed, so the wait
                    // continues.
                    if (UpBaseSdk.baseFlavorIsForeign()) {//国外渠道多等一下
                        long startTime = System.currentTimeMillis();
                        boolean userKeyMissing = TextUtils.isEmpty(EventTracker.configParams.get(ConfigKeys.USER_KEY));
                        while (userKeyMissing) {
                            if ((System.currentTimeMillis() - startTime) >= 2000) break;
                            userKeyMissing = TextUtils.isEmpty(EventTracker.configParams.get(ConfigKeys.USER_KEY));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {

                            }
                        }
                    }

                    // Java string concatenation turns a missing PUBLIC_KEY or SECRET_KEY into the
                    // text null inside the URL rather than failing here.
                    String url = ApiUrls.getConfigUrl() + ConfigKeys.CONFIG_PATH +
                            EventTracker.configParams.get(ConfigKeys.PUBLIC_KEY) + ConfigKeys.SEPARATOR +
                            EventTracker.configParams.get(ConfigKeys.SECRET_KEY);

                    UrlQuery urlQuery=new UrlQuery();
                    urlQuery.addParams(EventTracker.configParams);
                    urlQuery.addParams(EventTracker.extraParams);

                    String query = urlQuery.toString();
                    // Only the outgoing query is encoded; this method parses the reply as plain
                    // JSON, whereas fetchDecodedConfig decodes it first.
                    query = UpDecode.encodeTextForString(query,null);

                    Context context = UPAdsSdk.getContext();
                    String responseBody = HttpUtils.post(url, query, DeviceInfo.getRequestHeaders(context));
                    // A null or empty body counts as failure, with a null exception.
                    if (TextUtils.isEmpty(responseBody)) {
                        callback.onFailed(null);
                        return;
                    }


                    JSONObject jsonObject = new JSONObject(responseBody);
                    // optInt yields 0 when the field is missing or not numeric, so such replies
                    // fall into the failure branch.
                    int statusCode = jsonObject.optInt(AdKeys.STATUS_CODE);
                    if (statusCode != 200) {
                        callback.onFailed(null);
                        return;
                    }
                    // optString yields an empty string when RESULT_DATA is absent, so a 200 reply
                    // without it still reaches onSuccess with "".
                    String resultData = jsonObject.optString(AdKeys.RESULT_DATA);
                    callback.onSuccess(resultData);

                } catch (Throwable e) {
                    // The Throwable is wrapped, so callers always receive an Exception, even for
                    // errors thrown by the callback.
                    callback.onFailed(new Exception(e));

                }
            }
        });
    }

    /**
     * 获取配置
     */
    public static void fetchDecodedConfig(final Callback<String> callback) {
        // Follows the fetchConfig flow against getDecodedConfigUrl with API_PATH. The difference
        // is that the reply is decoded with UpDecode before it is parsed and cached on success.
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {

                    if (UpBaseSdk.baseFlavorIsForeign()) {//国外渠道多等一下
                        long startTime = System.currentTimeMillis();
                        boolean userKeyMissing = TextUtils.isEmpty(EventTracker.configParams.get(ConfigKeys.USER_KEY));
                        while (userKeyMissing) {
                            if ((System.currentTimeMillis() - startTime) >= 2000) break;
                            userKeyMissing = TextUtils.isEmpty(EventTracker.configParams.get(ConfigKeys.USER_KEY));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {

                            }
                        }
                    }

                    String url = ApiUrls.getDecodedConfigUrl() + AdKeys.API_PATH +
                            EventTracker.configParams.get(ConfigKeys.PUBLIC_KEY) + ConfigKeys.SEPARATOR +
                            EventTracker.configParams.get(ConfigKeys.SECRET_KEY);

                    UrlQuery urlQuery=new UrlQuery();
                    urlQuery.addParams(EventTracker.configParams);
                    urlQuery.addParams(EventTracker.extraParams);

                    String query = urlQuery.toString();
                    query = UpDecode.encodeTextForString(query,null);

                    Context context = UPAdsSdk.getContext();
                    String responseBody = HttpUtils.post(url, query, DeviceInfo.getRequestHeaders(context));
                    if (TextUtils.isEmpty(responseBody)) {
                        callback.onFailed(null);
                        return;
                    }

                    // An empty decode result is treated like an empty body: onFailed(null).
                    String content = UpDecode.decodeTextForString(responseBody,null);
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject jsonObject = new JSONObject(content);
                        int statusCode = jsonObject.optInt(AdKeys.STATUS_CODE);
                        if (statusCode != 200) {
                            callback.onFailed(null);

                        } else {
                            // The cache receives the raw, still-encoded body rather than the
                            // decoded content, so anything reading CACHE_FILE must decode it
                            // again. It is written only for status 200 and before onSuccess runs.
                            StringUtils.saveStringToFile(UPAdsSdk.getContext(),AdKeys.CACHE_FILE,responseBody);
                            // Reads DATA here, whereas fetchConfig reads RESULT_DATA.
                            String data = jsonObject.optString(AdKeys.DATA);
                            callback.onSuccess(data);
                        }
                    } else {
                        callback.onFailed(null);
                    }


                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));

                }
            }
        });
    }

    /**
     * Posts cb_data to a URL built from the analytics user and product ids plus p_type and p_id,
     * and passes the reply's ret field back as text.
     */
    public static void reportCallback(final Context con, final String cb_data, final String p_type, final String p_id,
                                      final Callback<String> callback) {
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UpAnalysis.getUserId(con);
                    String pid = UpAnalysis.getProductId(con);

                    // Gives the analytics layer one 500 ms retry to supply a user id. If the id is
                    // still empty, the method returns without calling the callback at all.
                    if (TextUtils.isEmpty(userId)) {
                        Thread.sleep(500);
                        userId = UpAnalysis.getUserId(con);
                    }
                    if (TextUtils.isEmpty(userId)) return;

                    // Segments are joined in a fixed order: user id, a fixed numeric segment,
                    // product id, p_type, then p_id, separated by the AdKeys constants. pid is
                    // inserted even when empty.
                    String url = "https://b.adserver.example/cb" + AdKeys.CB_USER_PREFIX +
                            userId + AdKeys.CB_SEP1 +
                            "3009" + AdKeys.CB_PRODUCT_PREFIX +
                            pid + AdKeys.CB_TYPE_PREFIX + p_type + AdKeys.CB_SEP2 + p_id;

                    String responseBody = HttpUtils.post(url, cb_data, DeviceInfo.getRequestHeaders(con));
                    if (!TextUtils.isEmpty(responseBody)) {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // On Android, getString coerces a numeric ret to text, so a reply with ret
                        // 5 passes "5" to onSuccess. A reply without ret is a failure.
                        if (jsonObject.has("ret")) {
                            String num = jsonObject.getString("ret");
                            callback.onSuccess(num);
                        } else {
                            callback.onFailed(null);
                        }
                    } else {
                        callback.onFailed(null);
                    }

                } catch (Throwable e) {
                    // Every error, including bad JSON and an interrupted sleep, becomes
                    // onFailed(null) and the exception is dropped.
                    callback.onFailed(null);

                }
            }
        });
    }

    /**
     * ab分组
     */
    public static void getAbtConfig(final Context context, final String accountId,
                                    final boolean male, final int gameLevelsReached,
                                    final String gameServerId, final String gameFaction,
                                    final int gameLevelsFromBeginning, final String[] preferredCurrencies, final Callback<String> callback) {

        // One task serves both launch paths and tells them apart by the current thread's name.
        // That name must match the one set on the daemon below character for character, including
        // the em dash, or the daemon would skip the init wait.
        Runnable fetchTask = new Runnable() {
            @Override
            public void run() {

                boolean waitedForInit = false;
                if (Thread.currentThread().getName().equals("ABConfig-Get\u2014Daemon")) {
                    waitedForInit = true;
                    long startTime = System.currentTimeMillis();
                    boolean inited = UPAdsSdk.isInited();
                    // Polls every 50 ms for up to 3000 ms. If init never arrives, the daemon
                    // clears abConfigThread so a later call can start afresh, and then reports
                    // failure.
                    while (!inited) {
                        if ((System.currentTimeMillis() - startTime) >= 3000) {
                            break;
                        }
                        inited = UPAdsSdk.isInited();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {

                        }
                    }
                    if (!inited) {
                        abConfigThread = null;
                        callback.onFailed(null);
                        return;
                    }
                }

                // Any exception from a device or analytics lookup aborts the whole request with
                // onFailed(null) rather than sending partial parameters.
                HashMap<String, String> params = new HashMap<>();
                try {
                    params.put(AdKeys.PACKAGE_NAME, context.getPackageName());
                    params.put(AdKeys.APP_KEY, ConfigKeys.SDK_NAME);
                    params.put(AdKeys.APP_VERSION, DeviceInfo.getAppVersion(context));
                    params.put(AdKeys.DEVICE_MODEL, DeviceInfo.getDeviceModel(context));
                    // Caller arguments travel under these keys: accountId as CHANNEL, male as
                    // ENABLED with "1" or "0", gameLevelsReached as GROUP_ID in decimal text, and
                    // gameServerId as TAG.
                    params.put(AdKeys.CHANNEL, accountId);
                    params.put(AdKeys.ENABLED, male ? "1" : "0");
                    params.put(AdKeys.SDK_VERSION, "" + DeviceInfo.getSdkVersion(context));
                    params.put(AdKeys.LANGUAGE, DeviceInfo.getLanguage(context));
                    params.put(AdKeys.OS_VERSION, DeviceInfo.getOsVersion());
                    params.put(AdKeys.COUNTRY, DeviceInfo.getCountry(context));
                    params.put(AdKeys.GROUP_ID, "" + gameLevelsReached);
                    params.put(AdKeys.TAG, gameServerId);
                    params.put(AdKeys.APP_ID, DeviceInfo.getAppId(context));
                    params.put(AdKeys.OPEN_ID, UpAnalysis.getOpenId(context));
                    params.put(AdKeys.USER_ID, UpAnalysis.getUserId(context));


                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the daemon path owns abConfigThread; a task run on the worker never set
                    // it and must not clear it.
                    if (waitedForInit) {
                        abConfigThread=null;
                    }
                    callback.onFailed(null);
                    return;
                }

                try {
                    // The optional arguments are packed into one nested JSON string sent under
                    // EXTRA_JSON. With an empty gameFaction, a non-positive level count and no
                    // currencies, the value sent is {}.
                    JSONObject extraJson = new JSONObject();

                    if (!TextUtils.isEmpty(gameFaction)) {
                        extraJson.put(AdKeys.EXTRA_STR, gameFaction);
                    }

                    // Zero and negative gameLevelsFromBeginning values are omitted from the extra JSON.
                    if (gameLevelsFromBeginning > 0) {
                        // Sent as text, so 12 becomes "12" in the JSON.
                        extraJson.put(AdKeys.EXTRA_INT, "" + gameLevelsFromBeginning);
                    }

                    if (preferredCurrencies != null && preferredCurrencies.length > 0) {
                        JSONArray currencies = new JSONArray();
                        for (String currency : preferredCurrencies) {
                            currencies.put(currency);
                        }
                        extraJson.put(AdKeys.EXTRA_ARRAY, currencies);
                    }

                    params.put(AdKeys.EXTRA_JSON, extraJson.toString());

                } catch (JSONException ignore) {
                }

                UrlQuery urlQuery=new UrlQuery();
                urlQuery.addParams(params);

                // Unlike the config calls, this query is sent without UpDecode encoding, and the
                // body is handed to onSuccess unparsed.
                String query = urlQuery.toString();
                String responseBody = HttpUtils.post(ApiUrls.getAbUrl(), query, DeviceInfo.getRequestHeaders(context));
                try {
                    if (!TextUtils.isEmpty(responseBody)) {
                        callback.onSuccess(responseBody);
                    } else {
                        callback.onFailed(null);
                    }
                } catch (Throwable e) {
                    // This catch is reached only when the callback itself throws. It then reports
                    // failure and sends an error event holding at most the first 350 characters of
                    // the body plus its full length: a 1000-character body sends 350 characters
                    // and length "1000".
                    callback.onFailed(new Exception(e));

                    HashMap<String, String> errorParams = new HashMap<>();
                    if (!TextUtils.isEmpty(responseBody)) {
                        int length = responseBody.length();
                        errorParams.put(AdKeys.ERROR_BODY, responseBody.substring(0, Math.min(length, 350)));
                        errorParams.put(AdKeys.ERROR_LENGTH, "" + length);
                    }

                    EventTracker.getReporter().withParams(errorParams).send("HttpRequest getAbtConfig: " + e.getMessage());

                } finally {
                    // Runs on every exit from the try, so a finished daemon always frees the slot
                    // for the next pre-init call.
                    if (waitedForInit) {
                        abConfigThread = null;
                    }
                }
            }
        };

        // A pre-init call made while a daemon is still pending does nothing, so its callback is
        // never called. Only the pending daemon's callback receives the result.
        if (UPAdsSdk.isInited()) {
            AdUtils.runOnWorker(fetchTask);

        } else {
            // The null check and the start are under the lock, so of two concurrent pre-init
            // callers only the first starts a thread.
            synchronized (AbConfigClient.class) {
                if (abConfigThread == null) {
                    abConfigThread = new Thread(fetchTask);
                    abConfigThread.setDaemon(true);
                    abConfigThread.setName("ABConfig-Get\u2014Daemon");
                    abConfigThread.start();
                }
            }
        }
    }

    public static void checkHostsReachable(final Callback<Boolean> callback) {

        // Shared by all probe threads. It forwards only the first success, or a single failure
        // once six probes have failed with no success before that; the answered flag drops every
        // later result.
        Callback<Boolean> firstAnswer = new Callback<Boolean>() {
            // These fields are touched by several probe threads, under this object's lock.
            int failCount = 0;
            boolean answered = false;

            @Override
            public void onSuccess(Boolean isForeign) {
                // This method is not synchronized, but it delegates to the synchronized
                // handleResult, so successes and failures contend for the same lock.
                handleResult(isForeign);
            }

            @Override
            public synchronized void onFailed(Exception exception) {
                failCount++;
                // The threshold of 6 is fixed. If COUNTRY_CODE_URLS has fewer than 6 entries and all of them
                // fail, the callback is never called.
                if (failCount >= 6) {
                    if (!answered) {
                        answered = true;
                        callback.onFailed(null);
                    }
                }
            }

            public synchronized void handleResult(Boolean result) {
                if (!answered) {
                    answered = true;
                    callback.onSuccess(result);
                }
            }
        };

        for (final String url : ApiUrls.COUNTRY_CODE_URLS) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String responseBody = HttpClient.getInstance()
                                .url(url)
                                .connectTimeout(2000)
                                .readTimeout(2000)
                                .build()
                                .execute();

                        if (TextUtils.isEmpty(responseBody)) {
                            firstAnswer.onFailed(null);

                        } else {
                            // The body is lowercased before matching, so GDPR_PREFIX must be lower
                            // case to ever match. A match reports false and any other non-empty
                            // body reports true.
                            String lowerBody = responseBody.toLowerCase();
                            if (lowerBody.startsWith(AdKeys.GDPR_PREFIX)) {
                                firstAnswer.onSuccess(false);
                            } else {
                                firstAnswer.onSuccess(true);
                            }
                        }

                    } catch (Throwable throwable) {
                        firstAnswer.onFailed(null);
                    }
                }
            }).start();
        }
    }

    /**
     * 获取配置
     */
    public static void fetchRawConfig(final Callback<String> callback) {
        // Follows the fetchConfig flow against getRawConfigUrl with API_PATH. The reply is not
        // decoded, and its DATA field is returned.
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {

                    if (UpBaseSdk.baseFlavorIsForeign()) {//国外渠道多等一下
                        long startTime = System.currentTimeMillis();
                        boolean userKeyMissing = TextUtils.isEmpty(EventTracker.configParams.get(ConfigKeys.USER_KEY));
                        while (userKeyMissing) {
                            if ((System.currentTimeMillis() - startTime) >= 2000) break;
                            userKeyMissing = TextUtils.isEmpty(EventTracker.configParams.get(ConfigKeys.USER_KEY));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {

                            }
                        }
                    }

                    String url = ApiUrls.getRawConfigUrl() + AdKeys.API_PATH + EventTracker.configParams.get(ConfigKeys.PUBLIC_KEY) +
                            ConfigKeys.SEPARATOR + EventTracker.configParams.get(ConfigKeys.SECRET_KEY);

                    UrlQuery urlQuery=new UrlQuery();
                    urlQuery.addParams(EventTracker.configParams);
                    urlQuery.addParams(EventTracker.extraParams);

                    String query = urlQuery.toString();
                    query = UpDecode.encodeTextForString(query,null);

                    Context context = UPAdsSdk.getContext();
                    String responseBody = HttpUtils.post(url, query, DeviceInfo.getRequestHeaders(context));
                    if (!TextUtils.isEmpty(responseBody)) {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int statusCode = jsonObject.optInt(AdKeys.STATUS_CODE);
                        if (statusCode != 200) {
                            callback.onFailed(null);

                        } else {
                            String data = jsonObject.optString(AdKeys.DATA);
                            callback.onSuccess(data);
                        }

                    } else {
                        // Unlike fetchConfig and fetchDecodedConfig, an empty body here yields a
                        // non-null exception with a message.
                        callback.onFailed(new Exception("response body is empty"));
                    }

                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));

                }
            }
        });
    }

    /**
     * Sends and forgets: the status is appended after STATUS_PARAM at the end of the URL, so
     * status 3 ends the URL with STATUS_PARAM followed by 3. Both the reply and any error are
     * discarded.
     */
    public static void reportStatus(final int status) {
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {

                    if (UpBaseSdk.baseFlavorIsForeign()) {//国外渠道多等一下
                        long startTime = System.currentTimeMillis();
                        boolean userKeyMissing = TextUtils.isEmpty(EventTracker.configParams.get(ConfigKeys.USER_KEY));
                        while (userKeyMissing) {
                            if ((System.currentTimeMillis() - startTime) >= 2000) break;
                            userKeyMissing = TextUtils.isEmpty(EventTracker.configParams.get(ConfigKeys.USER_KEY));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {

                            }
                        }
                    }

                    String url = ApiUrls.getReportUrl() + AdKeys.API_PATH +
                            EventTracker.configParams.get(ConfigKeys.PUBLIC_KEY) + ConfigKeys.SEPARATOR +
                            EventTracker.configParams.get(ConfigKeys.SECRET_KEY) + AdKeys.STATUS_PARAM + status;

                    UrlQuery urlQuery=new UrlQuery();
                    urlQuery.addParams(EventTracker.configParams);
                    urlQuery.addParams(EventTracker.extraParams);


                    String query = urlQuery.toString();
                    query = UpDecode.encodeTextForString(query,null);

                    HttpUtils.post(url, query, DeviceInfo.getRequestHeaders(UPAdsSdk.getContext()));


                } catch (Throwable e) {

                }
            }
        });
    }

    public static void checkGdprIp(final Callback<String> callback) {
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {

                    Context context = UPAdsSdk.getContext();

                    // A GET with no query or USER_KEY wait, unlike the POST-based config calls.
                    String responseBody = HttpUtils.get(ApiUrls.getGdprUrl(), DeviceInfo.getRequestHeaders(context));
                    if (!TextUtils.isEmpty(responseBody)) {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int statusCode = jsonObject.optInt(AdKeys.STATUS_CODE);
                        if (statusCode != 200) {
                            callback.onFailed(null);

                        } else {
                            String data = jsonObject.optString(AdKeys.DATA);
                            callback.onSuccess(data);
                        }

                    } else {
                        callback.onFailed(new Exception("HttpRequest checkGdprIp response body is empty"));
                    }
                } catch (Throwable e) {
                    // Only the original message is kept in the new exception; the cause is not
                    // attached.
                    callback.onFailed(new Exception("HttpRequest checkGdprIp response has error： " + e.getMessage()));

                }
            }
        });
    }

    /**
     * Encodes the query and decodes the reply as fetchDecodedConfig does, but it skips the
     * USER_KEY wait and does not cache the reply.
     */
    public static void requestBidding(final String bid_param, final String float_param, final Callback<String> callback) {
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {

                    String url = ApiUrls.getBidUrl() + AdKeys.API_PATH +
                            EventTracker.configParams.get(ConfigKeys.PUBLIC_KEY) + ConfigKeys.SEPARATOR +
                            EventTracker.configParams.get(ConfigKeys.SECRET_KEY);

                    DownloadConfig dc = DownloadConfig.getInstance();
                    HashMap<String, String> params = new HashMap<>();
                    // Values are copied as they stand, so an absent entry becomes a null value in
                    // params. An exception partway through is swallowed, and the request goes
                    // ahead with whatever was put before it.
                    try {
                        params.put(ConfigKeys.EXTRA_KEY_ID, EventTracker.extraParams.get(ConfigKeys.EXTRA_KEY_ID));
                        params.put(AdKeys.BID_KEY, EventTracker.extraParams.get(AdKeys.BID_KEY));
                        params.put(ConfigKeys.USER_KEY, EventTracker.configParams.get(ConfigKeys.USER_KEY));
                        params.put(ConfigKeys.SESSION_KEY_2, EventTracker.configParams.get(ConfigKeys.SESSION_KEY_2));
                        // The DownloadConfig platform id is sent under SIGN_KEY and its channel id
                        // under TOKEN_KEY.
                        params.put(AdKeys.SIGN_KEY, dc.getPlatformId());
                        params.put(AdKeys.TOKEN_KEY, dc.getChannelId());
                        params.put(AdKeys.BID_ID_KEY, bid_param);
                        params.put(AdKeys.BID_FORMAT_KEY, float_param);
                    } catch (Exception e) {

                    }

                    UrlQuery urlQuery=new UrlQuery();
                    urlQuery.addParams(params);

                    String query = urlQuery.toString();
                    query = UpDecode.encodeTextForString(query,null);

                    Context context = UPAdsSdk.getContext();
                    String responseBody = HttpUtils.post(url, query, DeviceInfo.getRequestHeaders(context));
                    if (TextUtils.isEmpty(responseBody)) {
                        callback.onFailed(new Exception("response body is empty"));
                        return;
                    }

                    String content = UpDecode.decodeTextForString(responseBody,null);
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject jsonObject = new JSONObject(content);
                        int statusCode = jsonObject.optInt(AdKeys.STATUS_CODE);
                        if (statusCode != 200) {
                            callback.onFailed(new Exception("response is not 200"));

                        } else {
                            String data = jsonObject.optString(AdKeys.DATA);
                            // Unlike the other fetches, a 200 reply whose DATA is empty counts as
                            // failure here, so onSuccess only ever receives non-empty text.
                            if (!TextUtils.isEmpty(data)) {
                                callback.onSuccess(data);

                            } else {
                                callback.onFailed(new Exception("response data is empty"));
                            }

                        }
                    } else {
                        callback.onFailed(new Exception("response body is empty"));
                    }


                } catch (Throwable e) {
                    // The failure message starts with a fixed prefix followed by the original
                    // message; the cause itself is dropped.
                    callback.onFailed(new Exception("HttpRequest newBiddingFromServer: " + e.getMessage()));

                }
            }
        });
    }

}
