/*
 * Records the launch moment in elapsedRealtime, a clock that wall-clock changes don't move. It
 * then tells whether a given delay has passed since then.
 */
package com.up.ads.config.startup;

import android.content.Context;
import android.os.SystemClock;

import com.up.ads.config.download.DownloadConfig;

/**
 * 启动状态：记录 SDK 启动的时刻，供启动延迟判断。
 */
public class StartupHelper {
    private long launchTime;

    public boolean isInitialized() {
        return launchTime > 0;
    }

    public void init(Context context) {
        launchTime = SystemClock.elapsedRealtime();
    }

    /** The startup delay applies while the config's switch is on. */
    public boolean isGuardEnabled() {
        return DownloadConfig.getInstance().isSwitchEnabled();
    }

    public boolean isLaunched() {
        return launchTime > 0;
    }

    /**
     * Example: 5000 ms after init, with a delayMs of 3000, this returns true. Before init,
     * launchTime is 0, so the time since boot is compared instead.
     */
    public boolean isDelayElapsed(long delayMs) {
        return SystemClock.elapsedRealtime() - launchTime >= delayMs;
    }
}
