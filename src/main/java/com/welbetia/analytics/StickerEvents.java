/*
 * Builds a sticker-click event whose Plenty part carries both ids as properties.
 */
package com.welbetia.analytics;

import com.welbetia.analytics.BBMEvent.Builder;

import java.util.HashMap;
import java.util.Map;

public final class StickerEvents {
    public static final BBMEvent stickerClick(String stickerPackId, String stickerId) {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("sticker_id", stickerId);
        hashMap.put("sticker_pack_id", stickerPackId);
        Builder builder = new Builder();
        builder.eventName = "BBM::STICKER::CLICK";
        builder.properties = hashMap;
        // The event is marked for Plenty sending, and the HashMap built above becomes the event's
        // properties map itself.
        builder.sendToPlenty = true;
        return builder.build();
    }
}
