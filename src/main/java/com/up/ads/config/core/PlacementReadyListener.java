/*
 * Implementations get one callback with no arguments and no placement object.
 */
package com.up.ads.config.core;

/**
 * 横幅广告位配置解析完成的一次性监听器。
 */
public interface PlacementReadyListener {
    void onPlacementReady();
}
