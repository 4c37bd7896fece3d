package com.welbetia.model;

/**
 * A post of a channel (list "channelPost") as the store holds it, known by its id within its
 * channel (all it holds is PostInfo's).
 */
public final class ChannelPost2 extends PostInfo {

    public ChannelPost2() {
    }

    ChannelPost2(String channelUri, String id) {
        super(channelUri, id);
    }
}
