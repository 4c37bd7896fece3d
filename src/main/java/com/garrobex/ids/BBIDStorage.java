package com.garrobex.ids;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The library's persistent state, in its own preferences file. Values are stored Base64-encoded
 * (see decode). Tokens are kept under their short name (TokenTempCache), with "_SECRET" and
 * "_LOCAL_EXPIRY" beside them.
 */
class BBIDStorage {
    static final String PREFS_NAME = "com.garrobex.ids";

    final SharedPreferences prefs;
    String clientId;

    BBIDStorage(Context context, String clientId) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.clientId = clientId;
    }

    /**
     * The stored form of a value back to the value. Null stays null.
     */
    String decode(String stored) {
        return StringUtils.decode(stored);
    }

    private static String encode(String value) {
        return value == null ? null : StringUtils.encode(StringUtils.toBytes(value));
    }

    String getString(String key) {
        return decode(prefs.getString(key, null));
    }

    void putString(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, encode(value)).commit();
        }
    }

    void storeToken(String name, String token, String secret, String localExpiry) {
        prefs.edit()
            .putString(name, encode(token))
            .putString(name.concat("_SECRET"), encode(secret))
            .putString(name.concat("_LOCAL_EXPIRY"), encode(localExpiry))
            .commit();
    }

    void removeToken(String name) {
        prefs.edit()
            .remove(name)
            .remove(name.concat("_SECRET"))
            .remove(name.concat("_LOCAL_EXPIRY"))
            .commit();
    }

    /**
     * The id of this installation, made once and kept.
     */
    synchronized String getGUID() {
        String guid = getString("APP_GUID");
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            putString("APP_GUID", guid);
        }
        return guid;
    }

    /**
     * Keeps what a successful login returned: the client nonce (entropy) that was sent, the
     * request token and user id from the code, and the challenge code.
     */
    void storeRequestToken(String clientNonce, String nextReqToken, String userId, String challengeCode) {
        putString("CLIENT_NONCE", clientNonce);
        setRequestToken(nextReqToken, userId, challengeCode);
    }

    /**
     * Null values remove the request token, the user id and the challenge code (signed out).
     */
    void setRequestToken(String nextReqToken, String userId, String challengeCode) {
        putString("REQ_TOKEN", nextReqToken);
        putString("USER_ID", userId);
        putString("CHALLENGE_CODE", challengeCode);
    }

    String getNextRequestToken() {
        return getString("REQ_TOKEN");
    }

    String getChallengeCode() {
        return getString("CHALLENGE_CODE");
    }

    String getClientNonce() {
        return getString("CLIENT_NONCE");
    }

    String getUserId() {
        return getString("USER_ID");
    }

    void setDisplayName(String displayName) {
        putString("DISPLAY_NAME", displayName);
    }

    String getDisplayName() {
        return getString("DISPLAY_NAME");
    }
}
