package com.up.ads.common.task;

import com.up.ads.tool.LogHelper;

/**
 * Runs the wrapped task and logs what it throws, so a failing task never stops its thread.
 */
public class SafeRunnable implements Runnable {
    private final Runnable task;

    public SafeRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Catches Errors as well, so the caller never sees any failure of the task.
        try {
            task.run();
        } catch (Throwable e) {
            LogHelper.e("task failed", e);
        }
    }
}
