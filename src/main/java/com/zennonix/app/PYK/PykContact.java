package com.zennonix.app.PYK;

/**
 * A person the user may know (PYK): a name and the number or address that matched.
 */
public class PykContact {
    public String name = "";
    public String address = "";

    /** The thread id of the phone contact's conversation; 0 for none. */
    public long id;
    /** The contact's BBM PINs; empty when the contact is not on BBM. */
    public java.util.List<String> pins = new java.util.ArrayList<String>();

    /** Whether the phone contact is also a BBM contact (has a PIN). */
    public boolean isBbmContact() {
        return !pins.isEmpty();
    }
}
