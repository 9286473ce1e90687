/*
 * Sends SDK events to the log URL. Each Event builds one query from commonParams, configParams,
 * its own params and the __event name, added in that order. It then encodes the query with
 * UpDecode and either posts it on the worker thread at once (realtime) or adds it to a static
 * queue. The first queued body schedules a flush one second later, and bodies queued within that
 * second join the same flush. Reporter sends error messages as realtime _ERROR_REPORT events, and
 * only while UpBaseSdk reporting is open.
 */
package com.up.ads.base.util;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.abconfig.ApiUrls;
import com.up.ads.base.keys.DeviceKeys;
import com.up.ads.core.common.DeviceInfo;
import com.up.ads.tool.http.HttpUtils;
import com.up.ads.tool.http.UrlQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 事件上报：实时事件立即发往日志地址，其余事件排队后批量发送。
 */
public class EventTracker {
    /** Device and SDK params sent with every event. */
    public static final Map<String, String> commonParams = new ConcurrentHashMap<>();
    /** Keys of this install, read by the config requests. */
    public static final Map<String, String> configParams = new ConcurrentHashMap<>();
    /** Environment params, sent after the config params. */
    public static final Map<String, String> extraParams = new ConcurrentHashMap<>();

    private static final String EVENT_NAME = "__event";
    private static final String EVENT_ERROR = "_ERROR_REPORT";
    private static final long FLUSH_DELAY = 1000L;

    /**
     * Both instances share the static queue and flag; they differ only in the mode their events
     * default to.
     */
    private static final EventTracker instance = new EventTracker(false);
    private static final EventTracker realtimeInstance = new EventTracker(true);
    private static final List<String> queue = new ArrayList<>();
    private static boolean flushPending = false;

    private final boolean realtime;

    private EventTracker(boolean realtime) {
        this.realtime = realtime;
    }

    public static EventTracker getInstance() {
        return instance;
    }

    /**
     * Returns the shared realtime instance, whichever instance it is called on.
     */
    public EventTracker realtime() {
        return realtimeInstance;
    }

    public Event event(String name) {
        return new Event(name, realtime);
    }

    public static void putParam(String key, String value) {
        put(commonParams, key, value);
    }

    public static void setEnvParam(String key, String value) {
        put(extraParams, key, value);
    }

    /**
     * A null value removes the key, because ConcurrentHashMap rejects null values; for example,
     * putParam(DeviceKeys.ADVERTISING_ID, null) drops that param.
     */
    static void put(Map<String, String> params, String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /**
     * Drops the events that are queued and not yet sent.
     */
    public static void clearAll() {
        // If a flush is already scheduled, flushPending stays true. Bodies added after this call
        // but before that flush runs still join it.
        synchronized (queue) {
            queue.clear();
        }
    }

    /**
     * Drops the device params.
     */
    public static void reset() {
        commonParams.remove(DeviceKeys.ADVERTISING_ID);
    }

    public static Reporter getReporter() {
        return new Reporter();
    }

    private static void post(final String body) {
        AdUtils.runOnWorker(new Runnable() {
            @Override
            public void run() {
                // The URL and headers are read when the task runs, not when the body was queued.
                HttpUtils.post(ApiUrls.getLogUrl(), body, DeviceInfo.getRequestHeaders(UPAdsSdk.getContext()));
            }
        });
    }

    private static void flush() {
        List<String> bodies;
        // flushPending is reset and the queue is copied and cleared under one lock. So an event
        // queued while these bodies are posted schedules a new delayed flush and is not lost.
        synchronized (queue) {
            flushPending = false;
            bodies = new ArrayList<>(queue);
            queue.clear();
        }
        for (String body : bodies) {
            post(body);
        }
    }

    public static class Event {
        private final String name;
        private final boolean realtime;
        private final Map<String, String> params = new HashMap<>();

        Event(String name, boolean realtime) {
            this.name = name;
            this.realtime = realtime;
        }

        public Event params(Map<String, String> values) {
            if (values != null) {
                params.putAll(values);
            }
            return this;
        }

        public void send() {
            send(realtime);
        }

        /**
         * Example: with flushPending false, three non-realtime sends within one second queue three
         * bodies and schedule one flush, which then posts them as three separate requests.
         */
        public void send(boolean isRealtime) {
            UrlQuery query = new UrlQuery();
            query.addParams(commonParams);
            query.addParams(configParams);
            query.addParams(params);
            HashMap<String, String> event = new HashMap<>();
            event.put(EVENT_NAME, name);
            query.addParams(event);
            String body = UpDecode.encodeTextForString(query.toString(), null);
            if (isRealtime) {
                post(body);
                return;
            }
            synchronized (queue) {
                queue.add(body);
                // Only the send that sets flushPending schedules a flush; later sends in the
                // window just enqueue.
                if (flushPending) {
                    return;
                }
                flushPending = true;
            }
            // Scheduled outside the lock; the flush on the worker takes the same lock.
            AdUtils.runOnWorker(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, FLUSH_DELAY);
        }
    }

    /**
     * Error reports, sent at once while reporting is open.
     */
    public static class Reporter {
        private final Map<String, String> params = new HashMap<>();

        /**
         * values must not be null, because HashMap.putAll throws on null, unlike Event.params,
         * which skips null.
         */
        public Reporter withParams(Map<String, String> values) {
            params.putAll(values);
            return this;
        }

        /**
         * The switch is checked at send time, so a message sent while reporting is off is dropped,
         * not held. The params map persists, so a second send on the same Reporter repeats earlier
         * params, and the message key overrides a caller param with that name.
         */
        public void send(String message) {
            if (!UpBaseSdk.isOpenReporting()) {
                return;
            }
            params.put("message", message);
            // Always realtime: errors skip the queue and the one-second delay.
            new Event(EVENT_ERROR, true).params(params).send();
        }
    }
}
