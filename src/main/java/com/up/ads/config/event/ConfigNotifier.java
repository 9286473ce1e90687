package com.up.ads.config.event;

/**
 * Wakes the threads that wait on it for a config parse.
 */
public class ConfigNotifier {
    private static final ConfigNotifier instance = new ConfigNotifier();

    public static ConfigNotifier getInstance() {
        return instance;
    }

    /**
     * Wakes every thread waiting on this instance. A thread that starts waiting after the call is
     * not woken by it.
     */
    public synchronized void notifyParsed() {
        notifyAll();
    }
}
