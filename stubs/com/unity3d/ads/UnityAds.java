/*
 * Stand-in for the Unity Ads SDK (an ad service, not rebuilt): its presence marks the network as
 * installed, and it answers the version call.
 */
package com.unity3d.ads;

public class UnityAds {
    public static String getVersion() {
        return "4.9.2";
    }
}
