package com.zennonix.app.PYK;

/**
 * A person the user may know (PYK): a name and the number or address that matched.
 */
public class PykContact {
    public String name = "";
    public String address = "";
}
