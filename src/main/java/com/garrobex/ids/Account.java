package com.garrobex.ids;

/**
 * The signed-in account as the library keeps it: its refresh token (with secret and the host that
 * issued it) and its properties, all in BBIDStorage.
 */
class Account {
    private final BBIDStorage storage;

    /**
     * The name the user is known by (the display name the login page gave).
     */
    String username;

    Account(BBIDStorage storage) {
        this.storage = storage;
        this.username = storage.getDisplayName();
    }

    /**
     * The token traded for new tokens: the last refresh token the server gave, or, before the
     * first trade after a login, the request token of that login.
     */
    String getRefreshToken() {
        String refresh = storage.getString("REFRESH_TOKEN");
        return refresh != null ? refresh : storage.getNextRequestToken();
    }

    String getRefreshTokenSecret() {
        return storage.getString("REFRESH_TOKEN_SECRET");
    }

    String getHostname() {
        return storage.getString("HOSTNAME");
    }

    String getUserId() {
        return storage.getUserId();
    }

    void setRefreshToken(String hostname, String refresh, String refreshSecret) {
        storage.putString("HOSTNAME", hostname);
        storage.putString("REFRESH_TOKEN", refresh);
        storage.putString("REFRESH_TOKEN_SECRET", refreshSecret);
    }

    /**
     * Drops the refresh token, so the next trade uses the request token of a new login.
     */
    void clearRefreshToken() {
        setRefreshToken(null, null, null);
    }

    /**
     * Stores each property under its name. Null entries (names the server did not answer) are
     * skipped. expiresIn is the lifetime in seconds the server gave, -1 when it gave none.
     */
    void setProperties(Property[] properties, long expiresIn) {
        for (Property property : properties) {
            if (property != null) {
                storage.putString("PROP_" + property.name, property.value);
            }
        }
        storage.putString("PROPERTIES_EXPIRES_IN", Long.toString(expiresIn));
    }
}
