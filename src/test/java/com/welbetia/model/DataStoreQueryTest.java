/*
 * Tests run a DataStore against the core service through DataStoreTest's CoreChannel, covering
 * queries of lists with no record class, message windows, sorted lists and lookups of unknown
 * records. Each test sends requests or reads values, then calls pump(n) to deliver exactly n core
 * replies, checking the store's state before and after. setUp starts the core and builds the store
 * on the channel; tearDown stops the core after every test.
 */
package com.welbetia.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbetia.model.api.ApiCollection;
import com.welbetia.model.api.lists.ListChangeListener;
import com.welbetia.model.api.lists.ObservableMessageList;
import com.welbetia.model.query.ApiQuery;
import com.welbetia.util.TriState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The store's queries of lists it has no record class of, its message windows, its sorted views
 * and the names its records mirror, against the core stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataStoreQueryTest {
    DataStoreTest.CoreChannel channel;
    DataStore store;

    @Before
    public void setUp() {
        channel = new DataStoreTest.CoreChannel();
        // The core must start, or the test fails here before the store is built.
        assertTrue(channel.core.startService());
        store = new DataStore(channel);
    }

    @After
    public void tearDown() {
        channel.core.stopService();
    }

    @Test
    public void queryOfAListWithoutRecordClassReadsItsElementsAsTheClassAsked() throws Exception {
        ApiCollection<SystemMessage> notices = store.getCollection(new ApiQuery("notice"), SystemMessage.class);
        // The list is pending until the core answers the query.
        assertTrue(notices.isPending());
        // The one reply is the list's contents, empty since nothing was added yet.
        channel.pump(1);
        assertFalse(notices.isPending());
        assertTrue(notices.get().isEmpty());

        // One notice added under its own id; one more reply delivers it.
        store.send(DataStore.AppRequestFactory.createListAdd(new JSONObject().put("id", "n1").put("content", "hi"), "notice"));
        channel.pump(1);
        assertEquals(1, notices.get().size());
        SystemMessage notice = notices.get().get(0);
        assertEquals("hi", notice.content);
        // Reading again while the element is unchanged returns the very same object, so the store
        // does not rebuild elements on each get.
        assertTrue("the same object while the element is unchanged", notices.get().get(0) == notice);
        // The element is also found in the collection's cache by its id.
        assertEquals(TriState.YES, notices.getCache().lookup("n1").exists());
    }

    @Test
    public void messageWindowReportsGrowthAndChangesByPosition() throws Exception {
        Conversation conversation = store.getConversation("c");
        channel.pump(1);
        for (String text : Arrays.asList("one", "two", "three")) {
            store.send(DataStore.Requests.textMessage(text, Collections.singletonList("c")));
            // Each text message yields three core events: the message, its conversation's change
            // and the message's change once sent.
            channel.pump(3);
        }
        // the core numbers the messages of a conversation and counts them on the conversation
        assertEquals(3, conversation.lastMessageIndex);
        assertEquals(3, conversation.messageCount);
        final List<String> events = new ArrayList<String>();
        // A window over the message cache; buildKey turns a message index into the key of that
        // message in conversation c.
        ObservableMessageList<Message2> window = new ObservableMessageList<Message2>(
                store.getCollection(new ApiQuery("message"), Message2.class).getCache()) {
            @Override
            public String buildKey(long id) {
                return DataStore.messageKey("c", id);
            }
        };
        window.addListener(new ListChangeListener() {
            @Override public void onItemsInserted(int start, int count) { events.add("+" + start + "," + count); }
            @Override public void onItemsRemoved(int start, int count) { events.add("-" + start + "," + count); }
            @Override public void onItemsChanged(int start, int count) { events.add("~" + start + "," + count); }
            @Override public void onDataSetChanged() { events.add("*"); }
        });
        // Ranges are start and count over indexes 1 to 3: (1,2) inserts two rows at 0, giving
        // "+0,2".
        window.setRange(1, 2);
        // (1,3) grows the same start by one row at the end: "+2,1".
        window.setRange(1, 3);
        // (1,1) shrinks to one row, removing two from position 1: "-1,2".
        window.setRange(1, 1);
        // (2,2) moves the start, so the whole set is reported changed: "*"; the window now holds
        // indexes 2 and 3, "two" and "three".
        window.setRange(2, 2);
        assertEquals(Arrays.asList("+0,2", "+2,1", "-1,2", "*"), events);
        assertEquals("two", window.get(0).text);
        assertEquals("three", window.get(1).text);

        // Message 3 sits at window position 1, so its change is reported as one changed row there.
        store.send(DataStore.Requests.resendMessage("c", 3));
        channel.pump(1);
        assertEquals("~1,1", events.get(events.size() - 1));
        assertEquals(Message2.DeliveryState.Sending, window.get(1).deliveryState);
    }

    @Test
    public void sortedCategoriesFollowTheCore() throws Exception {
        // The sorted list is asked for before any category exists; the first pump delivers its
        // empty contents.
        DataStore.ListResult<Category> sorted = store.getCategories(DataStore.CategoryListMode.SORTED);
        channel.pump(1);
        store.send(DataStore.AppRequestFactory.createListAdd(new JSONObject().put("id", "1").put("name", "work"), "category"));
        // Added after "work", yet read back first, so the order comes from the names and not the
        // order of adding.
        store.send(DataStore.AppRequestFactory.createListAdd(new JSONObject().put("id", "2").put("name", "Family"), "category"));
        // One reply for each of the two adds.
        channel.pump(2);
        assertEquals("Family", sorted.get().get(0).name);
        assertEquals("work", sorted.get().get(1).name);
        assertFalse(sorted.isPending());
    }

    @Test
    public void unknownAddressIsNotFoundAndItsOtherNamesFollow() throws Exception {
        InviteeRecord invitee = store.getInviteeRecord("2A3B4C5D");
        // MAYBE until the core answers the lookup.
        assertEquals(TriState.MAYBE, invitee.exists);
        channel.pump(1);
        assertEquals(TriState.NO, invitee.exists);
        // A second read stays NO without asking the core again.
        assertEquals(TriState.NO, invitee.exists);
        assertEquals(TriState.NO, invitee.state);
    }

    @Test
    public void clearingPendingLookupsAsksThemAgain() throws Exception {
        Contact2 contact = store.getContact("u9");
        // The pending lookups are cleared before any reply has come back.
        store.pendingCache.clear();
        // Exactly two core events are expected: the lookup and the one asked again after the
        // clear.
        channel.pump(2);
        assertEquals(TriState.NO, contact.exists);
        Thread.sleep(100);
        // After 100 ms no further event has arrived, so the cleared lookup was asked only once
        // more.
        assertTrue("nothing asked twice more", channel.incoming.isEmpty());
    }
}
