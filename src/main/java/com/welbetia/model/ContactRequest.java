package com.welbetia.model;

import com.google.common.base.Optional;

/**
 * What to ask the core for the contacts who liked feed updates: at most limit of them, for one
 * update when updateId is set, or for all of the user's updates.
 */
public final class ContactRequest {
    public Long limit;
    public Optional<String> updateId = Optional.absent();

    public ContactRequest setLimit(Long limit) {
        this.limit = limit;
        return this;
    }

    /** Asks again from the start: no update is singled out any more. */
    public void reset() {
        updateId = Optional.absent();
    }
}
