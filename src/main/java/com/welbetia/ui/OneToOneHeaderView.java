package com.welbetia.ui;

/**
 * The kind of chat header shown for a chat with one other person.
 */
public abstract class OneToOneHeaderView extends BaseView {
}
