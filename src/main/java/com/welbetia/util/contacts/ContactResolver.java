package com.welbetia.util.contacts;

import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.util.TriState;

/**
 * Waits until the store knows a contact (it is no longer MAYBE there), then calls onResolved
 * once.
 */
public abstract class ContactResolver extends TaskRunner {

    private final Contact2 contact;
    private final DataStore store;

    protected ContactResolver(Contact2 contact, DataStore store) {
        this.contact = contact;
        this.store = store;
    }

    @Override
    protected final boolean runUntilTrue() throws TaskException {
        if (store.getContact(contact.uri).exists == TriState.MAYBE) {
            return false;
        }
        onResolved();
        return true;
    }

    protected abstract void onResolved();
}
