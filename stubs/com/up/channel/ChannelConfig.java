/*
 * Replacement for the maker's channel library: the switch to the alternate server hosts.
 */
package com.up.channel;

public class ChannelConfig {
    public static boolean useAltServer = false;
}
