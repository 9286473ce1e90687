/*
 * Stand-in for the AdColony SDK (an ad service, not rebuilt): its presence marks the network as
 * installed, and it answers the version call.
 */
package com.adcolony.sdk;

public class AdColony {
    public static String getSDKVersion() {
        return "4.8.0";
    }
}
