/*
 * Collects a URL plus connect and read timeouts, both 15000 ms by default, through chained setters
 * that return the same object. It then runs a GET through HttpUtils.request. Unlike HttpUtils.get,
 * a failed or non-200 call reaches the caller as an IOException.
 */
package com.up.ads.tool.http;

import java.io.IOException;

/**
 * A GET request built step by step; execute gives the body of a 200 answer and throws otherwise.
 */
public class HttpClient {
    private String url;
    private int connectTimeout = 15000;
    private int readTimeout = 15000;

    public static HttpClient getInstance() {
        return new HttpClient();
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public HttpClient connectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    public HttpClient readTimeout(int millis) {
        this.readTimeout = millis;
        return this;
    }

    /**
     * This only checks that url was set, and execute does not call it.
     */
    public HttpClient build() {
        if (url == null) {
            throw new IllegalStateException("url is not set");
        }
        return this;
    }

    public String execute() throws IOException {
        return HttpUtils.request("GET", url, null, null, connectTimeout, readTimeout);
    }
}
