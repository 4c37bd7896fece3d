package com.welbetia.ui.messages;

import com.welbetia.model.Message2;

/**
 * Names shared by the adapters of a conversation's messages.
 */
public final class MessageAdapter {
    private MessageAdapter() {
    }

    /** What the user does with a file sent in a chat: accept (download) it, decline it or cancel its transfer. */
    public interface MessageActions {
        void onAccept(Message2 message);

        void onDecline(Message2 message);

        void onCancel(Message2 message);
    }
}
