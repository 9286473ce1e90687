/*
 * Each constant carries the lowercase name that the config's unitType uses for that network.
 */
package com.up.ads.data.model;

/**
 * Ad networks, named as the config's unit type names them.
 */
public enum AdNetwork {
    ADMOB("admob"),
    ADMOB_NEW("admob_new"),
    ADMOB_R("admob_r"),
    ADCOLONY("adcolony"),
    VUNGLE("vungle"),
    UNITY("unity"),
    APPLOVIN("applovin"),
    CHARTBOOST("chartboost"),
    CHARTBOOST_N("chartboost_n"),
    PLAYABLEADS("playableads"),
    PLAYABLEADS_INNER("playableads_inner"),
    FACEBOOK("facebook"),
    FACEBOOK_R("facebook_r"),
    IRONSOURCE("ironsource"),
    IRONSOURCE_R("ironsource_r"),
    VK("vk"),
    MAIO("maio"),
    NEND("nend"),
    AMAZON("amazon");

    /**
     * Suffixed variants such as _r, _n, _new and _inner are separate constants, each with its own
     * name.
     */
    private final String name;

    AdNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
