/*
 * Gives the SDK two places to run work. One is the main thread, through a Handler on the main
 * looper. The other is a single background thread that runs tasks one at a time in submission
 * order, with an optional delay. It also detects optional features by class presence.
 */
package com.up.ads.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.up.ads.core.config.ConfigKeys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 线程工具：主线程 Handler 与一个后台工作线程；以及 SDK 类是否存在的检查。
 */
public class AdUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so tasks never overlap; EventTracker's posts go out one after another.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    public static void runOnWorker(Runnable task) {
        worker.execute(task);
    }

    public static void runOnWorker(Runnable task, long delayMillis) {
        worker.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void post(Runnable task) {
        mainHandler.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    /**
     * A feature is enabled when the class that names it is present.
     */
    public static boolean isEnabled(String className) {
        // Class.forName also initializes the class, and catching Throwable turns a missing class,
        // a linkage error or a failed static initializer into false.
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The key that the built-in default config is encoded with.
     */
    public static String getDecodeKey(Context context) {
        return ConfigKeys.SDK_NAME;
    }
}
