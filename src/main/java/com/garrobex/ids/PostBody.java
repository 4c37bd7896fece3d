package com.garrobex.ids;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Body of a form POST (application/x-www-form-urlencoded), built one field at a time.
 */
class PostBody {
    private final StringBuilder body = new StringBuilder();

    /**
     * Adds name=value, both URL-encoded. A null value is sent empty.
     */
    PostBody add(String name, String value) {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(urlEncode(name)).append('=').append(urlEncode(value == null ? "" : value));
        return this;
    }

    String getString() {
        return body.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
