package com.welbetia.ui;

/**
 * A piece shown over the messages of the chat screen, taken away like any {@link BaseView}.
 */
public abstract class ChatOverlay extends BaseView {
}
