/*
 * Describes a token request: buildUri appends "token" and addParams posts the stored refresh token
 * as the code, with scope and token name joined by a comma. On success it replaces the account's
 * refresh token and saves the new access token and secret in the shared token cache under
 * tokenName. It then reports the token with its cached parameters. On failure two server error
 * codes are turned into IDS_UNKNOWN_APPLIES_TO and the token name is recorded in the blocked token
 * list before the failure callback runs.
 */
package com.garrobex.ids;

import android.net.Uri;

final class GetTokenRequestHelper implements IDS.AzRequestHelper {
    GetTokenRequestHelper(String scope, String tokenName, RequestId requestId, IGetTokenCallback getTokenCallback, IFailureCallback failureCallback) {
        this.scope = scope;
        this.tokenName = tokenName;
        this.requestId = requestId;
        this.tokenCallback = getTokenCallback;
        this.failureCallback = failureCallback;
    }

    @Override public final Uri.Builder buildUri(Uri.Builder builder) {
        return builder.appendPath("token");
    }

    /**
     * For example, scope "s" and token name "t" are sent as scope "s,t".
     */
    @Override public final PostBody addParams(PostBody requestBody) {
        return requestBody
            .add("code", IDS.getAccount().getRefreshToken())
            .add("grant_type", "authorization_code")
            .add("scope", scope + "," + tokenName);
    }

    @Override public final void success(String hostname, java.util.Map<String, String> map) {
        String refreshToken = IDS.unescapeToken(map.get("refresh_token"));
        // The refresh token arrives as "token:secret"; the limit of 2 keeps later colons in the
        // secret, e.g. "r:a:b" gives "r" and "a:b".
        String[] ss = refreshToken.split(":", 2);
        String refresh = ss[0];
        String refresh_secret = ss[1];

        IDS.getAccount().setRefreshToken(hostname, refresh, refresh_secret);

        // The access token is comma-separated; only its first two pieces, token and secret, are
        // read.
        java.util.StringTokenizer st = new java.util.StringTokenizer(IDS.unescapeToken(map.get("access_token")), ",");
        String token = st.nextToken();
        String token_secret = st.nextToken();

        String expires_in = map.get("expires_in");
        // The cache write is locked on the cache object, while the read below runs outside that
        // lock.
        synchronized (IDS.tokenCache) {
            IDS.tokenCache.saveToken(tokenName, token, token_secret, expires_in);
        }

        TokenParam[] tokenParams = IDS.tokenCache.getTokenParams(tokenName);
        // If the cache yields no params right after the save, a two-entry array built from the
        // server's secret and expires_in is used instead.
        if (tokenParams == null) {
            // fall back to the values the server just sent
            tokenParams = new TokenParam[] { new TokenParam("TOKEN_SECRET", token_secret),
                new TokenParam("EXPIRES_IN", expires_in) };
            Ln.w("do_get_token success - request_id=%s - error while retrieving just stored tok params, so using server params directly for now",
                requestId);
        }
        tokenCallback.call(requestId.getRequestId(), token, tokenParams);
    }

    @Override public final void failure(int httpCode, int ids_status, String description, int server_error_code) {
        // Either of these two server codes adds the token name to the blocked token list and
        // replaces the status passed on with IDS_UNKNOWN_APPLIES_TO.
        if (server_error_code == 70034 || server_error_code == 70037) {
            Ln.d("do_get_token -- GOT a BAD APPLIES TO from server --- adding to BlockedTokenList");
            IDS.getBlockedTokenList().addEntryToList(requestId.getRequestId(), 1, tokenName, IdsResult.IDS_UNKNOWN_APPLIES_TO);
            ids_status = IdsResult.IDS_UNKNOWN_APPLIES_TO;
        }
        failureCallback.call(requestId.getRequestId(), ids_status, description);
    }

    final String scope;
    final String tokenName;
    final RequestId requestId;
    final IGetTokenCallback tokenCallback;
    final IFailureCallback failureCallback;
}
