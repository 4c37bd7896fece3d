package com.garrobex.ids;

/**
 * An account property (claim) by its name, for example "urn:bbid:uid", and its value.
 */
public class Property {
    public final String name;
    public final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
