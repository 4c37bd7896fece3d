/*
 * Reads the phone and instant-message rows of the contacts provider's data table in one query,
 * sorted by display name. It folds them into one LocalContact per contact id, in the order each
 * contact's first row arrives. Phone values are kept trimmed. Instant-message values are kept only
 * when InviteHelper.isPin accepts them, and then trimmed and upper-cased. Only contacts whose
 * isValid holds are returned.
 */
package com.welbetia.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zennonix.app.AppLogger;
import com.zennonix.app.PYK.LocalContact;
import com.welbetia.invite.InviteHelper;
import com.welbetia.util.PermissionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the people of the phone's address book (the contacts provider): each contact with its
 * phone numbers, and the PINs the address book keeps for it. Nothing is read without the
 * contacts permission.
 */
public final class LocalContacts {
    private LocalContacts() {
    }

    public static List<LocalContact> read(Context context) {
        Map<Long, LocalContact> byId = new LinkedHashMap<Long, LocalContact>();
        // Without the permission no query is made, and the caller gets the same empty list as for
        // an address book with no matching rows.
        if (!PermissionUtils.hasContactsAccess(context)) {
            return new ArrayList<LocalContact>();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] {ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
                            ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                    ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                    new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE},
                    ContactsContract.Data.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 row id, 1 contact id, 2 display
                // name, 3 mime type, 4 value.
                long contactId = cursor.getLong(1);
                LocalContact contact = byId.get(contactId);
                if (contact == null) {
                    contact = new LocalContact();
                    // The contact takes the row id and name of its first row, and later rows of
                    // the same contact only add numbers or PINs. For example, two phone rows and
                    // one PIN row of contact 7 give one entry with two numbers and one PIN.
                    contact.rowId = cursor.getLong(0);
                    contact.contactId = contactId;
                    contact.name = cursor.getString(2) == null ? "" : cursor.getString(2);
                    byId.put(contactId, contact);
                }
                String value = cursor.getString(4);
                // The contact is created before this check, so a contact whose values are all
                // blank still reaches the isValid filter, with empty lists.
                if (value == null || value.trim().isEmpty()) {
                    continue;
                }
                // The query selects only phone and instant-message rows, so any row that is not a
                // phone row is an instant-message row.
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(3))) {
                    contact.phoneNumbers.add(value.trim());
                } else if (InviteHelper.isPin(value)) {
                    // Locale.US keeps the upper-casing the same whatever the device's language.
                    contact.pins.add(value.trim().toUpperCase(java.util.Locale.US));
                }
            }
        } catch (RuntimeException e) {
            // A failing query or read is logged, and the contacts gathered before the failure are
            // still filtered and returned.
            AppLogger.logError(e, "address book not read");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        List<LocalContact> contacts = new ArrayList<LocalContact>();
        for (LocalContact contact : byId.values()) {
            if (contact.isValid()) {
                contacts.add(contact);
            }
        }
        return contacts;
    }
}
