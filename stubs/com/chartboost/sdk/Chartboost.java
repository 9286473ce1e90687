/*
 * Stand-in for the Chartboost SDK (an ad service, not rebuilt): its presence marks the network as
 * installed, and it answers the version call.
 */
package com.chartboost.sdk;

public class Chartboost {
    public static String getSDKVersion() {
        return "9.3.1";
    }
}
