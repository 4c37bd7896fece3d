package com.welbetia.network;

/**
 * This interface is the callback for network tests. It receives the network test results
 */
public interface ResultCallback {
    /**
     * Called once per test with every field; an implementation must accept the default error texts
     * as values.
     */
    void onResult(final int errorCode,
                  final String sipResolve,
                  final String googleResolve,
                  final String vgHttps,
                  final String bbmHttps,
                  final float duration,
                  final String publicIp);
}
