package com.welbetia.ui;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The messages selected in the chat's list, by key.
 */
public class SelectionHelper {

    private final Set<String> selectedKeys = new LinkedHashSet<String>();

    /** Drops the selection when the list goes away. */
    public void release() {
        selectedKeys.clear();
    }
}
