package com.welbetia.model;

import com.zennonix.app.PYK.ContactItem;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's contacts as rows a contact list can click: one ContactItem for each contact the
 * core has confirmed. It follows the contact list's changes.
 */
public final class ClickableContactsLoader extends Loader<List<ContactItem>> {
    private final DataStore dataStore;

    public ClickableContactsLoader(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    protected List<ContactItem> compute() throws TaskException {
        List<ContactItem> items = new ArrayList<ContactItem>();
        for (Contact2 contact : dataStore.getContacts().get()) {
            if (contact.exists == TriState.YES) {
                items.add(new ContactItem(contact));
            }
        }
        return items;
    }
}
