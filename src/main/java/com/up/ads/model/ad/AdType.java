/*
 * The ad formats that a unit or a cooling time is tied to.
 */
package com.up.ads.model.ad;

public enum AdType {
    BANNER,
    RECTANGLE,
    INTERSTITIAL,
    REWARDVIDEO,
    ICON
}
