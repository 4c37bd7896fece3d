package com.welbetia.chat;

/**
 * The kind of chat an event happened in, as the analytics events report it.
 */
public enum ChatType {
    ONE_TO_ONE,
    MULTI_PERSON_CHAT
}
