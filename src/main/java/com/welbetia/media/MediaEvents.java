package com.welbetia.media;

import com.welbetia.analytics.BBMEvent;
import com.welbetia.analytics.BBMEvent.Builder;
import com.welbetia.chat.ChatType;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events of media (videos, voice notes) shared in chats.
 */
public final class MediaEvents {

    private MediaEvents() {
    }

    /**
     * The user opened a media message to play it.
     */
    public static BBMEvent playEvent(ChatType chatType) {
        return event("BBM::MEDIA::PLAY", chatType);
    }

    /**
     * The user asked for the media of a message to be downloaded.
     */
    public static BBMEvent downloadEvent(ChatType chatType) {
        return event("BBM::MEDIA::DOWNLOAD", chatType);
    }

    private static BBMEvent event(String name, ChatType chatType) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("chat_type", chatType.name());
        Builder builder = new Builder();
        builder.eventName = name;
        builder.properties = properties;
        return builder.build();
    }
}
