package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.media.preview.MediaEntry;
import com.welbetia.ui.adapters.MessageListAdapter;
import com.welbetia.ui.share.SingleEntryShareActivity;
import com.welbetia.ui.share.SingleEntryShareActivityTest;
import com.welbetia.util.TriState;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class ConversationActivityTest {

    /** Text of blanks only is not sent: the list stays empty and the text stays in the box. */
    @Test
    public void blankTextIsNotSent() throws Exception {
        Alaska app = AppStart.application();
        Intent open = new Intent(app, ConversationActivity.class).putExtra("conversation_uri", "bbmpim://conversation/blank1");
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, open).get();
        chat.messageInput.setText("   ");
        chat.findViewById(R.id.send_button).performClick();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.list_messages)).getAdapter().getItemCount());
        assertEquals("   ", chat.messageInput.getText().toString());
    }

    /** The private chat sends the typed text the same way; it comes back into its list. */
    @Test
    public void privateChatSendsTextAndShowsIt() throws Exception {
        Alaska app = AppStart.application();
        String uri = "bbmpim://conversation/private_p1";
        // as the notification of a private chat builds it
        Intent open = new Intent(app, PrivateConversationActivity.class).putExtra("conversation_uri", uri);
        PrivateConversationActivity chat = AppStart.screen(PrivateConversationActivity.class, open).get();
        ((TextView) chat.findViewById(R.id.message_input_text)).setText("just us");
        chat.findViewById(R.id.send_button).performClick();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(texts(list), showsText(list, "just us"));
    }

    /** A chat opened with a contact sends each typed text; both show in the screen's list, above the input box. */
    @Test
    public void sendsTextAndShowsItInTheList() throws Exception {
        Alaska app = AppStart.application();
        Future<String> created = MessageFormatter.createConversation("2A3B4C5D", 0, false, null);
        for (int i = 0; i < 100 && !created.isDone(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String uri = created.get(1, TimeUnit.SECONDS);
        // as MainActivity.openConversation and the chat list build it
        Intent open = new Intent(app, ConversationActivity.class).putExtra("conversation_uri", uri);
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, open).get();

        final RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        for (final String text : new String[] {"hello there", "and again"}) {
            chat.messageInput.setText(text);
            chat.findViewById(R.id.send_button).performClick();
            final int before = list.getAdapter().getItemCount();
            AppStart.await(() -> list.getAdapter().getItemCount() > before);
            assertEquals("", chat.messageInput.getText().toString());
        }
        assertEquals(2, list.getAdapter().getItemCount());
        View screen = chat.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 320, 470);
        assertTrue(texts(list), showsText(list, "hello there") && showsText(list, "and again"));
        assertTrue(chat.messageInput.isShown() && chat.messageInput.getHeight() > 0);
    }

    /**
     * From the main screen, the Chats tab's button and a contact's PIN: the chat opened has the
     * contact's name as its title and shows no bar to add or block the contact.
     */
    @Test
    public void aChatWithAContactIsTitledWithItsName() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000001", "Dan"));
        View screen = chat.getWindow().getDecorView();
        AppStart.await(() -> "Dan".contentEquals(chat.getTitle()) && showsText(screen, "Dan"));
        assertFalse(chat.findViewById(R.id.bbm_phone_contact_add_block).isShown());
    }

    /** A chat started the same way with a PIN the user invited shows the bar, saying the person was invited. */
    @Test
    public void aChatWithAnInvitedPinShowsTheAddBar() throws Exception {
        MainActivity main = AppStart.mainScreen();
        String uri = InviteScreensTest.invite("2D000006").userUri;
        AppStart.await(() -> Alaska.getMainModel().getContact(uri).exists == TriState.YES);
        ConversationActivity chat = chatWith(main, Alaska.getMainModel().getContact(uri));
        AppStart.await(() -> showsText(chat.getWindow().getDecorView(), chat.getString(R.string.invitation_sent)));
        assertTrue(chat.findViewById(R.id.bbm_phone_contact_add_block).isShown());
    }

    /** From the main screen, a chat with a contact whose client holds private chats, menu Private chat: the private chat screen opens. */
    @Test
    public void privateChatFromTheChatMenuOpensThePrivateChatScreen() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 eve = InviteScreensTest.contact("2D000009", "Eve");
        // the contact's capabilities, as the server reports them
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject().put("uri", eve.uri)
                .put("capabilities", new org.json.JSONArray().put("PrivateChat"))), "user"));
        AppStart.await(() -> Alaska.getMainModel().getContact(eve.uri).hasCapability(com.welbetia.model.Contact2.Capability.PrivateChat));
        ConversationActivity chat = chatWith(main, eve);
        shadowOf(chat).clickMenuItem(R.id.bbm_private_chat_menu);
        Intent[] opened = new Intent[1];
        AppStart.await(() -> (opened[0] = shadowOf(chat).getNextStartedActivity()) != null && opened[0].getComponent() != null
                && PrivateConversationActivity.class.getName().equals(opened[0].getComponent().getClassName()));
        PrivateConversationActivity screen = AppStart.screen(PrivateConversationActivity.class, opened[0]).get();
        String uri = opened[0].getStringExtra("conversation_uri");
        assertEquals(Collections.singletonList(eve.uri), Alaska.getMainModel().getConversation(uri).participants);
        assertFalse(screen.isFinishing());
        // Eve writes in it: the private chat's own notice, which opens it
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", uri)
                .put("senderUri", eve.uri).put("incoming", true).put("content", "psst")), "message"));
        ShadowNotificationManager tray = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        AppStart.await(() -> tray.getNotification(9001) != null);
        assertEquals(uri, shadowOf(tray.getNotification(9001).contentIntent).getSavedIntents()[1].getStringExtra("conversation_uri"));
    }

    /** The Chats tab's button and the contact's PIN typed: the chat opened with the contact. */
    public static ConversationActivity chatWith(MainActivity main, com.welbetia.model.Contact2 contact) throws Exception {
        return chatScreenWith(main, contact).get();
    }

    /** As chatWith, answering the chat's screen as the system runs it. */
    private static ActivityController<ConversationActivity> chatScreenWith(MainActivity main, com.welbetia.model.Contact2 contact) throws Exception {
        main.findViewById(R.id.floating_action_button).performClick();
        // the PIN typed in StartChatActivity comes back
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("com.welbetia.selectedcontactspins", new java.util.ArrayList<String>(Collections.singletonList(contact.pin))));
        return openedChat(main);
    }

    /** The chat that the screen (the main screen, the share screen) opened, started. */
    public static ActivityController<ConversationActivity> openedChat(android.app.Activity main) throws Exception {
        Intent[] opened = new Intent[1];
        AppStart.await(() -> (opened[0] = shadowOf(main).getNextStartedActivity()) != null && opened[0].getComponent() != null
                && ConversationActivity.class.getName().equals(opened[0].getComponent().getClassName()));
        return AppStart.screen(ConversationActivity.class, opened[0]);
    }

    /**
     * A chat opened again from its contact in the Contacts tab keeps its two messages; the next one
     * is message 3. Each chat is left by Back and the system's pause, stop and destroy; a third one
     * opens and sends.
     */
    @Test
    public void aChatReopenedFromItsContactKeepsItsMessages() throws Exception {
        MainActivity main = AppStart.mainScreen();
        InviteScreensTest.contact("2D000003", "Dan");
        ((com.welbetia.bali.ui.main.MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(1).performClick();
        ShadowLooper.idleMainLooper();
        ActivityController<ConversationActivity> chat = chatFromContactsTab(main, "Dan");
        for (String text : new String[] {"one", "two"}) {
            send(chat.get(), text);
        }
        chat.get().onBackPressed();
        chat.pause().stop().destroy();
        ActivityController<ConversationActivity> again = chatFromContactsTab(main, "Dan");
        AppStart.await(() -> ((RecyclerView) again.get().findViewById(R.id.list_messages)).getAdapter().getItemCount() == 2);
        send(again.get(), "three");
        again.get().onBackPressed();
        again.pause().stop().destroy();
        ConversationActivity third = chatFromContactsTab(main, "Dan").get();
        send(third, "four");
        String uri = third.getIntent().getStringExtra("conversation_uri");
        assertEquals("one", Alaska.getMainModel().getMessage(uri, "1").text);
        assertEquals("three", Alaska.getMainModel().getMessage(uri, "3").text);
        assertEquals("four", Alaska.getMainModel().getMessage(uri, "4").text);
    }

    /** Taps the contact's row in the main screen's Contacts tab; answers the chat it opens. */
    private static ActivityController<ConversationActivity> chatFromContactsTab(MainActivity main, String name) throws Exception {
        android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.contacts_list);
        int row = AppStart.gridRows(grid, R.id.contact_name, Collections.singletonList(name)).get(name);
        grid.performItemClick(grid.getChildAt(row - grid.getFirstVisiblePosition()), row, grid.getItemIdAtPosition(row));
        return openedChat(main);
    }

    /** From the main screen, a chat with a contact: its menu's Private chat starts a private chat with the contact. */
    @Test
    public void privateChatMenuStartsAPrivateChatWithTheContact() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 eve = InviteScreensTest.contact("2D000002", "Eve");
        ConversationActivity chat = chatWith(main, eve);
        AppStart.await(() -> chat.contactGetLoader.get().isPresent() && chat.contactGetLoader.get().get().exists == TriState.YES);
        shadowOf(chat).clickMenuItem(R.id.bbm_private_chat_menu);
        AppStart.await(() -> {
            for (com.welbetia.model.Conversation conversation : Alaska.getMainModel().getConversations().get()) {
                if (conversation.uri.startsWith("bbmpim://conversation/private_") && conversation.participants.contains(eve.uri)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** From the main screen, a chat with a contact: two messages the contact's device delivers in one add both show. */
    @Test
    public void twoMessagesDeliveredTogetherBothShow() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 dan = InviteScreensTest.contact("2D000004", "Dan");
        ConversationActivity chat = chatWith(main, dan);
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        // what the server delivers: the contact's two messages at once
        Alaska.getMainModel().send(DataStore.Requests.listAdd(java.util.Arrays.asList(
                new JSONObject().put("conversationUri", uri).put("senderUri", dan.uri).put("incoming", true).put("content", "first"),
                new JSONObject().put("conversationUri", uri).put("senderUri", dan.uri).put("incoming", true).put("content", "second")), "message"));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        AppStart.await(() -> showsText(laidOut(chat), "first") && showsText(list, "second"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * From the main screen, a chat with a contact: the more button's Send location sends where the
     * device is; the location shows in the chat (no map picture made: its placeholder, and the
     * coordinates as its label) and a tap on its map opens it on a map.
     */
    @Test
    public void aLocationSentFromTheChatShowsInIt() throws Exception {
        MainActivity main = AppStart.mainScreen();
        ConversationActivity chat = chatWith(main, InviteScreensTest.contact("2D000005", "Dan"));
        laidOut(chat).findViewById(R.id.attach_more).performClick();
        locationSent(chat).performClick();
        assertEquals("geo:0,0?q=43.5,-80.25(43.5, -80.25)", shadowOf(chat).getNextStartedActivity().getData().toString());
    }

    /** From the main screen, a chat with a contact: Share live location, Share my location, and the pane's Send location shares the location in the chat. */
    @Test
    public void sendLocationOnTheLiveLocationPaneSharesItInTheChat() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000008", "Dan"));
        shadowOf(chat).clickMenuItem(R.id.bbm_glympes_menu);
        Intent open = shadowOf(chat).peekNextStartedActivityForResult().intent;
        android.app.Activity viewer = AppStart.next(chat);
        shadowOf(viewer).clickMenuItem(R.id.glympse_reply);
        shadowOf(chat).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        locationSent(chat);
    }

    /** With the location allowed and on, Send location tapped on the chat's lower pane: once the device is at 43.5, -80.25 the chat shows it with its map (returned). */
    static View locationSent(ConversationActivity chat) throws Exception {
        shadowOf(chat.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        withText(laidOut(chat), chat.getString(R.string.attach_list_send_location)).performClick();
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(43.5);
        here.setLongitude(-80.25);
        shadowOf(locations).simulateLocation(here);
        View[] map = new View[1];
        AppStart.await(() -> (map[0] = laidOut(chat).findViewById(R.id.location_image)) != null && map[0].isShown());
        AppStart.await(() -> ((android.widget.ImageView) map[0]).getDrawable() != null && showsText(laidOut(chat), "43.5, -80.25"));
        return map[0];
    }

    /** From the main screen, a chat with a contact: a text sent with the timer set shows as timed, with its time, not its text. */
    @Test
    public void aTimedMessageSentFromTheChatShowsAsTimed() throws Exception {
        MainActivity main = AppStart.mainScreen();
        ConversationActivity chat = chatWith(main, InviteScreensTest.contact("2D000006", "Dan"));
        chat.messageInput.setText("gone soon");
        View timer = chat.findViewById(R.id.message_options_button);
        AppStart.await(() -> timer.isShown() && timer.isEnabled());
        timer.performClick();
        View[] set = new View[1];
        AppStart.await(() -> (set[0] = laidOut(chat).findViewById(R.id.ephemeral_picker_set_time)) != null && set[0].isShown());
        ((android.widget.NumberPicker) chat.findViewById(R.id.ephemeral_picker_value)).setValue(10);
        set[0].performClick();
        String timed = chat.getResources().getQuantityString(R.plurals.ephemeral_timer_set_seconds, 10, 10);
        AppStart.await(() -> showsText(laidOut(chat), timed) && !showsText(chat.getWindow().getDecorView(), "gone soon"));
    }

    /**
     * From the main screen, a chat with a contact: End chat asks (the chat list's End chat prompt)
     * (offering Shred) and, with Shred ticked and confirmed, ends the chat and leaves it; a multi-person
     * chat's Leave chat does the same, offering Block and no Shred, with Block ticked. Once the
     * system has left each screen, the Chats tab lists neither.
     */
    @Test
    public void endChatAndLeaveChatAskAndEndTheChat() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 dan = InviteScreensTest.contact("2D000007", "Dan"), eve = InviteScreensTest.contact("2D000008", "Eve");
        ActivityController<ConversationActivity> chat = chatScreenWith(main, dan);
        String uri = chat.get().getIntent().getStringExtra("conversation_uri");
        send(chat.get(), "bye");
        Alaska.getMainModel().send(DataStore.AppRequestFactory.createNewConversation("bbmpim://conversation/duo",
                com.welbetia.conversation.format.JsonConverter.toJsonList(null, java.util.Arrays.asList(dan.uri, eve.uri))));
        ActivityController<ConversationActivity> mpc = AppStart.screen(ConversationActivity.class, new Intent(main, ConversationActivity.class)
                .putExtra("conversation_uri", "bbmpim://conversation/duo"));
        for (ActivityController<ConversationActivity> shown : java.util.Arrays.asList(chat, mpc)) {
            ConversationActivity screen = shown.get();
            shadowOf(screen).clickMenuItem(shown == chat ? R.id.conversation_menu_delete : R.id.conversation_menu_leave);
            View prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertTrue(showsText(prompt, screen.getString(R.string.chat_delete_title)));
            // the one-to-one chat offers Shred and no Block; the multi-person one Block and no Shred
            assertEquals(shown == mpc, showsText(prompt, screen.getString(R.string.chat_delete_block)));
            assertEquals(shown == chat, showsText(prompt, screen.getString(R.string.chat_delete_shred)));
            withText(prompt, screen.getString(shown == chat ? R.string.chat_delete_shred : R.string.chat_delete_block)).performClick();
            confirm();
            AppStart.await(() -> screen.isFinishing());
            shown.pause().stop().destroy();
        }
        AppStart.await(() -> Alaska.getMainModel().getConversation(uri).exists == TriState.NO
                && Alaska.getMainModel().getConversation("bbmpim://conversation/duo").exists == TriState.NO);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // no row besides the list's header
        android.widget.ListView chats = (android.widget.ListView) main.findViewById(R.id.chatslist);
        assertEquals(chats.getHeaderViewsCount(), chats.getCount());
    }

    /** The chat's screen laid out on a 320x470 screen. */
    public static View laidOut(android.app.Activity screen) {
        return laidOut(screen, 320, 470);
    }

    /** The screen laid out at this size (a tall one shows a whole list). */
    static View laidOut(android.app.Activity screen, int width, int height) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        return decor;
    }

    /** The positive button of the dialog shown last. */
    static void confirm() {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types the text into the chat and sends it; waits until it is listed. */
    static void send(ConversationActivity chat, String text) throws Exception {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        int before = list.getAdapter().getItemCount();
        chat.messageInput.setText(text);
        chat.findViewById(R.id.send_button).performClick();
        AppStart.await(() -> list.getAdapter().getItemCount() > before);
    }

    /**
     * From the main screen, a chat with a contact: a long-press on a sent message opens its menu;
     * Copy copies its text, Forward hands the chooser the text with its time and sender (the
     * contact tapped on its Contacts page asks to confirm: Cancel stays, OK forwards it into the
     * contact's chat), and Delete, confirmed, takes it out of the chat.
     */
    @Test
    public void longPressOnASentMessageOpensItsMenu() throws Exception {
        MainActivity main = AppStart.mainScreen();
        ProfileScreensTest.nameMyself("Ann");
        ConversationActivity chat = chatWith(main, InviteScreensTest.contact("2D000004", "Dan"));
        send(chat, "see you at 6");
        choose(chat, "see you at 6", "Copy");
        android.content.ClipboardManager clips = (android.content.ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see you at 6", clips.getPrimaryClip().getItemAt(0).getText().toString());
        choose(chat, "see you at 6", "Forward");
        Intent forward = shadowOf(chat).getNextStartedActivity();
        String forwarded = forward.getStringExtra("forwardMessageToConversation");
        assertTrue(forwarded, forwarded.matches("\\[.+\\] Ann: see you at 6"));
        SingleEntryShareActivity share = AppStart.screen(SingleEntryShareActivity.class, forward).get();
        SingleEntryShareActivityTest.tapContact(share, "Dan");
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(share.isFinishing());
        SingleEntryShareActivityTest.tapContact(share, "Dan");
        confirm();
        openedChat(share);
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        AppStart.await(() -> forwarded.equals(Alaska.getMainModel().getMessage(uri, "2").text));
        choose(chat, "see you at 6", "Delete");
        confirm();
        AppStart.await(() -> !showsText(laidOut(chat), "see you at 6"));
    }

    /**
     * From the main screen, a chat with a contact: Edit on a sent message and its new text sent
     * change its text; Quote on it and a reply typed show the reply as a quote of it.
     */
    @Test
    public void editAndQuoteFromTheMessageMenu() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000005", "Dan"));
        send(chat, "lunch at noon?");
        choose(chat, "lunch at noon?", "Edit");
        chat.messageInput.setText("lunch at one?");
        chat.findViewById(R.id.send_button).performClick();
        AppStart.await(() -> showsText(laidOut(chat), "lunch at one?") && !showsText(laidOut(chat), "lunch at noon?"));
        choose(chat, "lunch at one?", "Quote");
        send(chat, "sure");
        AppStart.await(() -> {
            for (View v = withText(laidOut(chat), "sure"); v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
                TextView quoted = (TextView) v.findViewById(R.id.message_context_label);
                if (quoted != null) {
                    return "lunch at one?".equals(quoted.getText().toString());
                }
            }
            return false;
        });
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.list_messages)).getAdapter().getItemCount());
    }

    /**
     * From the main screen, a chat with a contact: Recall message on a sent message, confirmed, takes it out of
     * the chat, with no row of it left whose menu offers Edit, Copy, Quote or Forward; the other message stays.
     */
    @Test
    public void aRecalledMessageLeavesTheChat() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000007", "Dan"));
        send(chat, "wrong chat");
        send(chat, "see you");
        choose(chat, "wrong chat", chat.getString(R.string.positive_btn_delete_retract_confirmation));
        confirm();
        AppStart.await(() -> !showsText(laidOut(chat), "wrong chat") && !showsText(laidOut(chat), chat.getString(R.string.conversation_message_recall_pending)));
        assertFalse(texts(laidOut(chat)), showsText(laidOut(chat), chat.getString(R.string.conversation_message_recalled)));
        assertTrue(showsText(laidOut(chat), "see you"));
    }

    /** From the main screen, a chat with four messages: the last recalled, then the second; the second leaves the chat too. */
    @Test
    public void anEarlierMessageRecalledAfterTheLastLeavesTheChat() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000012", "Dan"));
        for (String text : new String[] {"one", "two", "three", "four"}) {
            send(chat, text);
        }
        for (String text : new String[] {"four", "two"}) {
            choose(chat, text, chat.getString(R.string.positive_btn_delete_retract_confirmation));
            confirm();
            AppStart.await(() -> !showsText(laidOut(chat), text) && !showsText(laidOut(chat), chat.getString(R.string.conversation_message_recall_pending)));
        }
    }

    /**
     * From the main screen, a chat with a contact: a reply quoting a message and a reply quoting
     * that reply each open the message menu on a long-press (the second quotes the first); Recall
     * message on the second recalls it.
     */
    @Test
    public void twoQuoteRepliesEachOpenTheMessageMenu() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D00000D", "Dan"));
        send(chat, "trail is open");
        for (String[] quoteAndReply : new String[][] {{"trail is open", "sure"}, {"sure", "me too"}}) {
            choose(chat, quoteAndReply[0], chat.getString(R.string.context_menu_quote_message));
            send(chat, quoteAndReply[1]);
        }
        choose(chat, "me too", chat.getString(R.string.positive_btn_delete_retract_confirmation));
        confirm();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        AppStart.await(() -> {
            Message2 reply = ((MessageListAdapter) list.getAdapter()).getItem(2).message;
            return "sure".equals(reply.json.optJSONObject("contextData").optString("text")) && reply.recallState == Message2.MessageState.Recalled;
        });
    }

    /** From the main screen, a chat with a contact: two texts over 2000 characters each show their start, and Read more opens each whole. */
    @Test
    public void longTextsShowTheirStartAndReadMoreOpensThemWhole() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000008", "Dan"));
        for (String word : new String[] {"north ", "south "}) {
            String text = new String(new char[400]).replace("\0", word).trim();
            send(chat, text);
            AppStart.await(() -> showsText(laidOut(chat), text.substring(0, 149) + "\u2026"));
            View more = withText(laidOut(chat), text.substring(0, 149) + "\u2026");
            while (!more.hasOnClickListeners()) {
                more = (View) more.getParent();
            }
            more.performClick();
            Intent[] opened = new Intent[1];
            AppStart.await(() -> (opened[0] = shadowOf(chat).getNextStartedActivity()) != null);
            android.app.Activity viewer = AppStart.screen(ConversationLargeMessageViewerActivity.class, opened[0]).get();
            AppStart.await(() -> showsText(laidOut(viewer), text));
        }
    }

    /** From the main screen, a chat with a contact: a long text sent, once the contact has read it, shows the read tick. */
    @Test
    public void aLongTextTheContactReadShowsTheReadTick() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000013", "Dan"));
        send(chat, new String(new char[400]).replace("\0", "north ").trim());
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        AppStart.await(() -> Alaska.getMainModel().getMessage(uri, "1").deliveryState == Message2.DeliveryState.Sent);
        // the contact's device reports it read
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject()
                .put("conversationUri", uri).put("messageId", "1").put("state", "Read")), "message"));
        java.util.ArrayList<View> ticks = new java.util.ArrayList<>();
        AppStart.await(() -> {
            laidOut(chat).findViewsWithText(ticks, "message_icon_read", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !ticks.isEmpty();
        });
    }

    /** From the main screen, a chat with a contact: the chat menu's Ping, twice, shows two pings in the chat. */
    @Test
    public void twoPingsFromTheChatMenuShowInIt() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000008", "Dan"));
        shadowOf(chat).clickMenuItem(R.id.conversation_menu_ping);
        shadowOf(chat).clickMenuItem(R.id.conversation_menu_ping);
        String ping = "[" + chat.getString(R.string.chat_bubble_ping_text) + "]";
        AppStart.await(() -> texts(laidOut(chat, 480, 1600)).split(java.util.regex.Pattern.quote(ping), -1).length == 3);
    }

    /** From the main screen, a chat with three messages: Copy chat and Email chat hold the three, in order. */
    @Test
    public void copyChatAndEmailChatHoldItsMessages() throws Exception {
        ConversationActivity chat = chatWith(AppStart.mainScreen(), InviteScreensTest.contact("2D000009", "Dan"));
        for (String text : new String[] {"one", "two", "three"}) {
            send(chat, text);
        }
        shadowOf(chat).clickMenuItem(R.id.conversation_menu_copy);
        android.content.ClipboardManager clips = (android.content.ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        AppStart.await(clips::hasPrimaryClip);
        String copied = clips.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.matches("\\[.+\\] .*: one\n\\[.+\\] .*: two\n\\[.+\\] .*: three"));
        shadowOf(chat).clickMenuItem(R.id.conversation_menu_email);
        Intent[] chooser = new Intent[1];
        AppStart.await(() -> (chooser[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals(copied, ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** From the main screen, a chat with a contact: Invite more with two contacts picked makes it a chat of the three. */
    @Test
    public void inviteMoreAddsThePickedContactsToTheChat() throws Exception {
        MainActivity main = AppStart.mainScreen();
        String dan = InviteScreensTest.contact("2D00000A", "Dan").uri;
        java.util.ArrayList<String> picked = new java.util.ArrayList<String>(java.util.Arrays.asList(
                InviteScreensTest.contact("2D00000B", "Ann").uri, InviteScreensTest.contact("2D00000C", "Bob").uri));
        ConversationActivity chat = chatWith(main, Alaska.getMainModel().getContact(dan));
        shadowOf(chat).clickMenuItem(R.id.bbm_invitemore);
        // the two contacts picked in the contact picker come back
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("com.welbetia.selectedcontactsuris", picked));
        AppStart.await(() -> showsText(laidOut(chat), chat.getString(R.string.new_conversation_mpc_header))
                && showsText(laidOut(chat), chat.getString(R.string.new_group_header_counter_plural, 3)));
        assertTrue(Alaska.getMainModel().getConversation(chat.getIntent().getStringExtra("conversation_uri")).participants.containsAll(picked));
    }

    /** Long-presses the text in the chat as a finger does, then picks the item of the menu that opens. */
    static void choose(android.app.Activity chat, String text, String item) throws Exception {
        choose(chat, withText(laidOut(chat), text), item);
    }

    /** Long-presses the view in the laid-out chat as a finger does, then picks the item of the menu that opens. */
    static void choose(android.app.Activity chat, View bubble, String item) throws Exception {
        View screen = chat.getWindow().getDecorView();
        int[] at = new int[2];
        bubble.getLocationInWindow(at);
        float x = at[0] + bubble.getWidth() / 2f, y = at[1] + bubble.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        screen.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        // a menu opened at the finger is a popup; one the bubble opens itself, a dialog
        android.widget.PopupWindow popup = shadowOf(chat.getApplication()).getLatestPopupWindow();
        android.widget.ListView menu = popup != null && popup.isShowing() ? (android.widget.ListView) popup.getContentView()
                : ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The attach button of a chat opens the attachment panel with its items. */
    @Test
    public void attachButtonOpensTheAttachmentPanel() throws Exception {
        Alaska app = AppStart.application();
        Intent open = new Intent(app, ConversationActivity.class).putExtra("conversation_uri", "bbmpim://conversation/attach1");
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, open).get();
        chat.findViewById(R.id.attach_more).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(showsText(chat.getWindow().getDecorView(), chat.getString(R.string.attach_list_send_location)));
    }

    /** Messages another user sends into a chat that is not open show one notice; opening the chat clears it. */
    @Test
    public void messagesFromAnotherUserAreNotifiedUntilTheChatIsOpened() throws Exception {
        Alaska app = AppStart.application();
        String uri = "bbmpim://conversation/note1";
        // what the server delivers: the sender, then each of the sender's messages
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(
                new JSONObject().put("uri", "bbmpim://user/id/41").put("displayName", "Ann")), "user"));
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (String text : new String[] {"hi", "are you there"}) {
            Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", uri)
                    .put("senderUri", "bbmpim://user/id/41").put("incoming", true).put("content", text)), "message"));
            AppStart.await(() -> tray.getNotification(2) != null && String.valueOf(tray.getNotification(2).extras
                    .get(Notification.EXTRA_TEXT)).contains(text));
        }
        CharSequence[] lines = tray.getNotification(2).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("[Ann: hi, Ann: are you there]", java.util.Arrays.toString(lines));
        // as the notice opens it
        AppStart.screen(ConversationActivity.class, new Intent(app, ConversationActivity.class).putExtra("conversation_uri", uri));
        assertNull(tray.getNotification(2));
    }

    /**
     * The message box's keyboard shows no action key while Enter makes a new line, and Send when
     * Enter sends.
     */
    @Test
    public void theKeyboardShowsSendOnlyWhenEnterSends() throws Exception {
        Alaska app = AppStart.application();
        Intent open = new Intent(app, ConversationActivity.class).putExtra("conversation_uri", "bbmpim://conversation/keys1");
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, open).get();
        android.view.inputmethod.EditorInfo info = new android.view.inputmethod.EditorInfo();
        chat.messageInput.onCreateInputConnection(info);
        assertEquals(android.view.inputmethod.EditorInfo.IME_ACTION_NONE, info.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        chat.messageInput.setKeyboardEnterAsNewLineOverrideAllowed(false);
        info = new android.view.inputmethod.EditorInfo();
        chat.messageInput.onCreateInputConnection(info);
        assertEquals(android.view.inputmethod.EditorInfo.IME_ACTION_SEND, info.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
    }

    /**
     * A reply typed into the notification of another user's message, from the main screen, is sent
     * into the message's chat and its notice goes; a later message from another chat gets a notice
     * of its own, with its Reply.
     */
    @Test
    public void replyTypedIntoAMessageNotificationIsSentIntoItsChat() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        String uri = "bbmpim://conversation/reply1";
        // what the server delivers: the sender, then the sender's message into a chat that is not open
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(
                new JSONObject().put("uri", "bbmpim://user/id/61").put("displayName", "Ann")), "user"));
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", uri)
                .put("senderUri", "bbmpim://user/id/61").put("incoming", true).put("content", "lunch?")), "message"));
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        AppStart.await(() -> tray.getNotification(2) != null);
        // the user types the reply into the notification's reply action
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(tray.getNotification(2)).getActions().get(0);
        android.os.Bundle typed = new android.os.Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way");
        Intent answer = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.getActionIntent().send(app, 0, answer);
        AppStart.await(() -> "on my way".equals(Alaska.getMainModel().getMessage(uri, "2").text));
        AppStart.await(() -> tray.getNotification(2) == null);
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", "bbmpim://conversation/reply2")
                .put("senderUri", "bbmpim://user/id/61").put("incoming", true).put("content", "and Bob?")), "message"));
        AppStart.await(() -> tray.getNotification(2) != null);
        assertEquals("and Bob?", String.valueOf(tray.getNotification(2).extras.get(Notification.EXTRA_TEXT)));
        assertEquals(1, new NotificationCompat.WearableExtender(tray.getNotification(2)).getActions().size());
    }

    /** Messages from two chats, the later chat read: the notice left opens the earlier chat. */
    @Test
    public void theNoticeOfAChatOpensThatChatAfterAnotherChatsNotice() throws Exception {
        Alaska app = AppStart.application();
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(
                new JSONObject().put("uri", "bbmpim://user/id/71").put("displayName", "Ann")), "user"));
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (String uri : new String[] {"bbmpim://conversation/two1", "bbmpim://conversation/two2"}) {
            Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", uri)
                    .put("senderUri", "bbmpim://user/id/71").put("incoming", true).put("content", uri)), "message"));
            AppStart.await(() -> tray.getNotification(2) != null && String.valueOf(tray.getNotification(2).extras.get(Notification.EXTRA_TEXT)).contains(uri));
        }
        Alaska.getMainModel().markRead("bbmpim://conversation/two2");
        AppStart.await(() -> tray.getNotification(2) != null && tray.getNotification(2).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) == null);
        assertEquals("bbmpim://conversation/two1", shadowOf(tray.getNotification(2).contentIntent).getSavedIntent().getStringExtra("conversation_uri"));
    }

    /** The voice call menu of a chat with a contact places the call; the media service connects it. */
    @Test
    public void voiceCallMenuCallsTheContact() throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
        String dan = "bbmpim://user/id/51";
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(
                new JSONObject().put("uri", dan).put("displayName", "Dan").put("isContact", true)), "user"));
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject()
                .put("conversationUri", "bbmpim://conversation/call1").put("participants", new org.json.JSONArray().put(dan))), "conversation"));
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, new Intent(app, ConversationActivity.class)
                .putExtra("conversation_uri", "bbmpim://conversation/call1")).get();
        AppStart.await(() -> chat.contactGetLoader.get().isPresent() && chat.contactGetLoader.get().get().exists == com.welbetia.util.TriState.YES);
        shadowOf(chat).clickMenuItem(R.id.bbm_voice_menu);
        com.welbetia.call.CallManager calls = com.welbetia.call.CallManager.getInstance(app);
        AppStart.await(() -> calls.getState() == com.welbetia.call.CallManager.STATE_CONNECTED);
        assertEquals(dan, calls.remoteUser.get());
        // the call manager outlives the test: the call ends
        com.welbetia.call.CallManager.getCallback(app).onCallEnded(calls.callId, 1);
    }

    /** Two pictures picked and previewed with a caption are sent into the chat, the caption on the last. */
    @Test
    public void pickedPicturesAreSentWithTheirCaption() throws Exception {
        Alaska app = AppStart.application();
        String uri = "bbmpim://conversation/pics2";
        ConversationActivity chat = AppStart.screen(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("conversation_uri", uri)).get();
        java.util.ArrayList<MediaEntry> items = new java.util.ArrayList<MediaEntry>();
        for (String name : new String[] {"hill.jpg", "lake.jpg"}) {
            java.io.File file = new java.io.File(app.getFilesDir(), name);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            items.add(new MediaEntry(file.getPath(), file.getPath(), null));
        }
        // what the preview the chat started (request 13) returns on Send
        chat.onActivityResult(13, android.app.Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra("pictureBatchPathsAfterPreview", items).putExtra("extra_caption", "two views"));
        AppStart.await(() -> Alaska.getMainModel().getMessage(uri, "2").exists == TriState.YES);
        java.util.Map<String, String> captions = new java.util.HashMap<String, String>();
        for (String id : new String[] {"1", "2"}) {
            org.json.JSONObject sent = Alaska.getMainModel().getMessage(uri, id).json;
            captions.put(sent.optString("filePath"), sent.optString("caption"));
        }
        assertEquals("", captions.get(items.get(0).compressedPath));
        assertEquals("two views", captions.get(items.get(1).compressedPath));
    }

    /** The emoticon button of an empty input opens the sticker picker: a tab a pack (and the settings tab), the first pack's page. */
    @Test
    public void emoticonButtonOpensTheStickerPickerWithATabAPack() throws Exception {
        Alaska app = AppStart.application();
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Arrays.asList(
                new org.json.JSONObject().put("id", "p1").put("name", "Dogs").put("order", 1).put("iconUrl", ""),
                new org.json.JSONObject().put("id", "p2").put("name", "Cats").put("order", 2).put("iconUrl", "")),
                "stickerPack"));
        Intent open = new Intent(app, ConversationActivity.class).putExtra("conversation_uri", "bbmpim://conversation/stickers1");
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, open).get();
        chat.findViewById(R.id.emoticon_button).performClick();
        final View screen = chat.getWindow().getDecorView();
        final RecyclerView tabs = (RecyclerView) chat.findViewById(R.id.page_indicator_scroller);
        AppStart.await(() -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 320, 470);
            return tabs.getChildCount() == 3;
        });
        assertTrue(tabs.isShown() && tabs.getChildAt(2).getRight() <= tabs.getWidth());
        assertTrue(chat.findViewById(R.id.emoticon_sticker_viewpager).isShown());
        View hint = chat.findViewById(R.id.preview_hint);
        assertTrue(hint.isShown());
        hint.findViewById(R.id.preview_hint_close).performClick();
        assertTrue(!hint.isShown() && tabs.isShown());
    }

    /**
     * From the main screen, a chat with a contact: a picture from the gallery, a picture taken with
     * the camera, a file and a voice note, each chosen with the chat's own buttons, reach the core;
     * they show in the chat, the pictures and the file open and the voice note plays.
     */
    @Test
    public void picturesAFileAndAVoiceNoteChosenInAChatAreSentAndOpen() throws Exception {
        MainActivity main = AppStart.mainScreen();
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        ConversationActivity chat = chatWith(main, InviteScreensTest.contact("2D000004", "Ann"));
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        java.io.File picture = file(app, "hill.jpg");
        tapShown(chat, R.id.attach_picture);
        preview(chat, answer(chat, 5, new Intent().putExtra("all_path", new String[] {picture.getPath()})));
        // the camera writes the picture where the chat asks
        hostCamera(app);
        tapShown(chat, R.id.attach_camera);
        java.nio.file.Files.copy(picture.toPath(), new java.io.File(chat.cameraFileUri.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        preview(chat, answer(chat, 7, new Intent()));
        tapShown(chat, R.id.attach_file);
        answer(chat, 6, new Intent().putExtra("extra_selected_file_path", file(app, "notes.txt").getPath()));
        tapShown(chat, R.id.send_button);
        tapShown(chat, R.id.voice_button);
        tap(chat.voiceNotePanel, chat.getString(R.string.voice_note_record));
        tap(chat.voiceNotePanel, chat.getString(R.string.voice_note_stop));
        AppStart.await(() -> Alaska.getMainModel().getMessage(uri, "4").exists == TriState.YES);
        java.util.List<String> sent = new java.util.ArrayList<String>();
        for (String id : new String[] {"1", "2", "3", "4"}) {
            sent.add(new java.io.File(Alaska.getMainModel().getMessage(uri, id).json.optString("filePath")).getName());
        }
        assertTrue(sent.toString(), sent.toString().matches("\\[hill.jpg, IMG_.*jpg, notes.txt, voice_note_.*m4a]"));
        showAndOpen(chat, 2, Alaska.getMainModel().getMessage(uri, "4").json.optString("filePath"));
    }

    /** From the main screen, a chat with a contact: the picture, file and voice note the contact sent show, open and play. */
    @Test
    public void aReceivedPictureFileAndVoiceNoteShowAndOpen() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 bo = InviteScreensTest.contact("2D000005", "Bo");
        ConversationActivity chat = chatWith(main, bo);
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        // what the core lists for what Bo sent: each message with the file it received
        String path = null;
        for (String name : new String[] {"view.jpg", "list.txt", "hello.m4a"}) {
            path = file(chat, name).getPath();
            Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", uri)
                    .put("senderUri", bo.uri).put("incoming", true).put("type", name.endsWith(".jpg") ? "PictureTransfer" : "FileTransfer")
                    .put("filePath", path)), "message"));
        }
        showAndOpen(chat, 1, path);
    }

    /** As above, with the file the core lists by its transfer alone (no shared file id in the message): it opens too. */
    @Test
    public void aReceivedFileListedByItsTransferAloneOpens() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 bo = InviteScreensTest.contact("2D000006", "Bo");
        ConversationActivity chat = chatWith(main, bo);
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        DataStore store = Alaska.getMainModel();
        String path = null;
        for (String name : new String[] {"view.jpg", "list.txt", "hello.m4a"}) {
            path = file(chat, name).getPath();
            JSONObject message = new JSONObject().put("conversationUri", uri).put("senderUri", bo.uri).put("incoming", true)
                    .put("type", name.endsWith(".jpg") ? "PictureTransfer" : "FileTransfer").put("filePath", path);
            if (name.equals("list.txt")) {
                // the file's transfer, its entry and the shared file under the transfer's id; the message names the transfer and the entry
                store.send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("id", "ft1").put("path", path).put("mimeType", "text/plain")), "fileTransfer"));
                store.send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("id", "ft1").put("path", path).put("fileName", name).put("status", "Done")), "fileTransferEntry"));
                store.send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("uri", "ft1").put("path", path).put("fileName", name).put("mimeType", "text/plain")), "appointment"));
                message.put("fileTransferId", "ft1").put("fileTransferEntryId", "ft1");
            }
            store.send(DataStore.Requests.listAdd(Collections.singletonList(message), "message"));
        }
        showAndOpen(chat, 1, path);
    }

    /** From the main screen, with the new chat bubbles: a partner app's message a contact sent shows the contact's text and the partner's content. */
    @Test
    public void aPartnerAppMessageShowsTheSendersTextAndThePartnersContent() throws Exception {
        // what the remote configuration answers
        java.util.Map<String, String> remote = com.welbetia.analytics2.PlentyTrackerTest.remoteValues();
        remote.put("chat_new_bubble_enabled", "true");
        try {
            MainActivity main = AppStart.mainScreen();
            com.welbetia.model.Contact2 bo = InviteScreensTest.contact("2D000007", "Bo");
            ConversationActivity chat = chatWith(main, bo);
            // what the core lists for the partner app's message Bo sent
            Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject()
                    .put("conversationUri", chat.getIntent().getStringExtra("conversation_uri")).put("senderUri", bo.uri).put("incoming", true)
                    .put("contextType", "PartnerAppContent").put("contextData", new JSONObject().put("appId", "app.pizza")
                            .put("message", "Order 12 is on its way").put("customMessage", "Lunch is coming"))), "message"));
            AppStart.await(() -> showsText(laidOut(chat), "Order 12 is on its way") && showsText(laidOut(chat), "Lunch is coming"));
        } finally {
            remote.remove("chat_new_bubble_enabled");
        }
    }

    /** A small file of the user's: a picture, or a text of a few bytes. */
    static java.io.File file(Context context, String name) throws Exception {
        java.io.File file = new java.io.File(context.getFilesDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            if (name.endsWith(".jpg")) {
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write("milk".getBytes("UTF-8"));
            }
        }
        return file;
    }

    /**
     * The chat shows its pictures, then its file and its voice note: a tap on a picture opens the chat's
     * picture viewer, on the file a viewer of it, on the voice note plays it (the host can play it).
     */
    private static void showAndOpen(ConversationActivity chat, int pictures, String voiceNote) throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(voiceNote),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        View screen = chat.getWindow().getDecorView();
        java.util.concurrent.Callable<Boolean> laidOut = () -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 1600);
            return list.getChildCount() == list.getAdapter().getItemCount() && chat.findViewById(R.id.voice_duration) != null
                    && chat.findViewById(R.id.voice_duration).isShown() && chat.findViewById(R.id.file_name).isShown();
        };
        AppStart.await(laidOut);
        // a process starts with no file provider paths: each test's app has folders of its own
        java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        while (shadowOf(chat).getNextStartedActivity() != null) {
            // what the chat opened before
        }
        java.util.List<String> opened = new java.util.ArrayList<String>();
        Intent viewer = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            AppStart.await(laidOut);
            for (int id : new int[] {R.id.message_picture, R.id.file_name, R.id.voice_duration}) {
                View tapped = list.getChildAt(i).findViewById(id);
                while (tapped != null && !tapped.hasOnClickListeners()) {
                    tapped = tapped.getParent() instanceof View ? (View) tapped.getParent() : null;
                }
                if (tapped != null && tapped.isShown()) {
                    tapped.performClick();
                    AppStart.await(() -> shadowOf(chat).peekNextStartedActivity() != null
                            || ((com.welbetia.ui.adapters.VoiceNoteAdapter) list.getAdapter()).getAudioPlayer().get().playing.get());
                    Intent started = shadowOf(chat).getNextStartedActivity();
                    viewer = started != null && started.getComponent() != null ? started : viewer;
                    opened.add(started == null ? "played" : started.getComponent() != null ? started.getComponent().getClassName().replaceAll(".*\\.", "") : started.getType());
                }
            }
        }
        // the picture viewer shows the chat's pictures
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) AppStart.screen(
                ConversationPictureViewerActivity.class, viewer).get().findViewById(R.id.pager);
        AppStart.await(() -> pager.getAdapter().getCount() == pictures);
        assertTrue(opened.toString(), opened.toString().matches("\\[(ConversationPictureViewerActivity, ){" + pictures + "}text/plain, played]"));
    }

    /** The host has a camera app and a media store. */
    static void hostCamera(Alaska app) {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        org.robolectric.Robolectric.setupContentProvider(MediaScan.class, android.provider.MediaStore.AUTHORITY);
    }

    /** The host's media store: a file it scans gets its content uri. */
    public static class MediaScan extends com.welbetia.gallery.state.GalleryPresenterTest.PictureStore {
        @Override
        public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
            return out;
        }
    }

    /** The user taps the chat's control once it shows. */
    static void tapShown(android.app.Activity chat, int id) throws Exception {
        AppStart.await(() -> chat.findViewById(id).isShown());
        chat.findViewById(id).performClick();
    }

    /** Answers the screen the chat started for this request with the result; returns what the chat opens next. */
    static Intent answer(android.app.Activity chat, int request, Intent result) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        shadowOf(chat).receiveResult(started.intent, android.app.Activity.RESULT_OK, result);
        started = shadowOf(chat).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** The preview screen the chat opened: the user sends; its result goes back to the chat. */
    static void preview(android.app.Activity chat, Intent intent) throws Exception {
        com.welbetia.media.preview.MediaPreviewActivity screen = AppStart.screen(com.welbetia.media.preview.MediaPreviewActivity.class, intent).get();
        screen.findViewById(R.id.send_button).performClick();
        AppStart.await(screen::isFinishing);
        shadowOf(chat).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps the view under this one that reads the text. */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (tap(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean showsText(View view, String text) {
        return withText(view, text) != null;
    }

    /** The shown text view under the view that reads this text, or null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown() ? view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the text views under the view, for the message of a failed assertion. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + (view.isShown() ? "" : " (hidden)") + "]";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }
}
