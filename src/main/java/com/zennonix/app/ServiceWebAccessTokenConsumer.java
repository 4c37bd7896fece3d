package com.zennonix.app;

import android.net.Uri;
import android.support.v4.util.Pair;

import com.welbetia.conversation.format.WebCookieListener;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ServiceMessage;

import java.lang.ref.WeakReference;

/**
 * This class listens for web access token response and trigger the callback to create a cookie
 */
public final class ServiceWebAccessTokenConsumer implements EventListener {

    private static final String LOG_PREFIX = "ServiceWebAccessTokenConsumer: ";

    public final AdApiClient dispatcher;
    /**
     * Held weakly so this consumer does not keep the listener alive; cleared after one delivery.
     */
    public WeakReference<WebCookieListener> listenerRef;

    public ServiceWebAccessTokenConsumer(AdApiClient dispatcher) {
        this.dispatcher = dispatcher;
        // Registers during construction, so responses arrive as soon as the object exists.
        this.dispatcher.addListener(this);
    }

    /**
     * Hands the result to the listener once, or stores the cookie when no listener is set
     */
    private void notifyListener(String errorCode, String source, String cookie) {
        WebCookieListener listener = null != listenerRef ? listenerRef.get() : null;
        if (null != listener) {
            listener.onCookieReceived(errorCode, source, cookie);
            listenerRef = null;
        } else if (null == errorCode) {
            com.welbetia.store.CookieStore.addCookie(new Pair<>(source, cookie));
        }
    }

    @Override
    public final void onResync() {
    }

    @Override
    public final void onEvent(ServiceMessage response) {
        // Only serviceWebAccessTokenResponse messages are handled. Anything else, including null,
        // is ignored.
        if (null == response || null == response.type || !"serviceWebAccessTokenResponse".equals(response.type)) {
            return;
        }
        // optString yields an empty string for a missing key, so an absent error field means
        // success.
        String webAccessTokenError = response.data.optString("error");
        if (!webAccessTokenError.isEmpty()) {
            AppLogger.logDebug("%sFailed to get the service web access token, error=%s", LOG_PREFIX, webAccessTokenError);
            notifyListener(webAccessTokenError, null, null);
        } else {
            String webAccessToken = response.data.optString("accessToken");
            String webAccessTokenCookieDomain = response.data.optString("cookieDomain");
            String webAccessTokenCookieDomainAlt = response.data.optString("cookieDomainAlt");
            String webAccessTokenCookiePath = response.data.optString("cookiePath");
            // Only token, domain and path are required; the alternate domain is optional.
            if (webAccessToken.isEmpty() || webAccessTokenCookieDomain.isEmpty() || webAccessTokenCookiePath.isEmpty()) {
                AppLogger.logError("%sFailed to set service web access token cookie due to invalid response," +
                        "hasToken=%s cookieDomain=%s cookiePath=%s", LOG_PREFIX, !webAccessToken.isEmpty(), webAccessTokenCookieDomain, webAccessTokenCookiePath);
                notifyListener("GeneralError", null, null);
            } else {
                //Create cookie in format:
                //t=TOKEN; Domain=DOMAIN; Path=PATH; Secure
                String url = "https://" + webAccessTokenCookieDomain + webAccessTokenCookiePath;
                Uri source = Uri.parse(url);
                if (null != source && null != source.getHost()) {
                    AppLogger.logDebug("%sCreate URL for setting the cookie %s", LOG_PREFIX, source);
                    String cookie = String.format("t=%s; Domain=%s; Path=%s; Secure",
                            webAccessToken, webAccessTokenCookieDomain, webAccessTokenCookiePath);
                    AppLogger.logDebug("%sFinished creating service token cookie for %s", LOG_PREFIX, source);
                    // The primary cookie goes to the listener first, or to the store if no
                    // listener is set. The alternate cookie, without Secure, goes straight
                    // to the store when an alternate domain is given.
                    notifyListener(null, source.toString(), cookie);

                    // Notify the alternative values into the Cookie Store
                    if (!webAccessTokenCookieDomainAlt.isEmpty()) {
                        String altUrl = "https://" + webAccessTokenCookieDomainAlt + webAccessTokenCookiePath;
                        String altCookie = String.format("t=%s; Domain=%s; Path=%s",
                                webAccessToken, webAccessTokenCookieDomainAlt, webAccessTokenCookiePath);
                        com.welbetia.store.CookieStore.addCookie(new Pair<>(altUrl, altCookie));
                        AppLogger.logDebug("%sFinished creating service token cookie for %s", LOG_PREFIX, altUrl);
                    }
                } else {
                    AppLogger.logError("%sFailed to create a valid URL for setting the cookie %s", LOG_PREFIX, url);
                    notifyListener("GeneralError", null, null);
                }
            }
        }
    }

}
