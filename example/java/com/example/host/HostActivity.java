package com.example.host;

import android.app.Activity;
import android.os.Bundle;

import com.up.ads.UPAdsSdk;

/**
 * The example host app: it starts the SDK as a game would, then reads what the SDK got back.
 */
public class HostActivity extends Activity {
    /**
     * Boxed so that null means the EU check has not answered yet; RunExample waits for it to
     * become non-null.
     */
    public Boolean euUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UPAdsSdk.init(this, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto);
        UPAdsSdk.initAbtConfigJson("player-42", true, 7, "eu-1", "blue", 3, new String[]{"gold"});
        UPAdsSdk.isEuropeanUnionUser(this, new UPAdsSdk.UPEuropeanUnionUserCheckCallBack() {
            @Override
            public void isEuropeanUnionUser(boolean isEuropeanUnionUser) {
                euUser = isEuropeanUnionUser;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UPAdsSdk.onApplicationResume();
    }

    @Override
    protected void onPause() {
        UPAdsSdk.onApplicationPause();
        super.onPause();
    }

    /** The A/B settings for the end-of-level placement, once they have arrived. */
    public String levelEndConfig() {
        // Null until the A/B config has arrived; RunExample polls this for a non-null value before
        // it starts a level.
        return UPAdsSdk.getAbtConfigString("level_end");
    }

    /** The player starts a level: the ads are loaded now (the config holds them back at start). */
    public void startLevel() {
        UPAdsSdk.loadUpAdsByManual();
    }
}
