package com.welbetia.ui;

/**
 * Marks the header of a chat with several people.
 */
public interface GroupHeaderView {
}
