package com.welbetia.util.glympse;

import java.util.HashMap;
import java.util.Map;

/**
 * Which share the Glympse viewer follows first in each conversation (its invite code).
 */
public final class GlympseSelections {
    private final Map<String, String> selections = new HashMap<String, String>();

    public synchronized boolean hasSelection(String conversationUri) {
        return selections.containsKey(conversationUri);
    }

    public synchronized void setSelection(String conversationUri, String selectionCode) {
        selections.put(conversationUri, selectionCode);
    }
}
