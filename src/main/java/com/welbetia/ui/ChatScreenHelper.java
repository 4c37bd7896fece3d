package com.welbetia.ui;

/**
 * Helper of the chat screen's layout; the screen holds one.
 */
public class ChatScreenHelper {
}
