package com.welbetia.ui.messages;

/**
 * What a group chat bubble does when the user acts on its message (for instance taps a failed
 * outgoing picture to send it again): the screen hands the message's conversation and key on.
 */
public interface BubbleStyle {

    void onMessageAction(String conversationUri, String messageKey);

    /** Used while no screen handles the actions: they do nothing. */
    final class DefaultBubbleStyle implements BubbleStyle {
        @Override
        public void onMessageAction(String conversationUri, String messageKey) {
        }
    }
}
