/*
 * Stand-in for the Chartboost Mediation SDK (an ad service, not rebuilt): its presence marks the network as
 * installed, and it answers the version call.
 */
package com.chartboost.heliumsdk;

public class HeliumSdk {
    public static String getVersion() {
        return "4.0.0";
    }
}
