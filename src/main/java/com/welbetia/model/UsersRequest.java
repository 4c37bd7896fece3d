package com.welbetia.model;

import com.google.common.base.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query of the users the core holds: all of them, or the one linked to a phone contact.
 */
public final class UsersRequest {
    /**
     * The id of the phone contact the user is linked to; absent for all users.
     */
    public Optional<Long> localId = Optional.absent();

    /**
     * The values the users must have; null for all users.
     */
    JSONObject toCriteria() {
        if (!localId.isPresent()) {
            return null;
        }
        try {
            return new JSONObject().put("localContactId", localId.get().longValue());
        } catch (JSONException e) {
            return null;
        }
    }
}
