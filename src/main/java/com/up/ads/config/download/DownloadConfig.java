/*
 * A lazily created singleton that collects the values parsed from the ad config: download and
 * plugin fields, resource items, icons, pool size, float randoms, cooling times and privacy texts.
 * setPluginConfig turns a JSON string into the plugin archive's url, md5 and size. Cooling times
 * are kept per AdType. The retry limit and the platform id are fixed values, not read from config.
 * The channel id is the user id that the config gave.
 */
package com.up.ads.config.download;

import com.up.ads.model.ad.AdType;
import com.up.ads.model.ad.ResourceItem;
import com.up.ads.strings.AdKeys;
import com.up.ads.wrapper.icon.IconItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 广告配置中下载、插件、资源与隐私相关的值。
 */
public class DownloadConfig {
    private static final int MAX_RETRY_TIMES = 3;
    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static DownloadConfig instance;

    private long refreshInterval;
    private long testTag;
    private String configVersion;
    private String userId;
    private String testDevice;
    private int seqTime;
    private boolean switchEnabled;
    private long validity;
    private String extraConfig;
    private String currentUrl;
    private String md5;
    private long fileSize;
    private ArrayList<ResourceItem> resources;
    private int maxPoolSize;
    private long[] floatRandoms;
    /**
     * Holds one entry per AdType; setting a type again replaces its time.
     */
    private final Map<AdType, Long> coolingTimes = new HashMap<>();
    private ArrayList<IconItem> icons;
    private String privacyPolicy;
    private String privacyTerms;

    /**
     * Synchronized, so two first callers can't create two instances.
     */
    public static synchronized DownloadConfig getInstance() {
        if (instance == null) {
            instance = new DownloadConfig();
        }
        return instance;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setTestTag(long testTag) {
        this.testTag = testTag;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTestDevice(String testDevice) {
        this.testDevice = testDevice;
    }

    public void setSeqTime(int seqTime) {
        this.seqTime = seqTime;
    }

    public boolean isSwitchEnabled() {
        return switchEnabled;
    }

    public void setSwitchEnabled(boolean switchEnabled) {
        this.switchEnabled = switchEnabled;
    }

    public void setValidity(long validity) {
        this.validity = validity;
    }

    public void setExtraConfig(String extraConfig) {
        this.extraConfig = extraConfig;
    }

    /**
     * The plugin config names the plugin archive: its url, and the md5 and size it is checked
     * against (the same field names as a resource item).
     */
    public void setPluginConfig(String pluginConfig) {
        // Example: an object with a url and an md5 but no size key gives fileSize 0, because
        // optLong defaults to 0. A missing url or md5 becomes null through the null fallback.
        try {
            JSONObject obj = new JSONObject(pluginConfig);
            currentUrl = obj.optString(AdKeys.RES_URL, null);
            md5 = obj.optString(AdKeys.ITEM_MD5, null);
            fileSize = obj.optLong(AdKeys.RES_SIZE);
        } catch (Throwable e) {
            currentUrl = null;
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getMd5() {
        return md5;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * A fixed 3, whatever the config says.
     */
    public int getMaxRetryTimes() {
        return MAX_RETRY_TIMES;
    }

    /**
     * Null until setResources is called.
     */
    public ArrayList<ResourceItem> getResourceItems() {
        return resources;
    }

    public void setResources(ArrayList<ResourceItem> resources) {
        this.resources = resources;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public void setFloatRandoms(long[] floatRandoms) {
        this.floatRandoms = floatRandoms;
    }

    public void setCoolingTime(AdType type, long coolingTime) {
        coolingTimes.put(type, coolingTime);
    }

    public void setIcons(ArrayList<IconItem> icons) {
        this.icons = icons;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public String getPrivacyTerms() {
        return privacyTerms;
    }

    public void setPrivacyTerms(String privacyTerms) {
        this.privacyTerms = privacyTerms;
    }

    /** The platform this SDK reports for bidding. */
    public String getPlatformId() {
        return "android";
    }

    /** The channel this SDK reports for bidding: the user id the config gave. */
    public String getChannelId() {
        // Null until setUserId is called.
        return userId;
    }
}
