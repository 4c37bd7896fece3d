package com.welbetia.ui.messages;

/**
 * Names the protected chat screen uses for the messages that wait for the user's approval.
 */
public final class ApprovalMessageView {
    private ApprovalMessageView() {
    }

    /** Approving, rejecting or declining a message that waits for approval. */
    public interface MessageActions extends MessageBubble.MessageActions {
    }
}
