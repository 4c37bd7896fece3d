/*
 * Runs two Robolectric checks on single chat-screen parts, each driven through the app's real
 * screens and main model. The first test creates a conversation through MessageFormatter. It feeds
 * the main model an invite record and then a message naming it, lays the message list out until
 * the invite's preview view appears, and checks which screen its click starts. The second test
 * grants location permission but switches off both location providers. It then opens a private
 * chat, shows the attachment panel, finds the location item with the recursive button helper, and
 * checks the dialog it raises.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.DataStore;
import com.welbetia.ui.EmoticonInputPanel;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The chat screens' small pieces: the channel invite bubble's preview, the private chat's location item. */
@RunWith(RobolectricTestRunner.class)
public class ChatPiecesTest {

    /** An invite to a channel in a chat: its Preview opens the channel's preview screen. */
    @Test
    public void channelInvitePreviewOpensTheChannelPreview() throws Exception {
        // createConversation returns a Future, so the conversation URI is only read once the
        // polling below has let it complete.
        Alaska app = AppStart.application();
        Future<String> created = MessageFormatter.createConversation("3C4D5E6F", 0, false, null);
        // Each pass idles the main looper so work posted to it can run. There are at most 100
        // passes of 20 ms, about two seconds, before the bounded get below decides.
        for (int i = 0; i < 100 && !created.isDone(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The one-second bound makes get throw a TimeoutException instead of blocking forever,
        // failing the test if the conversation was never created.
        String uri = created.get(1, TimeUnit.SECONDS);
        ConversationActivity chat = AppStart.screen(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("conversation_uri", uri)).get();
        // the core holds an invite to a channel and delivers its message into the chat
        JSONObject invite = new JSONObject().put("id", "inv77").put("channelUri", "bbmpim://channel/c77");
        // The invite goes into the "channelInvite" list before the message arrives, so the store
        // already holds the record whose id "inv77" the message names as both channelId and
        // inviteId.
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(invite), "channelInvite"));
        JSONObject message = new JSONObject().put("conversationUri", uri).put("type", "ChannelInvitation")
                .put("incoming", true).put("channelId", "inv77").put("inviteId", "inv77");
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(message), "message"));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        View preview = null;
        // RecyclerView only creates and binds rows during measure and layout. Each pass therefore
        // lays the list out again at a fixed 480 by 800, so a row bound after the message arrives
        // can appear. The loop gives up after about two seconds, leaving preview null for the
        // assertion.
        for (int i = 0; i < 100 && preview == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            preview = list.findViewById(R.id.invite_preview);
        }
        assertNotNull("no invite bubble", preview);
        preview.performClick();
        Intent started = null;
        // The click may start the screen from posted work, so the started-activity queue is polled
        // while the looper is idled. getNextStartedActivity also removes what it returns.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            started = shadowOf(chat).getNextStartedActivity();
        }
        assertNotNull("nothing opened", started);
        assertEquals(PreviewChannelActivity.class.getName(), started.getComponent().getClassName());
        // The extra must carry exactly the channel URI given in the invite record, which shows the
        // preview resolved the message to that invite.
        assertEquals("bbmpim://channel/c77", started.getStringExtra("bbm_channel_uri"));
    }

    /** The private chat's attachment item "location", with location off: the user is asked to turn it on. */
    @Test
    public void privateChatLocationItemAsksToTurnLocationOn() throws Exception {
        Alaska app = AppStart.application();
        // With the permission granted and both providers switched off, the case exercised is
        // permission present but location disabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PrivateConversationActivity chat = AppStart.screen(PrivateConversationActivity.class,
                new Intent(app, PrivateConversationActivity.class).putExtra("conversation_uri", "bbmpim://conversation/private_loc1")).get();
        // The attachment panel is set as the lower panel so its items are in the view tree that
        // the button search walks.
        chat.inputPanel.setLowerPanel(EmoticonInputPanel.PanelMode.Attachment);
        // The item is matched by its visible label, taken from the same string resource the screen
        // uses.
        Button location = button(chat.inputPanel, chat.getString(R.string.attach_list_location));
        assertNotNull("no location item", location);
        location.performClick();
        // Idling runs whatever the click posted, so the prompt has been shown before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper();
        // The latest dialog is cast to the support AlertDialog, so a dialog of another class would
        // fail here with a ClassCastException.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no prompt", prompt);
        assertTrue(prompt.isShowing());
        assertTrue(ConversationActivityTest.showsText(prompt.getWindow().getDecorView(), chat.getString(R.string.location_turn_on)));
    }

    /**
     * Searches depth first in pre-order and returns the first Button whose text equals the given
     * text exactly. It returns null when none matches, and text must not be null.
     */
    static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
