package com.welbetia.ui.dialogs;

/**
 * A dialog of the chat screen; the screen holds the one it shows.
 */
public class ConversationDialog {
}
