package com.zennonix.app.PYK;

/**
 * A person suggested to the user (a PYK match or a contact to invite), with the key that tells
 * suggestions apart in a list.
 */
public class SuggestedContact extends PykContact {
    /** Stable across reloads; the invite list's item id. */
    public String uniqueKey = "";
}
