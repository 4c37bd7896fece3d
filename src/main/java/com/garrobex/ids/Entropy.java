package com.garrobex.ids;

import java.security.SecureRandom;

/**
 * Client entropy (nonce) sent with a login, as hex text so it never holds the ':' that separates
 * the fields of a client secret.
 */
final class Entropy {
    private static final SecureRandom random = new SecureRandom();

    private Entropy() {
    }

    static String generate() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
