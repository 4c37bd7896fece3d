/*
 * Tests SystemMessageAdapter's grouping with no Android runtime. A single message fills the group
 * row and has no children. Two or more messages appear as children of group 0.
 */
package com.welbetia.ui.messages;

import static org.junit.Assert.assertEquals;

import com.welbetia.model.SystemMessage;

import org.junit.Test;

/** System messages: a single one is shown in the group row, several open as children. */
public class SystemMessageAdapterTest {

    private static SystemMessage message(String id) {
        SystemMessage m = new SystemMessage();
        m.id = id;
        return m;
    }

    @Test
    public void singleMessageHasNoChildrenSeveralDo() {
        SystemMessageAdapter adapter = new SystemMessageAdapter();
        adapter.messages.add(message("m1"));
        assertEquals(1, adapter.getGroupCount());
        assertEquals(0, adapter.getChildrenCount(0));

        adapter.messages.add(message("m2"));
        assertEquals(2, adapter.getChildrenCount(0));
        // Child ids are the message id's hashCode.
        assertEquals("m2".hashCode(), adapter.getChildId(0, 1));
        // Positions with no group return -1 as their id.
        assertEquals(-1, adapter.getGroupId(1));
        assertEquals(-1, adapter.getChildId(1, 0));
    }
}
