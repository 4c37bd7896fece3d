package com.welbetia.nativeservice;

import java.util.ArrayList;
import java.util.List;

/**
 * A model's link to one message channel of the service. Models are made before the service is
 * bound: until update() hands over the channel, listeners are kept and messages are queued, and
 * the status is DISCONNECTED. On update() the listeners move to the channel and the queued
 * messages are sent in order.
 */
public class NativeModel implements AdApiClient, NativeListener<AdApiClient> {
    private AdApiClient client;
    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private final List<ServiceMessage> queued = new ArrayList<ServiceMessage>();

    public NativeModel() {
    }

    public NativeModel(AdApiClient client) {
        this.client = client;
    }

    @Override
    public synchronized void update(AdApiClient newClient) {
        if (client != null) {
            for (EventListener listener : listeners) {
                client.removeListener(listener);
            }
        }
        client = newClient;
        if (client != null) {
            for (EventListener listener : listeners) {
                client.addListener(listener);
            }
            List<ServiceMessage> pending = new ArrayList<ServiceMessage>(queued);
            queued.clear();
            for (ServiceMessage message : pending) {
                client.sendMessage(message);
            }
        }
    }

    @Override
    public synchronized void addListener(EventListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (client != null) {
            client.addListener(listener);
        }
    }

    @Override
    public synchronized void removeListener(EventListener listener) {
        listeners.remove(listener);
        if (client != null) {
            client.removeListener(listener);
        }
    }

    @Override
    public synchronized ServiceStatus getStatus() {
        return client == null ? ServiceStatus.DISCONNECTED : client.getStatus();
    }

    @Override
    public synchronized void sendMessage(ServiceMessage message) {
        if (client == null) {
            queued.add(message);
        } else {
            client.sendMessage(message);
        }
    }

    /**
     * The listeners of the "listAdd" messages of the channel.
     */
    public final EventFilter listAdd = new EventFilter(this, "listAdd");
}
