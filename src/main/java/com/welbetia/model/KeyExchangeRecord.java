package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A key exchange (passphrase session) with a contact (list "keyExchange"), known by its id; also
 * read from the key exchange data a message carries.
 */
public final class KeyExchangeRecord extends JsonRecord {
    /**
     * The conversation or user the exchange belongs to.
     */
    public String ownerUri = "";
    public String contactUri = "";
    public long timestamp;
    /**
     * Whether the exchange was flagged as needing the user's attention; MAYBE until known.
     */
    public TriState flagged = TriState.MAYBE;
    /**
     * Where the exchange stands (Progressing while the other side has not answered).
     */
    public Status state = Status.Unspecified;
    public String keyExchangeId = "";
    /**
     * The passphrase of the session, once the user gave it.
     */
    public String passphrase = "";
    /**
     * Whether the other side joined the session.
     */
    public boolean joined;

    public enum Status {
        Progressing,
        Complete,
        Failed,
        Unspecified;

        static Status parse(String name) {
            for (Status value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public KeyExchangeRecord() {
    }

    KeyExchangeRecord(String id) {
        this.keyExchangeId = id;
    }

    /**
     * A copy of another record, as it stands now.
     */
    public KeyExchangeRecord(KeyExchangeRecord other) {
        exists = other.exists;
        json = other.json;
        ownerUri = other.ownerUri;
        contactUri = other.contactUri;
        timestamp = other.timestamp;
        flagged = other.flagged;
        state = other.state;
        keyExchangeId = other.keyExchangeId;
        passphrase = other.passphrase;
        joined = other.joined;
    }

    @Override
    protected void readFields(JSONObject element) {
        keyExchangeId = element.optString("id", keyExchangeId);
        ownerUri = element.optString("ownerUri");
        contactUri = element.optString("contactUri", ownerUri);
        timestamp = element.optLong("timestamp");
        flagged = element.optBoolean("flagged") ? TriState.YES : TriState.NO;
        state = Status.parse(element.optString("state"));
        passphrase = element.optString("passphrase");
        joined = element.optBoolean("joined");
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    @Override
    public String getPrimaryKey() {
        return keyExchangeId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", keyExchangeId);
    }
}
