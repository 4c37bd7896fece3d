package com.welbetia.util;

import android.app.Activity;

import com.zennonix.app.Alaska;
import com.zennonix.app.UiLogger;
import com.welbetia.ui.lifecycle.ActivityLifecycleDispatcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Uses the app's own TLS trust managers for HTTPS connections. The priority rules of
 * {@link HttpFetcher} still apply.
 */
public final class TlsHttpFetcher extends HttpFetcher {
    /**
     * Constructs a new cache-aware HTTPS fetcher which will consider the priority ordering among all
     * requests concurrently. See the superclass {@link HttpFetcher} for more details about how
     * these priorities work.
     *
     * @param activity the context of this request; its queued requests are dropped when it stops.
     * @param dispatcher the lifecycle dispatcher for the above context.
     * @param priority the priority hint for this request.
     */
    public TlsHttpFetcher(final Activity activity, final ActivityLifecycleDispatcher dispatcher, final Priority priority) {
        // 60*60*24*7 = 604800 seconds, sent as max-age=604800.
        super(activity, dispatcher, true, 60*60*24*7, priority); // one week in seconds
    }

    @Override
    protected final URLConnection openConnection(final URL url) throws IOException {
        // Only https connections get the app's trust managers, and the scheme comparison ignores
        // case.
        if("https".equalsIgnoreCase(url.getProtocol())) {
            SSLContext ctx = null;
            try {
                // A new SSLContext is built for every https connection.
                final SSLContext instance = SSLContext.getInstance("TLS");
                instance.init(null, Alaska.getTrustManagerFactory().getTrustManagers(), null);
                ctx = instance;
            } catch (final Exception e) {
                // On failure ctx stays null, and the connection keeps the platform's default
                // socket factory.
                UiLogger.logError(e);
            }

            final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            if(ctx != null) {
                connection.setSSLSocketFactory(ctx.getSocketFactory());
            }
            connection.addRequestProperty("Cache-Control", useCache ? "max-age=" + maxAge : "no-cache");
            return connection;
        } else {
            // Plain http gets the same Cache-Control header as the base class.
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("Cache-Control", useCache ? "max-age=" + maxAge : "no-cache");
            return connection;
        }
    }
}
