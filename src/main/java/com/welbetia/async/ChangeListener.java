package com.welbetia.async;

/**
 * Told when a {@link ChangeSource} it was added to has changed.
 */
public interface ChangeListener {
    void onChange();
}
