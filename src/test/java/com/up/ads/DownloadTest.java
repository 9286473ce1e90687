/*
 * Checks that the plugin archive is downloaded, checked against its md5 and unpacked into the
 * resource folder. It also checks that each listed resource file is cached once and that failed
 * downloads retry after five seconds. Files are served from the answers folder under the CDN path.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.up.ads.base.util.PrefsHelper;
import com.up.ads.filecache.CacheDirs;
import com.up.ads.plugin.PluginManager;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.utils.Md5Utils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The plugin archive and the resource files downloaded, checked and unpacked.
 */
public class DownloadTest extends SdkTestBase {
    private static final String CDN = "http://cdn.adserver.example/files/";

    /**
     * Writes a one-entry zip, plugin/a.txt containing "hello", where it is served as
     * files/plugin.zip, and returns its md5 for the config.
     */
    private String archive() throws Exception {
        File zip = new File(answers, "files/plugin.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("plugin/a.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        return Md5Utils.fileMd5(zip.getPath());
    }

    /**
     * Builds a config whose plugin_config gives the archive's URL and md5 and whose resources list
     * each name as a CDN URL, then starts the SDK.
     */
    private void config(String md5, String... resources) throws Exception {
        StringBuilder list = new StringBuilder();
        for (String name : resources) {
            list.append(list.length() == 0 ? "" : ",").append("{\"url\":\"").append(CDN).append(name).append("\"}");
        }
        adConfig("{\"plugin_config\":{\"url\":\"" + CDN + "plugin.zip\",\"md5\":\"" + md5 + "\"},"
                + "\"resources\":[" + list + "]}");
        UPAdsSdk.init(app, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
    }

    @Test
    public void archiveIsUnpackedAndResourcesCachedOnce() throws Exception {
        answer("files/res/a.png", "png");
        config(archive(), "res/a.png");
        // Waits until the resource is cached and the archive URL is stored, which happens once the
        // archive has been unpacked.
        await(() -> CacheDirs.isCached(CDN + "res/a.png") && PrefsHelper.hasKey(app, AdKeys.PREF_KEY_RES_URL));
        assertTrue(new File(CacheDirs.getResDir(), "plugin/a.txt").isFile());
        assertEquals(CDN + "plugin.zip", PrefsHelper.getString(app, AdKeys.PREF_KEY_RES_URL));

        int asked = requests("/files/").size();
        // Calling start again requests no more files, because the archive and the resource are
        // already done.
        PluginManager.getInstance().start();
        Thread.sleep(500);
        assertEquals(asked, requests("/files/").size());
    }

    @Test
    public void archiveWithWrongMd5IsDeletedAndFetchedAgain() throws Exception {
        String md5 = archive();
        byte[] zip = Files.readAllBytes(new File(answers, "files/plugin.zip").toPath());
        // The served archive is replaced with bytes that do not match the md5. The download is
        // discarded, the temp folder is left empty, nothing is unpacked and no URL is stored.
        answer("files/plugin.zip", "broken");
        config(md5);
        await(() -> !requests("/files/plugin.zip").isEmpty());
        Thread.sleep(500);
        assertEquals(0, CacheDirs.getTempDir().list().length);
        assertFalse(new File(CacheDirs.getResDir(), "plugin/a.txt").exists());
        assertNull(PrefsHelper.getString(app, AdKeys.PREF_KEY_RES_URL));

        Files.write(new File(answers, "files/plugin.zip").toPath(), zip);
        // With the real bytes served again, a retry five seconds later downloads and unpacks the
        // archive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> PrefsHelper.hasKey(app, AdKeys.PREF_KEY_RES_URL));
        assertTrue(new File(CacheDirs.getResDir(), "plugin/a.txt").isFile());
    }

    @Test
    public void failedResourceIsRetriedFiveSecondsLater() throws Exception {
        answer("files/res/b.png", "png");
        // late.png has no answer until after its first request, so that fetch fails while b.png
        // succeeds. Five seconds later late.png is fetched a second time and cached.
        config(archive(), "res/late.png", "res/b.png");
        await(() -> CacheDirs.isCached(CDN + "res/b.png") && requests("/files/res/late.png").size() == 1);
        answer("files/res/late.png", "late");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> CacheDirs.isCached(CDN + "res/late.png"));
        assertEquals(2, requests("/files/res/late.png").size());
    }

    @Test
    public void lastDownloadFailingAloneIsRetried() throws Exception {
        // With late.png as the only resource, its failing download is still retried after five
        // seconds.
        config(archive(), "res/late.png");
        await(() -> PrefsHelper.hasKey(app, AdKeys.PREF_KEY_RES_URL) && requests("/files/res/late.png").size() == 1);
        answer("files/res/late.png", "late");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> CacheDirs.isCached(CDN + "res/late.png"));
    }
}
