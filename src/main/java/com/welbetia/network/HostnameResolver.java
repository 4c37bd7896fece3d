package com.welbetia.network;

import com.zennonix.app.AppLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class executes a network request to resolve a hostname. The request will be executed on
 * a background thread.
 */
public final class HostnameResolver {

    // The hostname that will be resolved
    String hostname;

    // Default value will persist if the request takes too long to finish
    volatile String result = "Unable to resolve hostname within 60 seconds";

    /**
     * Constructor.
     * @param hostname Dns hostname to be resolved. (e.g. "example.com")
     */
    public HostnameResolver(final String hostname) {
        this.hostname = hostname;
    }

    /**
     * Sends a network request to resolve a hostname. The request will be executed on a background
     * thread. Afterwards, the result can be accessed through the instance variable "result".
     */
    public final void resolve () {
        // Nothing joins this thread, so a caller that reads result before the lookup ends sees the
        // default text.
        Thread t = new Thread(new Runnable() {
            public void run() {
                result = resolveHostname(hostname);
            }
        });
        t.start();
    }

    /**
     * Resolves a hostname.
     * @param hostname: dns hostname to be resolved. (e.g. "example.com")
     * @return A string containing the resolved IP address or the error message reported by the API.
     */
    static String resolveHostname(final String hostname) {

        // hostnameResult will be either the IP address that resolves from the hostname, or the
        // error reported by the API
        String hostnameResult;

        // Null and empty names are rejected without a lookup; a string of spaces still goes to
        // InetAddress.
        if (hostname == null || hostname.equals("")) {
            hostnameResult = "Error: invalid hostname";
            AppLogger.logError("HostnameResolver: Hostname \"%s\" not resolved. Invalid hostname.",
                    hostname);
        } else {
            try {
                // getByName blocks this worker thread until the lookup ends; a literal IP string
                // comes back without a DNS query.
                InetAddress addr = InetAddress.getByName(hostname);
                hostnameResult = addr.getHostAddress();
                AppLogger.logInfo("HostnameResolver: Hostname \"%s\" resolved to %s", hostname,
                        hostnameResult);
            } catch (UnknownHostException e) {
                // The exception text becomes the result, so result holds either an address or an
                // error string of the same type.
                hostnameResult = e.toString();
                AppLogger.logError("HostnameResolver: Hostname \"%s\" not resolved. Error = %s",
                        hostname, hostnameResult);
            }
        }
        return hostnameResult;
    }

}
