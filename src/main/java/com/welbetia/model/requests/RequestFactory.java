/*
 * Static helpers that each return a new ChannelCreate or ChannelRemove; the private constructor
 * means the class is never instantiated.
 */
package com.welbetia.model.requests;

import com.welbetia.model.messages.outgoing.ChannelCreate;
import com.welbetia.model.messages.outgoing.ChannelRemove;

/**
 * Builds the channel requests the channel screens send to the core.
 */
public final class RequestFactory {
    private RequestFactory() {
    }

    public static ChannelCreate createChannel(String description, String privacy, String tagline, String name,
                                              String avatarPath, boolean commentsEnabled, boolean searchable,
                                              boolean chatEnabled) {
        // ChannelCreate takes name first, so the arguments are reordered here; each call gets a
        // fresh random channel uri.
        return new ChannelCreate(name, description, privacy, tagline, avatarPath, commentsEnabled, searchable, chatEnabled);
    }

    public static ChannelRemove removeChannel(String channelUri) {
        // Only the uri is set; any cookie is left for the caller.
        return new ChannelRemove(channelUri);
    }
}
