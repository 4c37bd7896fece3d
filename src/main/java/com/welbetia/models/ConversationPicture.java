package com.welbetia.models;

import com.welbetia.model.Message2;

/**
 * A picture shared in a conversation, as its picture viewer pages through them: the message that
 * carried it (its key names the picture; incoming tells who shared it) and the picture itself.
 */
public final class ConversationPicture {

    /** The picture's file and who sent it. */
    public static final class Picture {
        public final String path;
        public final String senderUri;

        public Picture(String path, String senderUri) {
            this.path = path;
            this.senderUri = senderUri;
        }
    }

    public final Message2 details;
    public final Picture picture;

    public ConversationPicture(Message2 details, Picture picture) {
        this.details = details;
        this.picture = picture;
    }
}
