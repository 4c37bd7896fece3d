package com.zennonix.app.PYK;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the phone's address book, as the contact lists and conversations show it: its
 * name, its phone numbers, and the PINs found for it (none if it isn't on the messenger).
 */
public class LocalContact {
    /** The address book's row of this contact. */
    public long rowId;
    /** The address book's contact id. */
    public long contactId;
    public String name = "";
    public List<String> phoneNumbers = new ArrayList<String>();
    public List<String> pins = new ArrayList<String>();

    /**
     * Whether a PIN is known for the contact, so a chat can start by PIN.
     */
    public boolean hasPin() {
        return !pins.isEmpty();
    }

    /**
     * Whether the contact can be reached at all: it has a phone number or a PIN.
     */
    public boolean isValid() {
        return !phoneNumbers.isEmpty() || !pins.isEmpty();
    }
}
