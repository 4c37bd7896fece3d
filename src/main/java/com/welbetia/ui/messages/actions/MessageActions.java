package com.welbetia.ui.messages.actions;

import com.welbetia.ui.messages.MessageAdapter;

/**
 * The file transfer actions of a chat (accept, decline, cancel) under the name the new bubbles use.
 */
public interface MessageActions extends MessageAdapter.MessageActions {
}
