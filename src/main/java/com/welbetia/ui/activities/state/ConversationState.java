package com.welbetia.ui.activities.state;

/**
 * The state of a chat screen.
 */
public final class ConversationState {

    private ConversationState() {
    }

    /**
     * The chat screen's state at one moment; a new snapshot holds nothing yet.
     */
    public static final class Snapshot {
    }
}
