package com.up.ads.plugin;

import com.up.ads.filecache.ResourceDownloader;

/**
 * Starts the plugin archive and resource downloads that the config names.
 */
public class PluginManager {
    private static final PluginManager instance = new PluginManager();

    public static PluginManager getInstance() {
        return instance;
    }

    /**
     * Each call triggers another ResourceDownloader refresh; no flag records that it has started.
     */
    public void start() {
        ResourceDownloader.getInstance().refresh();
    }
}
