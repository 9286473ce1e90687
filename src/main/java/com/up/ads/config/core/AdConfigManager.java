/*
 * Loads the remotely served ad configuration, keeps it as per-type placement maps plus settings
 * held here and in the DownloadConfig singleton, and starts ad loading from it. loadConfig parses
 * the encoded cache file first. It then fetches the full config when there is no cache or the last
 * full fetch is over a day old, and otherwise fetches only the version string, which leads to a
 * full fetch when it differs from the stored one. Failed requests retry up to three times after 1,
 * 4 and 16 seconds, and requests skipped while offline are replayed by a connectivity receiver.
 * parseConfig rebuilds the maps, and loadAds hands each interstitial and reward placement to its
 * loader on a worker thread.
 */
package com.up.ads.config.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.base.keys.DeviceKeys;
import com.up.ads.base.util.AdUtils;
import com.up.ads.base.util.EnvUtils;
import com.up.ads.base.util.EventTracker;
import com.up.ads.base.util.PrefsHelper;
import com.up.ads.config.download.DownloadConfig;
import com.up.ads.config.event.ConfigNotifier;
import com.up.ads.config.loader.AdLoaderFactory;
import com.up.ads.config.rule.AdTypeConfig;
import com.up.ads.config.startup.StartupHelper;
import com.up.ads.strings.AdKeys;
import com.up.ads.debug.DebugLogger;
import com.up.ads.debug.DebugSwitch;
import com.up.ads.model.ad.AdType;
import com.up.ads.model.ad.AdUnit;
import com.up.ads.model.ad.ResourceItem;
import com.up.ads.abconfig.AbConfigClient;
import com.up.ads.abconfig.ConfigSyncHelper;
import com.up.ads.abconfig.callback.Callback;
import com.up.ads.plugin.PluginManager;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.LogHelper;
import com.up.ads.tool.utils.StringUtils;
import com.up.ads.wrapper.icon.IconItem;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告配置管理器：负责加载/解析/缓存服务端下发的广告配置，并在变更时回调通知。
 */
public class AdConfigManager {
    /** 单例实例 */
    private static volatile AdConfigManager instance;
    /** 是否已成功加载过配置（本地缓存或网络） */
    private static boolean configLoaded = false;
    /** 当前是否正在使用内置默认配置（网络请求失败时） */
    public static boolean usingLocalCache = false;
    /** 网络恢复时需要重新拉取主配置的标志 */
    private static boolean needFetchOnNetwork = false;
    /** 网络恢复时需要重新拉取配置版本的标志 */
    private static boolean needRetryOnNetwork = false;
    /** 配置版本请求或其重试是否进行中 */
    private static boolean retryPending = false;
    /** 配置变更通知的序号 */
    private int configSeq;
    /** 主配置拉取中的标记（防并发） */
    private boolean fetchInFlight = false;

    /**
     * 配置变更监听器：配置解析后回调广告单元列表与序号
     */
    public interface ConfigListener {
        /**
         * Receives the collected unit ids, or null while dexOptDisabled is set, and configSeq
         * after it has been incremented, so the first notification of a manager carries seq 1.
         */
        void onConfigChanged(List<String> adUnits, int seq);
    }

    /** 配置变更监听器 */
    private ConfigListener configListener;
    /** 调试模式开关（由服务端配置控制） */
    private boolean debugMode = false;
    /** 启动状态帮助类 */
    private StartupHelper startupHelper;
    /** 启动延迟（毫秒），由远端配置控制 */
    public int delayMs;

    /** 主配置拉取失败的重试次数、退避秒数与重试任务 */
    private int failRetryCount;
    /**
     * Goes 1, 4, 16 across successive main-config retries, because scheduleFailRetry multiplies it
     * by 4 after each retry request, and it is reset to 1 after a successful fetch.
     */
    private int failRetryDelaySec = 1;
    /**
     * Kept so that fetchMainConfig can remove a queued retry before it sends its own request,
     * which stops a direct call and a pending retry from both starting.
     */
    private Runnable failRetryTask;

    /** 配置版本拉取失败的重试次数、退避秒数与重试任务 */
    private int fetchRetryCount;
    /**
     * Goes 1, 4, 16 across successive version retries, because scheduleFetchRetry multiplies it by
     * 4, and it is reset to 1 when a version response arrives.
     */
    private int fetchRetryDelaySec = 1;
    private Runnable fetchRetryTask;
    /**
     * A single reused runnable for the periodic version check: scheduleRefresh reposts it, and
     * loadConfig cancels it and sets it to null before its own fetch.
     */
    Runnable refreshTask;
    /** 网络状态广播接收器，避免重复注册 */
    private BroadcastReceiver networkReceiver = null;

    /** 横幅/矩形广告位配置（key 为 类型_名称） */
    private Map<String, BannerPlacement> placements = new ConcurrentHashMap<>();
    /** 插屏广告位配置（key 为 类型_名称） */
    private Map<String, AdPlacementConfig> interstitialConfigs = new ConcurrentHashMap<>();
    /** 激励视频广告位配置（key 为 类型_名称） */
    private Map<String, RewardPlacement> rewardConfigs = new ConcurrentHashMap<>();
    /** 上一次解析得到的插屏/激励视频广告单元 */
    private ArrayList<AdUnit> currentAdUnits = new ArrayList<>();
    /** 本次解析得到的插屏/激励视频广告单元 */
    private ArrayList<AdUnit> pendingAdUnits = new ArrayList<>();

    /** 配置是否已解析完成 */
    public boolean configParsed;
    /** 是否启用广告（由远端配置控制） */
    public boolean adsEnabled = false;
    public boolean autoLoadEnabled = false;
    /** 是否启用缓存（由远端配置控制） */
    public boolean cacheEnabled = true;
    /** 为 true 时配置就绪后立即加载广告 */
    public boolean reportOnStart = true;
    /** 插屏开关（由远端配置控制） */
    public boolean interstitialEnabled;
    /** 是否禁用 A/B 实验 */
    public boolean abTestDisabled = false;
    /** 是否已开始加载广告 */
    public boolean adsLoading = false;
    /** 是否有待配置就绪后执行的广告加载 */
    public boolean pendingLoad = false;

    /**
     * Set by parseConfig from the AdKeys.KEY_OPEN_COPPA entry: a value of 1 gives true, any other
     * number gives false, and an absent key leaves the value unchanged.
     */
    public boolean flagReserved = false;

    /**
     * Set by parseConfig from the AdKeys.KEY_LOG_ENABLED entry. It is true only for 1 and keeps
     * its old value when the key is absent.
     */
    public boolean logEnabled = false;
    /** 网络状态变化监听器集合 */
    private ArrayList<NetworkChangeListener> adListeners =new ArrayList<NetworkChangeListener>();
    /** 横幅广告位配置解析完成后的一次性监听器 */
    private List<PlacementReadyListener> placementListeners = new ArrayList<PlacementReadyListener>();

    /** 整个配置解析完成后的一次性监听器 */
    private List<ConfigReadyListener> resourceListeners = new ArrayList<ConfigReadyListener>();

    /** 远端配置中的 dex 优化禁用开关 */
    private boolean dexOptDisabled;
    /** 最近一次加载或检查广告的时间，用于节流 */
    private long lastRefreshTime;

    /**
     * 获取 AdConfigManager 单例。
     */
    public static AdConfigManager getInstance() {
        // Double-checked locking: the volatile field makes a fully constructed instance visible to
        // other threads, and the second check inside the lock stops two threads that both saw null
        // from creating two managers.
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    instance = new AdConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 注册系统网络状态广播，用于在连接恢复时重试加载/拉取。
     */
    private void registerNetworkReceiver(){
        // loadConfig calls this each time it runs, so the null check keeps the receiver from being
        // registered more than once.
        if(networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        boolean connected = Util.isNetworkAvailable(UPAdsSdk.getContext());
                        if (connected) {
                            // needFetchOnNetwork is set by fetchMainConfig or the main-config
                            // retry when they find no network. The full fetch also re-reads the
                            // version, so the pending version check is dropped and does not send a
                            // second request.
                            if (needFetchOnNetwork) {
                                fetchMainConfig();
                                needRetryOnNetwork = false;
                            }
                            if (needRetryOnNetwork) {
                                fetchConfigVersion();
                            }
                            // Ads are reloaded after reconnecting only when a config has been
                            // parsed and loading is wanted, either because reportOnStart is set or
                            // because loadAds has already run once.
                            if (configParsed && (reportOnStart || adsLoading)) {
                                loadAds();
                            }
                        }
                        // The listeners are copied under the lock and called outside it, so a
                        // listener can add or remove itself during the callback without a
                        // concurrent-modification error and without holding the lock.
                        List<NetworkChangeListener> currentListeners = null;
                        synchronized (adListeners) {
                            if (adListeners.size() > 0) {
                                currentListeners = new ArrayList<NetworkChangeListener>(adListeners);
                            }
                        }
                        if (currentListeners != null && currentListeners.size() > 0) {
                            // Listeners are told about disconnects too: on a lost connection they
                            // get isConnected false, while the reload steps above run only when
                            // connected.
                            boolean isConnected = Util.isNetworkAvailable(UPAdsSdk.getContext());
                            String mNetState = EnvUtils.getNetworkType(UPAdsSdk.getContext());
                            boolean isWifi = AdKeys.NETWORK_WIFI.equals(mNetState);
                            for(NetworkChangeListener listener : currentListeners) {
                                listener.onNetworkChanged(isConnected, isWifi);
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context, so the receiver is not tied to the lifetime
            // of any activity.
            UPAdsSdk.getContext().getApplicationContext().registerReceiver(networkReceiver, filter);
        }
    }

    /** 注册横幅广告位配置解析完成的一次性回调 */
    public void addPlacementListener(PlacementReadyListener listener) {
        // Listeners are run and cleared at the end of the next parseAdTypeConfig call, which
        // happens only when a parsed config has a banner or rectangle section. A listener added
        // after that call waits for the following config.
        placementListeners.add(listener);
    }

    /**
     * Fired once at the end of the next parseConfig call, whether that parse succeeded or threw,
     * and then removed. A listener added after a config was already parsed is not called right
     * away.
     */
    public void addResourceListener(ConfigReadyListener listener) {
        resourceListeners.add(listener);
    }

    /**
     * Sends the startup event on a worker thread and swallows any exception. For the foreign base
     * flavor it first waits for the advertising id to show up in EventTracker's common params, so
     * the event can carry it.
     */
    public void reportStartup() {
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    if(UpBaseSdk.baseFlavorIsForeign()) {
                        long startTime = System.currentTimeMillis();
                        boolean adIdMissing = TextUtils.isEmpty(EventTracker.commonParams.get(DeviceKeys.ADVERTISING_ID));
                        // Polls every 100 ms for at most 2 seconds: an id that arrives after 350
                        // ms ends the wait after about 400 ms, and an id still missing after 2
                        // seconds does not stop the event from being sent. An interrupted sleep is
                        // ignored and polling goes on.
                        while (adIdMissing && (System.currentTimeMillis() - startTime) < 2 * 1000) {
                            adIdMissing = TextUtils.isEmpty(EventTracker.commonParams.get(DeviceKeys.ADVERTISING_ID));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    EventTracker.getInstance().realtime().event(AdKeys.EVENT_STARTUP).send();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * The helper is created lazily and initialized only once, so repeated calls leave an already
     * initialized helper untouched.
     */
    public void initStartupHelper(Context context) {
        if (startupHelper == null) {
            startupHelper = new StartupHelper();
        }
        if (!startupHelper.isInitialized()) {
            startupHelper.init(context);
        }
    }

    public int getDelayMs() {
        return delayMs;
    }

    /**
     * False until initStartupHelper has run. With the guard off it is always ready; otherwise it
     * waits for launch plus delayMs, which parseConfig derives from seconds, so a delay of 3 means
     * 3000 ms.
     */
    public boolean isStartupReady() {
        if (startupHelper == null) {
            return false;
        }
        if (!startupHelper.isGuardEnabled()) {
            return true;
        }
        return startupHelper.isLaunched() && startupHelper.isDelayElapsed(delayMs);
    }

    /**
     * 启动配置加载：优先读取本地缓存配置，再按上次拉取时间决定拉取主配置或配置版本。
     */
    public void loadConfig() {
        // Registered before the worker starts, so that fetches skipped while offline during this
        // load can be replayed when the connection returns.
        registerNetworkReceiver();
        AdUtils.runOnWorker(new Runnable() {
            public void run() {
                try {
                    ConfigSyncHelper.syncConfig(UPAdsSdk.getContext());
                    // The cached file is the encoded response envelope; its data field holds the
                    // config JSON that parseConfig expects.
                    String cachedConfig = StringUtils.getStringFromFile(UPAdsSdk.getContext(), AdKeys.CACHE_FILE);
                    if (!TextUtils.isEmpty(cachedConfig)) {
                        try {
                            // Both flags are set before decoding, so even a cache that fails to
                            // decode counts as loaded, and a later network failure will then not
                            // fall back to the built-in default config.
                            configLoaded = true;
                            usingLocalCache = false;
                            String decodedStr = UpDecode.decodeTextForString(cachedConfig, null);
                            JSONObject mObj = new JSONObject(decodedStr);
                            String content = mObj.optString(AdKeys.DATA);
                            // Read before parseConfig, because parsing may overwrite the stored
                            // flag; notifying and loading here follow the value stored by the
                            // previous config.
                            boolean canLoadDexOpt = canLoadDexOpt();
                            List<String> adUnits = parseConfig(content);
                            if (canLoadDexOpt) {
                                notifyConfigChanged(adUnits);
                                loadIfPending();
                            }
                        } catch (Throwable e) {
                            LogHelper.e(e.getMessage());
                        }
                        // parseConfig has just posted a periodic refresh through scheduleRefresh.
                        // That refresh is cancelled because a fetch starts right below, and its
                        // success path schedules the next check itself.
                        if(refreshTask != null) {
                            AdUtils.removeCallbacks(refreshTask);
                            refreshTask = null;
                        }
                        // For example, a last full fetch 30 hours ago leads to fetchMainConfig,
                        // while one 2 hours ago leads only to the version request.
                        long mCurrentTime = System.currentTimeMillis();
                        long lastFetchTime = PrefsHelper.getLong(UPAdsSdk.getContext().getApplicationContext(), AdKeys.PREF_LAST_CONFIG_TIME);
                        // A full config older than a day is fetched again;
                        // otherwise only the cheap version check runs.
                        if (mCurrentTime - lastFetchTime > DateUtils.DAY_IN_MILLIS) {
                            fetchMainConfig();
                        }else {
                            fetchConfigVersion();
                        }
                    } else {
                        // With no cache, configLoaded stays false, so the first failed main fetch
                        // will parse the built-in default config.
                        configLoaded = false;
                        fetchMainConfig();
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * The only writer is parseConfig, and it writes only when a config carries the
     * dex-opt-disabled key.
     */
    private void saveCanLoadDexOpt(boolean canLoadDexOpt) {
        PrefsHelper.putBoolean(UPAdsSdk.getContext().getApplicationContext(), "can_load_dex_opt", canLoadDexOpt);
    }

    /**
     * Defaults to true when nothing was stored, so loading and notification go ahead until a
     * config turns them off.
     */
    public boolean canLoadDexOpt() {
        return PrefsHelper.getBoolean(UPAdsSdk.getContext().getApplicationContext(), "can_load_dex_opt", true);
    }

    /**
     * 将解析完成的广告单元列表回传给外部监听器。
     */
    private void notifyConfigChanged(List<String> adUnits) {
        // configSeq advances only when a listener is set, so two notifications with a listener
        // give seq 1 and then 2, while notifications without a listener do not advance it.
        if (adUnits == null)
            return;
        if (configListener != null) {
            configSeq++;
            configListener.onConfigChanged(dexOptDisabled ? null : adUnits, configSeq);
        }
    }

    /**
     * 拉取配置版本，与本地记录不一致时重新获取主配置。
     */
    private void fetchConfigVersion() {
        // When offline, the request is remembered for the connectivity receiver and the method
        // returns before it marks anything as pending.
        boolean networkAvailable = Util.isNetworkAvailable(UPAdsSdk.getContext());
        if (networkAvailable) {
            needRetryOnNetwork = false;
        } else {
            needRetryOnNetwork = true;
            return;
        }
        // retryPending stays set while a request is in flight or a retry is waiting, so
        // overlapping callers such as the receiver, the refresh task and loadConfig send only one
        // version request.
        if(retryPending) {
            return;
        }
        retryPending = true;
        // A request is starting now, so a queued retry from an earlier failure is cancelled.
        if(fetchRetryTask != null) {
            AdUtils.removeCallbacks(fetchRetryTask);
            fetchRetryTask = null;
        }
        AbConfigClient.fetchConfig(new Callback<String>() {
            @Override
            public void onSuccess(String response) {
                handleResponse(response);
            }

            // Any response resets the retry backoff. Only equality is tested: a response that
            // differs from the stored version in any way, newer or older, leads to a full fetch,
            // and an equal one schedules the next check after the stored refresh interval.
            public void handleResponse(String response) {
                fetchRetryCount = 0;
                fetchRetryDelaySec = 1;
                retryPending = false;
                String cachedSeq = DownloadConfig.getInstance().getConfigVersion();
                if(!response.equals(cachedSeq)) {
                    fetchMainConfig();
                } else {
                    scheduleRefresh(DownloadConfig.getInstance().getRefreshInterval());
                }
            }

            @Override
            public void onFailed(Exception e) {
                // retryPending is cleared before the retry is scheduled; scheduleFetchRetry sets
                // it again while its delay runs.
                retryPending = false;
                scheduleFetchRetry();
            }
        });
    }

    /**
     * expireTime is in milliseconds. A server interval of 600 seconds arrives here as 600000, so
     * the version check runs again in 10 minutes, and a value of zero or below stops periodic
     * checks.
     */
    private void scheduleRefresh(long expireTime) {
        if (expireTime <= 0L) {
            return;
        }
        // One runnable is reused and any earlier posting is removed, so at most one periodic check
        // is pending at a time.
        if(refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    fetchConfigVersion();
                }
            };
        } else {
            AdUtils.removeCallbacks(refreshTask);
        }
        AdUtils.postDelayed(refreshTask, expireTime);
    }

    /**
     * 拉取主配置：向服务端请求完整广告结构，失败时重试，首次失败且无缓存时使用内置默认配置。
     */
    private synchronized void fetchMainConfig() {
        // synchronized so that the receiver, the retry task and the loadConfig worker cannot pass
        // the fetchInFlight check at the same moment. The callbacks below clear the flag outside
        // the lock.
        boolean networkAvailable = Util.isNetworkAvailable(UPAdsSdk.getContext());
        if (networkAvailable) {
            needFetchOnNetwork = false;
        } else {
            needFetchOnNetwork = true;
            return;
        }
        // A call made while a request is in flight returns without touching failRetryCount or the
        // backoff.
        if(fetchInFlight) {
            return;
        }
        HashMap<String, String> properties = new HashMap<String, String>();
        // The try count reported is 0 for a first attempt and 1 to 3 for retries.
        properties.put(AdKeys.PARAM_TRY_TIMES, "" + failRetryCount);
        EventTracker.getInstance().realtime().event(AdKeys.EVENT_CONFIG_REQUEST).params(properties).send();
        if (DebugSwitch.isEnabled()) {
            DebugLogger.debug("try times: " + failRetryCount);
        }
        // Set before the request is sent, so callers arriving before the response return early.
        fetchInFlight = true;
        if(failRetryTask != null) {
            AdUtils.removeCallbacks(failRetryTask);
            failRetryTask = null;
        }

        AbConfigClient.fetchDecodedConfig(new Callback<String>() {
            @Override
            public void onSuccess(String response) {
                handleResponse(response);
            }

            public void handleResponse(String response) {
                try {
                    // Cleared first, so that a failure later in this handler cannot block future
                    // fetches.
                    fetchInFlight = false;
                    usingLocalCache = false;
                    configLoaded = true;
                    // This timestamp is what loadConfig compares with the one-day limit to choose
                    // between a full fetch and a version check.
                    PrefsHelper.putLong(UPAdsSdk.getContext().getApplicationContext(), AdKeys.PREF_LAST_CONFIG_TIME, System.currentTimeMillis());
                    List<String> adUnits = parseConfig(response);
                    if (DebugSwitch.isEnabled()) {
                        DebugLogger.info("config is from server");
                    }
                    // Unlike loadConfig, this reads the flag after parseConfig, so it follows the
                    // config just received. When that config disables dex-opt and loading has
                    // already started, the listener is not notified and only loading runs.
                    if (!canLoadDexOpt() && adsLoading) {
                        loadIfPending();
                    } else {
                        notifyConfigChanged(adUnits);
                        loadIfPending();
                    }
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put(AdKeys.PARAM_TRY_TIMES, "" + failRetryCount);
                    EventTracker.getInstance().realtime().event(AdKeys.EVENT_CONFIG_SUCCESS).params(properties).send();
                    // The success event reports how many retries it took, and then the backoff is
                    // reset so the next failure sequence starts again at 1 second.
                    failRetryCount = 0;
                    failRetryDelaySec = 1;
                } catch (Throwable e) {
                    if (DebugSwitch.isEnabled()) {
                        DebugLogger.error("resolve config fail, maybe throwable: " + e);
                    }
                    LogHelper.e(e.getMessage());
                }
            }

            @Override
            public void onFailed(Exception e) {
                try {
                    fetchInFlight = false;
                    // Only the first failure of a sequence is reported as an event; later retry
                    // failures are logged only when debugging is on.
                    if(failRetryCount == 0) {
                        HashMap<String, String> properties = new HashMap<String, String>();
                        properties.put(AdKeys.PARAM_TRY_TIMES, "" + failRetryCount);
                        EventTracker.getInstance().event(AdKeys.EVENT_CONFIG_FAILED).params(properties).send();
                    }
                    if (DebugSwitch.isEnabled()) {
                        DebugLogger.error("reqest config failed, maybe exception: " + e);
                    }
                    // The built-in default config is used only when no config has been loaded and
                    // this is the first failure. usingLocalCache then makes the parse methods give
                    // every placement the AdKeys.LOCAL_CACHE_TAG name.
                    if(!configLoaded && failRetryCount == 0) {
                        EventTracker.getInstance().event(AdKeys.EVENT_CONFIG_DEFAULT).send();
                        usingLocalCache = true;
                        String configContent = EnvUtils.getDefaultConfig();
                        // The built-in config is decoded with the key from AdUtils.getDecodeKey,
                        // while the cached file is decoded with null.
                        String decodedStr = UpDecode.decodeTextForString(configContent, AdUtils.getDecodeKey(UPAdsSdk.getContext()));
                        JSONObject mObj = new JSONObject(decodedStr);
                        String content = mObj.optString(AdKeys.DATA);
                        // As in loadConfig, the stored flag is read before parsing, so this
                        // decision uses the value stored by an earlier config.
                        boolean canLoadDexOpt = canLoadDexOpt();
                        List<String> adUnits = parseConfig(content);
                        if(!canLoadDexOpt && adsLoading) {
                            loadIfPending();
                        } else {
                            notifyConfigChanged(adUnits);
                            loadIfPending();
                        }
                    }
                    // A retry is scheduled even after the default config was applied, so the
                    // server config is still fetched later.
                    scheduleFailRetry();
                } catch(Throwable e1) {
                    LogHelper.e(e1.getMessage());
                }
            }
        });
    }

    private void scheduleFetchRetry() {
        // Up to three retries: once failRetryCount or fetchRetryCount reaches 3 after failures, no
        // further retry is scheduled until a success resets the count.
        if(fetchRetryCount >= 3) {
            return;
        }
        // Two steps: this outer task is posted without delay and marks the retry as pending, and
        // the inner task does the delayed work.
        fetchRetryTask = new Runnable() {
            @Override
            public void run() {
                // retryPending stays true during the delay so fetchConfigVersion calls made meanwhile
                // return early.
                retryPending = true;
                // The delay is read when the outer task runs. Across failures it is 1 s, then 4 s,
                // then 16 s, because it is multiplied by 4 only after each retry request.
                AdUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryPending = false;
                        fetchRetryTask = null;
                        // When offline, the retry count is not used up; the receiver runs the
                        // version check once the connection returns.
                        boolean networkAvailable = Util.isNetworkAvailable(UPAdsSdk.getContext());
                        if(networkAvailable) {
                            needRetryOnNetwork = false;
                            fetchRetryCount += 1;
                            // Once the counted retries pass three, retrying stops and the method
                            // falls back to the periodic refresh at the stored interval.
                            if(fetchRetryCount > 3) {
                                scheduleRefresh(DownloadConfig.getInstance().getRefreshInterval());
                                return;
                            }
                            fetchConfigVersion();
                            fetchRetryDelaySec *= 4;
                        } else {
                            needRetryOnNetwork = true;
                        }
                    }
                }, fetchRetryDelaySec * 1000);
            }
        };
        AdUtils.post(fetchRetryTask);
    }

    private void scheduleFailRetry() {
        // Same limit as the version retries: after three failed retries the main config is fetched
        // again only through the receiver, the version check or loadConfig.
        if(failRetryCount >= 3) {
            return;
        }
        failRetryTask = new Runnable() {
            public void run() {
                failRetryTask = null;
                boolean networkAvailable = Util.isNetworkAvailable(UPAdsSdk.getContext());
                // Only attempts made while online count: an offline retry sets needFetchOnNetwork
                // and leaves failRetryCount unchanged.
                if(networkAvailable) {
                    failRetryCount += 1;
                    if (failRetryCount > 3) {
                        return;
                    }
                    fetchMainConfig();
                    // Trace: the first failure waits 1 s, the count becomes 1 and the delay 4; the
                    // second waits 4 s, the count becomes 2 and the delay 16; the third waits 16
                    // s, the count becomes 3, and a fourth failure schedules nothing.
                    failRetryDelaySec *= 4;
                } else {
                    needFetchOnNetwork = true;
                }
            }
        };
        AdUtils.postDelayed(failRetryTask, failRetryDelaySec * 1000);
    }

    /**
     * 解析服务端返回的 JSON 配置，更新本地缓存结构。
     *
     * @param responseJson 配置的 JSON 字符串
     * @return 始终返回 null
     */
    private List<String> parseConfig(String responseJson) {
        // configParsed stays false while the maps are rebuilt and is set back to true in the
        // finally block, even when parsing throws.
        configParsed = false;
        // The units from the previous parse become current, and the pending list is emptied so
        // that parseInterstitialConfig and parseRewardConfig can refill it with this config's
        // interstitial and reward units.
        currentAdUnits.clear();
        currentAdUnits.addAll(pendingAdUnits);
        pendingAdUnits.clear();
        // An exception in any section aborts all later sections, including ad units, icons and
        // privacy. Values set before it stay in place, and the finally block still marks the
        // config as parsed.
        try {
            DownloadConfig downloadConfig =  DownloadConfig.getInstance();
            JSONObject mObj=new JSONObject(responseJson);

            // The server sends seconds: 3600 becomes 3600000 ms. A missing key gives 0, which
            // stores a zero interval and schedules no periodic check.
            long refreshTime = mObj.optLong(AdKeys.KEY_REFRESH_INTERVAL) * 1000L;
            downloadConfig.setRefreshInterval(refreshTime);
            scheduleRefresh(refreshTime);

            long testTag = mObj.optLong(AdKeys.KEY_TEST_TAG);
            downloadConfig.setTestTag(testTag);
            downloadConfig.setConfigVersion(mObj.optString(AdKeys.KEY_CONFIG_VERSION));
            // Any test tag above 0 turns debug mode on for logging and analytics, and 0 or a
            // missing tag turns it off.
            applyDebugMode(testTag);

            if (mObj.has(AdKeys.KEY_REPORTING)) {
                // Reporting is on only for 1; any other number turns it off, and an absent key
                // leaves the current setting.
                setReportingEnabled(mObj.optInt(AdKeys.KEY_REPORTING) == 1);
            }
            String userId=mObj.optString(AdKeys.KEY_USER_ID);
            downloadConfig.setUserId(userId);

            // The user id is always stored in DownloadConfig, but it is sent with tracking events
            // only after privacy information has been accepted; until then an empty string is
            // sent.
            EventTracker.putParam(AdKeys.PARAM_USER_ID, !AccessPrivacyInfoManager.isPrivacyInfoAccepted(UPAdsSdk.getContext()) ? "" :userId);
            String testDevice=mObj.optString(AdKeys.KEY_TEST_DEVICE);
            downloadConfig.setTestDevice(testDevice);
            EventTracker.putParam(AdKeys.PARAM_TEST_DEVICE, testDevice);
            if(mObj.has(AdKeys.KEY_ANALYSIS)) {
                JSONObject upInitObj = mObj.optJSONObject(AdKeys.KEY_ANALYSIS);
                if(upInitObj != null) {
                    String appKey = upInitObj.optString(AdKeys.ANALYSIS_APP_KEY);
                    String appSecret = upInitObj.optString(AdKeys.ANALYSIS_APP_SECRET);
                    // Analytics is started only when both the app key and the secret are
                    // non-empty. When privacy information has been defined, privacy access is
                    // disabled before init.
                    if(!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)) {
                        if(AccessPrivacyInfoManager.isPrivacyInfoDefined(UPAdsSdk.getContext())) {
                            UpAnalysis.disableAccessPrivacyInformation();
                        }
                        UpAnalysis.init(UPAdsSdk.getContext(), appKey, appSecret, null);
                    }
                }
            }

            if(mObj.has(AdKeys.KEY_LOG_ENABLED)) {
                logEnabled = mObj.optInt(AdKeys.KEY_LOG_ENABLED) == 1;
            }

            if (mObj.has(AdKeys.KEY_OPEN_COPPA)) {
                flagReserved = mObj.optInt(AdKeys.KEY_OPEN_COPPA) == 1;
            }

            if (mObj.has(AdKeys.KEY_SEQ_TIME)) {
                int seqTime = mObj.optInt(AdKeys.KEY_SEQ_TIME);
                // The seconds from the server are stored as milliseconds; for example, 30 becomes
                // 30000.
                downloadConfig.setSeqTime(seqTime * 1000);
            }

            if (mObj.has(AdKeys.KEY_CACHE_ENABLED)) {
                cacheEnabled = mObj.optInt(AdKeys.KEY_CACHE_ENABLED) == 1;
            }

            if (mObj.has(AdKeys.KEY_DELAY)) {
                // Stored in milliseconds for isStartupReady: 5 becomes 5000.
                delayMs = mObj.optInt(AdKeys.KEY_DELAY) * 1000;
            }

            if (mObj.has(AdKeys.KEY_SWITCH_ENABLED)) {
                downloadConfig.setSwitchEnabled(mObj.optInt(AdKeys.KEY_SWITCH_ENABLED) == 1);
            }

            // The flag is inverted: 1 turns reportOnStart off and 0 turns it on, while any other
            // number leaves it unchanged.
            if (mObj.has(AdKeys.KEY_REPORT_ON_START)) {
                int flag = mObj.optInt(AdKeys.KEY_REPORT_ON_START);
                if (flag == 0 || flag == 1) {
                    reportOnStart  = flag != 1;
                }
            }
            if (mObj.has(AdKeys.KEY_INTERSTITIAL_ENABLED)) {
                int flag = mObj.optInt(AdKeys.KEY_INTERSTITIAL_ENABLED);
                // 1 enables interstitials and 0 disables them; any other number leaves the current
                // value.
                if (flag == 0 || flag == 1) {
                    interstitialEnabled = flag != 0;
                }
            }

            if (mObj.has(AdKeys.KEY_DEX_OPT_DISABLED)) {
                dexOptDisabled = mObj.optInt(AdKeys.KEY_DEX_OPT_DISABLED) == 1;
                // The flag is persisted either way, so the server can turn dex-opt off and on.
                saveCanLoadDexOpt(!dexOptDisabled);
            }

            if(mObj.has(AdKeys.KEY_ABTEST_DISABLED)) {
                abTestDisabled = mObj.optInt(AdKeys.KEY_ABTEST_DISABLED) == 1;
                PrefsHelper.putBoolean(UPAdsSdk.getContext().getApplicationContext(), UPAdsSdk.KEY_ADS_ABTEST_DISENALBE, abTestDisabled);
            }

            if(mObj.has(AdKeys.KEY_ADS_ENABLED)) {
                adsEnabled = mObj.optInt(AdKeys.KEY_ADS_ENABLED) == 1;
            }

            if (mObj.has(AdKeys.KEY_DEBUG_LOG)) {
                int logSwitch = mObj.optInt(AdKeys.KEY_DEBUG_LOG);
                // 0 and 1 switch debug logging directly. Any other value is compared as text with
                // "1", so 2 turns logging off.
                if (logSwitch == 1 || logSwitch == 0) {
                    DebugSwitch.setEnabled(logSwitch == 1);
                } else {
                    String logSwitchStr = mObj.optString(AdKeys.KEY_DEBUG_LOG);
                    boolean debugLogOn = logSwitchStr != null && logSwitchStr.equals("1");
                    DebugSwitch.setEnabled(debugLogOn);
                }
            }

            if(mObj.has(AdKeys.KEY_PLUGIN_CONFIG)) {
                downloadConfig.setPluginConfig(mObj.optString(AdKeys.KEY_PLUGIN_CONFIG));
            }

            if (mObj.has(AdKeys.KEY_VALIDITY)) {
                downloadConfig.setValidity(mObj.optLong(AdKeys.KEY_VALIDITY));
            }

            if (mObj.has(AdKeys.KEY_EXTRA_CONFIG)) {
                downloadConfig.setExtraConfig(mObj.optString(AdKeys.KEY_EXTRA_CONFIG));
            }

            if (mObj.has(AdKeys.KEY_RESOURCES)) {
                JSONArray resObj = mObj.optJSONArray(AdKeys.KEY_RESOURCES);
                // The resource list is replaced only by a non-empty array; an empty or absent
                // array keeps the previous list. An element that is not an object throws and ends
                // the parse as described above.
                if (resObj != null && resObj.length() > 0) {
                    ArrayList<ResourceItem> resources = new ArrayList<ResourceItem>(resObj.length());
                    for (int i = 0; i < resObj.length(); i++) {
                        JSONObject itemObj = resObj.getJSONObject(i);
                        ResourceItem item = new ResourceItem();
                        item.id = itemObj.optString(AdKeys.ITEM_ID);
                        item.url = itemObj.optString(AdKeys.RES_URL);
                        item.size = itemObj.optLong(AdKeys.RES_SIZE);
                        item.name = itemObj.optString(AdKeys.RES_NAME);
                        item.path = itemObj.optString(AdKeys.RES_PATH);
                        item.expire = itemObj.optLong(AdKeys.RES_EXPIRE);
                        item.checksum = itemObj.optString(AdKeys.RES_CHECKSUM);
                        item.packageName = itemObj.optString(AdKeys.ITEM_PACKAGE);
                        item.versionCode = itemObj.optLong(AdKeys.ITEM_VERSION_CODE);
                        item.title = itemObj.optString(AdKeys.ITEM_TITLE);
                        item.version = itemObj.optString(AdKeys.RES_VERSION);
                        item.description = itemObj.optString(AdKeys.ITEM_DESCRIPTION);
                        item.format = itemObj.optString(AdKeys.RES_FORMAT);
                        item.iconUrl = itemObj.optString(AdKeys.ITEM_ICON_URL);
                        item.link = itemObj.optString(AdKeys.ITEM_LINK);
                        item.weight = itemObj.optInt(AdKeys.ITEM_WEIGHT);
                        item.priority = itemObj.optInt(AdKeys.RES_PRIORITY);
                        item.extra = itemObj.optString(AdKeys.RES_EXTRA);
                        item.itemType = itemObj.optInt(AdKeys.ITEM_TYPE);
                        item.md5 = itemObj.optString(AdKeys.ITEM_MD5);
                        resources.add(item);
                    }
                    downloadConfig.setResources(resources);
                }
            }

            if(mObj.has(AdKeys.KEY_FLOAT_CONFIG)) {
                JSONObject floatConfigObj = mObj.optJSONObject(AdKeys.KEY_FLOAT_CONFIG);
                if(floatConfigObj != null) {
                    // A missing pool size gives 0, which makes the delay array below empty.
                    int maxPoolSize = floatConfigObj.optInt(AdKeys.FLOAT_MAX_POOL_SIZE);
                    downloadConfig.setMaxPoolSize(maxPoolSize);
                    if(floatConfigObj.has(AdKeys.FLOAT_RANDOMS)) {
                        JSONArray floatRandomsObj = floatConfigObj.optJSONArray(AdKeys.FLOAT_RANDOMS);
                        if(floatRandomsObj != null && floatRandomsObj.length() > 0) {
                            // The array always has maxPoolSize entries. Missing positions repeat
                            // the last server value, and seconds become ms; for example, [2,5]
                            // with pool 4 gives 2000,5000,5000,5000. An empty server array keeps
                            // the previous values.
                            long[] floatRandoms = new long[maxPoolSize];
                            for(int index = 0; index < maxPoolSize; index++) {
                                floatRandoms[index] = floatRandomsObj.getLong(Math.min(index, floatRandomsObj.length() - 1));
                                floatRandoms[index] *= 1000;
                            }
                            downloadConfig.setFloatRandoms(floatRandoms);
                        }
                    }
                }
            }

            if(mObj.has(AdKeys.KEY_COOLING)) {
                JSONObject coolingConfigObj = mObj.optJSONObject(AdKeys.KEY_COOLING);
                if(coolingConfigObj != null) {
                    // Each type missing from the cooling object is set to 0, not left at its old
                    // value.
                    downloadConfig.setCoolingTime(AdType.BANNER, coolingConfigObj.optLong(AdKeys.TYPE_BANNER));
                    downloadConfig.setCoolingTime(AdType.RECTANGLE, coolingConfigObj.optLong(AdKeys.TYPE_RECTANGLE));
                    downloadConfig.setCoolingTime(AdType.INTERSTITIAL, coolingConfigObj.optLong(AdKeys.TYPE_INTERSTITIAL));
                    downloadConfig.setCoolingTime(AdType.REWARDVIDEO, coolingConfigObj.optLong(AdKeys.TYPE_REWARD_VIDEO));
                    downloadConfig.setCoolingTime(AdType.ICON, coolingConfigObj.optLong(AdKeys.TYPE_ICON));
                }
            }

            if (mObj.has(AdKeys.KEY_AD_UNITS)) {
                JSONObject adTypesObj = mObj.optJSONObject(AdKeys.KEY_AD_UNITS);
                if (adTypesObj != null) {
                    // The map is replaced, not cleared, so placements dropped by the server
                    // disappear while code holding the old map keeps reading the old entries. The
                    // interstitial and reward maps are replaced whenever the ad-units object
                    // exists, even if it lacks their sections.
                    placements = new ConcurrentHashMap<>();
                    if (adTypesObj.has(AdKeys.TYPE_BANNER)) {
                        JSONObject mItemObj = adTypesObj.optJSONObject(AdKeys.TYPE_BANNER);
                        if (mItemObj != null) {
                            parseAdTypeConfig(AdType.BANNER, mItemObj, null);
                        }
                    }
                    if (adTypesObj.has(AdKeys.TYPE_RECTANGLE)) {
                        JSONObject mItemObj = adTypesObj.optJSONObject(AdKeys.TYPE_RECTANGLE);
                        if (mItemObj != null) {
                            parseAdTypeConfig(AdType.RECTANGLE, mItemObj, null);
                        }
                    }
                    interstitialConfigs = new ConcurrentHashMap<>();
                    if (adTypesObj.has(AdKeys.TYPE_INTERSTITIAL)) {
                        JSONObject mItemObj = adTypesObj.optJSONObject(AdKeys.TYPE_INTERSTITIAL);
                        if (mItemObj != null) {
                            parseInterstitialConfig(mItemObj, null);
                        }
                    }
                    rewardConfigs = new ConcurrentHashMap<>();
                    if (adTypesObj.has(AdKeys.TYPE_REWARD_VIDEO)) {
                        JSONObject mItemObj = adTypesObj.optJSONObject(AdKeys.TYPE_REWARD_VIDEO);
                        if (mItemObj != null) {
                            parseRewardConfig(mItemObj, null);
                        }
                    }
                }
            }

            // As with resources, the icon list is replaced only by a non-empty array.
            if(mObj.has(AdKeys.KEY_ICONS)) {
                JSONArray iconArray = mObj.optJSONArray(AdKeys.KEY_ICONS);
                if(iconArray != null && iconArray.length() > 0) {
                    ArrayList<IconItem> iconArr = new ArrayList<IconItem>(iconArray.length());
                    for (int i = 0; i < iconArray.length(); i++) {
                        JSONObject iconItem = iconArray.getJSONObject(i);
                        IconItem icon = new IconItem();
                        icon.id = iconItem.optString(AdKeys.ITEM_ID);
                        icon.name = iconItem.optString(AdKeys.ICON_NAME);
                        icon.interval = iconItem.optLong(AdKeys.ICON_INTERVAL);
                        icon.image = iconItem.optString(AdKeys.ICON_IMAGE);
                        icon.packageName = iconItem.optString(AdKeys.ITEM_PACKAGE);
                        icon.target = iconItem.optString(AdKeys.ICON_TARGET);
                        icon.versionCode = iconItem.optLong(AdKeys.ITEM_VERSION_CODE);
                        icon.title = iconItem.optString(AdKeys.ITEM_TITLE);
                        icon.description = iconItem.optString(AdKeys.ITEM_DESCRIPTION);
                        icon.iconUrl = iconItem.optString(AdKeys.ITEM_ICON_URL);
                        icon.link = iconItem.optString(AdKeys.ITEM_LINK);
                        icon.itemType = iconItem.optInt(AdKeys.ITEM_TYPE);
                        icon.weight = iconItem.optInt(AdKeys.ITEM_WEIGHT);
                        icon.position = iconItem.optInt(AdKeys.ICON_POSITION);
                        icon.animation = iconItem.optString(AdKeys.ICON_ANIMATION);
                        icon.md5 = iconItem.optString(AdKeys.ITEM_MD5);
                        icon.label = iconItem.optString(AdKeys.ICON_LABEL);
                        iconArr.add(icon);
                    }
                    downloadConfig.setIcons(iconArr);
                }
            }

            if(mObj.has(AdKeys.KEY_PRIVACY)) {
                JSONArray accessPrivacyInfoArr = mObj.optJSONArray(AdKeys.KEY_PRIVACY);
                if(accessPrivacyInfoArr != null && accessPrivacyInfoArr.length() > 0) {
                    // Only the first entry of the privacy array is used.
                    JSONObject accessPrivacyInfoObj = accessPrivacyInfoArr.getJSONObject(0);
                    downloadConfig.setPrivacyPolicy(accessPrivacyInfoObj.optString(AdKeys.PRIVACY_POLICY));
                    downloadConfig.setPrivacyTerms(accessPrivacyInfoObj.optString(AdKeys.PRIVACY_TERMS));
                }
            }

            // The plugin manager starts only when the plugin config is present and non-empty.
            if(mObj.has(AdKeys.KEY_PLUGIN_CONFIG) && !TextUtils.isEmpty(mObj.optString(AdKeys.KEY_PLUGIN_CONFIG))) {
                PluginManager.getInstance().start();
            }
        } catch (Throwable e) {
            LogHelper.e("配置解析时发现异常", e);
        } finally {
            configParsed = true;
            ConfigNotifier.getInstance().notifyParsed();
        }
        // The list is copied and cleared before the callbacks run, so a listener that registers
        // again is kept for the next parse and not called twice now.
        if(resourceListeners != null && !resourceListeners.isEmpty()) {
            ArrayList<ConfigReadyListener> cloneList = new ArrayList<ConfigReadyListener>(resourceListeners);
            resourceListeners.clear();
            for(ConfigReadyListener listener : cloneList) {
                listener.onConfigReady();
            }
        }
        // The return value is null, and notifyConfigChanged returns at once when it receives null.
        return null;
    }

    /**
     * 解析 banner/rectangle 等类别的广告位配置，补齐 placement & unit 缓存。
     *
     * @param adType      广告类型
     * @param placementObj 某个广告类型下各广告位的配置
     * @param adUnits     收集广告单元的列表（可为 null）
     */
    private void parseAdTypeConfig(AdType adType, JSONObject placementObj, List<String> adUnits) {
        try {

            // Each key of the object is a placement name, and each placement gets its own
            // BannerPlacement stored under adType + "_" + name.
            Iterator<String> names = placementObj.keys();
            while (names != null && names.hasNext()) {
                BannerPlacement placement = new BannerPlacement();
                String adunit = names.next();
                placement.setName(adunit);
                // With the built-in default config every placement takes the same name, so all
                // placements of one type share one map key and the last one parsed stays in the
                // map.
                if(usingLocalCache) {
                    placement.setName(AdKeys.LOCAL_CACHE_TAG);
                }
                JSONObject adunitObj = placementObj.optJSONObject(adunit);
                // A value that is not a JSON object throws here. The catch logs it, and the
                // remaining placements of this type and the listener callbacks below are skipped.
                if(adunitObj.has(AdKeys.PLACEMENT_ENABLED)) {
                    placement.setEnabled(adunitObj.optInt(AdKeys.PLACEMENT_ENABLED) == 1);
                }
                AdTypeConfig adTypeConfig = new AdTypeConfig(placement.getName());
                // The interval is converted from seconds to milliseconds, and a missing interval
                // gives 0.
                adTypeConfig.setInterval(adunitObj.optInt(AdKeys.PLACEMENT_INTERVAL) * 1000);
                placement.setAdTypeConfig(adTypeConfig);
                JSONArray items = adunitObj.optJSONArray(AdKeys.PLACEMENT_UNITS);
                // A placement without a units array is still stored, just without units.
                if (items != null && items.length() > 0) {
                    ArrayList<AdUnit> units = new ArrayList<AdUnit>();
                    ArrayList<String> unitIds=new ArrayList<String>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject itemObj = items.getJSONObject(i);
                        String unit = itemObj.optString(AdKeys.UNIT_ID);
                        String type = itemObj.optString(AdKeys.UNIT_TYPE);
                        int timeout = itemObj.optInt(AdKeys.UNIT_TIMEOUT);
                        String key = itemObj.optString(AdKeys.UNIT_KEY);
                        String refresh = itemObj.optString(AdKeys.UNIT_REFRESH);
                        String cache = itemObj.optString(AdKeys.UNIT_CACHE);
                        String separator = itemObj.optString(AdKeys.UNIT_SEPARATOR);
                        int option = itemObj.optInt(AdKeys.UNIT_OPTION);
                        String expeditor = itemObj.optString(AdKeys.UNIT_EXPEDITOR);
                        String customizeKey = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_KEY);
                        String customizeValue = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_VALUE);
                        String customizeGiven = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_GIVEN);
                        String customizeType = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_TYPE);
                        String appRatioKey = itemObj.optString(AdKeys.UNIT_APP_RATIO_KEY);
                        String appRatioValue = itemObj.optString(AdKeys.UNIT_APP_RATIO_VALUE);

                        // adUnits may be null, which is how parseConfig calls this, and then no
                        // ids are collected. When a list is given, each id is added only once.
                        if(adUnits != null && !adUnits.contains(unit)) {
                            adUnits.add(unit);
                        }

                        if(!unitIds.contains(unit)) {
                            unitIds.add(unit);
                        }

                        AdUnit mUnit = new AdUnit(adType);
                        mUnit.unitId = unit;
                        mUnit.unitType = type;
                        // The timeout is converted from seconds to milliseconds: 8 becomes 8000,
                        // and a missing timeout gives 0.
                        mUnit.timeout = timeout * 1000;
                        mUnit.rawConfig = itemObj.toString();
                        mUnit.refresh = refresh;
                        mUnit.unitKey = key;
                        mUnit.cache = cache;
                        mUnit.separator = separator;
                        mUnit.option = option;
                        mUnit.expeditor = expeditor;
                        mUnit.customizeKey = customizeKey;
                        mUnit.customizeValue = customizeValue;
                        mUnit.customizeGiven = customizeGiven;
                        mUnit.customizeType = customizeType;
                        mUnit.appRatioKey = appRatioKey;
                        mUnit.appRatioValue = appRatioValue;

                        units.add(mUnit);
                    }
                    placement.setUnits(units);
                }

                placements.put(adType + "_" + placement.getName(), placement);
            }

            // Placement listeners fire after each banner or rectangle call, so after the banner
            // section they run before the rectangle placements exist.
            if(placementListeners != null && !placementListeners.isEmpty()) {
                ArrayList<PlacementReadyListener> cloneList = new ArrayList<PlacementReadyListener>(placementListeners);
                placementListeners.clear();
                for(PlacementReadyListener listener : cloneList) {
                    listener.onPlacementReady();
                }
            }
        } catch (Throwable e) {
            LogHelper.e("banner广告配置解析时发现异常", e);
        }
    }


    /**
     * 解析 interstitial 插屏广告配置。
     */
    private void parseInterstitialConfig(JSONObject placementObj, List<String> adUnits) {
        try {
            Iterator<String> names = placementObj.keys();
            while (names != null && names.hasNext()) {
                AdPlacementConfig placement = new AdPlacementConfig();
                String adunit = names.next();
                placement.setName(adunit);
                if(usingLocalCache) {
                    placement.setName(AdKeys.LOCAL_CACHE_TAG);
                }
                JSONObject adunitObj = placementObj.optJSONObject(adunit);
                if(adunitObj.has(AdKeys.PLACEMENT_ENABLED)) {
                    placement.setEnabled(adunitObj.optInt(AdKeys.PLACEMENT_ENABLED) == 1);
                }
                placement.setDisplayName(adunitObj.optString(AdKeys.PLACEMENT_DISPLAY_NAME));
                // A missing limit is stored as -1, not 0.
                placement.setLimit(adunitObj.optInt(AdKeys.PLACEMENT_LIMIT, -1));
                // Both gaps are converted from seconds to ms only when present; otherwise the
                // placement keeps its own defaults.
                if (adunitObj.has(AdKeys.PLACEMENT_SHOW_GAP)) {
                    placement.setShowGap(adunitObj.optInt(AdKeys.PLACEMENT_SHOW_GAP) * 1000);
                }
                if (adunitObj.has(AdKeys.PLACEMENT_LOAD_GAP)) {
                    placement.setLoadGap(adunitObj.optInt(AdKeys.PLACEMENT_LOAD_GAP) * 1000);
                }
                // The style is set per placement and copied into every unit of that placement
                // below.
                String style = adunitObj.optString(AdKeys.PLACEMENT_STYLE);
                if (adunitObj.has(AdKeys.PLACEMENT_AUTO_RELOAD)) {
                    placement.setAutoReload(adunitObj.optInt(AdKeys.PLACEMENT_AUTO_RELOAD) == 1);
                }

                AdTypeConfig adTypeConfig = new AdTypeConfig(placement.getName());
                if (adunitObj.has(AdKeys.PLACEMENT_INTERVAL)) {
                    adTypeConfig.setInterval(adunitObj.optInt(AdKeys.PLACEMENT_INTERVAL) * 1000);
                }

                // Each key maps to a comma-separated list, and every item is registered with that
                // key: {"x":"a,b"} leads to addRefreshAt("a","x") and addRefreshAt("b","x").
                if (adunitObj.has(AdKeys.PLACEMENT_REFRESH_AT)) {
                    JSONObject willRefreshAtObj = adunitObj.optJSONObject(AdKeys.PLACEMENT_REFRESH_AT);
                    if (willRefreshAtObj != null && willRefreshAtObj.length() > 0) {
                        Iterator<String> iterator = willRefreshAtObj.keys();
                        while (iterator != null && iterator.hasNext()) {
                            String willRefreshAtType = iterator.next();
                            String willRefreshAtStr = willRefreshAtObj.optString(willRefreshAtType);
                            String[] willRefreshAtTypeArray = willRefreshAtStr.split(",");
                            for (String refreshIfExpired : willRefreshAtTypeArray) {
                                adTypeConfig.addRefreshAt(refreshIfExpired, willRefreshAtType);
                            }
                        }
                    }
                }
                // A missing max count is set to 0.
                adTypeConfig.setMaxCount(adunitObj.optInt(AdKeys.PLACEMENT_MAX_COUNT));
                placement.setAdTypeConfig(adTypeConfig);
                JSONArray items = adunitObj.optJSONArray(AdKeys.PLACEMENT_UNITS);
                if (items != null && items.length() > 0) {
                    ArrayList<AdUnit> units = new ArrayList<AdUnit>();
                    ArrayList<String> unitIds=new ArrayList<String>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject itemObj = items.getJSONObject(i);
                        String unit = itemObj.optString(AdKeys.UNIT_ID);
                        String type = itemObj.optString(AdKeys.UNIT_TYPE);
                        String key = itemObj.optString(AdKeys.UNIT_KEY);
                        String refresh = itemObj.optString(AdKeys.UNIT_REFRESH);
                        int timeout = itemObj.optInt(AdKeys.UNIT_TIMEOUT);
                        itemObj.optInt(AdKeys.UNIT_GAP);
                        String expeditor = itemObj.optString(AdKeys.UNIT_EXPEDITOR);
                        String cache = itemObj.optString(AdKeys.UNIT_CACHE);
                        String waitfor = itemObj.optString(AdKeys.UNIT_WAIT_FOR);
                        String reload = itemObj.optString(AdKeys.UNIT_RELOAD);
                        String theme = itemObj.optString(AdKeys.UNIT_THEME);
                        String separator = itemObj.optString(AdKeys.UNIT_SEPARATOR);
                        int option = itemObj.optInt(AdKeys.UNIT_OPTION);
                        String orientation = itemObj.optString(AdKeys.UNIT_ORIENTATION);
                        String order = itemObj.optString(AdKeys.UNIT_ORDER);
                        String expr = itemObj.optString(AdKeys.UNIT_EXPR);
                        String appRatioKey = itemObj.optString(AdKeys.UNIT_APP_RATIO_KEY);
                        String appRatioValue = itemObj.optString(AdKeys.UNIT_APP_RATIO_VALUE);
                        String extras = itemObj.optString(AdKeys.UNIT_EXTRAS);
                        String customizeKey = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_KEY);
                        String customizeValue = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_VALUE);
                        String customizeGiven = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_GIVEN);
                        String geo = itemObj.optString(AdKeys.UNIT_GEO);
                        String customizeType = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_TYPE);

                        boolean returnError = itemObj.optInt(AdKeys.UNIT_RETURN_ERROR) == 1;
                        int difference = itemObj.optInt(AdKeys.UNIT_DIFFERENCE);
                        int destroyGap = itemObj.optInt(AdKeys.UNIT_DESTROY_GAP);

                        if(adUnits != null && !adUnits.contains(unit)) {
                            adUnits.add(unit);
                        }

                        if(!unitIds.contains(unit)) {
                            unitIds.add(unit);
                        }

                        AdUnit mUnit = new AdUnit(AdType.INTERSTITIAL);
                        mUnit.unitId = unit;
                        mUnit.unitType = type;
                        mUnit.expeditor = expeditor;
                        mUnit.timeout = timeout * 1000;
                        mUnit.style = style;
                        mUnit.rawConfig = itemObj.toString();
                        mUnit.cache = cache;
                        mUnit.refresh = refresh;
                        mUnit.unitKey = key;
                        mUnit.waitFor = waitfor;
                        mUnit.reload = reload;
                        mUnit.theme = theme;
                        mUnit.separator = separator;
                        mUnit.option = option;
                        mUnit.orientation = orientation;
                        mUnit.order = order;
                        mUnit.expr = expr;
                        mUnit.appRatioKey = appRatioKey;
                        mUnit.appRatioValue = appRatioValue;
                        mUnit.extras = extras;
                        mUnit.customizeKey = customizeKey;
                        // Each unit records the placement it belongs to, which is
                        // AdKeys.LOCAL_CACHE_TAG under the default config.
                        mUnit.placementName = placement.getName();
                        mUnit.customizeValue = customizeValue;
                        mUnit.customizeGiven = customizeGiven;
                        mUnit.geo = geo;
                        mUnit.customizeType = customizeType;
                        mUnit.returnError = returnError;
                        // The difference is set only when the key exists, so a unit without it
                        // keeps the default value of AdUnit.
                        if(itemObj.has(AdKeys.UNIT_DIFFERENCE)) {
                            mUnit.difference = difference;
                        }
                        mUnit.destroyGap = destroyGap;
                        units.add(mUnit);

                    }
                    placement.setUnits(units);
                    // Added to pendingAdUnits, which the next parseConfig call moves into
                    // currentAdUnits.
                    pendingAdUnits.addAll(units);
                }

                interstitialConfigs.put(AdType.INTERSTITIAL + "_" + placement.getName(), placement);
            }
        } catch (Throwable e) {
            LogHelper.e("插屏广告配置解析时发现异常", e);
        }
    }


    /**
     * 解析激励视频（rewardVideo）广告配置。
     */
    private void parseRewardConfig(JSONObject placementObj, List<String> adUnits) {
        try {
            // The reward section is one placement, not one per key; its name is
            // AdKeys.TYPE_REWARD_VIDEO, or the local-cache tag under the default config.
            RewardPlacement placement = new RewardPlacement();
            placement.setName(AdKeys.TYPE_REWARD_VIDEO);
            if(usingLocalCache) {
                placement.setName(AdKeys.LOCAL_CACHE_TAG);
            }
            if(placementObj.has(AdKeys.PLACEMENT_ENABLED)) {
                placement.setEnabled(placementObj.optInt(AdKeys.PLACEMENT_ENABLED) == 1);
            }
            AdTypeConfig adTypeConfig = new AdTypeConfig(placement.getName());
            if (placementObj.has(AdKeys.PLACEMENT_INTERVAL)) {
                adTypeConfig.setInterval(placementObj.optInt(AdKeys.PLACEMENT_INTERVAL) * 1000);
            }

            // A missing preload count is set to 0.
            adTypeConfig.setPreloadCount(placementObj.optInt(AdKeys.PLACEMENT_PRELOAD_COUNT));
            if (placementObj.has(AdKeys.PLACEMENT_REFRESH_AT)) {
                JSONObject willRefreshAtObj = placementObj.optJSONObject(AdKeys.PLACEMENT_REFRESH_AT);
                if (willRefreshAtObj != null && willRefreshAtObj.length() > 0) {
                    Iterator<String> iterator = willRefreshAtObj.keys();
                    while (iterator != null && iterator.hasNext()) {
                        String willRefreshAtType = iterator.next();
                        String willRefreshAtStr = willRefreshAtObj.optString(willRefreshAtType);
                        String[] willRefreshAtTypeArray = willRefreshAtStr.split(",");
                        for (String refreshIfExpired : willRefreshAtTypeArray) {
                            adTypeConfig.addRefreshAt(refreshIfExpired, willRefreshAtType);
                        }
                    }
                }
            }
            placement.setAdTypeConfig(adTypeConfig);
            // The gap is stored as the raw number from the config, with no seconds-to-milliseconds
            // conversion.
            placement.setShowGap(placementObj.optInt(AdKeys.PLACEMENT_REWARD_GAP));
            placement.setLimit(placementObj.optInt(AdKeys.PLACEMENT_LIMIT, -1));
            // Auto reload is on unless the config gives a value other than 1.
            if(placementObj.has(AdKeys.PLACEMENT_AUTO_LOAD)) {
                placement.setAutoReload(placementObj.optInt(AdKeys.PLACEMENT_AUTO_LOAD) == 1);
            } else {
                placement.setAutoReload(true);
            }
            JSONArray items = placementObj.optJSONArray(AdKeys.PLACEMENT_UNITS);
            if (items != null && items.length() > 0) {
                ArrayList<AdUnit> units = new ArrayList<AdUnit>();
                ArrayList<String> unitIds=new ArrayList<String>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemObj = items.getJSONObject(i);
                    String unit = itemObj.optString(AdKeys.UNIT_ID);
                    String type = itemObj.optString(AdKeys.UNIT_TYPE);
                    String key = itemObj.optString(AdKeys.UNIT_KEY);
                    String reload = itemObj.optString(AdKeys.UNIT_RELOAD);
                    String expeditor = itemObj.optString(AdKeys.UNIT_EXPEDITOR);
                    String orientation = itemObj.optString(AdKeys.UNIT_ORIENTATION);
                    String theme = itemObj.optString(AdKeys.UNIT_THEME);
                    String refresh = itemObj.optString(AdKeys.UNIT_REFRESH);
                    String waitfor = itemObj.optString(AdKeys.UNIT_WAIT_FOR);
                    String order = itemObj.optString(AdKeys.UNIT_ORDER);
                    int timeout = itemObj.optInt(AdKeys.UNIT_TIMEOUT);
                    String separator = itemObj.optString(AdKeys.UNIT_SEPARATOR);
                    int option = itemObj.optInt(AdKeys.UNIT_OPTION);
                    String expr = itemObj.optString(AdKeys.UNIT_EXPR);
                    String appRatioKey = itemObj.optString(AdKeys.UNIT_APP_RATIO_KEY);
                    String extras = itemObj.optString(AdKeys.UNIT_EXTRAS);
                    String customizeKey = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_KEY);
                    String customizeValue = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_VALUE);
                    String customizeGiven = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_GIVEN);
                    String geo = itemObj.optString(AdKeys.UNIT_GEO);
                    String customizeType = itemObj.optString(AdKeys.UNIT_CUSTOMIZE_TYPE);
                    String appRatioValue = itemObj.optString(AdKeys.UNIT_APP_RATIO_VALUE);

                    boolean returnError = itemObj.optInt(AdKeys.UNIT_RETURN_ERROR) == 1;
                    int difference=itemObj.optInt(AdKeys.UNIT_DIFFERENCE);
                    int destroyGap=itemObj.optInt(AdKeys.UNIT_DESTROY_GAP);

                    if(adUnits != null && !adUnits.contains(unit)) {
                        adUnits.add(unit);
                    }

                    if(!unitIds.contains(unit)) {
                        unitIds.add(unit);
                    }

                    AdUnit mUnit = new AdUnit(AdType.REWARDVIDEO);
                    mUnit.unitId = unit;
                    mUnit.unitType = type;
                    mUnit.unitKey = key;
                    mUnit.reload = reload;
                    mUnit.expeditor = expeditor;
                    mUnit.orientation = orientation;
                    mUnit.theme = theme;
                    mUnit.refresh = refresh;
                    mUnit.waitFor = waitfor;
                    mUnit.order = order;
                    mUnit.timeout = timeout *1000;
                    mUnit.rawConfig = itemObj.toString();
                    mUnit.expr = expr;
                    mUnit.separator = separator;
                    mUnit.option = option;
                    mUnit.appRatioKey = appRatioKey;
                    mUnit.extras = extras;
                    mUnit.customizeKey = customizeKey;
                    mUnit.customizeValue = customizeValue;
                    mUnit.customizeGiven = customizeGiven;
                    mUnit.geo = geo;
                    mUnit.customizeType = customizeType;
                    mUnit.returnError = returnError;
                    mUnit.appRatioValue = appRatioValue;
                    if(itemObj.has(AdKeys.UNIT_DIFFERENCE)) {
                        mUnit.difference = difference;
                    }
                    mUnit.destroyGap = destroyGap;
                    units.add(mUnit);
                }
                placement.setUnits(units);
                // Reward units join the interstitial units in pendingAdUnits.
                pendingAdUnits.addAll(units);
            }

            // There is at most one reward entry, so this map holds a single entry per parsed
            // config.
            rewardConfigs.put(AdType.REWARDVIDEO + "_" + placement.getName(), placement);
        } catch (Throwable e) {
            LogHelper.e("视频广告配置解析时发现异常", e);
        }
    }

    /**
     * The key is the ad type followed by "_" and the placement name; an unknown key returns null.
     */
    public BannerPlacement getPlacement(String adUnit) {
        return placements.get(adUnit);
    }

    public AdPlacementConfig getInterstitialConfig(String adUnit) {
        return interstitialConfigs.get(adUnit);
    }

    public RewardPlacement getRewardConfig(String adUnit) {
        return rewardConfigs.get(adUnit);
    }

    /**
     * Returns the live list, which the next parseConfig call clears and refills.
     */
    public ArrayList<AdUnit> getCurrentAdUnits() {
        return currentAdUnits;
    }

    /**
     * Returns the live list, which is filled during parsing and emptied at the start of the next
     * parse.
     */
    public ArrayList<AdUnit> getPendingAdUnits() {
        return pendingAdUnits;
    }

    /**
     * 根据远端配置更新调试模式开关，并同步到日志/统计模块。
     */
    private void applyDebugMode(long testTag) {
        // Any positive tag turns debug mode on, and zero or a negative tag turns it off.
        debugMode = testTag > 0;
        LogHelper.enableDebugMode(debugMode);
        UpAnalysis.enableDebugMode(debugMode);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * 根据远端配置设置是否开启上报。
     */
    private void setReportingEnabled(boolean enabled) {
        UpBaseSdk.setIsOpenReporting(enabled);
    }

    private boolean hasCachedAds() {
        // Banner placements count too, even though loadAds only loads interstitial and reward
        // placements.
        return placements.size() > 0 || interstitialConfigs.size() > 0 || rewardConfigs.size() > 0;
    }

    /**
     * 尝试加载广告：
     * - 若尚未自动加载且已有广告位配置，则直接加载
     * - 否则标记待加载，等待配置解析完成后再执行
     */
    public void tryLoadAds() {
        // Acts only when neither reportOnStart nor adsLoading is set. It loads at once if any
        // placement map has entries; otherwise it sets pendingLoad, and loadIfPending honors that
        // after the next parse.
        boolean loadNow = reportOnStart || adsLoading;
        if (!loadNow) {
            if (hasCachedAds()) {
                loadAds();
            } else {
                pendingLoad = true;
            }
        }
    }

    /**
     * 距上次加载超过 5 分钟时，让插屏/激励视频广告位重新检查并刷新。
     */
    private void refreshCachedIfDue() {
        // Nothing is refreshed when there are no interstitial or reward placements or when loading
        // is not wanted.
        if (interstitialConfigs.size() == 0 && rewardConfigs.size() == 0) {
            return;
        }
        boolean loadNow = reportOnStart || adsLoading;
        if (!loadNow) {
            return;
        }
        if (lastRefreshTime == 0L) {
            // The first call only starts the clock, unless loadAds already set it.
            lastRefreshTime = SystemClock.elapsedRealtime();
        }
        long now = SystemClock.elapsedRealtime();
        long remain = now - lastRefreshTime;
        // Trace: after loadAds at minute 0, a check at minute 4 does nothing, and a check at
        // minute 6 refreshes and resets the clock, so the next refresh comes no sooner than minute
        // 11.
        if (remain > 5 * 60 * 1000) {
            lastRefreshTime = now;
            AdUtils.runOnWorker(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (interstitialConfigs != null && interstitialConfigs.size() > 0) {
                            for (AdPlacementConfig adPlacementConfig : interstitialConfigs.values()) {
                                AdLoaderFactory.get(adPlacementConfig).refresh(UPAdsSdk.getContext());
                            }
                        }
                        if (rewardConfigs != null && rewardConfigs.size() > 0) {
                            for (RewardPlacement rewardConfig : rewardConfigs.values()) {
                                AdLoaderFactory.get(rewardConfig).refresh(UPAdsSdk.getContext());
                            }
                        }
                    } catch (Throwable e) {
                        LogHelper.e(e.getMessage());
                    }
                }
            });
        }
    }

    private void loadIfPending() {
        // pendingLoad also counts here, so a load requested by tryLoadAds before any config
        // existed runs once a config has been parsed.
        boolean loadNow = reportOnStart || adsLoading || pendingLoad;
        if (loadNow) {
            loadAds();
        }
    }
    /**
     * 让所有插屏/激励视频广告位交由对应的 Loader 开始加载。
     */
    public void loadAds() {
        // The flags below are set on the worker thread, so code that reads adsLoading right after
        // calling this may still see the old value.
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    adsLoading = true;
                    pendingLoad = false;
                    // Resets the five-minute throttle used by refreshCachedIfDue.
                    lastRefreshTime = SystemClock.elapsedRealtime();
                    if (interstitialConfigs != null && interstitialConfigs.size() > 0) {
                        for (AdPlacementConfig adPlacementConfig : interstitialConfigs.values()) {
                            // The factory maps each placement to its loader, and every placement
                            // in the map gets a load call.
                            AdLoaderFactory.get(adPlacementConfig).load(UPAdsSdk.getContext());
                        }
                    }
                    if (rewardConfigs != null && rewardConfigs.size() > 0) {
                        for (RewardPlacement rewardConfig : rewardConfigs.values()) {
                            AdLoaderFactory.get(rewardConfig).load(UPAdsSdk.getContext());
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public Map<String, AdPlacementConfig> getInterstitialConfigs() {
        return interstitialConfigs;
    }

    public void addAdListener(NetworkChangeListener listener) {
        synchronized (adListeners) {
            // A listener is added only once, so adding it twice still gives one callback per
            // network change.
            if(!adListeners.contains(listener)) {
                adListeners.add(listener);
            }
        }
    }

    public void removeAdListener(NetworkChangeListener listener) {
        synchronized (adListeners) {
            // Removing a listener that was never added does nothing.
            if(adListeners.contains(listener)) {
                adListeners.remove(listener);
            }
        }
    }
    public void checkReport() {
        // Only runs the throttled refresh, which does something only when loading is active and at
        // least five minutes have passed since the last load or refresh.
        refreshCachedIfDue();
    }

}
