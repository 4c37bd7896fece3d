package com.welbetia.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.TextView;

import com.welbetia.ui.activities.ConversationActivity;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleEntryShareActivityTest {

    /** Text shared straight to a chat (the system's direct share) opens that chat with the text typed in. */
    @Test
    public void directShareOfTextOpensTheChatWithIt() {
        Alaska app = AppStart.application();
        Intent share = new Intent(app, SingleEntryShareActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this")
                .putExtra("directShareConv", "bbmpim://conversation/share1");
        SingleEntryShareActivity screen = AppStart.screen(SingleEntryShareActivity.class, share).get();
        assertTrue(screen.isFinishing());
        // the latest started first: the base screen's own requests came after the chat
        Intent chat = shadowOf(screen).getNextStartedActivity();
        while (chat != null && (chat.getComponent() == null
                || !ConversationActivity.class.getName().equals(chat.getComponent().getClassName()))) {
            chat = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bbmpim://conversation/share1", chat.getStringExtra("conversation_uri"));
        ConversationActivity opened = AppStart.screen(ConversationActivity.class, chat).get();
        assertEquals("look at this", ((TextView) opened.findViewById(R.id.message_input_text)).getText().toString());
    }

    /** Text shared from another app without a chat opens the chooser: its pages, the contacts list and the search field. */
    @Test
    public void sharedTextOpensTheChooser() {
        Alaska app = AppStart.application();
        Intent share = new Intent(app, SingleEntryShareActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this");
        SingleEntryShareActivity screen = AppStart.screen(SingleEntryShareActivity.class, share).get();
        assertTrue(!screen.isFinishing());
        ViewPager pages = (ViewPager) screen.findViewById(R.id.main_viewpager);
        assertTrue(pages.isShown() && pages.getHeight() > 0);
        RecyclerView contacts = (RecyclerView) screen.findViewById(R.id.contacts_list);
        assertTrue(contacts != null && contacts.getAdapter() != null);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_search).getActionView() instanceof SearchView);
    }
}
