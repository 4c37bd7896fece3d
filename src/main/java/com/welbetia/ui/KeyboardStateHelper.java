package com.welbetia.ui;

/**
 * Helper that follows whether the soft keyboard is shown on the chat screen; the screen holds one.
 */
public class KeyboardStateHelper {
}
