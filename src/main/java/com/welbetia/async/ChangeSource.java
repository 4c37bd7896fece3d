package com.welbetia.async;

/**
 * Something whose reads are tracked by {@link Preconditions} and which tells its listeners when it
 * changes.
 */
public interface ChangeSource {
    void addListener(ChangeListener listener);

    void removeListener(ChangeListener listener);
}
