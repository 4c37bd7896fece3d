package com.welbetia.ui.messages;

/**
 * Names the conversation screen uses for the answers to its messages.
 */
public final class MessageActions {
    private MessageActions() {
    }

    /** The answers to a message that waits for one (accept, decline, cancel a file, ...). */
    public interface Listener extends MessageBubble.MessageActions {
    }
}
