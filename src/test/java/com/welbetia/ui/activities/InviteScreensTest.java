package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.welbetia.invite.InviteHelper;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.model.GroupMember2;

import org.json.JSONObject;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The invite screens, started from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class InviteScreensTest {

    public static List<String> pendingPins() {
        List<String> pins = new ArrayList<String>();
        for (GroupMember2 pending : Alaska.getMainModel().getPendingContacts().get()) {
            pins.add(pending.json.optString("pin"));
        }
        return pins;
    }

    /** Invites a PIN as a phone contact's invitation does; returns the pending contact the core made. */
    public static GroupMember2 invite(String pin) throws Exception {
        InviteHelper.getInstance(AppStart.application()).sendInvite("hello", Collections.singletonList(pin), null);
        await(() -> pendingPins().contains(pin));
        for (GroupMember2 pending : Alaska.getMainModel().getPendingContacts().get()) {
            if (pin.equals(pending.json.optString("pin"))) {
                return pending;
            }
        }
        throw new AssertionError();
    }

    /** A contact: an invitation to its PIN, accepted. Returns the contact's user. */
    public static Contact2 contact(String pin, String name) throws Exception {
        GroupMember2 pending = invite(pin);
        Alaska.getMainModel().send(DataStore.AppRequestFactory.pendingContactAccept(pending.id).put("displayName", name));
        Contact2[] found = new Contact2[1];
        await(() -> {
            for (Contact2 user : Alaska.getMainModel().getContacts().get()) {
                if (pin.equals(user.pin) && user.isContact) {
                    found[0] = user;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What the core sends when another user invites this one: an incoming invitation and its sender. */
    public static String incomingInvite(String senderUri, String name, String pin) throws Exception {
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject().put("uri", senderUri)
                .put("displayName", name).put("pin", pin).put("isContact", false)), "user"));
        String id = "in-" + pin;
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject().put("id", id)
                .put("incoming", true).put("senderUri", senderUri).put("userUri", senderUri).put("message", "add me")
                .put("type", "Pin").put("timestamp", 1500000000L)), "pendingContact"));
        await(() -> Alaska.getMainModel().getPendingContact(id).exists == TriState.YES);
        return id;
    }

    /**
     * From the main screen, the Chats tab menu's Invite, by PIN: each PIN typed is sent, to be
     * filed under the core's default category; an empty one is refused.
     */
    @Test
    public void inviteByPinFromTheMainScreenSendsEachPinAndRefusesAnEmptyOne() throws Exception {
        MainActivity main = AppStart.mainScreen();
        shadowOf(main).clickMenuItem(R.id.menu_invite);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        InviteActivity screen = (InviteActivity) AppStart.next(main);
        EditText pin = (EditText) screen.findViewById(R.id.invite_pin);
        pin.setText("");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0, InviteActivity.invites.size());
        for (String entry : new String[] {"2a3b4c5d", "2A3B4C5E"}) {
            pin.setText(entry);
            pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertEquals(2, InviteActivity.invites.size());
        // each typed PIN's tag reads as a PIN
        assertEquals("PIN: 2A3B4C5D", ((TextView) screen.inviteGrid.getChildAt(0).findViewById(R.id.list_invite_target_name)).getText().toString());
        android.view.View send = screen.findViewById(R.id.toolbar_done_button);
        assertTrue(send.isEnabled());
        send.performClick();

        await(() -> pendingPins().containsAll(java.util.Arrays.asList("2A3B4C5D", "2A3B4C5E")));
        assertTrue(screen.isFinishing());
    }

    /** Invite by PIN: an unknown custom PIN shows its error; another user's custom PIN becomes sendable and invites that user's PIN. */
    @Test
    public void inviteByAnotherUsersCustomPinInvitesTheirPinAndAnUnknownOneShowsItsError() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // another user, as the server reports users to the core, holds the custom PIN
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("uri", "user:dee")
                .put("pin", "2D000001").put("vanityPin", "birdie7")), "user"));
        shadowOf(main).clickMenuItem(R.id.menu_invite);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        InviteActivity screen = (InviteActivity) AppStart.next(main);
        EditText pin = (EditText) screen.findViewById(R.id.invite_pin);
        View send = screen.findViewById(R.id.toolbar_done_button);
        TextView error = (TextView) screen.findViewById(R.id.custom_pin_error_text);
        pin.setText("nobody77");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> error.isShown() && screen.getString(R.string.resolve_vanitypin_not_found).contentEquals(error.getText()));
        assertTrue(!send.isEnabled());
        screen.inviteGrid.getChildAt(0).findViewById(R.id.list_invite_target_delete).performClick();
        pin.setText("Birdie7");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(send::isEnabled);
        send.performClick();
        await(() -> pendingPins().contains("2D000001"));
    }

    /**
     * A contact deleted with Block, then invited again by PIN from the Contacts tab's add button:
     * the screen says the contact is blocked and will be taken off the blocked list; OK unblocks and invites.
     */
    @Test
    public void invitingABlockedContactsPinAsksToUnblockAndThenInvites() throws Exception {
        MainActivity main = AppStart.mainScreen();
        contact("2F000007", "Gus");
        MainScreenTest.deleteContact(main, "Gus", true);
        await(() -> Alaska.getMainModel().getBlockedInvites().get().size() == 1);
        ConversationActivityTest.laidOut(main).findViewById(R.id.add_first_contact_button).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        InviteActivity screen = (InviteActivity) AppStart.next(main);
        EditText pin = (EditText) screen.findViewById(R.id.invite_pin);
        pin.setText("2F000007");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.findViewById(R.id.toolbar_done_button).performClick();
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing() && ConversationActivityTest.showsText(org.robolectric.shadows.ShadowDialog
                .getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.contact_will_be_removed_from_blocked_list)));
        ConversationActivityTest.confirm();
        await(() -> Alaska.getMainModel().getBlockedInvites().get().isEmpty() && pendingPins().contains("2F000007"));
    }

    @Test
    public void sentInviteShowsItsPinAsPendingAndCancels() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        GroupMember2 pending = invite("2B000001");
        // ContactInviteAdapter, outgoing invite clicked
        Intent intent = new Intent(app, SentPendingInviteActivity.class).putExtra("pending_contact_id", pending.pendingContactId);
        SentPendingInviteActivity screen = AppStart.screen(SentPendingInviteActivity.class, intent).get();
        assertEquals("2B000001", ((TextView) screen.findViewById(R.id.sent_pending_name)).getText().toString());
        TextView pinLine = (TextView) screen.findViewById(R.id.sent_pending_pin);
        await(() -> screen.getString(R.string.received_pending_invite_pin, "2B000001").equals(pinLine.getText().toString()));
        assertEquals("hello", ((TextView) screen.findViewById(R.id.sent_pending_message)).getText().toString());
        assertEquals(screen.getString(R.string.pending_invite_pending), ((TextView) screen.findViewById(R.id.status_message)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.contextual_cancel_invite);
        await(() -> !pendingPins().contains("2B000001"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void receivedInviteShowsTheSenderAndAcceptMakesAContact() throws Exception {
        Alaska app = AppStart.application();
        String id = incomingInvite("user:ann", "Ann", "2C000001");
        // ContactInviteAdapter, incoming invite clicked
        Intent intent = new Intent(app, ReceivedPendingInviteActivity.class).putExtra("pending_contact_id", id);
        ReceivedPendingInviteActivity screen = AppStart.screen(ReceivedPendingInviteActivity.class, intent).get();
        await(() -> "Ann".equals(((TextView) screen.findViewById(R.id.received_pending_name)).getText().toString()));
        assertEquals("add me", ((TextView) screen.findViewById(R.id.received_pending_message)).getText().toString());
        shadowOf(screen).clickMenuItem(R.id.accept_pending_invite);
        await(() -> Alaska.getMainModel().getPendingContact(id).exists == TriState.NO);
        await(() -> Alaska.getMainModel().getContact("user:ann").isContact);
        assertTrue(screen.isFinishing());
    }

    /** An invitation with a question: Accept asks it with a field for the answer; the answer typed, OK accepts. */
    @Test
    public void anInvitationWithAQuestionIsAcceptedWithTheAnswerTyped() throws Exception {
        MainActivity main = AppStart.mainScreen();
        String id = incomingInvite("user:gus", "Gus", "2C000007");
        Alaska.getMainModel().send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject().put("id", id)
                .put("securityQuestion", "Name of my dog?")), "pendingContact"));
        await(() -> "Name of my dog?".equals(Alaska.getMainModel().getPendingContact(id).securityQuestion));
        ReceivedPendingInviteActivity screen = AppStart.screen(ReceivedPendingInviteActivity.class,
                new Intent(main, ReceivedPendingInviteActivity.class).putExtra("pending_contact_id", id)).get();
        shadowOf(screen).clickMenuItem(R.id.accept_pending_invite);
        android.support.v7.app.AlertDialog[] prompt = new android.support.v7.app.AlertDialog[1];
        await(() -> (prompt[0] = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()) != null
                && ConversationActivityTest.showsText(prompt[0].getWindow().getDecorView(), "Name of my dog?"));
        EditText answer = (EditText) prompt[0].findViewById(R.id.dialog_input_value);
        assertTrue(answer.isShown() && !prompt[0].getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        answer.setText("Rex");
        ConversationActivityTest.confirm();
        await(() -> Alaska.getMainModel().getContact("user:gus").isContact);
    }

    /**
     * From the main screen, the Me tab's Contacts settings, Blocked contacts: nothing blocked yet;
     * two invitations then ignored and blocked are listed there; both selected (a long-press, then
     * a tap) and unblocked from the selection bar, they leave the core and the screen.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void invitationsIgnoredAndBlockedAreListedOnTheBlockedContactsScreenAndUnblocked() throws Exception {
        MainActivity main = AppStart.mainScreen();
        android.app.Activity settings = AppStart.screen(SettingsContactsActivity.class, new Intent(main, SettingsContactsActivity.class)).get();
        settings.findViewById(R.id.settings_blocked_contacts).performClick();
        android.app.Activity blocked = AppStart.next(settings);
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(blocked), blocked.getString(R.string.no_blocked_invites)));
        for (String name : new String[] {"Eve", "Fay"}) {
            String id = incomingInvite("user:" + name, name, "2C00000" + name.charAt(0));
            ReceivedPendingInviteActivity invite = AppStart.screen(ReceivedPendingInviteActivity.class,
                    new Intent(main, ReceivedPendingInviteActivity.class).putExtra("pending_contact_id", id)).get();
            shadowOf(invite).clickMenuItem(R.id.ignore_pending_invite);
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.block_invitation).performClick();
            await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(blocked), name));
        }
        android.widget.ListView list = (android.widget.ListView) blocked.findViewById(R.id.blocked_items_list);
        View eve = ConversationActivityTest.withText(list, "Eve"), fay = ConversationActivityTest.withText(list, "Fay");
        int unticked = MainScreenTest.drawn(MainScreenTest.rowWithText(list, "Eve"));
        eve.performLongClick();
        list.performItemClick(fay, list.getPositionForView(fay), 0);
        // both ticked rows are drawn alike, and unlike an unticked one
        assertEquals(MainScreenTest.drawn(MainScreenTest.rowWithText(list, "Eve")), MainScreenTest.drawn(MainScreenTest.rowWithText(list, "Fay")));
        org.junit.Assert.assertNotEquals(unticked, MainScreenTest.drawn(MainScreenTest.rowWithText(list, "Fay")));
        String unblock = blocked.getString(R.string.blocked_items_unblock);
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(blocked), unblock));
        ConversationActivityTest.withText(ConversationActivityTest.laidOut(blocked), unblock).performClick();
        await(() -> Alaska.getMainModel().getBlockedInvites().get().isEmpty());
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(blocked), blocked.getString(R.string.no_blocked_invites)));
    }

    /** The Blocked contacts screen, made again as a turn of the device makes it, shows its lists again. */
    @Test
    public void theBlockedContactsScreenIsMadeAgainAfterATurn() throws Exception {
        MainActivity main = AppStart.mainScreen();
        org.robolectric.android.controller.ActivityController<BlockedContactsActivity> blocked =
                AppStart.screen(BlockedContactsActivity.class, new Intent(main, BlockedContactsActivity.class));
        blocked.recreate();
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(blocked.get()), main.getString(R.string.no_blocked_invites)));
    }

    /** A contact's private chat request, as the core sends it, on the screen that the notice it posts over the main screen opens. */
    static PrivateChatRequestActivity privateChatRequest(String pin) throws Exception {
        MainActivity main = AppStart.mainScreen();
        Contact2 bob = contact(pin, "Bob");
        // the core's private chat request from a contact
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Collections.singletonList(new JSONObject().put("conversationUri", "conv:pc")
                .put("participants", new org.json.JSONArray().put(bob.uri)).put("privateChat", new JSONObject().put("state", "Requested"))), "conversation"));
        android.app.NotificationManager notices = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification[] notice = new android.app.Notification[1];
        await(() -> (notice[0] = shadowOf(notices).getNotification(9001)) != null);
        assertEquals("Private chat with Bob", shadowOf(notice[0]).getContentText().toString());
        Intent[] opens = shadowOf(notice[0].contentIntent).getSavedIntents();
        PrivateChatRequestActivity screen = AppStart.screen(PrivateChatRequestActivity.class, opens[opens.length - 1]).get();
        await(() -> "Bob".equals(((TextView) screen.findViewById(R.id.incomingCallDisplayName)).getText().toString()));
        return screen;
    }

    /** Accepting sends the core the chat's Accept; the chat is established, not removed, and the screen closes. */
    @Test
    public void privateChatRequestShowsTheContactAndAcceptEstablishesIt() throws Exception {
        PrivateChatRequestActivity screen = privateChatRequest("2E000001");
        screen.findViewById(R.id.acceptCallButton).performClick();
        await(screen::isFinishing);
        Conversation chat = Alaska.getMainModel().getConversation("conv:pc");
        assertEquals(TriState.YES, chat.exists);
        assertEquals(ConversationUtil.RequestState.STATE_ESTABLISHED, new ConversationUtil.RequestInfo(chat.requestData).state);
    }

    /** Declining sends the core the chat's Remove; the request is gone and the screen closes. */
    @Test
    public void declinedPrivateChatRequestIsRemovedAndTheScreenCloses() throws Exception {
        PrivateChatRequestActivity screen = privateChatRequest("2E000002");
        screen.findViewById(R.id.ignoreCallButton).performClick();
        await(screen::isFinishing);
        assertEquals(TriState.NO, Alaska.getMainModel().getConversation("conv:pc").exists);
    }

    /** An invitation to a group, naming its group, as the core sends it, on its screen, from the main screen on. */
    static ReceivedPendingGroupInviteActivity groupInvite(MainActivity app, String id) throws Exception {
        // another user's invitation to a group, as the core sends it
        Alaska.getBbidModel().send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject().put("id", id).put("groupUri", "group:" + id)
                .put("groupName", "Hikers").put("inviterName", "Cam").put("inviterPin", "2F000001").put("state", "New")
                .put("timestamp", 1500000000L)), "groupInvite"));
        await(() -> Alaska.getBbidModel().getGroupInvite(id).exists == TriState.YES);
        // ContactInviteAdapter, incoming group invite clicked
        Intent intent = new Intent(app, ReceivedPendingGroupInviteActivity.class).putExtra("invite_id", id);
        ReceivedPendingGroupInviteActivity screen = AppStart.screen(ReceivedPendingGroupInviteActivity.class, intent).get();
        await(() -> "Cam".equals(((TextView) screen.findViewById(R.id.received_pending_name)).getText().toString()));
        return screen;
    }

    @Test
    public void receivedGroupInviteShowsTheInviterAndAccepts() throws Exception {
        MainActivity main = AppStart.mainScreen();
        ReceivedPendingGroupInviteActivity screen = groupInvite(main, "gi-1");
        assertTrue(((TextView) screen.findViewById(R.id.received_pending_message)).getText().toString().contains("Hikers"));
        shadowOf(screen).clickMenuItem(R.id.accept_pending_invite);
        await(screen::isFinishing);
        // the user is a member of the group, which the Groups tab shows, and the invitation is done
        groupsTabShows(main, "Hikers");
        await(() -> Alaska.getBbidModel().getGroupInvite("gi-1").exists == TriState.NO);
    }

    /** A group invitation's screen, a second one opened over it and left with Back: Accept on the first accepts the first. */
    @Test
    public void acceptBackOnTheFirstOfTwoInvitationsAcceptsTheFirst() throws Exception {
        MainActivity main = AppStart.mainScreen();
        org.robolectric.android.controller.ActivityController<ReceivedPendingGroupInviteActivity> first =
                AppStart.screen(ReceivedPendingGroupInviteActivity.class, groupInvite(main, "gi-5").getIntent());
        first.pause();
        groupInvite(main, "gi-6").finish();
        first.resume();
        shadowOf(first.get()).clickMenuItem(R.id.accept_pending_invite);
        await(() -> Alaska.getBbidModel().getGroupInvite("gi-5").exists == TriState.NO);
        assertEquals(TriState.YES, Alaska.getBbidModel().getGroupInvite("gi-6").exists);
    }

    /** A group invitation that takes the group's passphrase: the passphrase typed in Accept's prompt joins the group, whose profile offers that passphrase. */
    @Test
    public void aGroupInvitationWithAPassphraseIsJoinedWithThePassphraseTyped() throws Exception {
        MainActivity main = AppStart.mainScreen();
        ReceivedPendingGroupInviteActivity screen = passphraseInvite(main, "gi-3");
        shadowOf(screen).clickMenuItem(R.id.accept_pending_invite);
        android.app.Dialog[] prompt = new android.app.Dialog[1];
        await(() -> (prompt[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog()) != null
                && ConversationActivityTest.showsText(prompt[0].getWindow().getDecorView(), screen.getString(R.string.group_invite_enter_passphrase)));
        ((EditText) prompt[0].findViewById(R.id.dialog_input_value)).setText("Trail42");
        ConversationActivityTest.confirm();
        groupsTabShows(main, "Hikers");
        // the group's profile offers its passphrase, which the passphrase screen shows
        ViewGroupProfileActivity profile = AppStart.screen(ViewGroupProfileActivity.class, GroupScreensTest.groupIntent(ViewGroupProfileActivity.class, "group:gi-3")).get();
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(profile);
        profile.onCreateOptionsMenu(menu);
        await(() -> profile.onPrepareOptionsMenu(menu) && menu.findItem(R.id.group_profile_menu_passphrase).isVisible());
        shadowOf(profile).clickMenuItem(R.id.group_profile_menu_passphrase);
        assertEquals("trail42", ((TextView) AppStart.next(profile).findViewById(R.id.group_passphrase)).getText().toString());
    }

    /** The screen of a received group invitation of this id that takes the passphrase "trail42", in three tries. */
    private static ReceivedPendingGroupInviteActivity passphraseInvite(MainActivity main, String id) throws Exception {
        Alaska.getBbidModel().send(DataStore.Requests.listChange(Collections.singletonList(new JSONObject().put("id", id).put("passphrase", "trail42")
                .put("passphraseProtected", true).put("securityQuestion", "Passphrase").put("maxAttempts", 3).put("attemptsRemaining", 3)), "groupInvite"));
        return groupInvite(main, id);
    }

    /** Two wrong passphrases for a group invitation of three tries: each shows the retry notice with one try fewer, and the third prompt says so. */
    @Test
    public void eachWrongGroupPassphraseShowsTheRetryNoticeWithOneTryFewer() throws Exception {
        MainActivity main = AppStart.mainScreen();
        ReceivedPendingGroupInviteActivity screen = passphraseInvite(main, "gi-4");
        String[] wrong = {"owl", "barn"};
        for (int attempt = 1; attempt <= 3; attempt++) {
            int left = 3 - attempt;
            shadowOf(screen).clickMenuItem(R.id.accept_pending_invite);
            String asked = attempt == 1 ? screen.getString(R.string.group_invite_enter_passphrase) : screen.getString(R.string.group_invite_enter_passphrase_multi_attempts, attempt, 3);
            android.app.Dialog[] prompt = new android.app.Dialog[1];
            await(() -> (prompt[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog()) != null && ConversationActivityTest.showsText(prompt[0].getWindow().getDecorView(), asked));
            if (attempt < 3) {
                ((EditText) prompt[0].findViewById(R.id.dialog_input_value)).setText(wrong[attempt - 1]);
                ConversationActivityTest.confirm();
                // the invitation, opened again from the invites screen
                ReceivedPendingGroupInviteActivity again = screen = AppStart.screen(ReceivedPendingGroupInviteActivity.class,
                        new Intent(main, ReceivedPendingGroupInviteActivity.class).putExtra("invite_id", "gi-4")).get();
                await(() -> Alaska.getBbidModel().getGroupInvite("gi-4").attemptsRemaining == left && again.getString(R.string.group_invite_status_enter_passphrase_multi_attempts)
                        .contentEquals(((TextView) again.findViewById(R.id.status_message)).getText()));
            }
        }
    }

    /** Opens the main screen's Groups tab and waits until it shows the name. */
    static void groupsTabShows(MainActivity main, String name) throws Exception {
        android.support.v4.view.ViewPager tab = (android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager);
        tab.setCurrentItem(1);
        await(() -> {
            tab.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
            tab.layout(0, 0, 480, 800);
            return ConversationActivityTest.showsText(tab, name);
        });
    }

    /** Ignoring an invitation (OK in the ignore dialog) declines it: the core no longer holds it. */
    @Test
    public void ignoredGroupInviteIsGone() throws Exception {
        ReceivedPendingGroupInviteActivity screen = groupInvite(AppStart.mainScreen(), "gi-2");
        shadowOf(screen).clickMenuItem(R.id.ignore_pending_invite);
        ShadowLooper.idleMainLooper();
        com.welbetia.ui.dialogs.InfoDialog ignore = (com.welbetia.ui.dialogs.InfoDialog) screen.getSupportFragmentManager().findFragmentByTag("BBInfoDialog");
        ((android.support.v7.app.AlertDialog) ignore.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        await(() -> Alaska.getBbidModel().getGroupInvite("gi-2").exists == TriState.NO);
    }

    @Test
    public void tapToInviteTurnsTapToAddOnWhileShownAndAsksForNfc() throws Exception {
        Alaska app = AppStart.application();
        Alaska.getPreferences().edit().putBoolean("add_contact_on_tap", false).apply();
        // InviteHelper's invite by tap
        org.robolectric.android.controller.ActivityController<TapToInviteActivity> controller =
                AppStart.screen(TapToInviteActivity.class, new Intent(app, TapToInviteActivity.class));
        TapToInviteActivity screen = controller.get();
        assertTrue(Alaska.getPreferences().getBoolean("add_contact_on_tap", false));
        // no NFC here: the screen asks to turn it on; declining leaves the screen
        com.welbetia.ui.dialogs.InfoDialog nfc = (com.welbetia.ui.dialogs.InfoDialog) screen.getSupportFragmentManager().findFragmentByTag("BBInfoDialog");
        ((android.support.v7.app.AlertDialog) nfc.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        controller.pause();
        assertTrue(!Alaska.getPreferences().getBoolean("add_contact_on_tap", true));
    }

    /** From the main screen, a tap on another phone (its PIN in the message its tag gives) invites that phone's user. */
    @Test
    public void anNfcTapInvitesTheOtherPhonesUser() throws Exception {
        MainActivity main = AppStart.mainScreen();
        android.nfc.NdefMessage message = new android.nfc.NdefMessage(android.nfc.NdefRecord.createMime("text/plain", "2G000001".getBytes("UTF-8")));
        Intent tap = new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[] {message});
        // the system hands the tap to the screen in front
        new android.app.Instrumentation().callActivityOnNewIntent(main, tap);
        await(() -> pendingPins().contains("2G000001"));
    }

    @Test
    public void aMalformedPinBlocksSendingUntilItsTagIsDeleted() throws Exception {
        MainActivity app = AppStart.mainScreen();
        InviteActivity screen = AppStart.screen(InviteActivity.class, new Intent(app, InviteActivity.class)).get();
        EditText pin = (EditText) screen.findViewById(R.id.invite_pin);
        for (String entry : new String[] {"2A3B4C6D", "not a pin!"}) {
            pin.setText(entry);
            pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        android.view.View send = screen.findViewById(R.id.toolbar_done_button);
        assertTrue(!send.isEnabled());
        // the bad entry's tag shows its delete button; deleting it allows sending again
        screen.inviteGrid.getChildAt(1).findViewById(R.id.list_invite_target_delete).performClick();
        assertEquals(1, InviteActivity.invites.size());
        assertEquals(1, screen.inviteGrid.getChildCount());
        assertTrue(send.isEnabled());
    }

    @Test
    public void sentInviteThatIsGoneClosesTheScreen() throws Exception {
        Alaska app = AppStart.application();
        Intent intent = new Intent(app, SentPendingInviteActivity.class).putExtra("pending_contact_id", "no-such-invite");
        SentPendingInviteActivity screen = AppStart.screen(SentPendingInviteActivity.class, intent).get();
        await(screen::isFinishing);
    }
}
