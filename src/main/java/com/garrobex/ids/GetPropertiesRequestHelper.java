/*
 * Describes a property lookup for a request pipeline: buildUri adds the "userInfo" path segment
 * and addParams fills the POST body with the account's refresh token and the requested names. On
 * success the response map becomes one Property per requested name, in the same order. That array
 * is stored on the shared account with the parsed expiry and then handed to the properties
 * callback. On failure only the IDS status and description reach the failure callback.
 */
package com.garrobex.ids;

import android.net.Uri;

final class GetPropertiesRequestHelper implements IDS.AzRequestHelper {
    GetPropertiesRequestHelper(String[] propertyNames, IGetPropertiesCallback getPropertiesCallback, RequestId requestId, IFailureCallback failureCallback) {
        this.propertyNames = propertyNames;
        this.propertiesCallback = getPropertiesCallback;
        this.requestId = requestId;
        this.failureCallback = failureCallback;
    }

    @Override public final Uri.Builder buildUri(Uri.Builder builder) {
        return builder.appendPath("userInfo");
    }

    @Override public final PostBody addParams(PostBody requestBody) {
        // The claims value lists the names in array order, e.g. {"a","b"} gives "a;b", and the
        // claims branch of success relies on that order when it splits the reply.
        return requestBody
            .add("grant_type", "id_token")
            .add("refresh_token", IDS.getAccount().getRefreshToken())
            .add("claims", StringUtils.join(propertyNames, ";"));
    }

    @Override public final void success(String hostname, java.util.Map<String, String> map) {
        // Parse the expires_in value
        long expires_in = -1;
        // expires_in stays -1 when the key is absent, empty or not a whole number, and that -1 is
        // passed to setProperties unchanged.
        String expiryString = map.get("expires_in");
        if (expiryString != null && !expiryString.isEmpty()) {
            try {
                expires_in = Long.parseLong(expiryString);
            } catch (NumberFormatException ex) {
                Ln.w("do_get_properties - in success call - error while parsing expiry param : %s", expiryString);
            }
        }

        // Parse the server_backoff value
        String backoffString = map.get("server_backoff");
        if ((backoffString != null) && !backoffString.isEmpty()) {
            IDS.getBlockedTokenList().setRequestBackOffConfig(backoffString);
        }

        // In the claims branch, slots stay null when the response carries no "claims" value.
        Property[] properties = new Property[propertyNames.length];

        // We have to use 2 approaches to parse the property value:
        // (1) The property value is returned inside a key of its own.
        if (propertyNames.length > 0 && map.get(propertyNames[0]) != null) {
            // The first name's key picks the branch: if it is present, every name is read from its
            // own key and missing ones become empty strings; with zero names the else branch runs
            // and an empty array is stored.
            for (int i = 0; i < propertyNames.length; ++i) {
                String name = propertyNames[i];
                String value = map.get(name);
                if (value == null) value = "";

                // The value is unescaped first and the result then decoded; the claims branch
                // below does neither.
                value = StringUtils.decode(StringUtils.unescape(value));
                properties[i] = new Property(name, value);

                // log only a hash of the UID
                if (name.equals("urn:bbid:uid")) {
                    Ln.i("UID from server (hashed) : " + CryptoUtils.hashEcoid(value));
                }
            }
        }
        // (2) The values are returned in the "claims" field. Claim values are semicolon-separated, as indicated in the passed-in "claims" query parameter.
        else {
            String response_claims = IDS.unescapeClaims(map.get("claims"));
            if (response_claims != null) {
                // A limit equal to the name count keeps extra semicolons inside the last claim,
                // e.g. "x;y;z" with two names gives "x" and "y;z".
                String[] claims = response_claims.split(";", propertyNames.length);

                for (int i = 0; i < propertyNames.length; i++) {
                    String name = propertyNames[i];
                    String value = claims[i];
                    properties[i] = new Property(name, value);
                }
            }
        }

        // Locking the account object orders this write with any other code that synchronizes on
        // the same account.
        synchronized (IDS.getAccount()) {
            IDS.getAccount().setProperties(properties, expires_in);
        }
        propertiesCallback.call(requestId.getRequestId(), properties);
    }

    @Override public final void failure(int httpCode, int ids_status, String description, int server_error_code) {
        // The HTTP code and server error code are not passed on; only ids_status and description
        // are reported.
        failureCallback.call(requestId.getRequestId(), ids_status, description);
    }

    /**
     * The array positions index both the Property array and the split claims.
     */
    final String[] propertyNames;
    final IGetPropertiesCallback propertiesCallback;
    final RequestId requestId;
    final IFailureCallback failureCallback;
}
