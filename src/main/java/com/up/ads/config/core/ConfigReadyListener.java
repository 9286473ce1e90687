/*
 * Implementations get one callback with no arguments and no parse result.
 */
package com.up.ads.config.core;

/**
 * 整个配置解析完成的一次性监听器。
 */
public interface ConfigReadyListener {
    void onConfigReady();
}
