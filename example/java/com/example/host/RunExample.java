/*
 * Drives HostActivity under Robolectric in two waits. The first lasts until the startup results
 * are in: the EU check, the level_end A/B config and the log switch. Then startLevel runs, and the
 * second wait lasts until AdNetworks has received a unit. It then prints the zone, config, EU
 * flag, loaded units and every request the server recorded, and stops the server.
 */
package com.example.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.up.ads.UPAdsSdk;
import com.up.ads.stub.AdNetworks;
import com.up.ads.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Runs the example host app in Robolectric against the stand-in server answering from
 * example/answers, and prints what came back. Not part of the test suite: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File("example/answers"), 0);
        server.start();
        server.useAsProxy();
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // euUser stays null until the callback stores a Boolean, so this checks that the EU check
        // has answered and that the level_end config can be read.
        idleUntil(() -> host.euUser != null && host.levelEndConfig() != null && UPAdsSdk.isLogOpened());
        // This must come after the first wait, since the ads are loaded only on this manual call.
        host.startLevel();
        idleUntil(() -> !AdNetworks.loaded().isEmpty());
        System.out.println("zone: " + (UPAdsSdk.sIsIpForeign ? "foreign" : "domestic"));
        System.out.println("A/B config of level_end: " + host.levelEndConfig());
        System.out.println("European Union user: " + host.euUser);
        System.out.println("units handed to their networks: " + AdNetworks.loaded());
        System.out.println("requests the stand-in server got:");
        server.requests().forEach(request -> System.out.println("  " + request));
        server.stop();
    }

    /**
     * Runs the main looper's queued tasks every 50 ms for at most 20000 ms. On timeout it returns
     * without an error, so the prints show whatever state was reached.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
