/*
 * Stand-in for the maio SDK (an ad service, not rebuilt): its presence marks the network as
 * installed, and it answers the version call.
 */
package jp.maio.sdk.android;

public class MaioAds {
    public static String getSdkVersion() {
        return "1.1.16";
    }
}
