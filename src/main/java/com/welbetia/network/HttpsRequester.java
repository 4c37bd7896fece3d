package com.welbetia.network;

import com.zennonix.app.AppLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class executes an HTTPS request on a URL. The request will be executed on a background
 * thread.
 */
public final class HttpsRequester {

    // The URL that will be requested
    private String url;

    // Default values will persist if the request takes too long to finish
    volatile float durationSeconds = 60f;
    /**
     * These defaults stay if the worker thread has not finished when the fields are read; 60
     * matches TIMEOUT_MILLIS.
     */
    volatile String result = "Request was unable to finish within 60 seconds";

    /**
     * This is a float so the nanosecond difference divides to fractional seconds, e.g.
     * 1_500_000_000 ns / 1e9 = 1.5 s.
     */
    private static final float NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);
    /**
     * 60 s is 60000 ms, which fits in an int as setConnectTimeout requires.
     */
    private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(60);

    /**
     * Constructor.
     * @param url The URL that will be requested.
     */
    public HttpsRequester(final String url) {
        this.url = url;
    }

    /**
     * Sends an HTTPS HEAD request to the URL. The request will be executed on a background
     * thread. Afterwards, the result and duration can be accessed through the instance variables
     * "result" and "durationSeconds" respectively.
     */
    public final void start2() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // nanoTime is used so that wall-clock changes during the request do not skew the
                // duration.
                long startTime = System.nanoTime();
                final String requestResult = requestHead(url);
                long endTime = System.nanoTime();
                // The duration covers connection setup and the whole request, not just the
                // response.
                durationSeconds = ((endTime - startTime) / NANOS_PER_SECOND);
                result = requestResult;
                AppLogger.logInfo("HttpsRequester: HTTPS request \"%s\" finished in %s seconds.",
                        url, Float.toString(durationSeconds));
            }
        });
        t.start();
    }

    /**
     * Sends an HTTPS head request to a URL.
     * @param url The URL to be requested.
     * @return "Success", a message with the failing response code, or the error reported by the
     * API.
     */
    private static String requestHead(final String url) {

        // requestResult will be either a message about the HTTP response code, or the error
        // reported by the API
        String requestResult;

        if (url == null || url.equals("")) {
            requestResult = "Error: invalid url";
            AppLogger.logError("HttpsRequester: HTTPS request \"%s\" failed. Invalid URL", url);
        } else {
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                // This limits connection setup and each response read to 60 seconds.
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // HEAD asks for status and headers only, so no body is downloaded.
                connection.setRequestMethod("HEAD");
                // This is for making sure we get a fresh response if the URL is cached somewhere.
                connection.addRequestProperty("Cache-Control", "no-cache");
                connection.connect();
                final int responseCode = connection.getResponseCode();
                // The connection is released right after the code is read, since a HEAD response
                // has no body to consume.
                connection.disconnect();
                // Only 200 counts as success; other 2xx codes such as 204 are reported with their
                // code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    requestResult = "Success";
                    AppLogger.logInfo("HttpsRequester: HTTPS request \"%s\" succeeded.", url);
                } else {
                    requestResult = "Failed with response code: " + responseCode;
                    AppLogger.logInfo(
                            "HttpsRequester: HTTPS request \"%s\" failed with response code: %s.",
                            url, responseCode);
                }
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is an IOException, so this clause must stay before the
                // general one to be reached.
                requestResult = e.toString();
                AppLogger.logError("HttpsRequester: HTTPS request \"%s\" failed. Error = %s", url,
                        requestResult);
            } catch (IOException e) {
                requestResult = e.toString();
                AppLogger.logError("HttpsRequester: HTTPS request \"%s\" failed. Error = %s", url,
                        requestResult);
            }
        }
        return requestResult;
    }
}
