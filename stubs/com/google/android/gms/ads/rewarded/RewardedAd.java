/*
 * Stand-in for a class of the Google Mobile Ads SDK (an ad service, not rebuilt): its presence is
 * one of the four that mark the network as installed.
 */
package com.google.android.gms.ads.rewarded;

public class RewardedAd {
}
