package com.welbetia.model.messages.outgoing;

/**
 * Marks a channel as one of the user's favourites, or no longer.
 */
public final class ChannelFavorite extends ChannelListRequest {

    public ChannelFavorite(String channelUri, boolean favorite) {
        super("requestListChange");
        set("uri", channelUri);
        set("favorite", favorite);
    }
}
