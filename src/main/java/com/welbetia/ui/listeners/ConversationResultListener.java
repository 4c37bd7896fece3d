package com.welbetia.ui.listeners;

/**
 * The listener a caller sets on the chat screen to get its next permission result.
 */
public interface ConversationResultListener extends ConversationListener {
}
