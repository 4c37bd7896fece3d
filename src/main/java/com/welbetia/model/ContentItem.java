package com.welbetia.model;

/**
 * Content the user picked to share into a chat (the chat screen holds the one selected, or null).
 */
public final class ContentItem {
}
