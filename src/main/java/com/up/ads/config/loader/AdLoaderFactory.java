/*
 * Keeps one AdLoader per placement object, created on the first request. AdLoader.load walks the
 * units in list order and sends each unit whose unitType AdSdkChecker reports ready to
 * AdNetworks.load, with its unit id. refresh simply loads again.
 */
package com.up.ads.config.loader;

import android.content.Context;

import com.up.ads.config.core.AdPlacementConfig;
import com.up.ads.model.ad.AdUnit;
import com.up.ads.sdkcheck.AdSdkChecker;
import com.up.ads.stub.AdNetworks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One loader per placement; it hands each unit whose network SDK is present to that network.
 */
public class AdLoaderFactory {
    /**
     * Keyed by object identity, since AdPlacementConfig doesn't override equals or hashCode. A
     * re-parsed placement with the same name gets a new loader.
     */
    private static final Map<AdPlacementConfig, AdLoader> loaders = new ConcurrentHashMap<>();

    public static AdLoader get(AdPlacementConfig placement) {
        AdLoader loader = loaders.get(placement);
        if (loader == null) {
            loader = new AdLoader(placement);
            loaders.put(placement, loader);
        }
        return loader;
    }

    public static class AdLoader {
        private final AdPlacementConfig placement;

        AdLoader(AdPlacementConfig placement) {
            this.placement = placement;
        }

        public void load(Context context) {
            for (AdUnit unit : placement.getUnits()) {
                // Units whose network isn't ready are skipped without notice, so a placement may
                // load nothing.
                if (AdSdkChecker.isAdNetworkReady(unit.unitType)) {
                    AdNetworks.load(context, unit.unitType, unit.unitId);
                }
            }
        }

        public void refresh(Context context) {
            load(context);
        }
    }
}
