package com.welbetia.model;

import com.zennonix.app.PYK.ContactItem;
import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.ContactViewUpdater;
import com.welbetia.ui.ViewUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * The clickable contact rows of the start chat list: a ContactViewUpdater for each row of the
 * store's clickable contacts, in their order.
 */
public final class ClickableContactRowsLoader extends CachedLoader<ViewUpdater> {
    private final DataStore dataStore;
    private final ClickableContactsLoader clickableContacts;

    public ClickableContactRowsLoader(DataStore dataStore, ClickableContactsLoader clickableContacts) {
        this.dataStore = dataStore;
        this.clickableContacts = clickableContacts;
    }

    @Override
    protected List<ViewUpdater> compute() throws TaskException {
        List<ViewUpdater> rows = new ArrayList<ViewUpdater>();
        for (ContactItem item : clickableContacts.get()) {
            rows.add(new ContactViewUpdater(item));
        }
        return rows;
    }
}
