package com.welbetia.contacts;

import com.zennonix.app.Alaska;
import com.zennonix.app.PYK.ContactItem;
import com.zennonix.app.PYK.LocalContact;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of the contact pickers: every contact the core has confirmed, then (when asked) the
 * address book's people who aren't already among them by PIN. It follows the contact list.
 */
public final class ContactItemsLoader extends Loader<List<ContactItem>> {
    private final DataStore dataStore;
    private final boolean withPhoneContacts;

    public ContactItemsLoader(DataStore dataStore, boolean withPhoneContacts) {
        this.dataStore = dataStore;
        this.withPhoneContacts = withPhoneContacts;
    }

    @Override
    protected List<ContactItem> compute() throws TaskException {
        List<ContactItem> items = new ArrayList<ContactItem>();
        Set<String> knownPins = new HashSet<String>();
        for (Contact2 contact : dataStore.getContacts().get()) {
            if (contact.exists != TriState.YES || !contact.isContact) {
                // only the users the core holds as contacts (not the user, nor who only invited)
                continue;
            }
            items.add(new ContactItem(contact));
            knownPins.add(contact.pin.toUpperCase(java.util.Locale.US));
            for (String pin : contact.pins) {
                knownPins.add(pin.toUpperCase(java.util.Locale.US));
            }
        }
        if (withPhoneContacts) {
            for (LocalContact local : LocalContacts.read(Alaska.getInstance())) {
                boolean onBbm = false;
                for (String pin : local.pins) {
                    onBbm |= knownPins.contains(pin);
                }
                if (!onBbm) {
                    items.add(new ContactItem(local));
                }
            }
        }
        return items;
    }
}
