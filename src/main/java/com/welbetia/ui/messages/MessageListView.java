package com.welbetia.ui.messages;

/**
 * Names the conversation screen uses for what its message list reports.
 */
public final class MessageListView {
    private MessageListView() {
    }

    /** The answers to a message that waits for one (accept, decline, cancel a file, ...). */
    public interface MessageActions extends MessageBubble.MessageActions {
    }
}
