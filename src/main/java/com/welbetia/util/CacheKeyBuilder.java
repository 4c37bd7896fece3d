package com.welbetia.util;

/**
 * Keys of channel comments in the stores: the channel's uri, the post id and the comment id,
 * separated by spaces (like the post keys of {@link ChannelUtils#buildPostKey}).
 */
public final class CacheKeyBuilder {

    private CacheKeyBuilder() {
    }

    public static String buildCommentKey(String channelUri, String postId, String commentId) {
        return channelUri + " " + postId + " " + commentId;
    }
}
