/*
 * Holds one placement's settings as the config parser fills them in: name, switches, gaps, type
 * rules and the units that AdLoaderFactory loads. Fields the config omits keep their defaults.
 */
package com.up.ads.config.core;

import com.up.ads.config.rule.AdTypeConfig;
import com.up.ads.model.ad.AdUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告位配置：名称、开关、展示规则与其广告单元。
 */
public class AdPlacementConfig {
    private String name;
    private String displayName;
    private boolean enabled = true;
    /**
     * Starts at -1 when the config gives no limit.
     */
    private int limit = -1;
    private int showGap;
    private int loadGap;
    private boolean autoReload = true;
    private AdTypeConfig adTypeConfig;
    /**
     * Starts empty, so a placement with no units loads nothing. The getter returns this same list,
     * so changes made through it show here.
     */
    private List<AdUnit> units = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setShowGap(int showGap) {
        this.showGap = showGap;
    }

    public void setLoadGap(int loadGap) {
        this.loadGap = loadGap;
    }

    public void setAutoReload(boolean autoReload) {
        this.autoReload = autoReload;
    }

    public void setAdTypeConfig(AdTypeConfig adTypeConfig) {
        this.adTypeConfig = adTypeConfig;
    }

    public List<AdUnit> getUnits() {
        return units;
    }

    /**
     * units must not be null, because AdLoader.load iterates it.
     */
    public void setUnits(List<AdUnit> units) {
        this.units = units;
    }
}
