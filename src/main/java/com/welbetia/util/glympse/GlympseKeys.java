package com.welbetia.util.glympse;

/**
 * The keys the user's own Glympse tickets are kept under: a conversation's URI.
 */
public final class GlympseKeys {

    private GlympseKeys() {
    }

    /** The conversation a ticket's key stands for. */
    public static String fromId(String key) {
        return key;
    }
}
