/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): its presence marks the network as
 * installed, and it answers the version call.
 */
package com.google.android.gms.ads;

public class MobileAds {
    public static String getVersionString() {
        return "23.0.0";
    }
}
