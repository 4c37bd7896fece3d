/*
 * Builds BBMEvent analytics events for video download and play. The conversation type is embedded
 * in the event name, and the properties hold a single event_action of click. Both public helpers
 * go through buildEvent with sendToPlenty set to true.
 */
package com.welbetia.media;

import com.welbetia.analytics.BBMEvent;
import com.welbetia.conversation.ConversationType;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds analytics events for video download and playback actions.
 */
public final class VideoEventTracker {

    /**
     * Maps a conversation type to its name segment; any other type, including null, yields
     * UNSUPPORTED.
     */
    private static String chatTypeName(ConversationType conversationType) {
        return conversationType == ConversationType.ONE_TO_ONE ? "CHAT" :
                conversationType == ConversationType.MULTI_PERSON_CHAT ? "MPC" :
                        conversationType == ConversationType.GROUP_CHAT ? "GROUP_CHAT" : "UNSUPPORTED";
    }

    /**
     * For a group chat, the event name is BBM::GROUP_CHAT::VIDEO::DOWNLOAD.
     */
    public static BBMEvent videoDownloadEvent(ConversationType conversationType) {
        return buildEvent(
                String.format("BBM::%s::VIDEO::DOWNLOAD", chatTypeName(conversationType)),
                eventActionParams("click"), true);
    }

    /**
     * For a one-to-one conversation, the event name is BBM::CHAT::VIDEO::PLAY.
     */
    public static BBMEvent videoPlayEvent(ConversationType conversationType) {
        return buildEvent(
                String.format("BBM::%s::VIDEO::PLAY", chatTypeName(conversationType)),
                eventActionParams("click"), true);
    }

    /**
     * Sets the arguments on a fresh Builder and builds the event from them.
     */
    public static BBMEvent buildEvent(
            String eventName,
            Map<String, Object> properties,
            boolean sendToPlenty) {
        BBMEvent.Builder builder = new BBMEvent.Builder();
        builder.eventName = eventName;
        builder.properties = properties;
        builder.sendToPlenty = sendToPlenty;
        return builder.build();
    }

    /**
     * Returns a new mutable map on each call, so each event gets its own map instance.
     */
    private static Map<String, Object> eventActionParams(String action) {
        Map<String, Object> map = new HashMap<>();
        map.put("event_action", action);
        return map;
    }
}
