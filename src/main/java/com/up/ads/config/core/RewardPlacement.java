package com.up.ads.config.core;

/**
 * 激励视频广告位配置。
 */
public class RewardPlacement extends AdPlacementConfig {
}
