package com.welbetia.model.ids;

import android.text.TextUtils;

/**
 * Reads the id out of the uris the core gives its records, e.g. "bbmpim://conversation/abc"
 * gives "abc". A text that is no such uri is its own id.
 */
public final class UriParser {

    private UriParser() {
    }

    public static String parse(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return "";
        }
        int slash = uri.lastIndexOf('/');
        return slash < 0 ? uri : uri.substring(slash + 1);
    }
}
