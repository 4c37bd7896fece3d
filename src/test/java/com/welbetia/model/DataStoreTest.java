/*
 * CoreChannel links a DataStore to the core service: the store's requests go out through
 * sendMessage as UTF-8 JSON on the Core message type, and the core's replies land in the incoming
 * queue. Nothing reaches the store until pump(n) dispatches the next n replies to the registered
 * listeners, so each test decides exactly when the store sees each answer. The tests check lookups
 * moving from MAYBE to NO or YES, lists leaving the pending state, merges of changed fields,
 * resync and global settings, counting ChangeListener calls in the changes field. setUp starts the
 * core and builds the store; tearDown stops the core after each test.
 */
package com.welbetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rim.bbm.BbmCoreService;
import com.welbetia.async.ChangeListener;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.EventListener;
import com.welbetia.nativeservice.ListenerRegistry;
import com.welbetia.nativeservice.ServiceMessage;
import com.welbetia.nativeservice.ServiceStatus;
import com.welbetia.util.TriState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The store's rules, against the core stand-in: lookups, list states and change notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataStoreTest {

    /** The core's Core channel; what the core sends is handed to the listeners by pump(). */
    public static final class CoreChannel implements AdApiClient, BbmCoreService.Callbacks {
        /**
         * The store registers itself here; pump and the tests dispatch core replies through it.
         */
        final ListenerRegistry listeners = new ListenerRegistry();
        /**
         * A blocking queue, so pump can wait for a reply and arrival stays apart from dispatch.
         */
        final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
        /**
         * Built with this channel as its callbacks and /tmp as its directory; the tests call
         * startService before using it.
         */
        public final BbmCoreService core = new BbmCoreService(null, this, "/tmp", new BbmCoreService.Options());

        @Override public void addListener(EventListener listener) { listeners.add(listener); }
        @Override public void removeListener(EventListener listener) { listeners.remove(listener); }
        /**
         * Always reported as connected, whatever the core's state.
         */
        @Override public ServiceStatus getStatus() { return ServiceStatus.CONNECTED; }
        @Override public void sendMessage(ServiceMessage message) {
            // The message's JSON text is sent as UTF-8 bytes on the Core message type.
            core.msgToService(BbmCoreService.MessageType.Core, message.toString().getBytes(Charset.forName("UTF-8")));
        }
        @Override public void serviceStopped(boolean fatal) { }
        @Override public void serviceReady() { }
        /**
         * Every message from the core is queued, whatever its type.
         */
        @Override public void msgFromService(BbmCoreService.MessageType type, byte[] buffer) { incoming.add(buffer); }

        /** Delivers the next n events of the core. */
        public void pump(int n) throws Exception {
            for (int i = 0; i < n; i++) {
                // Waits up to 5 s for each event and fails if none comes.
                byte[] buffer = incoming.poll(5, TimeUnit.SECONDS);
                assertTrue("the core answered", buffer != null);
                listeners.dispatch(new ServiceMessage(new JSONObject(new String(buffer, "UTF-8"))));
            }
        }
    }

    CoreChannel channel;
    DataStore store;
    /**
     * Incremented by counter once for each change notification it receives.
     */
    int changes;
    final ChangeListener counter = new ChangeListener() {
        @Override
        public void onChange() {
            changes++;
        }
    };

    @Before
    public void setUp() {
        channel = new CoreChannel();
        assertTrue(channel.core.startService());
        store = new DataStore(channel);
    }

    @After
    public void tearDown() {
        channel.core.stopService();
    }

    @Test
    public void lookupIsPendingThenMissingThenAddedContactExists() throws Exception {
        Contact2 contact = store.getContact("bbmpim://user/1");
        // MAYBE until the core answers the lookup.
        assertEquals(TriState.MAYBE, contact.exists);
        // A second read before the answer returns the same object, so only one lookup is made.
        assertTrue("one lookup for two reads", store.getContact("bbmpim://user/1") == contact);
        contact.addListener(counter);
        channel.pump(1);
        // The reply says the user does not exist: NO, and one change is reported.
        assertEquals(TriState.NO, contact.exists);
        assertEquals(1, changes);

        store.send(DataStore.AppRequestFactory.createListAdd(
                new JSONObject().put("uri", "bbmpim://user/1").put("displayName", "Ann"), "user"));
        channel.pump(1);
        assertEquals(TriState.YES, contact.exists);
        assertEquals("Ann", store.getContact("bbmpim://user/1").displayName);
        // Two changes in all: the lookup's answer and the added user.
        assertEquals(2, changes);
        // A null key is NO at once without a request to the core.
        assertEquals("no key, nothing asked", TriState.NO, store.getContact(null).exists);
        Thread.sleep(100);
        // After 100 ms the queue is still empty, so nothing was asked for the null key.
        assertTrue(channel.incoming.isEmpty());
    }

    @Test
    public void conversationListIsPendingUntilSentAndFollowsAddsAndRemoves() throws Exception {
        DataStore.ListResult<Conversation> list = store.getConversations();
        list.addListener(counter);
        // Pending until the core sends the list.
        assertTrue(list.isPending());
        channel.pump(1);
        assertFalse(list.isPending());
        assertEquals(0, list.size());

        JSONObject chat = new JSONObject().put("conversationUri", "bbmpim://conversation/1")
                .put("participants", new org.json.JSONArray(Arrays.asList("bbmpim://user/1")));
        store.send(DataStore.Requests.listAdd(Collections.singletonList(chat), "conversation"));
        channel.pump(1);
        assertEquals(1, list.size());
        // The participants JSON array is read back as a list of URIs.
        assertEquals("bbmpim://user/1", list.get().get(0).participants.get(0));

        store.send(DataStore.Requests.listRemove(Collections.singletonList(
                new JSONObject().put("conversationUri", "bbmpim://conversation/1")), "conversation"));
        channel.pump(1);
        assertEquals(0, list.size());
        assertEquals(TriState.NO, store.getConversation("bbmpim://conversation/1").exists);
        // Three changes: the list's arrival, the add and the remove.
        assertEquals(3, changes);
    }

    /** The conversation list read whole comes in the order the core holds it. */
    @Test
    public void conversationListReadWholeKeepsTheCoresOrder() throws Exception {
        // o2 is added before o1, the reverse of their names' order.
        for (String uri : new String[] {"bbmpim://conversation/o2", "bbmpim://conversation/o1"}) {
            store.send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", uri)), "conversation"));
        }
        channel.pump(2);
        DataStore.ListResult<Conversation> list = store.getConversations();
        // The list is read only after both adds, and its one reply gives o2 then o1: the core's
        // order, not sorted by URI.
        channel.pump(1);
        assertEquals("bbmpim://conversation/o2", list.get().get(0).uri);
        assertEquals("bbmpim://conversation/o1", list.get().get(1).uri);
    }

    @Test
    public void sentTextMessageComesBackAndItsChangeIsMerged() throws Exception {
        final String[] messageId = new String[1];
        // A listener of its own on the channel catches the messageId the core assigns when it adds
        // the message.
        channel.addListener(new EventListener() {
            @Override
            public void onEvent(ServiceMessage message) {
                if ("listAdd".equals(message.type) && "message".equals(message.data.optString("type"))) {
                    // The id is taken from the first element of the message listAdd.
                    messageId[0] = message.data.optJSONArray("elements").optJSONObject(0).optString("messageId");
                }
            }

            @Override
            public void onResync() {
            }
        });
        store.send(DataStore.Requests.textMessage("hello", Collections.singletonList("bbmpim://conversation/2")));
        // the message, its conversation's change and the message's change once the core has sent it
        channel.pump(3);
        // The message is found by its conversation and the captured id.
        Message2 message = store.getMessage("bbmpim://conversation/2", messageId[0]);
        assertEquals(TriState.YES, message.exists);
        assertEquals("hello", message.text);
        assertEquals(Message2.DeliveryState.Sent, message.deliveryState);
        assertFalse(message.incoming);

        message.addListener(counter);
        // Only the state is sent in the change, with no text.
        store.send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject()
                .put("conversationUri", "bbmpim://conversation/2").put("messageId", messageId[0])
                .put("state", "Delivered")), "message"));
        channel.pump(1);
        assertEquals(Message2.DeliveryState.Delivered, message.deliveryState);
        // The text is kept, so a change is merged into the record rather than replacing it.
        assertEquals("hello", message.text);
        // One change notification for the merged change.
        assertEquals(1, changes);
    }

    @Test
    public void resyncAsksAgainForWhatWasRead() throws Exception {
        store.send(DataStore.AppRequestFactory.createListAdd(new JSONObject().put("uri", "u2").put("displayName", "Bo"), "user"));
        channel.pump(1);
        Contact2 contact = store.getContact("u2");
        DataStore.ListResult<Contact2> users = store.getContacts();
        channel.pump(1);
        assertEquals(1, users.size());
        // the core came back with a changed name: a resync reads the record and the list again
        channel.core.msgToService(BbmCoreService.MessageType.Core, DataStore.Requests.listChange(Collections.singletonList(
                new JSONObject().put("uri", "u2").put("displayName", "Bob")), "user").toString().getBytes("UTF-8"));
        channel.incoming.poll(5, TimeUnit.SECONDS);
        // Resync makes the store read again what it had read: the record and the list, hence two
        // replies.
        channel.listeners.resync();
        channel.pump(2);
        assertEquals("Bob", contact.displayName);
        assertEquals(TriState.YES, contact.exists);
        // The list is loaded again, not left pending, after the resync.
        assertFalse(users.isPending());
    }

    @Test
    public void settingSetByTheAppIsReadBack() throws Exception {
        store.setGlobal("hasNewUpdate", true);
        channel.pump(1);
        com.welbetia.util.AdSetting setting = store.getGlobal("hasNewUpdate");
        // A setting set by the app reads back as present once the core's reply is delivered.
        assertEquals(TriState.YES, setting.state);
        assertTrue(setting.json.optBoolean("value"));
        // An empty name is NO.
        assertEquals(TriState.NO, store.getGlobal("").state);
    }
}
