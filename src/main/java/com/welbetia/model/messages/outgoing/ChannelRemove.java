package com.welbetia.model.messages.outgoing;

/**
 * Removes a channel from the core's channel list (a failed creation, before it is made again).
 */
public final class ChannelRemove extends ChannelListRequest {

    public ChannelRemove(String channelUri) {
        super("requestListRemove");
        set("uri", channelUri);
    }
}
