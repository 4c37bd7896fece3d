package com.zennonix.app.PYK;

/**
 * A person the user may know (PYK): a name and the number or address that matched.
 */
public class PykContact {
    public String name = "";
    public String address = "";

    /** The matched address when it is an email address (else none). */
    public java.util.List<String> getEmails() {
        java.util.List<String> emails = new java.util.ArrayList<String>();
        if (address != null && address.contains("@")) {
            emails.add(address);
        }
        return emails;
    }

    /** The matched address when it is a phone number (else none). */
    public java.util.List<String> getPhoneNumbers() {
        java.util.List<String> numbers = new java.util.ArrayList<String>();
        if (isPhoneContact()) {
            numbers.add(address);
        }
        return numbers;
    }

    /** Whether the person was matched by a phone number. */
    public boolean isPhoneContact() {
        return address != null && !address.contains("@") && android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(address.replaceAll("[\\s()-]", ""));
    }
}
