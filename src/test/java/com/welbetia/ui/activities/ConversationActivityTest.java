package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welbetia.conversation.format.MessageFormatter;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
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

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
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
