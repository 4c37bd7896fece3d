package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.welbetia.ui.activities.ChatActivityConfig.BubbleSide;

import org.junit.Test;

/** Bubble choice of a group chat: each sender keeps one MPC style, new senders cycle through ten. */
public class ChatActivityConfigTest {

    @Test
    public void senderKeepsItsStyleAndNewSendersTakeTheNext() {
        ChatActivityConfig config = new ChatActivityConfig();
        BubbleSide first = config.styleFor("pin-a");
        BubbleSide second = config.styleFor("pin-b");
        assertSame(first.next(), second);
        assertSame(first, config.styleFor("pin-a"));
        // the first style comes from the key's hash, within MPC_0..MPC_9
        assertEquals(Math.abs("pin-a".hashCode() % 10), first.ordinal());
    }

    @Test
    public void styleAfterMpc9WrapsAndEleventhSenderSharesTheFirstStyle() {
        assertSame(BubbleSide.MPC_0, BubbleSide.MPC_9.next());
        assertSame(BubbleSide.INCOMING, BubbleSide.INCOMING.next());
        ChatActivityConfig config = new ChatActivityConfig();
        BubbleSide first = config.styleFor("k0");
        for (int i = 1; i < 10; i++) {
            config.styleFor("k" + i);
        }
        assertSame(first, config.styleFor("k10"));
    }
}
