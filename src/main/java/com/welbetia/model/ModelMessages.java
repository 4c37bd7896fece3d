package com.welbetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Messages the updates screen sends to the core.
 */
public final class ModelMessages {
    private ModelMessages() {
    }

    public static final class Outgoing {
        private Outgoing() {
        }

        /**
         * Asks the core for these channel posts again, so their counts and state are fresh.
         */
        public static final class RefreshChannelPosts extends RequestMessage {
            public RefreshChannelPosts(Collection<JSONObject> posts) {
                super("requestListElements");
                set("type", "channelPost");
                set("elements", new JSONArray(posts));
            }
        }
    }
}
