package com.zennonix.app.PYK;

/**
 * A person the user may know (PYK): a name and the number or address that matched.
 */
public class PykContact {
    public String name = "";
    public String address = "";

    /** The thread id of the phone contact's conversation; 0 for none. */
    public long id;
    /** The contact's PINs; empty when the contact is not on the messenger. */
    public java.util.List<String> pins = new java.util.ArrayList<String>();

    /** Whether the phone contact is also a messenger contact (has a PIN). */
    public boolean isBbmContact() {
        return !pins.isEmpty();
    }
    // ---- the address as the reinvite dialog reads it

    /** The matched address when it is an e-mail address. */
    public java.util.List<String> getEmails() {
        java.util.List<String> emails = new java.util.ArrayList<String>();
        if (address != null && android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            emails.add(address);
        }
        return emails;
    }

    /** The matched address when it is a phone number. */
    public java.util.List<String> getPhoneNumbers() {
        java.util.List<String> numbers = new java.util.ArrayList<String>();
        if (isPhoneContact()) {
            numbers.add(address);
        }
        return numbers;
    }

    /** Whether the person was matched by a phone number of the address book. */
    public boolean isPhoneContact() {
        return address != null && !address.isEmpty() && android.util.Patterns.PHONE.matcher(address).matches();
    }
}
