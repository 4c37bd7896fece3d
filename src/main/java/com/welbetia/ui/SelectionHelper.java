package com.welbetia.ui;

/**
 * Helper for the selection of messages in the chat's list; the chat screen holds one.
 */
public class SelectionHelper {
}
