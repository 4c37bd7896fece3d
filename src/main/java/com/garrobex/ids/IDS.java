package com.garrobex.ids;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zennonix.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLException;

/**
 * The identity library's entry point: sign-in (challenge) and manage account screens, tokens and
 * their cache, account properties, blocked tokens and request backoff, notifications.
 *
 * The ids_* methods are the API the app calls; they run their work on the library's single worker
 * thread (getExecutor), so requests and challenges are served one at a time. Requests to the
 * sign-in server are form POSTs to a path under the base URI; the server answers with form-encoded
 * fields, whose values stay URL-escaped in the map handed to an AzRequestHelper.
 */
public final class IDS {

    /**
     * One request to the sign-in server: the path it goes to, the fields it posts, and what to do
     * with the answer.
     */
    interface AzRequestHelper {
        Uri.Builder buildUri(Uri.Builder builder);

        PostBody addParams(PostBody requestBody);

        /**
         * @param hostname the host that answered
         * @param map the answer's fields, values still URL-escaped
         */
        void success(String hostname, Map<String, String> map);

        /**
         * @param httpCode the HTTP status, 0 when the server could not be reached
         * @param ids_status the IdsResult code for the failure
         * @param description the server's error description, or the local reason
         * @param server_error_code the server's own error code, 0 when it gave none
         */
        void failure(int httpCode, int ids_status, String description, int server_error_code);
    }

    /**
     * Token type of the tokens the library fetches itself.
     */
    static final String DEFAULT_TOKEN_TYPE = "BBIDAuthN_1";
    static final String BBM_APPLIES_TO = "urn:bbid:v1:bbmalaska";

    /**
     * One challenge (login or manage account screen) at a time.
     */
    static final Semaphore challengeSemaphore = new Semaphore(1);

    static Context appContext;
    /**
     * Base URI of the sign-in server environment.
     */
    static Uri environment;
    static String clientId;
    static String locale;

    /**
     * Context and flags for starting the library's screens (SetActivityContextRunnable sets them).
     * Without a context, screens start from appContext in a new task.
     */
    static Context startActivityContext;
    static int startActivityFlags;

    static TokenTempCache tokenCache;

    private static IDS instance;
    private static BBIDStorage storage;
    private static Account account;
    private static BlockedTokenList blockedTokenList;
    private static String redirectUri;
    private static String userAgent;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private IDS() {
    }

    // --------------------------------------------------------------------
    // Start

    /**
     * Sets the library up for the app, once per application: storage, saved lists and auth state.
     * The base URI, client id and redirect URI are settings (signin_ids_* strings).
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (isInitialized() && appContext == app) {
            return;
        }
        appContext = app;
        environment = Uri.parse(app.getString(R.string.signin_ids_base_url));
        clientId = app.getString(R.string.signin_ids_client_id);
        redirectUri = app.getString(R.string.signin_ids_redirect_uri);
        locale = Locale.getDefault().toString();
        userAgent = "garrobex-ids/1.0 (Android; " + locale + ")";

        storage = new BBIDStorage(app, clientId);
        account = new Account(storage);
        SharedPreferences prefs = storage.prefs;
        Set<String> black = prefs.getStringSet("BLACKLIST", null);
        Set<String> backOff = prefs.getStringSet("BACKOFF_LIST", null);
        blockedTokenList = new BlockedTokenList(black != null ? new TreeSet<String>(black) : null,
            backOff != null ? new TreeSet<String>(backOff) : null,
            prefs.getLong("REQ_BACKOFF_CONFIG", 0), storage.getString("REQ_BACKOFF"));
        instance = new IDS();
        tokenCache = new TokenTempCache();

        UserAuthState.init(storage.getNextRequestToken() != null ? UserAuthState.AuthState.AUTHENTICATED
            : UserAuthState.AuthState.NO_USER_ACC);

        Ln.t("IDS initialized, base uri %s", environment);
    }

    static boolean isInitialized() {
        return instance != null;
    }

    static IDS getInstance() {
        return instance;
    }

    static BBIDStorage getStorage() {
        return storage;
    }

    static Account getAccount() {
        return account;
    }

    static BlockedTokenList getBlockedTokenList() {
        return blockedTokenList;
    }

    static ExecutorService getExecutor() {
        return executor;
    }

    static Uri getBaseUri() {
        return environment;
    }

    static String getRedirectUri() {
        return redirectUri;
    }

    static String getUserAgent() {
        return userAgent;
    }

    /**
     * A new base URI from the remote config. Null or empty keeps the current one.
     */
    public static void refreshBaseUri(String url) {
        if (url != null && !url.isEmpty()) {
            Ln.t("IDS.refreshBaseUri %s", url);
            environment = Uri.parse(url);
        }
    }

    // --------------------------------------------------------------------
    // API

    public static UserAuthState.AuthState getCurrentAuthState() {
        return UserAuthState.getState();
    }

    /**
     * The display name of the signed-in user, or null.
     */
    public static String ids_get_bbmdn() {
        return isInitialized() ? storage.getDisplayName() : null;
    }

    public static int ids_register_notifier(Object connection, String appName, int filter, int reserved, Object cookie,
                                            INotificationCallback callback) {
        Ln.t("IDS.ids_register_notifier app=%s filter=%d", appName, filter);
        NotificationManager.register(callback);
        return IdsResult.IDS_SUCCESS;
    }

    /**
     * Fills data with the cached token for appliesTo and returns IDS_SUCCESS, or returns the
     * reason there is none (not initialized, unknown appliesTo, no valid token).
     */
    public static int ids_get_token_from_cache(Object connection, String type, String appliesTo, TokenResponseData data,
                                               RequestId requestId) {
        if (!isInitialized()) {
            return IdsResult.IDS_IS_NOT_INITIALIZED;
        }
        synchronized (tokenCache) {
            if (TokenTempCache.getToken(appliesTo) == null) {
                return IdsResult.IDS_UNKNOWN_APPLIES_TO;
            }
            if (!TokenTempCache.isTokenValid(appliesTo)) {
                Ln.d("ids_get_token_from_cache request_id=%s - no valid token", requestId);
                return IdsResult.IDS_DOES_NOT_EXIST;
            }
            data.token = TokenTempCache.getToken(appliesTo);
            data.params = TokenTempCache.getTokenParams(appliesTo);
        }
        return IdsResult.IDS_SUCCESS;
    }

    /**
     * Gets a token for appliesTo: from the cache when it holds a valid one, else from the server.
     * The result comes through one of the callbacks, on the worker thread.
     */
    public static void ids_get_token(Object connection, final String type, final String appliesTo,
                                     final IGetTokenCallback getTokenCallback, final IFailureCallback failureCallback,
                                     final RequestId requestId) {
        executor.submit(() -> {
            Ln.t("enter do_get_token request_id=%s", requestId);
            try {
                doGetToken(type, appliesTo, getTokenCallback, failureCallback, requestId);
            } catch (Throwable e) {
                Ln.e(e, "caught Throwable from do_get_token, request_id=%s", requestId);
                failureCallback.call(requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, e.toString());
            } finally {
                Ln.t("exit do_get_token request_id=%s", requestId);
            }
        });
    }

    static void doGetToken(String type, String appliesTo, IGetTokenCallback getTokenCallback,
                           IFailureCallback failureCallback, RequestId requestId) {
        int id = requestId.getRequestId();
        if (!isInitialized()) {
            failureCallback.call(id, IdsResult.IDS_IS_NOT_INITIALIZED, "IDS is not initialized");
            return;
        }
        if (UserAuthState.getState() != UserAuthState.AuthState.AUTHENTICATED) {
            failureCallback.call(id, IdsResult.IDS_USER_IS_NOT_AUTHENTICATED, "User is not authenticated");
            return;
        }
        if (TokenTempCache.getToken(appliesTo) == null) {
            failureCallback.call(id, IdsResult.IDS_UNKNOWN_APPLIES_TO, "Unknown appliesTo " + appliesTo);
            return;
        }
        int blocked = blockedTokenList.isTokenBlocked(id, 1, appliesTo);
        if (blocked == 0) {
            blocked = blockedTokenList.isTokenBlocked(id, 2, appliesTo);
        }
        if (blocked != 0) {
            failureCallback.call(id, blocked, TokenTempCache.getTokenName(appliesTo) + " is blocked");
            return;
        }
        String token = null;
        TokenParam[] params = null;
        synchronized (tokenCache) {
            if (TokenTempCache.isTokenValid(appliesTo)) {
                token = TokenTempCache.getToken(appliesTo);
                params = TokenTempCache.getTokenParams(appliesTo);
            }
        }
        if (token != null && params != null) {
            getTokenCallback.call(id, token, params);
            return;
        }
        doAzRequest(requestId, new GetTokenRequestHelper(type, appliesTo, requestId, getTokenCallback, failureCallback));
    }

    /**
     * Gets the named account properties from the server and stores them on the account.
     */
    public static void ids_get_properties(Object connection, final String[] propertyNames,
                                          final IGetPropertiesCallback getPropertiesCallback,
                                          final IFailureCallback failureCallback, final RequestId requestId) {
        executor.submit(() -> {
            Ln.t("enter do_get_properties request_id=%s", requestId);
            try {
                if (!isInitialized()) {
                    failureCallback.call(requestId.getRequestId(), IdsResult.IDS_IS_NOT_INITIALIZED, "IDS is not initialized");
                } else if (propertyNames == null || propertyNames.length == 0) {
                    failureCallback.call(requestId.getRequestId(), IdsResult.IDS_NULL_OR_UNKNOWN_PARAMETERS, "No property names");
                } else {
                    doAzRequest(requestId, new GetPropertiesRequestHelper(propertyNames, getPropertiesCallback, requestId, failureCallback));
                }
            } catch (Throwable e) {
                Ln.e(e, "caught Throwable from do_get_properties, request_id=%s", requestId);
                failureCallback.call(requestId.getRequestId(), IdsResult.IDS_DEFAULT_ERROR, e.toString());
            } finally {
                Ln.t("exit do_get_properties request_id=%s", requestId);
            }
        });
    }

    /**
     * Starts the sign-in screen (LoginActivity) for the caller; the result comes through
     * ChallengeListener to the callbacks.
     */
    public static void ids_challenge(Object connection, final int challengeType, final IChallengeCallback challengeCallback,
                                     final IFailureCallback failureCallback, final RequestId requestId) {
        Ln.t("enter IDS.ids_challenge request_id=%s type=%d", requestId, challengeType);
        if (!isInitialized()) {
            failureCallback.call(requestId.getRequestId(), IdsResult.IDS_IS_NOT_INITIALIZED, "IDS is not initialized");
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            ChallengeListener.start(appContext, challengeCallback, failureCallback);
            String nextReqToken;
            String challengeCode;
            String appGuid;
            synchronized (storage) {
                appGuid = storage.getGUID();
                nextReqToken = storage.getNextRequestToken();
                challengeCode = storage.getChallengeCode();
            }
            LoginActivity.startChallenge(getStartContext(), getStartFlags(), requestId, getBaseUri(), clientId, appGuid,
                nextReqToken, challengeCode, getRedirectUri(), getUserAgent());
        });
    }

    private static Context getStartContext() {
        return startActivityContext != null ? startActivityContext : appContext;
    }

    private static int getStartFlags() {
        return startActivityContext != null ? startActivityFlags : startActivityFlags | Intent.FLAG_ACTIVITY_NEW_TASK;
    }

    // --------------------------------------------------------------------
    // Work done for the screens

    /**
     * After a login from the app's UI: trades the new request token for a refresh token and the app's
     * token. Runs on the worker thread.
     */
    static void doRefreshToken(final RequestId requestId) {
        account.clearRefreshToken();
        synchronized (tokenCache) {
            TokenTempCache.clearToken(BBM_APPLIES_TO);
        }
        doAzRequest(requestId, new GetTokenRequestHelper(DEFAULT_TOKEN_TYPE, BBM_APPLIES_TO, requestId,
            (id, token, params) -> Ln.t("do_refresh_token request_id=%d - got the BBM token", id),
            (id, result, info) -> Ln.w("do_refresh_token request_id=%d failed result=%d info=%s", id, result, info)));
    }

    /**
     * Checks the sign-in server can be reached: 0 when it answers, -2 when its certificate is not
     * trusted, -1 otherwise.
     */
    static int doPing(RequestId requestId) {
        HttpURLConnection connection = null;
        try {
            Uri uri = getBaseUri().buildUpon().appendPath("ping").build();
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            Ln.t("doPing request_id=%s http status %d", requestId, code);
            return 0;
        } catch (SSLException e) {
            Ln.w(e, "doPing request_id=%s - CA trust cannot be established", requestId);
            return -2;
        } catch (IOException e) {
            Ln.w(e, "doPing request_id=%s - no connection", requestId);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts one request and hands the answer to the helper. While a request backoff is active
     * nothing is sent. A 429 or 503 answer starts a request backoff.
     */
    static void doAzRequest(RequestId requestId, AzRequestHelper helper) {
        int id = requestId.getRequestId();
        int backOffStatus = blockedTokenList.isRequestBlocked(id);
        if (backOffStatus != 0) {
            helper.failure(backOffStatus, IdsResult.IDS_BUSY, "Requests are backed off", 0);
            return;
        }
        HttpURLConnection connection = null;
        try {
            Uri uri = helper.buildUri(getBaseUri().buildUpon()).build();
            byte[] body = StringUtils.toBytes(helper.addParams(new PostBody()).getString());
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", getUserAgent());
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int httpCode = connection.getResponseCode();
            InputStream in = httpCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            Map<String, String> map = parseFields(in == null ? "" : readAll(in));
            Ln.t("doAzRequest request_id=%s %s - http status %d", requestId, uri.getPath(), httpCode);
            if (httpCode == HttpURLConnection.HTTP_OK) {
                helper.success(uri.getHost(), map);
                return;
            }
            if (httpCode == 429 || httpCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                blockedTokenList.addRequestBackoff(id, httpCode);
            }
            int serverErrorCode = 0;
            try {
                serverErrorCode = Integer.parseInt(map.get("error"));
            } catch (NumberFormatException e) {
                Ln.w("doAzRequest request_id=%s - no server error code", requestId);
            }
            String description = StringUtils.unescape(map.get("error_description"));
            helper.failure(httpCode, idsStatusOf(httpCode, serverErrorCode),
                description != null ? description : "HTTP " + httpCode, serverErrorCode);
        } catch (IOException e) {
            Ln.w(e, "doAzRequest request_id=%s - error while contacting the server", requestId);
            helper.failure(0, IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, e.toString(), 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The IdsResult code for a failed request, from the server's error code, else its HTTP status.
     */
    static int idsStatusOf(int httpCode, int serverErrorCode) {
        switch (serverErrorCode) {
            case 70012:
            case 70038:
                return IdsResult.IDS_USER_IS_NOT_AUTHENTICATED;
            case 70025:
            case 70030:
            case 70039:
                return IdsResult.IDS_USER_NO_LONGER_VALID;
            case 70034:
            case 70037:
                return IdsResult.IDS_UNKNOWN_APPLIES_TO;
            default:
                break;
        }
        if (httpCode == 429 || httpCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            return IdsResult.IDS_BUSY;
        }
        if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return IdsResult.IDS_USER_IS_NOT_AUTHENTICATED;
        }
        return IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE;
    }

    /**
     * "a=1&b=x%3Ay" to {a=1, b=x%3Ay}: the values stay escaped.
     */
    static Map<String, String> parseFields(String text) {
        Map<String, String> map = new HashMap<String, String>();
        for (String field : text.trim().split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                map.put(StringUtils.unescape(field.substring(0, eq)), field.substring(eq + 1));
            }
        }
        return map;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * A token value from a server answer: the escaping undone. Null stays null.
     */
    static String unescapeToken(String value) {
        return StringUtils.unescape(value);
    }

    /**
     * The claims field of a server answer: the escaping undone. Null stays null.
     */
    static String unescapeClaims(String value) {
        return StringUtils.unescape(value);
    }

    /**
     * do_VerifyEmail: asks the server to send the verification email; the challenge callback gets
     * level 1 when the server accepted.
     */
    static void doVerifyEmail(final IChallengeCallback challengeCallback, final IFailureCallback failureCallback,
                              final RequestId requestId) {
        if (!isInitialized()) {
            failureCallback.call(requestId.getRequestId(), IdsResult.IDS_IS_NOT_INITIALIZED, "IDS is not initialized");
            return;
        }
        doAzRequest(requestId, new VerifyEmailRequest(challengeCallback, failureCallback, requestId));
    }

    private static final class VerifyEmailRequest implements AzRequestHelper {
        private final IChallengeCallback challengeCallback;
        private final IFailureCallback failureCallback;
        private final RequestId requestId;

        VerifyEmailRequest(IChallengeCallback challengeCallback, IFailureCallback failureCallback, RequestId requestId) {
            this.challengeCallback = challengeCallback;
            this.failureCallback = failureCallback;
            this.requestId = requestId;
        }

        @Override
        public Uri.Builder buildUri(Uri.Builder builder) {
            return builder.appendPath("verifyEmail");
        }

        @Override
        public PostBody addParams(PostBody requestBody) {
            return requestBody.add("client_id", clientId).add("refresh_token", getAccount().getRefreshToken());
        }

        @Override
        public void success(String hostname, Map<String, String> map) {
            challengeCallback.call(requestId.getRequestId(), 1);
        }

        @Override
        public void failure(int httpCode, int ids_status, String description, int server_error_code) {
            failureCallback.call(requestId.getRequestId(), ids_status, description);
        }
    }

    // --------------------------------------------------------------------
    // State kept for the library's classes

    /**
     * Reloads the account from storage.
     */
    synchronized void refresh() {
        account = new Account(storage);
    }

    String getRequestToken() {
        return storage.getNextRequestToken();
    }

    String getAppGuid() {
        return storage.getGUID();
    }

    String getClientNonce() {
        return storage.getClientNonce();
    }

    /**
     * The server's entropy of the last login: the server hands it out as the request token, so both
     * sides hold it.
     */
    String getServerEntropy() {
        return storage.getNextRequestToken();
    }

    /**
     * What a challenge started through ids_challenge brought back: the user is signed in.
     */
    void setChallengeData(String nonce, String serverEntropy, String reqToken, String challengeCode) {
        synchronized (storage) {
            storage.storeRequestToken(nonce, serverEntropy, reqToken, challengeCode);
        }
        UserAuthState.setState(UserAuthState.AuthState.AUTHENTICATED);
    }

    void setBbMdn(String bbMdn) {
        storage.setDisplayName(bbMdn);
        account.username = bbMdn;
    }

    void setReqBackOffConfig(long seconds) {
        storage.prefs.edit().putLong("REQ_BACKOFF_CONFIG", seconds).commit();
    }

    void setRequestBackOff(String requestBackOff) {
        storage.putString("REQ_BACKOFF", requestBackOff);
    }

    void clearRequestBackOff() {
        storage.putString("REQ_BACKOFF", null);
    }

    void saveBlackList(Set<String> blackList) {
        storage.prefs.edit().putStringSet("BLACKLIST", new HashSet<String>(blackList)).commit();
    }

    void clearBlackList() {
        storage.prefs.edit().remove("BLACKLIST").commit();
    }

    void saveBackOffList(Set<String> backOffList) {
        storage.prefs.edit().putStringSet("BACKOFF_LIST", new HashSet<String>(backOffList)).commit();
    }

    void clearBackOffList() {
        storage.prefs.edit().remove("BACKOFF_LIST").commit();
    }
}
