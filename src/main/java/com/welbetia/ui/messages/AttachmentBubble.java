package com.welbetia.ui.messages;

import com.welbetia.model.Message2;

/**
 * Names the conversation screen uses for the bubbles of attachments (files, app content).
 */
public final class AttachmentBubble {
    private AttachmentBubble() {
    }

    /**
     * What the user does with an attachment of the chat: open it, cancel what it started, or send
     * it again. The screen's answers to other waiting messages come with it.
     */
    public interface MessageActions extends com.welbetia.ui.messages.MessageActions.Listener {
        void onMessageSelected(Message2 message);

        void processAttachments(Message2 message);

        void onMessageRetry(Message2 message);
    }
}
