/*
 * Parses the query once, at construction, into lowercase words; matches then tests any number of
 * names against those stored prefixes.
 */
package com.welbetia.util;

import java.util.Locale;

/**
 * Matches names against what the user typed: each typed word must start one of the name's words
 * (ignoring case). An empty query matches everything.
 */
public final class PrefixFilter {

    private final String[] prefixes;

    private PrefixFilter(String query) {
        String trimmed = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        // Trimming before the split keeps leading or trailing blanks from yielding empty prefixes.
        this.prefixes = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    public static PrefixFilter create(String query) {
        return new PrefixFilter(query);
    }

    public static PrefixFilter of(CharSequence query) {
        return new PrefixFilter(query == null ? "" : query.toString());
    }

    public boolean matches(String name) {
        if (prefixes.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        // For "John Smith" and query "jo sm", words are [john, smith]; "jo" starts john and "sm"
        // starts smith, so true. Query "jo x" fails at x. Two prefixes may match the same word.
        String[] words = name.toLowerCase(Locale.getDefault()).split("\\s+");
        for (String prefix : prefixes) {
            boolean found = false;
            for (String word : words) {
                if (word.startsWith(prefix)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
