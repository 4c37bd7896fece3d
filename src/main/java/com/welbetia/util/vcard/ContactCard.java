package com.welbetia.util.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * What a contact card (vCard file) holds that the app shows: the name, the numbers and addresses,
 * and the photo as the card encodes it.
 */
public final class ContactCard {
    public String formattedName = "";
    public final List<String> phoneNumbers = new ArrayList<String>();
    public final List<String> emails = new ArrayList<String>();
    /** The PHOTO property's value (base64 text, or a link when the card names a URI). */
    public String photo = "";
    /** Whether the photo value is base64 data rather than a link. */
    public boolean photoInline;
}
