/*
 * Sends GET or POST requests over HttpURLConnection and returns the response body decoded as
 * UTF-8. get and post use 15000 ms for both timeouts and turn any Throwable, a non-200 answer
 * included, into null. request throws instead, and HttpClient.execute passes that exception on to
 * its caller.
 */
package com.up.ads.tool.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP calls: the body of a 200 answer, or null on any failure.
 */
public class HttpUtils {
    private static final int TIMEOUT = 15000;

    public static String get(String url, Map<String, String> headers) {
        try {
            return request("GET", url, null, headers, TIMEOUT, TIMEOUT);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String post(String url, String body, Map<String, String> headers) {
        try {
            return request("POST", url, body, headers, TIMEOUT, TIMEOUT);
        } catch (Throwable e) {
            return null;
        }
    }

    static String request(String method, String url, String body, Map<String, String> headers,
                          int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // A null header map sends only the connection's default headers.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A null body writes nothing and leaves output off, so GETs carry no body. A non-null
            // body is sent as UTF-8 bytes, even an empty one.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            // Any other code, even 201 or 204, counts as an error here; the message carries both
            // the code and the URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // This runs on every path, the thrown non-200 case included.
            conn.disconnect();
        }
    }
}
