package com.welbetia.model.cache.conversation;

import android.util.LruCache;

import com.welbetia.model.Conversation;

import java.util.HashMap;
import java.util.Map;

/**
 * The conversations the chat screens have read lately: the most recent ones by uri in index, and
 * the ones held open in entries. Both are emptied when memory runs low.
 */
public final class ConversationCache {
    public final LruCache<String, Conversation> index = new LruCache<String, Conversation>(100);
    public final Map<String, Conversation> entries = new HashMap<String, Conversation>();
}
