package com.garrobex.ids;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * Text helpers of the library. Values that travel inside ':'-separated fields (blocked list
 * entries, client secrets) and values the server returns are Base64 text; URL escaping is undone
 * by unescape.
 */
final class StringUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private StringUtils() {
    }

    /**
     * Base64 text of the bytes, on one line.
     */
    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * The text whose UTF-8 bytes are Base64-encoded in value. Null stays null; text that is not
     * Base64 is returned unchanged.
     */
    static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new String(Base64.decode(value, Base64.NO_WRAP), UTF8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Undoes URL escaping (%XX and '+'). Null stays null.
     */
    static String unescape(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String join(String[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    static byte[] toBytes(String value) {
        return value.getBytes(UTF8);
    }
}
