/*
 * Drives a ContactStore over DataStoreTest's CoreChannel. It checks that getGroupMembers returns a
 * pending result, which fills once the channel is pumped. It also checks that later adds and
 * removes of groupMember entries change only the result whose group matches the entry's groupUri.
 */
package com.welbetia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbetia.model.DataStoreTest;
import com.welbetia.model.ListStore;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

/**
 * The groups store's query of a group's members against the core stand-in.
 */
public class ContactStoreTest {

    @Test
    public void membersQueryIsPendingThenFollowsAddsOfItsGroupOnly() throws Exception {
        DataStoreTest.CoreChannel channel = new DataStoreTest.CoreChannel();
        // The core is started before the store is built, and it is stopped in the finally block so
        // that a failed assertion does not leave it running.
        channel.core.startService();
        ContactStore store = new ContactStore(channel);
        try {
            ListStore.ListResult<GroupMemberInfo> members = store.getGroupMembers("g1");
            assertTrue(members.isPending());
            // Asking again for the same group returns the identical result object, not a second
            // query.
            assertTrue("one query per group", store.getGroupMembers("g1") == members);
            // After pump(1) delivers the reply, the result is no longer pending, and it is empty
            // because no members exist yet.
            channel.pump(1);
            assertFalse(members.isPending());
            assertEquals(0, members.size());

            // This add carries one member for g1 and one for g2; only the g1 entry reaches this
            // result, and its isAdmin flag comes through as true.
            store.send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Arrays.asList(
                    new JSONObject().put("groupUri", "g1").put("userUri", "u1").put("isAdmin", true),
                    new JSONObject().put("groupUri", "g2").put("userUri", "u1")), "groupMember"));
            channel.pump(1);
            assertEquals(1, members.size());
            assertTrue(members.get().get(0).isAdmin);

            store.send(com.welbetia.model.DataStore.Requests.listRemove(Collections.singletonList(
                    new JSONObject().put("groupUri", "g1").put("userUri", "u1")), "groupMember"));
            channel.pump(1);
            assertEquals(0, members.size());
            // The g2 member added earlier shows up when g2 is first queried, with isAdmin false
            // because its entry set no flag.
            ListStore.ListResult<GroupMemberInfo> other = store.getGroupMembers("g2");
            channel.pump(1);
            assertEquals("u1", other.get().get(0).userUri);
            assertFalse(other.get().get(0).isAdmin);
        } finally {
            channel.core.stopService();
        }
    }
}
