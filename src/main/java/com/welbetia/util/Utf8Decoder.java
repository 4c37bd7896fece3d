package com.welbetia.util;

import java.nio.charset.Charset;

/**
 * Turns the bytes of a message read from a connection into its text.
 */
public class Utf8Decoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String decode(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, UTF_8);
    }
}
