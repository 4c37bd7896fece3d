package com.welbetia.ui;

/**
 * The chat header's action bar as the target of a tap, as the gesture log names it.
 */
public final class ActionBarClickTarget {

    private ActionBarClickTarget() {
    }
}
