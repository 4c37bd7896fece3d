/*
 * Tests that a NativeModel holds messages sent before it has a channel and reports DISCONNECTED,
 * then, once update hands it one, reports that channel's status, sends the held messages in their
 * original order and passes the channel's events and resyncs on to its own listeners. Channel
 * records the type of each message sent through it and keeps its own listener registry, so the
 * test can fire events as the service would. Recorder logs each event type and each resync in the
 * order they arrive.
 */
package com.welbetia.nativeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * A model's link before and after the service hands over its channel.
 */
public class NativeModelTest {

    /**
     * Always reports CONNECTED, so the model's status after update can only have come from the
     * channel.
     */
    static final class Channel implements AdApiClient {
        final ListenerRegistry listeners = new ListenerRegistry();
        final List<String> sent = new ArrayList<String>();

        @Override public void addListener(EventListener listener) { listeners.add(listener); }
        @Override public void removeListener(EventListener listener) { listeners.remove(listener); }
        @Override public ServiceStatus getStatus() { return ServiceStatus.CONNECTED; }
        @Override public void sendMessage(ServiceMessage message) { sent.add(message.type); }
    }

    static final class Recorder implements EventListener {
        final List<String> events = new ArrayList<String>();

        @Override public void onEvent(ServiceMessage message) { events.add(message.type); }
        @Override public void onResync() { events.add("resync"); }
    }

    @Test
    public void queuesUntilTheChannelIsHandedOverThenSendsInOrder() throws Exception {
        NativeModel model = new NativeModel();
        Recorder recorder = new Recorder();
        model.addListener(recorder);
        model.sendMessage(new ServiceMessage("requestListAll", new JSONObject()));
        model.sendMessage(new ServiceMessage("requestListAdd", new JSONObject()));
        assertEquals(ServiceStatus.DISCONNECTED, model.getStatus());

        Channel channel = new Channel();
        model.update(channel);
        assertEquals(ServiceStatus.CONNECTED, model.getStatus());
        assertEquals("[requestListAll, requestListAdd]", channel.sent.toString());
        // A message built from JSON takes its type from its key, so the recorder logs listAdd.
        channel.listeners.dispatch(new ServiceMessage(new JSONObject("{\"listAdd\":{\"type\":\"user\"}}")));
        channel.listeners.resync();
        assertEquals("[listAdd, resync]", recorder.events.toString());

        // a new channel takes the listeners over from the old one
        Channel next = new Channel();
        model.update(next);
        // After the second update, an event fired on the old channel no longer reaches the
        // recorder; only the new channel's listRemove does.
        channel.listeners.dispatch(new ServiceMessage("listChange", new JSONObject()));
        next.listeners.dispatch(new ServiceMessage("listRemove", new JSONObject()));
        assertEquals("[listAdd, resync, listRemove]", recorder.events.toString());
        // The held messages went out once, to the first channel; the second channel was sent
        // nothing.
        assertTrue(channel.sent.size() == 2 && next.sent.isEmpty());
    }
}
