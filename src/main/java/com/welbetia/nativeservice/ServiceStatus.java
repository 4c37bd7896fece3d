package com.welbetia.nativeservice;

/**
 * State of the link to the messaging service, as a broker or connection reports it.
 */
public enum ServiceStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    FAILED;

    /**
     * Whether the link is up.
     */
    public boolean isReady() {
        return this == CONNECTED;
    }
}
