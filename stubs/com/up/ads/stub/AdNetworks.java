/*
 * Stand-in for the ad networks' ad loading (ad services, not rebuilt): it records each unit that
 * the SDK's loaders hand to a network, as "network:unitId".
 */
package com.up.ads.stub;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdNetworks {
    private static final List<String> loaded = new CopyOnWriteArrayList<>();

    public static void load(Context context, String network, String unitId) {
        loaded.add(network + ":" + unitId);
    }

    public static List<String> loaded() {
        return loaded;
    }
}
