package com.welbetia.util;

/**
 * Keys of channel comments in the stores: a comment's id is its key (its post's id and its own id, or
 * for a reply its parent's key and its own id; see ChannelConstants.ChannelKind.CommentRequest).
 */
public final class CacheKeyBuilder {

    private CacheKeyBuilder() {
    }

    public static String buildCommentKey(String channelUri, String postId, String commentId) {
        return commentId;
    }
}
