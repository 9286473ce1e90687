/*
 * Holds download requests keyed by URL and runs them on one background thread, streaming each
 * response body to its save path. addDownResQuest and deleteDownResQuest edit the pending map.
 * start() hands every pending request to the executor in insertion order and then empties the map.
 * start(quest) takes one request out of the map and submits it at once. The executor has a single
 * thread, so downloads run one after another in submit order. Progress, success and failure all
 * reach the request's processCallback on that thread.
 */
package com.up.ads.tool.down;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads queued files one at a time on its own thread and reports each to its callback.
 */
public class DownQueue {

    public interface DownCallback {
        void onReceive(long key, long totalLength, long receiveLength);

        void onDownSuccess(ResQuest quest);

        void onDownFail(Exception error, int statusCode, ResQuest quest);
    }

    /**
     * Keyed by URL: adding a request whose URL is already pending replaces the earlier request but
     * keeps the earlier position in the order.
     */
    private final Map<String, ResQuest> pending = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void addDownResQuest(ResQuest quest) {
        synchronized (pending) {
            pending.put(quest.url, quest);
        }
    }

    public void deleteDownResQuest(String url) {
        synchronized (pending) {
            pending.remove(url);
        }
    }

    /**
     * Starts this quest ahead of the others.
     */
    public void start(ResQuest quest) {
        // Removing the request first means a later start() cannot submit it a second time.
        deleteDownResQuest(quest.url);
        submit(quest);
    }

    /**
     * Starts every queued quest.
     */
    public void start() {
        synchronized (pending) {
            for (ResQuest quest : pending.values()) {
                submit(quest);
            }
            pending.clear();
        }
    }

    private void submit(final ResQuest quest) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(quest);
            }
        });
    }

    private void download(ResQuest quest) {
        int statusCode = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(quest.url).openConnection();
            // statusCode stays 0 if the connection fails before any response, and that 0 is what
            // onDownFail then receives.
            statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new IOException("HTTP " + statusCode);
            }
            File dest = new File(quest.savepath);
            dest.getParentFile().mkdirs();
            // This is -1 when the server sends no length, and onReceive then gets -1 as the total.
            long total = conn.getContentLengthLong();
            long received = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    received += n;
                    // The key reported is the URL's hashCode, so two requests for the same URL
                    // share a key.
                    quest.processCallback.onReceive(quest.url.hashCode(), total, received);
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            quest.processCallback.onDownFail(e, statusCode, quest);
            return;
        }
        // This line is reached only when nothing was thrown, so a request that went to onDownFail
        // never also gets onDownSuccess.
        quest.processCallback.onDownSuccess(quest);
    }
}
