package com.welbetia.nativeservice;

/**
 * A client of one message channel of the service: messages go out with sendMessage and come back
 * to the registered listeners.
 */
public interface AdApiClient {
    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    ServiceStatus getStatus();

    void sendMessage(ServiceMessage message);
}
