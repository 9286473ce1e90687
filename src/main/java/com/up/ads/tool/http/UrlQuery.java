package com.up.ads.tool.http;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an encoded query string; a key added again takes the later value, null values are left out.
 */
public class UrlQuery {
    /**
     * Insertion order is kept, so a key replaced later stays where it was first added.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void addParams(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // An entry with a null key or null value is skipped, not sent as an empty value.
            if (entry.getKey() != null && entry.getValue() != null) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A separator goes only between pairs, so with no params the result is an empty
                // string.
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // URLEncoder writes a space as + and escapes & and =, so values can't split the
                // query.
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // UTF-8 is always supported
        }
        return builder.toString();
    }
}
