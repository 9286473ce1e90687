/*
 * Replacement for the maker's codec library, written for this project: the request and response
 * encoding of the ad server. Text is XORed with the key's bytes and Base64-encoded; decoding
 * reverses it. A null key means the default key.
 */
package com.sm.up.decode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class UpDecode {
    private static final String DEFAULT_KEY = "up-ads-protocol";

    public static String encodeTextForString(String text, String key) {
        if (text == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), key));
    }

    /**
     * The decoded text, or null when the input is not an encoded text.
     */
    public static String decodeTextForString(String text, String key) {
        try {
            return new String(xor(Base64.getDecoder().decode(text.trim()), key), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] k = (key == null ? DEFAULT_KEY : key).getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }
}
