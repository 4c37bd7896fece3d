package com.welbetia.ui.messages;

import com.welbetia.model.Message2;

/**
 * Names shared by the adapters of a conversation's messages.
 */
public final class MessageAdapter {
    private MessageAdapter() {
    }

    /**
     * What the user does with a message that waits for an answer: a file sent in a chat is
     * accepted (downloaded), declined or its transfer cancelled; a message of a protected chat is
     * approved or rejected. Accepting a file is approving it, cancelling its transfer rejecting it.
     */
    public interface MessageActions {
        default void onApprove(Message2 message) {
        }

        default void onDecline(Message2 message) {
        }

        default void onReject(Message2 message) {
        }
    }
}
