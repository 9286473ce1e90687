/*
 * Passes connectivity and whether the connection is Wi-Fi as two flags.
 */
package com.up.ads.config.core;

/**
 * 网络状态变化监听器。
 */
public interface NetworkChangeListener {
    void onNetworkChanged(boolean isConnected, boolean isWifi);
}
