/*
 * Holds one placement's load rules. The placement name is fixed at construction, and the counts
 * are set afterwards.
 */
package com.up.ads.config.rule;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告位的加载规则：间隔、预加载数、最大数量与过期后刷新的时机。
 */
public class AdTypeConfig {
    private final String placementName;
    private int interval;
    private int preloadCount;
    private int maxCount;
    /** Each "refresh if expired" entry and the moment it is checked at. */
    private final Map<String, String> refreshAt = new HashMap<>();

    public AdTypeConfig(String placementName) {
        this.placementName = placementName;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setPreloadCount(int preloadCount) {
        this.preloadCount = preloadCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Repeating an entry replaces its earlier moment, so each entry keeps one moment.
     */
    public void addRefreshAt(String refreshIfExpired, String when) {
        refreshAt.put(refreshIfExpired, when);
    }
}
