package com.welbetia.models;

import com.welbetia.model.Message2;

/**
 * A picture shared in a conversation, as the conversation's profile lists it: the message that
 * shared it and where its picture and thumbnail are.
 */
public final class PictureItem {

    /**
     * Where the full picture and its thumbnail are.
     */
    public static final class Media {
        public final String fullUrl;
        public final String thumbUrl;

        public Media(String fullUrl, String thumbUrl) {
            this.fullUrl = fullUrl;
            this.thumbUrl = thumbUrl;
        }
    }

    /**
     * The message that shared the picture.
     */
    public final Message2 key;
    public final Media media;

    public PictureItem(Message2 key, Media media) {
        this.key = key;
        this.media = media;
    }
}
