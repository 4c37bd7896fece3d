package com.welbetia.ui;

/**
 * The kind of chat header shown for a chat with several people.
 */
public abstract class GroupHeaderView extends BaseView {
}
