package com.welbetia.ui.messages;

/**
 * Names the message adapter uses for what its bubbles report.
 */
public final class MessageBubble {
    private MessageBubble() {
    }

    /** The file transfer actions of a chat (accept, decline, cancel) the adapter hands to its bubbles. */
    public interface MessageActions extends com.welbetia.ui.messages.actions.MessageActions {
    }
}
