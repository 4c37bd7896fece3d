package com.welbetia.messages.helpers;

/**
 * Helper of the messages of a chat; the chat screen holds one.
 */
public class MessageHelper {
}
