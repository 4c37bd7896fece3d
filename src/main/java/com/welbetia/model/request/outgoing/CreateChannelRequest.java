package com.welbetia.model.request.outgoing;

import com.welbetia.model.messages.outgoing.ChannelCreate;

/**
 * The create-channel request of the new channel screen: a ChannelCreate filed under a category.
 */
public final class CreateChannelRequest extends ChannelCreate {

    public CreateChannelRequest(String categoryId, boolean chatEnabled, boolean commentsEnabled, String name,
                                String avatarPath, boolean isPrivate, boolean searchable, boolean verified) {
        super(name, "", isPrivate ? "private" : "public", "", avatarPath, commentsEnabled, searchable, chatEnabled);
        setCategory(categoryId);
        set("verified", verified);
    }
}
