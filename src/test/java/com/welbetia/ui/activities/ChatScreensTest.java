/*
 * Runs Robolectric checks on five chat screens. They cover the font slider's saved zoom factor, a
 * broadcast fanned out into each recipient's own chat, the large-message viewer's text and copy,
 * and a timed text opened from a chat bubble. The last test drives the timed-text viewer's
 * countdown and stop through new intents. Core state is fed by sending list requests to the main
 * model. Results are read back from the model, preferences, the clipboard or the started-activity
 * queue, often through AppStart.await conditions. The recursive timedText helper finds the bubble
 * that the timed-text test long-clicks.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.util.TriState;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /** The slider sets the chat zoom factor the chat screen reads; the biggest size is the maximum factor. */
    @Test
    public void fontSizeSliderSavesTheZoomFactor() {
        Alaska app = AppStart.application();
        ActivityController<ChatFontSettingsActivity> screen = AppStart.screen(ChatFontSettingsActivity.class,
                new Intent(app, ChatFontSettingsActivity.class));
        SeekBar bar = (SeekBar) screen.get().findViewById(R.id.chat_font_zoom);
        // Moving the bar to its maximum selects the largest font size.
        bar.setProgress(bar.getMax());
        // The preference is read only after pause, stop and destroy, so the assertion covers the
        // value as stored once the screen is gone.
        screen.pause().stop().destroy();
        // The expected factor is the maximum size divided by the default. For example, dimensions
        // of 24 px and 16 px would give 1.5.
        float expected = app.getResources().getDimensionPixelSize(R.dimen.fontSizeMaximum)
                / (float) app.getResources().getDimensionPixelSize(R.dimen.fontSizeDefault);
        // A default of 0 makes a missing key fail the comparison. Floats are compared within
        // 0.001.
        assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(app).getFloat("conversation_zoom_factor", 0f), 0.001f);
    }

    /** A broadcast from the chats menu to two contacts goes into each contact's own chat, marked as a broadcast. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void broadcastToTwoContactsGoesIntoEachContactsOwnChat() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // Contacts come from InviteScreensTest.contact, so both exist in the model before the
        // screen searches them.
        Contact2 gil = InviteScreensTest.contact("2K000001", "Gil");
        Contact2 hal = InviteScreensTest.contact("2K000002", "Hal");
        shadowOf(main).clickMenuItem(R.id.menu_broadcast_message);
        BroadcastActivity screen = (BroadcastActivity) AppStart.next(main);
        // each recipient is picked from the suggestion that typing the name brings up
        android.widget.ListView suggestions = (android.widget.ListView) screen.findViewById(R.id.broadcast_contact_suggestion);
        for (String name : new String[] {"Gil", "Hal"}) {
            ((EditText) screen.findViewById(R.id.broadcast_input)).setText(name);
            // The full name must narrow the suggestions to exactly one row before that row is
            // clicked.
            AppStart.await(() -> suggestions.getAdapter().getCount() == 1);
            shadowOf(suggestions).performItemClick(0);
        }
        // the user's own name brings up no one: the user is not one of the contacts
        ((EditText) screen.findViewById(R.id.broadcast_input)).setText(MessageFormatter.rawDisplayName(Alaska.getMainModel().getMyUser()));
        ShadowLooper.idleMainLooper();
        assertEquals(0, suggestions.getAdapter().getCount());
        // nor does a PIN only invited: its user is not a contact yet
        InviteScreensTest.invite("2K000003");
        ((EditText) screen.findViewById(R.id.broadcast_input)).setText("2K000003");
        ShadowLooper.idleMainLooper();
        assertEquals(0, suggestions.getAdapter().getCount());
        ((EditText) screen.findViewById(R.id.broadcast_message)).setText("to all");
        screen.findViewById(R.id.toolbar_done_button).performClick();
        // The done button finishes the screen right away, while the messages reach the chats
        // through the model afterwards.
        assertTrue(screen.isFinishing());
        for (Contact2 contact : new Contact2[] {gil, hal}) {
            // the chat with the contact, as the app finds it to open it, holds the message
            String[] chat = {""};
            AppStart.await(() -> {
                com.google.common.util.concurrent.ListenableFuture<String> found = MessageFormatter.findConversationForUser(contact.uri);
                // The future is only read when done, so the condition never blocks. An empty
                // string means the chat is not found yet.
                chat[0] = found.isDone() ? found.get() : "";
                // The condition holds only once the chat is known and its message with id "1"
                // exists in the model.
                return !chat[0].isEmpty() && Alaska.getMainModel().getMessage(chat[0], "1").exists == TriState.YES;
            });
            Message2 sent = Alaska.getMainModel().getMessage(chat[0], "1");
            assertEquals("to all", sent.text);
            // optBoolean gives false when the key is missing, so the flag must be present and
            // true.
            assertTrue(sent.json.optBoolean("broadcast"));
        }
    }

    /** The viewer shows the text of the large message's file; copy puts it on the clipboard. */
    @Test
    public void largeMessageViewerShowsAndCopiesTheText() throws Exception {
        Alaska app = AppStart.application();
        // The viewer is given a file path, so the text is written into the app's files directory
        // first, as UTF-8 bytes.
        File file = new File(app.getFilesDir(), "large-1");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("a very long message".getBytes("UTF-8"));
        }
        Intent intent = new Intent(app, ConversationLargeMessageViewerActivity.class)
                .putExtra("ConversationLargeMessageViewerActivity.extra.largeMessageUri", file.getPath());
        ConversationLargeMessageViewerActivity screen = AppStart.screen(ConversationLargeMessageViewerActivity.class, intent).get();
        TextView text = (TextView) screen.findViewById(R.id.large_message_textview);
        // The text is loaded after the screen starts, so the looper is idled for up to about two
        // seconds until the view is non-empty.
        for (int i = 0; i < 100 && text.getText().length() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("a very long message", text.getText().toString());
        shadowOf(screen).clickMenuItem(R.id.large_message_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy must place the full text as the first item of the primary clip.
        assertEquals("a very long message", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * A timed text another user sends into a chat, held there, shows its text in the viewer; the viewer
     * closed with back stays closed while the countdown runs out.
     */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void aTimedTextHeldInTheChatShowsItsTextInTheViewerWhichStaysClosedOnceClosedWithBack() throws Exception {
        Alaska app = AppStart.application();
        String uri = "bbmpim://conversation/timed1";
        // what the server delivers: the sender, then the sender's timed text
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listChange(Collections.singletonList(
                new org.json.JSONObject().put("uri", "bbmpim://user/id/71").put("displayName", "Ann")), "user"));
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(Collections.singletonList(new org.json.JSONObject()
                .put("conversationUri", uri).put("senderUri", "bbmpim://user/id/71").put("incoming", true)
                .put("ephemeralData", new org.json.JSONObject().put("ephemeralMetaDataId", "t1"))
                .put("data", new org.json.JSONObject().put("message", "see me once"))), "message"));
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, new Intent(app, ConversationActivity.class).putExtra("conversation_uri", uri)).get();
        android.view.View screen = chat.getWindow().getDecorView();
        android.view.View[] bubble = new android.view.View[1];
        // Each check lays the whole window out at 320 by 470 so the list binds its rows. The array
        // keeps the bubble found for use after await.
        AppStart.await(() -> {
            screen.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(470, android.view.View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 320, 470);
            return (bubble[0] = timedText(chat.findViewById(R.id.list_messages))) != null;
        });
        // A long click on the bubble is what starts the viewer.
        bubble[0].performLongClick();
        // The viewer is built from the intent that StoreScreensTest.started returns for the chat
        // and EphemeralViewActivity.
        ActivityController<EphemeralViewActivity> viewer = AppStart.screen(EphemeralViewActivity.class, StoreScreensTest.started(chat, EphemeralViewActivity.class));
        android.view.View shown = viewer.get().getWindow().getDecorView();
        // On failure, the assertion message lists every text the viewer shows.
        assertTrue(ConversationActivityTest.texts(shown), ConversationActivityTest.showsText(shown, "see me once"));
        viewer.get().onBackPressed();
        viewer.pause().stop().destroy();
        // Three seconds of looper time let the countdown's delayed work run after the viewer has
        // gone.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // The queue is drained completely. Intents without a component are allowed, but none may
        // name the viewer again.
        for (Intent next; (next = shadowOf(chat).getNextStartedActivity()) != null; ) {
            assertFalse(next.toString(), next.getComponent() != null && EphemeralViewActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    /** The timed text view under this view, or null. */
    private static android.view.View timedText(android.view.View view) {
        if (view instanceof com.welbetia.messages.view.BBMTimedTextView) {
            return view;
        }
        // The instanceof test sits in the loop condition, so views that are not groups skip the
        // loop and return null.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = timedText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A timed text shows in its bubble; the countdown moves the bar and stop closes the viewer. */
    @Test
    public void ephemeralTextCountsDownAndStops() {
        Alaska app = AppStart.application();
        Intent intent = new Intent(app, EphemeralViewActivity.class)
                .putExtra("EphemeralImageActivity.extra.Text.String", "see me once")
                .putExtra("EphemeralImageActivity.extra.image.id", "c1")
                .putExtra("EphemeralImageActivity.extra.Priority", "Normal");
        ActivityController<EphemeralViewActivity> screen = AppStart.screen(EphemeralViewActivity.class, intent);
        android.view.View decor = screen.get().getWindow().getDecorView();
        assertTrue(ConversationActivityTest.texts(decor), ConversationActivityTest.showsText(decor, "see me once"));
        // A new intent carries the timing: a view time of 10 and 4 remaining should give a bar
        // with maximum 10 and progress 4.
        screen.newIntent(new Intent(app, EphemeralViewActivity.class)
                .putExtra("EphemeralImageActivity.extra.view.time", 10)
                .putExtra("EphemeralImageActivity.extra.remaining.time", 4));
        ProgressBar bar = (ProgressBar) screen.get().findViewById(R.id.countdown_progress);
        assertEquals(10, bar.getMax());
        assertEquals(4, bar.getProgress());
        // The stop extra alone, delivered as a new intent, must finish the viewer.
        screen.newIntent(new Intent(app, EphemeralViewActivity.class).putExtra("EphemeralImageActivity.extra.stop", true));
        assertTrue(screen.get().isFinishing());
    }
}
