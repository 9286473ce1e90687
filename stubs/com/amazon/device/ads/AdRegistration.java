/*
 * Stand-in for the Amazon Publisher Services SDK (an ad service, not rebuilt): its presence marks the network as
 * installed, and it answers the version call.
 */
package com.amazon.device.ads;

public class AdRegistration {
    public static String getVersion() {
        return "9.8.5";
    }
}
