package com.welbetia.bbmds.util;

import com.welbetia.model.Contact2;

/**
 * Helpers over the store's records.
 */
public final class BbmdsUtil {

    private BbmdsUtil() {
    }

    /**
     * The name the user gave the contact, else the contact's own display name; empty for a
     * missing contact.
     */
    public static String getUserName(Contact2 contact) {
        if (contact == null) {
            return "";
        }
        return contact.nickname.isEmpty() ? contact.displayName : contact.nickname;
    }
}
