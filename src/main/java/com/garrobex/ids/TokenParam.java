package com.garrobex.ids;

/**
 * A named value that comes with a token, such as TOKEN_SECRET or EXPIRES_IN.
 */
public class TokenParam {
    public final String name;
    public final String value;

    public TokenParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
