package com.welbetia.nativeservice;

import com.google.common.base.Optional;

/**
 * The latest hash a service layer reported for one kind of content (groups, setup, contacts);
 * absent while the layer reports none. changed tells whether the last update brought a new hash.
 */
public final class ContentHashes {
    private Optional<String> current = Optional.absent();
    private boolean changed;

    public synchronized void update(Optional<String> hash) {
        changed = !current.equals(hash);
        current = hash;
    }

    public synchronized Optional<String> get() {
        return current;
    }

    public synchronized boolean isChanged() {
        return changed;
    }
}
