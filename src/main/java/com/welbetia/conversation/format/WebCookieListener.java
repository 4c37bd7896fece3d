package com.welbetia.conversation.format;

/**
 * Told the outcome of a service web access token request: an error code, or the URL the cookie
 * belongs to and the cookie itself.
 */
public interface WebCookieListener {
    /**
     * errorMessage is null on success; url and sessionCookie are null on failure.
     */
    void onCookieReceived(String errorMessage, String url, String sessionCookie);
}
