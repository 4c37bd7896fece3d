package com.welbetia.account.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Decodes the Base64 texts that values are kept as.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    /** A Base64 text as the UTF-8 text it encodes. */
    public static String decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), Charset.forName("UTF-8"));
    }
}
