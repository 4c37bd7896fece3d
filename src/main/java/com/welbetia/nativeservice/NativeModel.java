package com.welbetia.nativeservice;

/**
 * A model's link to one message channel of the service: what the model sends goes to the channel,
 * and its listeners hear what the channel sends back.
 */
public class NativeModel implements AdApiClient {
    private final AdApiClient client;

    public NativeModel(AdApiClient client) {
        this.client = client;
    }

    @Override
    public void addListener(EventListener listener) {
        client.addListener(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        client.removeListener(listener);
    }

    @Override
    public ServiceStatus getStatus() {
        return client.getStatus();
    }

    @Override
    public void sendMessage(ServiceMessage message) {
        client.sendMessage(message);
    }
}
