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
     * Whether the link is not up yet (what its caller, ChatListAds, waits on).
     */
    public boolean isReady() {
        return this != CONNECTED;
    }
}
