package com.welbetia.ui;

/**
 * Marks the header of a chat with one other person.
 */
public interface OneToOneHeaderView {
}
