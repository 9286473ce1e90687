/*
 * A mutable record of one unit's config values. Only adType is fixed at construction; every other
 * field keeps its Java default (null, 0 or false) until the parser sets it.
 */
package com.up.ads.model.ad;

/**
 * One ad unit of a placement, as the config gives it; unitType names its network.
 */
public class AdUnit {
    public final AdType adType;
    public String unitId;
    /**
     * AdLoader passes this to AdSdkChecker and, when the network is ready, passes it with unitId
     * to AdNetworks.load.
     */
    public String unitType;
    public String unitKey;
    public String placementName;
    public String rawConfig;
    public int timeout;
    public String refresh;
    public String cache;
    public String reload;
    public String waitFor;
    public String expeditor;
    public String separator;
    public int option;
    public String style;
    public String theme;
    public String orientation;
    public String order;
    public String expr;
    public String extras;
    public String geo;
    public String appRatioKey;
    public String appRatioValue;
    public String customizeKey;
    public String customizeValue;
    public String customizeGiven;
    public String customizeType;
    public boolean returnError;
    public int difference;
    public int destroyGap;

    public AdUnit(AdType adType) {
        this.adType = adType;
    }
}
