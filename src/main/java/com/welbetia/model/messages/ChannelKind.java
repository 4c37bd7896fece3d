package com.welbetia.model.messages;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * What a channel's screen tells the core when it closes: the channel is no longer shown (Unmount),
 * its live post updates can stop (Unsubscribe), and the posts the screen loaded can be dropped
 * from the core's cache (Remove). Each names the channel by its complete puid.
 */
public final class ChannelKind {

    private ChannelKind() {
    }

    private static JSONObject channelData(String completePuid) {
        JSONObject data = new JSONObject();
        try {
            data.put("channelPuid", completePuid == null ? "" : completePuid);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return data;
    }

    /** The channel's screen is closed: the core stops treating the channel as shown. */
    public static final class Unmount extends ServiceMessage {
        public Unmount(String completePuid) {
            super("channelUnmount", channelData(completePuid));
        }
    }

    /** The core stops sending the channel's new posts as they come. */
    public static final class Unsubscribe extends ServiceMessage {
        public Unsubscribe(String completePuid) {
            super("channelPostsUnsubscribe", channelData(completePuid));
        }
    }

    /** The core may drop these posts of the channel (the ones the closed screen loaded). */
    public static final class Remove extends ServiceMessage {
        public Remove(String completePuid, List<String> ids) {
            super("channelPostsRemove", withIds(channelData(completePuid), ids));
        }

        private static JSONObject withIds(JSONObject data, List<String> ids) {
            try {
                data.put("ids", new JSONArray(ids));
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return data;
        }
    }
}
