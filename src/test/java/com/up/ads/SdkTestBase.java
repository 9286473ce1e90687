/*
 * Sets up each Robolectric test with reset SDK static state and a local HTTP server that answers
 * from files in a temporary folder. Before each test, statics are cleared by reflection, a default
 * event_log answer is written, and the server starts on a free port and becomes the JVM's
 * plain-HTTP proxy. Tests then write answer files, switch connectivity, inspect recorded requests
 * and wait on conditions with the helpers here. The server must be started before requests or
 * await are used, since both read from it.
 */
package com.up.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.up.ads.base.util.EventTracker;
import com.up.ads.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Runs each test against a fresh stand-in server and a fresh SDK state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Gives each test its own folder, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected StandInServer server;
    protected File answers;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Kept when resetAndStart calls this again, so answer files written earlier in the test
        // survive the restart.
        if (answers == null) {
            answers = folder.newFolder("answers");
        }
        // Default answer so event uploads get code 200; tests may overwrite it.
        answer("event_log", "{\"code\":200}");
        // Port 0 lets the system pick a free port; useAsProxy then reads the real one.
        server = new StandInServer(answers, 0);
        server.start();
        server.useAsProxy();
    }

    /** A new start of the host app: fresh SDK state and stand-in, stored files kept. */
    protected void resetAndStart() throws Exception {
        // Stop comes first, then a full start that resets statics again; the app's preferences are
        // not touched.
        stopServer();
        startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Static state that lives across Robolectric tests in one sandbox. */
    private static void resetStatics() throws Exception {
        set(UPAdsSdk.class, "sContext", null);
        set(UPAdsSdk.class, "mActivity", null);
        set(UPAdsSdk.class, "sInitTimestamp", 0L);
        set(UPAdsSdk.class, "mReceiver", null);
        set(com.up.ads.config.core.AdConfigManager.class, "instance", null);
        // Fields are found by name, so renaming one in the SDK makes getDeclaredField throw and
        // every test fail in setup.
        for (String name : new String[]{"configLoaded", "usingLocalCache", "needFetchOnNetwork", "needRetryOnNetwork", "retryPending"}) {
            set(com.up.ads.config.core.AdConfigManager.class, name, false);
        }
        set(com.up.ads.abconfig.AbConfigManager.class, "defaultInstance", null);
        set(com.up.ads.abconfig.AbConfigManager.class, "accountInstance", null);
        set(com.up.ads.abconfig.AbConfigManager.class, "gameAccountId", null);
        set(com.up.ads.config.download.DownloadConfig.class, "instance", null);
        set(com.up.ads.filecache.ResourceDownloader.class, "instance", null);
        // Queued events and shared parameter maps would otherwise leak between tests.
        EventTracker.clearAll();
        EventTracker.commonParams.clear();
        EventTracker.configParams.clear();
        com.up.ads.stub.AdNetworks.loaded().clear();
    }

    /**
     * Passing null as the target works only for static fields; setAccessible opens private ones.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void answer(String name, String text) throws Exception {
        // A name with a dot is used as a path as given, otherwise .json is added: "gdpr" becomes
        // gdpr.json, served for paths whose first segment is gdpr.
        File file = new File(answers, name.contains(".") ? name : name + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The ad config answer: data is the config the server gives. */
    protected void adConfig(String data) throws Exception {
        // adConfig("{\"log_enabled\":1}") writes {"code":200,"data":{"log_enabled":1}} to
        // ad_config.json.
        answer("ad_config", "{\"code\":200,\"data\":" + data + "}");
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline sets no active network at all rather than a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (online) {
            // Only going online broadcasts, so a test going offline sees no receiver run.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /** Requests the stand-in got whose text contains the given part. */
    protected List<String> requests(String part) {
        // Matches anywhere in "METHOD host/path?query body", so a part can hit the path, the query
        // or the decoded body, as "__event=_STARTUP" does.
        return server.requests().stream().filter(r -> r.contains(part)).collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so a true one returns at once; on timeout the failure
        // message lists every request received.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out; requests: " + server.requests(), System.currentTimeMillis() < end);
            // Runs posted main-looper tasks, then the sleep gives background threads time to
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
