package com.welbetia.ui.listeners;

import com.welbetia.ui.permission.PermissionListener;

/**
 * Listener set on the chat screen: it is handed the next permission result the screen gets.
 */
public interface ConversationListener extends PermissionListener {
}
