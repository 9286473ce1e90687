/*
 * Static entry point of an ads SDK. It records the host context and Activity, settles once whether
 * to run in foreign or domestic mode, and then performs a single initialization that sets event
 * parameters, loads ad config, reports startup and starts a default ab-config fetch. The zone
 * comes from an explicit argument, from a value stored through PrefsHelper, or from a host
 * reachability check that may first wait for a connectivity broadcast. Every path ends in initSdk,
 * whose body runs only once because sInitTimestamp guards it. The ab-config and COPPA calls read
 * and write stored values and mostly return early while sContext is still null, so init must come
 * first.
 */
package com.up.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.abconfig.AbConfigClient;
import com.up.ads.abconfig.AbConfigManager;
import com.up.ads.abconfig.ConfigSyncHelper;
import com.up.ads.abconfig.callback.Callback;
import com.up.ads.base.keys.PrivacyKeys;
import com.up.ads.base.util.AdUtils;
import com.up.ads.base.util.EventTracker;
import com.up.ads.base.util.PrefsHelper;
import com.up.ads.common.task.SafeRunnable;
import com.up.ads.config.core.AdConfigManager;
import com.up.ads.debug.DebugLogger;
import com.up.ads.debug.DebugSwitch;
import com.up.ads.sdkcheck.AdSdkChecker;
import com.up.ads.sdkcheck.BirthdayHelper;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.LogHelper;
import com.up.ads.unity.BaseProxy;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class UPAdsSdk {

    /**
     * The result is delivered by ConfigSyncHelper.checkEuropeanUnionUser, which receives this
     * callback from isEuropeanUnionUser.
     */
    public interface UPEuropeanUnionUserCheckCallBack {
        /**
         * Returns whether the current user is a European Union user
         *
         * @param isEuropeanUnionUser true if the current user is a European Union user
         */
        void isEuropeanUnionUser(boolean isEuropeanUnionUser);
    }

    /**
     * Log tag handed to LogHelper at the start of both init overloads and used directly for
     * warnings throughout the class.
     */
    public static String TAG = "AdsSdk_3009.1";

    private static Context sContext;
    private static WeakReference<Activity> mActivity;
    private static String sManifestPackageName;
    /**
     * Preference key holding the chosen zone. Whether the key is present, not its value, decides
     * whether the reachability check runs. It is lowercased at class load, so stored entries use
     * the lowercase form.
     */
    private static final String KEY_ADS_GLOBAL_ZONE_FOREIGN = "KEY_ADS_GLOBAL_ZONE_FOREIGN".toLowerCase();
    /**
     * When this preference reads true, both initAbtConfigJson paths and getAbtConfig return early
     * without touching AbConfigManager.
     */
    public static final String KEY_ADS_ABTEST_DISENALBE = "KEY_ADS_ABTEST_DISENALBE".toLowerCase();
    /**
     * Written only by setDebuggable and read only by isDebuggable.
     */
    private static boolean sIsCpLogable = false;

    //Is this SDK running on Foreign mode.
    public static boolean sIsIpForeign = true;

    /**
     * True only when the zone-taking init received an Activity. init(Context) alone never sets it.
     */
    public static boolean sInitWithActivity = false;

    /**
     * Non-null only while init(Context) is waiting for connectivity before the IP check.
     * unregisterNetworkReceiver clears it.
     */
    private static BroadcastReceiver mReceiver = null;

    /**
     * Foreign and Domestic store the choice and initialize directly. Auto reuses a stored choice
     * or runs the reachability check.
     */
    public enum UPAdsGlobalZone {
        UPAdsGlobalZoneForeign,
        UPAdsGlobalZoneDomestic,
        UPAdsGlobalZoneAuto,
    }

    /**
     * Zero until initSdk runs its body, then the wall-clock time of that run. Any positive value
     * means initialized, which isInited, getInitTimestamp, the resume and pause hooks and
     * updateAccessPrivacyInfoStatus all test.
     */
    protected static long sInitTimestamp;

    public static boolean isDebuggable() {
        return sIsCpLogable;
    }

    /**
     * Prefers the Activity while the weak reference still holds it, and otherwise falls back to
     * the application context. Returns null if no init has run and no Activity is held.
     */
    public static Context getContext() {
        if (mActivity != null && mActivity.get() != null) {
            return mActivity.get();
        }
        return sContext;
    }

    public static String getOpenId(Context context) {
        return UpAnalysis.getOpenId(context);
    }

    /**
     * Invoked either immediately from a stored status or after the notify Activity reports the
     * user's choice.
     */
    public interface UPAccessPrivacyInfoStatusCallBack {
        /**
         * Called when the user accepts the PrivacyInfo Dialog.
         */
        void onAccessPrivacyInfoAccepted();

        /**
         * Called when the user chooses to decline the PrivacyInfo Dialog.
         */
        void onAccessPrivacyInfoDefined();
    }

    /**
     * Replaces the held Activity and reruns startup-helper setup with it. A null argument leaves
     * everything unchanged.
     */
    protected static void setActivity(Activity activity) {
        if (activity != null) {
            if (mActivity != null) {
                mActivity.clear();
            }
            mActivity = new WeakReference<Activity>(activity);
            AdConfigManager.getInstance().initStartupHelper(activity);
        }
    }

    /**
     * @param context {@link Activity} object
     */
    public static void init(Context context, UPAdsGlobalZone zone) {
        LogHelper.setTAG(TAG);

        // Only an Activity is kept, and only weakly. Any other context just logs a warning, while
        // the application context below is stored in every case.
        if (context instanceof Activity) {
            mActivity = new WeakReference<Activity>((Activity) context);
            sInitWithActivity = true;
        } else {
            Log.w(TAG, "Please init with activity ", null);
        }

        // Requires a non-null context. Setting sContext here is what lets the later sContext
        // checks in other methods pass.
        sContext = context.getApplicationContext();

        // initSdk calls this again with the same context once its body runs, so a completed first
        // init sets up the startup helper at least twice.
        AdConfigManager.getInstance().initStartupHelper(context);
        // The three checks are separate ifs, but the enum values differ, so at most one branch
        // runs. A null zone matches none and stops after the setup above.
        if (zone == UPAdsGlobalZone.UPAdsGlobalZoneAuto) {
            init(context);
        }
        if (zone == UPAdsGlobalZone.UPAdsGlobalZoneForeign) {

            // Stored before initSdk so that a later init(Context) or checkIpLocation reuses this
            // zone instead of probing hosts.
            PrefsHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
            initSdk(context, true);
        }
        if (zone == UPAdsGlobalZone.UPAdsGlobalZoneDomestic) {

            PrefsHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, false);
            initSdk(context, false);
        }
    }

    /**
     * Resolves the zone from storage, or from a reachability check run now or once the network is
     * up, and then calls initSdk. Unlike the zone overload, it never stores an Activity.
     */
    public static void init(Context context) {
        LogHelper.setTAG(TAG);

        sContext = context.getApplicationContext();
        if (PrefsHelper.hasKey(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            boolean isIpForeign = PrefsHelper.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN);
            initSdk(context, isIpForeign);
        } else {
            // With no network, the IP check is deferred until a connectivity broadcast reports a
            // live network. The receiver is removed once a lookup succeeds or fails, or a zone is
            // found stored.
            if (!Util.isNetworkAvailable(context)) {
                // 等网络可用后再检查 IP 所在地区
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // Until the receiver is removed, every connectivity broadcast that finds a
                        // live network calls checkIpLocation again. The timestamp guard in initSdk
                        // still limits initialization to one run.
                        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action) && Util.isNetworkAvailable(getContext())) {
                            checkIpLocation(context);
                        }
                    }
                };
                // getContext() is non-null here because sContext was set above. Registration and
                // removal both go through the application context, so unregisterNetworkReceiver
                // targets the same registration.
                getContext().getApplicationContext().registerReceiver(mReceiver, filter);
            } else {
                checkIpLocation(context);
            }
        }
    }

    /**
     * Ignores any failure from unregisterReceiver and clears the field regardless, so calls after
     * the first do nothing.
     */
    private static void unregisterNetworkReceiver() {
        if (mReceiver != null) {
            try {
                getContext().getApplicationContext().unregisterReceiver(mReceiver);
            } catch (Throwable e) {}

            mReceiver = null;
        }
    }

    /**
     * Shared by the immediate and deferred paths. A zone stored in the meantime, for instance by
     * the zone overload, wins over a new lookup.
     */
    private static void checkIpLocation(Context context) {
        if (PrefsHelper.hasKey(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            boolean isIpForeign = PrefsHelper.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN);
            unregisterNetworkReceiver();
            initSdk(context, isIpForeign);
        } else {
            AbConfigClient.checkHostsReachable(new Callback<Boolean>() {
                @Override
                public void onSuccess(Boolean isIpForeign) {
                    // The result is stored before initSdk so later launches skip the lookup.
                    PrefsHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, isIpForeign);
                    unregisterNetworkReceiver();
                    initSdk(context, isIpForeign);
                }

                // On failure foreign mode is both stored and used, so one failed lookup also
                // settles the zone for later launches.
                @Override
                public void onFailed(Exception e) {
                    // 出错时默认走国外逻辑
                    PrefsHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
                    unregisterNetworkReceiver();
                    initSdk(context, true);
                }
            });
        }
    }

    /**
     * Single initialization body. The zone flag is written on every call, but the first call
     * stamps sInitTimestamp and every later call logs and returns. In order, it logs a
     * component-availability warning, inits the base SDK, posts a string-table check and sets
     * event parameters. It then stamps the time, runs the config and startup steps, optionally
     * loads ads and finally makes the default ab-config fetch.
     */
    private static void initSdk(final Context context, boolean isIpForeign) {
        sIsIpForeign = isIpForeign;
        // 已经初始化过了,不在重复进行初始化
        if (sInitTimestamp > 0) {
            LogHelper.cpLogI("UPAdsSdk已经进行过初始化");
            return;
        }
        LogHelper.cpLogI("UPAdsSdk init is called");

        boolean isAdmobReady = AdSdkChecker.isAdmobReady();
        if (!isAdmobReady) {
            Log.w(TAG, "请使用 17.2.0 以上版本的 Admob 组件");
            Log.w(TAG, "Use Admob in versions 17.2.0 or above");
            Log.w(TAG, "请使用 17.2.0 以上版本的 Admob 组件");
            Log.w(TAG, "Use Admob in versions 17.2.0 or above");
        }

        UpBaseSdk.init(context, isIpForeign);

        // The empty-string check is deferred through AdUtils.post and only logs, so it never
        // blocks initialization.
        AdUtils.post(new Runnable() {
            @Override
            public void run() {
                if (!AdKeys.isEmptyCheckPassed()) {
                    LogHelper.i("AdsStrTable exist empty string.....");
                }
            }
        });

        // These parameters are in place before checkReport and reportStartup run below.
        EventTracker.putParam(PrivacyKeys.SDK_VERSION, "3009");
        EventTracker.putParam("__sub_ver", "3009.1");
        EventTracker.setEnvParam("__env", "1");
        // The timestamp must be set before the AdConfigManager steps so that
        // isInited() already reports true while they run.
        sInitTimestamp = System.currentTimeMillis();
        AdConfigManager.getInstance().loadConfig();
        AdConfigManager.getInstance().checkReport();
        AdConfigManager.getInstance().reportStartup();
        AdConfigManager.getInstance().initStartupHelper(context);
        // Ads load here only when auto loading is enabled or AdConfigManager marks a load as
        // pending.
        if (AdConfigManager.getInstance().autoLoadEnabled || AdConfigManager.getInstance().pendingLoad) {
            AdConfigManager.getInstance().loadAds();
        }
        // An empty account id is used here for the default ab-config fetch. The public overload
        // refuses empty ids, so only this path reaches AbConfigManager with one.
        initAbtConfigJson(sContext, "", false, 0, "", "", -1, null); // 初始化获取 abconfig
    }

    /**
     * Public ab-config entry for a known player. It requires init and a non-empty account id, then
     * forwards every argument to the private overload along with the stored application context.
     */
    public static void initAbtConfigJson(String gameAccountId, boolean male, int gameLevelsReached,
                                         String gameServerId, String gameFaction, int gameLevelsFromBeginning, String[] preferredCurrencies) {
        if (sContext == null) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            if (DebugSwitch.isEnabled()) {
                DebugLogger.error("AD SDK is not inited.");
            }
            return;
        }

        if (TextUtils.isEmpty(gameAccountId)) {
            LogHelper.cpLogE("gameAccountId 请传入用户Id，不能为空");
            if (DebugSwitch.isEnabled()) {
                DebugLogger.error("gameAccountId is null or empty.");
            }
            return;
        }
        initAbtConfigJson(sContext, gameAccountId, male, gameLevelsReached, gameServerId,
                gameFaction, gameLevelsFromBeginning, preferredCurrencies);
    }

    /**
     * Checks only the disable flag, then hands everything to the AbConfigManager instance keyed by
     * gameAccountId, so each account id gets its own instance lookup.
     */
    private static void initAbtConfigJson(Context context, String gameAccountId, boolean male, int gameLevelsReached,
                                          String gameServerId, String gameFaction, int gameLevelsFromBeginning,
                                          String[] preferredCurrencies) {
        if (PrefsHelper.getBoolean(context, KEY_ADS_ABTEST_DISENALBE)) {
            if (DebugSwitch.isEnabled()) {
                DebugLogger.error("ABTest is disable now.");
            }
            return;
        }

        AbConfigManager.getInstance(gameAccountId).initAbtConfig(context, gameAccountId, male, gameLevelsReached, gameServerId,
                gameFaction, gameLevelsFromBeginning, preferredCurrencies);
    }

    /**
     * Returns null when the SDK is not initialized, when placementId is empty, when the disable
     * flag is set, or when AbConfigManager has no config for the placement. A non-null result is
     * logged.
     */
    public static JSONObject getAbtConfig(String placementId) {
        if (sContext == null) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            if (DebugSwitch.isEnabled()) {
                DebugLogger.error("AD SDK is not inited. placementId:" + placementId);
            }
            return null;
        }

        if (TextUtils.isEmpty(placementId)) {
            if (DebugSwitch.isEnabled()) {
                DebugLogger.error("placementId is null or empty.");
            }

            LogHelper.cpLogE("getAbtConfig 请传入正确的广告位，不能为空");
            return null;
        }

        if (PrefsHelper.getBoolean(getContext().getApplicationContext(), KEY_ADS_ABTEST_DISENALBE)) {
            if (DebugSwitch.isEnabled()) {
                DebugLogger.error("ABTest is disable now. placementId:" + placementId);
            }
            return null;
        }

        // Always reads through the instance keyed by forcp, not through any account id passed to
        // initAbtConfigJson.
        JSONObject config = AbConfigManager.getInstance("forcp").getAbtConfigJson(sContext, placementId);
        if (config != null) {
            LogHelper.cpLogI("placementId: " + placementId + " and config: " + config.toString());
        }
        if (DebugSwitch.isEnabled()) {
            DebugLogger.info(
                    "placementId:" + placementId + ", config:" + (config == null ? "" : config.toString()));
        }

        return config;
    }

    /**
     * Has the same null cases as getAbtConfig and otherwise returns the JSON text of the config.
     */
    public static String getAbtConfigString(String placementId) {
        JSONObject jsonObject = getAbtConfig(placementId);
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.toString();
    }

    public static boolean isInited() {
        return sInitTimestamp > 0;
    }

    /**
     * Reads the flag straight from AdConfigManager, so it is independent of setDebuggable.
     */
    public static boolean isLogOpened() {
        return AdConfigManager.getInstance().logEnabled;
    }

    /**
     * Sets this class's flag and passes the same value to UpBaseSdk.
     */
    public static void setDebuggable(boolean isOpen) {
        sIsCpLogable = isOpen;
        UpBaseSdk.setDebuggable(isOpen);
    }

    /**
     * Validates year and month, stores them, derives a code with BirthdayHelper and stores it when
     * non-zero, then passes the child decision to setIsChild. Any exception inside is swallowed,
     * leaving whatever was stored up to that point.
     */
    public static void setBirthday(int year, int month) {
        if (sContext == null) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            return;
        }

        if (year <= 1900) {
            Log.w(TAG, "年份不正确，请输入大于1900的数值");
            return;
        }
        if (month < 1 || month > 12) {
            Log.w(TAG, "月份不正确，请输入[1-12]的数值");
            return;
        }
        // The deprecated Date constructor takes years after 1900 and zero-based months, so
        // setBirthday(2010, 3) builds 1 March 2010. The current month passes the check below
        // because its first day has already gone by.
        Date targetDate = new Date(year - 1900, month - 1, 1);
        if (targetDate.after(new Date())) {
            Log.w(TAG, "输入日期大于现在，请重新输入");
            return;
        }
        try {
            PrefsHelper.putInt(sContext, AdKeys.BIRTH_YEAR, year);
            PrefsHelper.putInt(sContext, AdKeys.BIRTH_MONTH, month);

            int age = BirthdayHelper.toCoppaCode(targetDate);
            // A zero code leaves the stored AGE untouched but still reaches the child test below,
            // where it counts as a child.
            if (age != 0) {
                int storedAge = PrefsHelper.getInt(sContext, AdKeys.AGE);
                if (age != storedAge) {
                    PrefsHelper.putInt(sContext, AdKeys.AGE, age);
                }
            }
            // below 157 counts as child
            boolean isChild = true;
            if (age >= 157) {
                isChild = false;
            }
            setIsChild(isChild);
        } catch (Throwable e) {
        }
    }

    /**
     * When the value differs from storage or was never synced, the new flag is written at once and
     * one event is queued on a worker with a delay argument of 2000. COPPA_SYNCED turns true only
     * after that event is sent, so until then a repeat call with the same value queues the event
     * again.
     */
    public static void setIsChild(final boolean isChild) {
        if (sContext == null) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            return;
        }
        LogHelper.i("COPPA setIsChild input is " + isChild);

        // Logs the compliance notice only when child mode is on in AdConfigManager. Storage is
        // updated either way.
        if (isChild && AdConfigManager.getInstance().flagReserved) {
            Log.i(TAG, "User is child, we will comply with the COPPA");
        }

        try {
            boolean storedIsChild = PrefsHelper.getBoolean(sContext, AdKeys.IS_CHILD);
            boolean synced = PrefsHelper.getBoolean(sContext, AdKeys.COPPA_SYNCED);
            if (!synced || storedIsChild != isChild) {
                PrefsHelper.putBoolean(sContext, AdKeys.IS_CHILD, isChild);

                AdUtils.runOnWorker(new SafeRunnable(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        // Birth fields are read when the task runs rather than when it is queued,
                        // so values written by setBirthday before its setIsChild call are
                        // included.
                        params.put(AdKeys.KEY_YEAR, PrefsHelper.getInt(sContext, AdKeys.BIRTH_YEAR) + "");
                        params.put(AdKeys.KEY_MONTH, PrefsHelper.getInt(sContext, AdKeys.BIRTH_MONTH) + "");
                        params.put(AdKeys.KEY_CHILD, isChild ? "1" : "0");
                        EventTracker.getInstance().event(AdKeys.EVENT_COPPA)
                                .params(params)
                                .send();
                        PrefsHelper.putBoolean(sContext, AdKeys.COPPA_SYNCED, true);
                    }
                }), 2000L);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Integer-divides the stored AGE value by 12, so 100 gives 8. When isChild is true and the
     * division yields 0, meaning a stored value under 12, it returns 12 instead.
     */
    public static int getAge() {
        int age = PrefsHelper.getInt(sContext, AdKeys.AGE) / 12;
        if (isChild() && age == 0) {
            age = 12;
        }
        LogHelper.d("COPPA getAge return " + age);
        return age;
    }

    /**
     * Returns true before init, so an unknown user is treated as a child until setup is done.
     */
    public static boolean isChild() {
        if (sContext == null) {
            Log.w(TAG, "adsdk 还未初始化, 请先进行初始化");
            return true;
        }
        // When child mode is off in AdConfigManager, the stored IS_CHILD flag is ignored and the
        // result is always false.
        if (!AdConfigManager.getInstance().flagReserved) {
            LogHelper.d("COPPA openCoppa is false, isChild return false");
            return false;
        }
        boolean storedIsChild = PrefsHelper.getBoolean(sContext, AdKeys.IS_CHILD);
        LogHelper.d("COPPA isChild return " + storedIsChild);
        return storedIsChild;
    }

    /**
     * A plain holder that returns whatever setManifestPackageName last stored, or null before any
     * call.
     */
    public static String getManifestPackageName() {
        return sManifestPackageName;
    }

    public static void setManifestPackageName(String packageName) {
        sManifestPackageName = packageName;
    }

    public static long getInitTimestamp() {
        return sInitTimestamp;
    }

    /**
     * A null or empty id returns before UpAnalysis is called.
     */
    public static void setCustomerId(String customerId) {
        if (TextUtils.isEmpty(customerId)) {
            return;
        }
        UpAnalysis.setCustomerId(customerId);
    }

    /**
     * Call this onResume()
     */
    public static void onApplicationResume() {
        // Before init these hooks do nothing, so focus changes reported earlier are not forwarded
        // to BaseProxy.
        if (isInited()) {
            BaseProxy.onApplicationFocus(true);
        }
    }

    /**
     * Call this onPause()
     */
    public static void onApplicationPause() {
        if (isInited()) {
            BaseProxy.onApplicationFocus(false);
        }
    }

    /**
     * Starts the loading of advertisements manually.
     */
    public static void loadUpAdsByManual() {
        // Calls AdConfigManager directly without checking isInited.
        AdConfigManager.getInstance().tryLoadAds();
    }

    /**
     * Checks to see if the current user is a European Union user, and returns the result via a callback
     *
     * @param context  : context
     * @param callBack : callBack to the user after the request is completed
     */
    public static void isEuropeanUnionUser(Context context, UPEuropeanUnionUserCheckCallBack callBack) {
        ConfigSyncHelper.checkEuropeanUnionUser(context, callBack);
    }

    /**
     * Initialize the GDPR status
     */
    public static void initAccessPrivacyInfoStatus(Context context) {
        // Delegates entirely to ConfigSyncHelper and does not check whether the SDK is
        // initialized.
        ConfigSyncHelper.syncConfig(context);
    }

    /**
     * Notify the user of the GDPR statement. If the status was already accepted or declined,
     * the callback is called directly; if it is unknown, the statement dialog is shown
     * and the status is updated according to the user's choice.
     *
     * @param context  : Developer-side context
     * @param callBack : callback after user action
     */
    public static void notifyAccessPrivacyInfoStatus(final Context context, final UPAccessPrivacyInfoStatusCallBack callBack) {
        // The status is compared by enum ordinal. A stored value matching none of the three cases
        // does nothing and never invokes the callback.
        int gdprStatus = PrefsHelper.getInt(context, PrivacyKeys.STATUS);
        if (gdprStatus == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted.ordinal()) {
            if (callBack != null) {
                callBack.onAccessPrivacyInfoAccepted();
            }
        } else if (gdprStatus == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined.ordinal()) {
            if (callBack != null) {
                callBack.onAccessPrivacyInfoDefined();
            }
        } else if (gdprStatus == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown.ordinal()) {
            // The wrapper stores the user's choice through updateAccessPrivacyInfoStatus before
            // telling the caller, so a later call takes one of the direct branches.
            UPAccessPrivacyInfoNotifyActivity.setCallback(new UPAccessPrivacyInfoStatusCallBack() {
                @Override
                public void onAccessPrivacyInfoAccepted() {
                    updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                    if (callBack != null) {
                        callBack.onAccessPrivacyInfoAccepted();
                    }
                }

                @Override
                public void onAccessPrivacyInfoDefined() {
                    updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                    if (callBack != null) {
                        callBack.onAccessPrivacyInfoDefined();
                    }
                }
            });
            Intent intent = new Intent(context, UPAccessPrivacyInfoNotifyActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context,
            // start the dialog Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 更新 GDPR statement 的状态
     *
     * @param context   : Developer-side context
     * @param gdprStatus: GDPR statements and their related status
     */
    public static void updateAccessPrivacyInfoStatus(Context context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum gdprStatus) {
        // The new ordinal is stored first. A decline clears tracked events and disables
        // privacy-info access in UpAnalysis even when the status is unchanged. An unchanged status
        // stops there, and a change is initialized and uploaded only while sInitTimestamp is still
        // zero.
        int old = PrefsHelper.getInt(context, PrivacyKeys.STATUS);
        PrefsHelper.putInt(context, PrivacyKeys.STATUS, gdprStatus.ordinal());
        if (gdprStatus == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
            EventTracker.clearAll();
            UpAnalysis.disableAccessPrivacyInformation();
        }
        if (old == gdprStatus.ordinal()) {
            return;
        }
        if (sInitTimestamp <= 0) {
            AccessPrivacyInfoManager.init(context);
            // The upload is posted through AdUtils rather than run inline.
            AdUtils.post(new Runnable() {
                @Override
                public void run() {
                    ConfigSyncHelper.uploadStatus(context, gdprStatus.ordinal());
                }
            });
        }
    }

    /**
     * Get the status of the currently stored GDPR statement
     *
     * @param context: Developer-side context
     * @return: GDPR statement status
     */
    public static AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum getAccessPrivacyInfoStatus(Context context) {
        // Converts the stored ordinal back to the enum through its own valueOf(int).
        int gdprStatus = PrefsHelper.getInt(context, PrivacyKeys.STATUS);
        return AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.valueOf(gdprStatus);
    }
}
