package com.welbetia.async;

/**
 * Told when a {@link ChangeSource} it was added to has changed.
 */
public interface ChangeListener {
    default void onChange() {
        onChanged();
    }

    /** The other name of {@link #onChange()}: a listener overrides one of the two. */
    default void onChanged() {
    }

    /** The name a list widget factory uses to be told of a change. */
    default void notifyDataChanged() {
    }
}
