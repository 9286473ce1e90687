package com.up.ads.config.core;

/**
 * 横幅/矩形广告位配置。
 */
public class BannerPlacement extends AdPlacementConfig {
}
