package com.zennonix.app.PYK;

import com.welbetia.model.Contact2;

/**
 * One row of a contact list: a messenger user (or chat bot), or a contact of the phone's address book.
 */
public class ContactItem {

    public enum Kind {
        USER,
        LOCAL_CONTACT,
        CHATBOT,
        /** A coworker found in the cloud directory. */
        CLOUD_DS_USER
    }

    public final Kind kind;
    /** The messenger user or chat bot; null for an address book contact. */
    public final Contact2 contact;
    /** The address book contact; null for a user or chat bot. */
    public final LocalContact localContact;

    public ContactItem(Contact2 contact) {
        this.kind = Kind.USER;
        this.contact = contact;
        this.localContact = null;
        this.text = contact.personalMessage;
    }

    public ContactItem(LocalContact localContact) {
        this.kind = Kind.LOCAL_CONTACT;
        this.contact = null;
        this.localContact = localContact;
    }

    /**
     * The name the lists show: the user's nickname if set, else the user's display name; an
     * address book contact's name.
     */
    public String getDisplayName() {
        if (localContact != null) {
            return localContact.name;
        }
        return contact.nickname.isEmpty() ? contact.displayName : contact.nickname;
    }

    /** A search matches the shown name. */
    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * The PIN a selection adds: the user's first PIN, or the address book contact's; empty if
     * none is known.
     */
    public String getPin() {
        if (localContact != null) {
            return localContact.hasPin() ? localContact.pins.get(0) : "";
        }
        return contact.pins.isEmpty() ? contact.pin : contact.pins.get(0);
    }

    /**
     * Tells items apart: a user's uri, or the address book row of a local contact.
     */
    public String key() {
        if (localContact != null) {
            return "local:" + localContact.rowId;
        }
        return contact.uri;
    }

    /**
     * The address book id of a local contact, as the group invite lists it.
     */
    public String localContactId() {
        return localContact == null ? "" : String.valueOf(localContact.contactId);
    }

    /** The line a chat bot's row shows under its name: the bot's personal message. */
    public String text = "";

    // a coworker found in the cloud directory

    /** The directory entry of a CLOUD_DS_USER row; null for the other kinds. */
    public com.welbetia.util.directory.DirectoryUser directoryUser;

    /**
     * A coworker found in the cloud directory: the contact is the user's contact when the
     * directory knows one, else a record made from the directory entry (its uri, name and PIN).
     */
    public ContactItem(com.welbetia.util.directory.DirectoryUser user) {
        this.kind = Kind.CLOUD_DS_USER;
        this.localContact = null;
        this.directoryUser = user;
        if (user.contact != null) {
            this.contact = user.contact;
        } else {
            Contact2 record = new Contact2();
            record.uri = user.userUri;
            record.displayName = user.displayName;
            record.pin = user.pin;
            record.regId = user.regId;
            this.contact = record;
        }
    }
}
