package com.welbetia.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.ConversationActivityTest;
import com.welbetia.ui.activities.GroupConversationActivity;
import com.welbetia.ui.activities.GroupScreensTest;
import com.welbetia.ui.activities.InviteScreensTest;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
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

    /** Several videos shared with no files in the share: the screen says it can't share them and closes. */
    @Test
    public void videosSharedWithoutFilesCloseTheScreen() {
        Intent share = new Intent(AppStart.application(), SingleEntryShareActivity.class)
                .setAction(Intent.ACTION_SEND_MULTIPLE).setType("video/mp4");
        assertTrue(AppStart.screen(SingleEntryShareActivity.class, share).get().isFinishing());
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

    /**
     * Text shared to contacts with no chat yet, one tapped on the Contacts page and one by the
     * system's direct share to a person, opens each one's own chat; sent there, it lands in it.
     */
    @Test
    public void sharedTextToAContactWithoutAChatIsSentInTheirChat() throws Exception {
        AppStart.mainScreen();
        Contact2 dan = InviteScreensTest.contact("2D00000E", "Dan");
        Contact2 eve = InviteScreensTest.contact("2D00000F", "Eve");
        Intent share = new Intent(AppStart.application(), SingleEntryShareActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
        SingleEntryShareActivity screen = AppStart.screen(SingleEntryShareActivity.class, new Intent(share)).get();
        tapContact(screen, "Dan");
        sentInChatWith(screen, dan);
        sentInChatWith(AppStart.screen(SingleEntryShareActivity.class, share.putExtra("directShareUserUri", eve.uri)).get(), eve);
    }

    /** Text shared with two contacts added: their name typed in the Contacts page's search leaves that row alone, and a tap sends in their chat. */
    @Test
    public void sharedTextToAContactFoundByItsNameIsSentInTheirChat() throws Exception {
        AppStart.mainScreen();
        InviteScreensTest.contact("2D000010", "Ann Srch");
        Contact2 bob = InviteScreensTest.contact("2D000011", "Bob Srch");
        SingleEntryShareActivity screen = AppStart.screen(SingleEntryShareActivity.class, new Intent(AppStart.application(), SingleEntryShareActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).get();
        ((View) ConversationActivityTest.withText(screen.findViewById(R.id.main_tabstrip),
                screen.getString(R.string.share_activity_header_contacts)).getParent()).performClick();
        View contacts = screen.findViewById(R.id.contacts_list);
        AppStart.await(() -> ConversationActivityTest.laidOut(screen) != null && ConversationActivityTest.withText(contacts, "Ann Srch") != null);
        ((SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("bob srch", false);
        AppStart.await(() -> ConversationActivityTest.laidOut(screen) != null && ConversationActivityTest.withText(contacts, "Ann Srch") == null);
        assertEquals(1, ((RecyclerView) contacts).getAdapter().getItemCount());
        tapContact(screen, "Bob Srch");
        sentInChatWith(screen, bob);
    }

    /**
     * Text shared with two groups made: the Groups page names each row's group beside its chat;
     * the group's name typed in the search leaves its row alone, and a tap sends the text in that group's chat.
     */
    @Test
    public void sharedTextToAGroupFoundByItsNameIsSentInItsChat() throws Exception {
        AppStart.mainScreen();
        String hikers = GroupScreensTest.newGroup("Hikers");
        GroupScreensTest.newGroup("Cooks");
        SingleEntryShareActivity screen = AppStart.screen(SingleEntryShareActivity.class, new Intent(AppStart.application(), SingleEntryShareActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).get();
        ((View) ConversationActivityTest.withText(screen.findViewById(R.id.main_tabstrip),
                screen.getString(R.string.share_activity_header_groups)).getParent()).performClick();
        AppStart.await(() -> ConversationActivityTest.withText(ConversationActivityTest.laidOut(screen), "Hikers: General discussion") != null
                && ConversationActivityTest.withText(screen.getWindow().getDecorView(), "Cooks: General discussion") != null);
        ((SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("Hikers", false);
        AppStart.await(() -> ConversationActivityTest.withText(ConversationActivityTest.laidOut(screen), "Cooks: General discussion") == null);
        View row = ConversationActivityTest.withText(screen.getWindow().getDecorView(), "Hikers: General discussion");
        ListView rows = (ListView) row.getParent();
        assertEquals(1, rows.getCount());
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        while (opened != null && (opened.getComponent() == null
                || !GroupConversationActivity.class.getName().equals(opened.getComponent().getClassName()))) {
            opened = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(hikers, opened.getStringExtra("groupUri"));
        GroupConversationActivity chat = AppStart.screen(GroupConversationActivity.class, opened).get();
        chat.findViewById(R.id.send_button).performClick();
        String uri = opened.getStringExtra("groupConversationUri");
        AppStart.await(() -> "look at this".equals(Alaska.getBbidModel().getMessage(Message2.messageKey(uri, "1")).text));
        assertEquals(hikers, Alaska.getBbidModel().getGroupConversation(uri).groupUri);
    }

    /** Taps the share screen's Contacts tab, then the contact's row on that page. */
    public static void tapContact(SingleEntryShareActivity screen, String name) throws Exception {
        ((View) ConversationActivityTest.withText(screen.findViewById(R.id.main_tabstrip),
                screen.getString(R.string.share_activity_header_contacts)).getParent()).performClick();
        View contacts = screen.findViewById(R.id.contacts_list);
        AppStart.await(() -> ConversationActivityTest.laidOut(screen) != null && ConversationActivityTest.withText(contacts, name) != null);
        ((View) ConversationActivityTest.withText(contacts, name).getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sends the text in the chat the share screen opened; it lands in the contact's one-to-one conversation. */
    private static void sentInChatWith(SingleEntryShareActivity screen, Contact2 contact) throws Exception {
        ConversationActivity chat = ConversationActivityTest.openedChat(screen).get();
        chat.findViewById(R.id.send_button).performClick();
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        AppStart.await(() -> "look at this".equals(Alaska.getMainModel().getMessage(uri, "1").text));
        assertEquals(Collections.singletonList(contact.uri), Alaska.getMainModel().getConversation(uri).participants);
    }
}
