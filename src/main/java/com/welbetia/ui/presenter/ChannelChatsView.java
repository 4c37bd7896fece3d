package com.welbetia.ui.presenter;

import com.welbetia.async.Result;
import com.welbetia.model.AvatarContent;

/**
 * What a channel's chats summary shows (the owner's lobby): the newest chat's title, text and
 * picture, whether unread chats wait, and a caption.
 */
public interface ChannelChatsView {
    void setSplat(boolean visible);

    void setTitle(String title);

    void setContent(String content);

    void setAvatar(Result<AvatarContent> result);

    void setAvatar(int resId);

    void setLabel(String label);

    String getString(int resId);
}
