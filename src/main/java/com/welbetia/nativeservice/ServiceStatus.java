package com.welbetia.nativeservice;

/**
 * State of the link to the messaging service, as a broker or connection reports it.
 */
public enum ServiceStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    FAILED
}
