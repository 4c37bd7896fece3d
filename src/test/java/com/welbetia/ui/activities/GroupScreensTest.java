/*
 * Helpers and Robolectric tests for the group screens, all run with ShadowPlatform as a shadow;
 * the list and picture test classes use several of these helpers too. createGroup fills in
 * NewGroupActivity and waits for it to finish, and openedChat then reads the intent that screen
 * started for GroupConversationActivity. newGroup runs the two in that order and waits until the
 * store holds the group. Tests start each screen with groupIntent, which puts the uri under
 * "groupUri", and check the screen's views or the store through Alaska.getBbidModel(), polling
 * with AppStart.await wherever the result arrives after the call. Chat tests reuse
 * ConversationActivityTest, MainScreenTest and InviteScreensTest helpers to lay out, find and tap
 * rows.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.bali.ui.main.base.GroupUriActivity;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.Group;
import com.welbetia.util.TriState;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The group screens, from the program's start: a group made through NewGroupActivity (the core
 * stand-in keeps it), then the screens that take its uri, reached the way the app reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class GroupScreensTest {

    /**
     * A condition for AppStart.await, for screens that finish some time after the action that
     * closes them.
     */
    static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    static void clickDone(Activity activity) {
        // The Done button sits inside the view with id button_toolbar; on a screen without that
        // view the first lookup returns null and the second call throws NullPointerException.
        activity.findViewById(R.id.button_toolbar).findViewById(R.id.toolbar_done_button).performClick();
    }

    /** Makes a group the way a user does: NewGroupActivity's Save; returns the activity. */
    static NewGroupActivity createGroup(String name) throws Exception {
        AppStart.application();
        NewGroupActivity activity = AppStart.screen(NewGroupActivity.class,
                new Intent(Alaska.getInstance(), NewGroupActivity.class)).get();
        ((EditText) activity.findViewById(R.id.groupName)).setText(name);
        clickDone(activity);
        // Returns only once the screen is finishing, so the intents it started are in place for
        // openedChat.
        await(finishing(activity));
        return activity;
    }

    /** The group chat that the new group's screen opened once it was made. */
    static Intent openedChat(final NewGroupActivity activity) throws Exception {
        final Intent[] opened = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // other starts (a permission request) are passed over
                opened[0] = shadowOf(activity).getNextStartedActivity();
                // An intent without a component, or one for another class, is passed over and the
                // poll goes on.
                return opened[0] != null && opened[0].getComponent() != null
                        && opened[0].getComponent().getClassName().equals(GroupConversationActivity.class.getName());
            }
        });
        return opened[0];
    }

    /** A new group's uri, once the store holds the group. */
    public static String newGroup(String name) throws Exception {
        // The chat intent carries the new group's uri under "groupUri".
        final String uri = openedChat(createGroup(name)).getStringExtra("groupUri");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // exists is a TriState, and only YES ends the wait.
                return Alaska.getBbidModel().getGroup(uri).exists == TriState.YES;
            }
        });
        return uri;
    }

    static Intent groupIntent(Class<? extends Activity> type, String groupUri) {
        // Each group screen in these tests takes the group from this extra; list and picture
        // screens add their own extras on top.
        return new Intent(Alaska.getInstance(), type).putExtra("groupUri", groupUri);
    }

    @Test
    public void newGroupSaveCreatesTheGroupAndOpensItsFirstChat() throws Exception {
        Intent opened = openedChat(createGroup("Hikers"));
        String uri = opened.getStringExtra("groupUri");
        Group group = Alaska.getBbidModel().getGroup(uri);
        assertEquals("Hikers", group.name);
        // A group made through NewGroupActivity lets non-admins invite by default.
        assertTrue(group.allowNonAdminToInvite);
        assertEquals(GroupConversationActivity.class.getName(), opened.getComponent().getClassName());
        // The opened chat is the group's first chat, as defaultChat finds it in the store.
        assertEquals(defaultChat(uri).uri, opened.getStringExtra("groupConversationUri"));
    }

    /**
     * From the main screen, the user named, the Groups tab's button, "Make this chat a group" and a name: the group
     * is made and its chat opens, its header showing the group's name and its one member, the user;
     * the Groups tab lists it by name, and its profile counts the member and names the user.
     */
    @Test
    public void aGroupMadeWithTheGroupsTabButtonShowsItsNameAndItsMember() throws Exception {
        MainActivity main = AppStart.mainScreen();
        ProfileScreensTest.nameMyself("Zed");
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // The main pager is moved to page 1 and the main looper idled, so the page change has run
        // before the floating button is pressed.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.floating_action_button).performClick();
        // AppStart.next gives the screen the floating button started, here the start-chat screen.
        Activity start = AppStart.next(main);
        ((EditText) start.findViewById(R.id.start_group_chat_create_edit_text)).setText("Hikers");
        android.widget.CheckBox makeGroup = (android.widget.CheckBox) start.findViewById(R.id.start_group_chat_create_checkbox);
        makeGroup.setChecked(true);
        assertTrue(makeGroup.isChecked());
        // With the checkbox ticked, the menu action makes the group and starts its chat.
        shadowOf(start).clickMenuItem(R.id.menu_start_group_chat);
        final Intent[] opened = new Intent[1];
        // Other starts are passed over until the intent for GroupConversationActivity comes.
        await(() -> (opened[0] = shadowOf(start).getNextStartedActivity()) != null && opened[0].getComponent() != null
                && GroupConversationActivity.class.getName().equals(opened[0].getComponent().getClassName()));
        Activity chat = AppStart.screen(GroupConversationActivity.class, opened[0]).get();
        View screen = chat.getWindow().getDecorView();
        // The header must show the group's name and the singular member counter formatted with 1.
        await(() -> ConversationActivityTest.showsText(screen, "Hikers")
                && ConversationActivityTest.showsText(screen, chat.getString(R.string.new_group_header_counter_singular, 1)));
        // the Groups tab lists the group by its name
        InviteScreensTest.groupsTabShows(main, "Hikers");
        // the header opens the group's profile, which shows its one member
        chat.findViewById(R.id.group_toolbar_container).performClick();
        Activity profile = AppStart.next(chat);
        View card = profile.findViewById(R.id.participant_card_view);
        // The participant card counts one member and shows the user's name set above.
        await(() -> "1".equals(((TextView) card.findViewById(R.id.profile_card_count)).getText().toString())
                && "Zed".equals(((TextView) card.findViewById(R.id.card_view_title)).getText().toString()));
    }

    /**
     * From the main screen, a group's profile, Invite and two contacts checked: the Invites screen
     * lists two sent invitations to the group, and the group's members are still the user alone; one
     * opened names its invitee.
     */
    @Test
    public void invitingTwoContactsToAGroupListsTwoSentInvitations() throws Exception {
        MainActivity main = AppStart.mainScreen();
        InviteScreensTest.contact("2J000001", "Gil");
        InviteScreensTest.contact("2J000002", "Hal");
        // The contacts are made before the group, so the invite picker lists both.
        String uri = newGroup("Hikers");
        Activity profile = AppStart.screen(ViewGroupProfileActivity.class, groupIntent(ViewGroupProfileActivity.class, uri)).get();
        shadowOf(profile).clickMenuItem(R.id.group_profile_menu_invite);
        Activity picker = AppStart.next(profile);
        for (String name : new String[] {"Gil", "Hal"}) {
            // Each picker row is found by its shown name and its checkbox ticked.
            View row = ChatStartScreensTest.row((ViewGroup) picker.findViewById(R.id.startchat_target_list), name);
            ((android.widget.CheckBox) row.findViewById(R.id.select_contact_checkbox)).setChecked(true);
        }
        // Done on the picker sends the invitations.
        shadowOf(picker).clickMenuItem(R.id.menu_done);
        // ChatsFragment's invites entry
        Activity invites = AppStart.screen(com.welbetia.invite.InvitesActivity.class, new Intent(main, com.welbetia.invite.InvitesActivity.class)).get();
        // The invites list is laid out at 480 by 800 on each poll so its rows exist to be read.
        ViewGroup grid = (ViewGroup) invites.findViewById(R.id.addContactsList);
        await(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            int sent = 0;
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Each row showing the group's name counts as one sent invitation; there must be
                // two.
                sent += ConversationActivityTest.showsText(grid.getChildAt(i), "Hikers") ? 1 : 0;
            }
            return sent == 2;
        });
        // Invitations alone add no members: the group still has only the user.
        assertEquals(1, Alaska.getBbidModel().getGroupMembers(uri).get().size());
        // a sent invitation opened names its invitee
        View row = ConversationActivityTest.withText(MainScreenTest.rowWithText(grid, "Hikers"), "Hikers");
        while (!row.hasOnClickListeners()) {
            // The shown text's ancestors are climbed until the view that handles the tap is found.
            row = (View) row.getParent();
        }
        // a device has been up for more than the rows' one-second tap debounce
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        row.performClick();
        Intent opened = shadowOf(invites).getNextStartedActivity();
        // Intents without a component are skipped until the one for the sent invite.
        while (opened.getComponent() == null) {
            // the permission request the screen made at start
            opened = shadowOf(invites).getNextStartedActivity();
        }
        TextView name = (TextView) AppStart.screen(SentPendingInviteActivity.class, opened).get().findViewById(R.id.sent_pending_name);
        // The sent invite screen names one of the two invitees once it is shown.
        await(() -> name.isShown() && java.util.Arrays.asList("Gil", "Hal").contains(name.getText().toString()));
    }

    /**
     * From the main screen, Start chat on a group's chat list, twice: each chat opens and is listed; Delete
     * on each from the selection bar takes both out of the store and the list, also opened again. The
     * group's first chat and each chat started, left with a draft, show it when opened again.
     */
    @Test
    public void startChatInAGroupsChatListMakesChatsThatDeleteTakesOut() throws Exception {
        AppStart.mainScreen();
        String uri = newGroup("Hikers");
        // The group's first chat is checked to keep its draft before any other chat is made.
        draftPutBack(groupIntent(GroupConversationActivity.class, uri).putExtra("groupConversationUri", defaultChat(uri).uri), "half typed");
        GroupChatListActivity list = AppStart.screen(GroupChatListActivity.class, groupIntent(GroupChatListActivity.class, uri)).get();
        java.util.List<String> made = new java.util.ArrayList<String>();
        for (String title : new String[] {"Gear", "Maps"}) {
            // Each round starts a chat from the chat list's menu, names it, and waits for its chat
            // screen to be started.
            shadowOf(list).clickMenuItem(R.id.group_chatlist_menu_start_chat);
            Activity start = AppStart.next(list);
            ((EditText) start.findViewById(R.id.start_group_chat_create_edit_text)).setText(title);
            shadowOf(start).clickMenuItem(R.id.menu_start_group_chat);
            Intent[] opened = new Intent[1];
            await(() -> (opened[0] = shadowOf(start).getNextStartedActivity()) != null && opened[0].getComponent() != null
                    && GroupConversationActivity.class.getName().equals(opened[0].getComponent().getClassName()));
            // The chat's uri comes from the started intent, and the store must hold that chat
            // under the typed title.
            made.add(opened[0].getStringExtra("groupConversationUri"));
            assertEquals(title, Alaska.getBbidModel().getGroupConversation(made.get(made.size() - 1)).title);
            // Each new chat is also checked to keep its own draft.
            draftPutBack(opened[0], "half typed " + title);
        }
        // the group's chat list shows its three chats
        ListView chats = (ListView) list.findViewById(R.id.groupChatslist);
        // populateItems rebuilds the list's rows on each poll; the list must hold the first chat
        // and the two made.
        await(() -> {
            shadowOf(chats).populateItems();
            return chats.getAdapter().getCount() == 3 && ConversationActivityTest.showsText(chats, "Gear") && ConversationActivityTest.showsText(chats, "Maps");
        });
        // selectAndTap selects the named row and taps Delete in the selection bar, once per chat.
        MainScreenTest.selectAndTap(list, chats, "Gear", R.id.actionmode_group_chat_delete);
        MainScreenTest.selectAndTap(list, chats, "Maps", R.id.actionmode_group_chat_delete);
        GroupChatListActivity again = AppStart.screen(GroupChatListActivity.class, groupIntent(GroupChatListActivity.class, uri)).get();
        // Both the list that did the deleting and a newly opened list must show one row, with both
        // deleted chats gone from the store.
        for (ListView shown : new ListView[] {chats, (ListView) again.findViewById(R.id.groupChatslist)}) {
            await(() -> {
                shadowOf(shown).populateItems();
                return shown.getAdapter().getCount() == 1 && Alaska.getBbidModel().getGroupConversation(made.get(0)).exists == TriState.NO
                        && Alaska.getBbidModel().getGroupConversation(made.get(1)).exists == TriState.NO;
            });
        }
    }

    /**
     * The group chat opened, the draft typed without sending, and the chat left by Back as the
     * system leaves it: opened again, its input shows the draft.
     */
    private static void draftPutBack(Intent open, String draft) throws Exception {
        // The controller is kept, not just the activity, so the lifecycle can be driven to destroy
        // below.
        org.robolectric.android.controller.ActivityController<GroupConversationActivity> chat = AppStart.screen(GroupConversationActivity.class, open);
        // A chat with a valid intent must not be finishing when opened.
        assertFalse(chat.get().isFinishing());
        ((EditText) chat.get().findViewById(R.id.message_input_text)).setText(draft);
        chat.get().onBackPressed();
        // Robolectric does not run the lifecycle on finish, so pause, stop and destroy are driven
        // here as the system would after Back.
        chat.pause().stop().destroy();
        // the draft reaches the core before the chat is opened again
        await(() -> draft.equals(Alaska.getBbidModel().getDraft(open.getStringExtra("groupConversationUri"))));
        // A new chat screen from the same intent must show the draft in its input.
        EditText input = (EditText) AppStart.screen(GroupConversationActivity.class, open).get().findViewById(R.id.message_input_text);
        await(() -> draft.equals(input.getText().toString()));
    }

    @Test
    public void viewGroupProfileShowsTheGroupAndOpensItsSettings() throws Exception {
        String uri = newGroup("Hikers");
        final ViewGroupProfileActivity profile = AppStart.screen(ViewGroupProfileActivity.class,
                groupIntent(ViewGroupProfileActivity.class, uri)).get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The profile shows the group name once the group has loaded.
                return "Hikers".equals(((TextView) profile.findViewById(R.id.profile_display_name)).getText().toString());
            }
        });
        shadowOf(profile).clickMenuItem(R.id.group_profile_menu_setting);
        Activity settings = AppStart.next(profile);
        assertTrue(settings instanceof GroupSettingsActivity);
        // The settings screen keeps the group uri in its groupUri field.
        assertEquals(uri, ((GroupSettingsActivity) settings).groupUri);
    }

    @Test
    public void groupSettingsSwitchSendsTheInviteRuleToTheCore() throws Exception {
        final String uri = newGroup("Hikers");
        GroupSettingsActivity settings = AppStart.screen(GroupSettingsActivity.class,
                groupIntent(GroupSettingsActivity.class, uri)).get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        // The group's creator sees the admin edit button.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.admin_edit_button).getVisibility());
        // The switch starts on, as newGroupSaveCreatesTheGroupAndOpensItsFirstChat checks, so one
        // tap turns it off.
        settings.findViewById(R.id.allow_members_invite).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Alaska.getBbidModel().getGroup(uri).allowNonAdminToInvite;
            }
        });
    }

    /** Sets the group's admin password through GroupSettingsActivity's password button. */
    static void setAdminPassword(final String uri, String password) throws Exception {
        GroupSettingsActivity settings = AppStart.screen(GroupSettingsActivity.class,
                groupIntent(GroupSettingsActivity.class, uri)).get();
        // The password button opens GroupAdminPasswordActivity, taken with AppStart.next.
        settings.findViewById(R.id.admin_password_button).performClick();
        Activity screen = AppStart.next(settings);
        assertTrue(screen instanceof GroupAdminPasswordActivity);
        ((EditText) screen.findViewById(R.id.password_field)).setText(password);
        ((EditText) screen.findViewById(R.id.password_confirm_field)).setText(password);
        clickDone(screen);
        // The screen closes on the click; the store's flag is then polled.
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Alaska.getBbidModel().getGroup(uri).hasAdminPassword;
            }
        });
    }

    @Test
    public void groupAdminPasswordMismatchKeepsTheScreenOpen() throws Exception {
        String uri = newGroup("Hikers");
        GroupAdminPasswordActivity screen = AppStart.screen(GroupAdminPasswordActivity.class,
                groupIntent(GroupAdminPasswordActivity.class, uri)).get();
        View save = screen.findViewById(R.id.toolbar_done_button);
        ((EditText) screen.findViewById(R.id.password_field)).setText("abc");
        // With only "abc" in the first field and nothing in the confirm field, Save stays
        // disabled.
        assertFalse(save.isEnabled());
        ((EditText) screen.findViewById(R.id.password_field)).setText("abcd");
        ((EditText) screen.findViewById(R.id.password_confirm_field)).setText("abce");
        save.performClick();
        // Mismatched fields keep the screen open and show the no-match toast.
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.group_settings_password_nomatch), ShadowToast.getTextOfLatestToast());
        // A matching password set afterwards through the settings screen still goes through.
        setAdminPassword(uri, "secret");
    }

    @Test
    public void groupAdminValidatePasswordAcceptsOnlyTheGroupsPassword() throws Exception {
        String uri = newGroup("Hikers");
        setAdminPassword(uri, "secret");
        GroupAdminValidatePasswordActivity screen = AppStart.screen(GroupAdminValidatePasswordActivity.class,
                groupIntent(GroupAdminValidatePasswordActivity.class, uri)).get();
        EditText field = (EditText) screen.findViewById(R.id.password_field);
        field.setText("wrong");
        clickDone(screen);
        final String incorrect = screen.getString(R.string.group_settings_password_incorrect);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wrong password is answered with the incorrect toast, which is polled for.
                return incorrect.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The screen stays open after a wrong password.
        assertFalse(screen.isFinishing());
        field.setText("secret");
        clickDone(screen);
        // The right password closes the screen.
        await(finishing(screen));
    }

    @Test
    public void groupPassphraseCopiesThePassphraseNotThePlaceholder() throws Exception {
        String uri = newGroup("Hikers");
        Group group = Alaska.getBbidModel().getGroup(uri);
        GroupPassphraseActivity screen = AppStart.screen(GroupPassphraseActivity.class,
                groupIntent(GroupPassphraseActivity.class, uri)).get();
        String shown = ((TextView) screen.findViewById(R.id.group_passphrase)).getText().toString();
        // An empty passphrase shows the missing-passphrase placeholder; otherwise the passphrase
        // itself is shown.
        assertEquals(group.passphrase.isEmpty() ? screen.getString(R.string.group_passphrase_missing) : group.passphrase, shown);
        screen.findViewById(R.id.group_passphrase_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // the missing-passphrase placeholder is shown but never copied
        assertEquals(group.passphrase, clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : "");
    }

    /** The group's first chat, once the store holds it. */
    static ContactRecord defaultChat(final String groupUri) throws Exception {
        final ContactRecord[] chat = new ContactRecord[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The loop keeps the last record listed; on a group with one chat, that is its
                // only chat.
                for (ContactRecord record : Alaska.getBbidModel().getGroupConversations(groupUri).get()) {
                    chat[0] = record;
                }
                // Ends the wait once the store lists any chat for the group.
                return chat[0] != null;
            }
        });
        return chat[0];
    }

    @Test
    public void groupChatHistorySettingsSavesTheChosenDuration() throws Exception {
        String uri = newGroup("Hikers");
        final ContactRecord chat = defaultChat(uri);
        GroupChatHistorySettingsActivity screen = AppStart.screen(GroupChatHistorySettingsActivity.class,
                groupIntent(GroupChatHistorySettingsActivity.class, uri).putExtra("groupConversationUri", chat.uri)).get();
        ListView list = (ListView) screen.findViewById(R.id.history_list);
        // Rows are built so the first row's radio button can be tapped.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.historyRadioButton).performClick();
        clickDone(screen);
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test expects the first row to stand for ContactRecord.HistoryDuration._1Day,
                // stored after Done.
                return Alaska.getBbidModel().getGroupConversation(chat.uri).historyDuration == ContactRecord.HistoryDuration._1Day;
            }
        });
    }

    @Test
    public void groupChatListOpensTheTappedChat() throws Exception {
        String uri = newGroup("Hikers");
        ContactRecord chat = defaultChat(uri);
        GroupChatListActivity screen = AppStart.screen(GroupChatListActivity.class,
                groupIntent(GroupChatListActivity.class, uri)).get();
        final ListView list = (ListView) screen.findViewById(R.id.groupChatslist);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new group has one chat.
                return list.getAdapter().getCount() == 1;
            }
        });
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // The tap starts the chat at once, so the intent is read without waiting.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(GroupConversationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(chat.uri, opened.getStringExtra("groupConversationUri"));
    }

    @Test
    public void newListDoneAddsTheListToTheGroup() throws Exception {
        final String uri = newGroup("Hikers");
        NewListActivity screen = AppStart.screen(NewListActivity.class, groupIntent(NewListActivity.class, uri)).get();
        EditText title = (EditText) screen.findViewById(R.id.list_title);
        title.setText("Gear");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done closes the screen at once; the store is polled after.
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return Alaska.getBbidModel().getLists(uri).get().size() == 1;
            }
        });
    }

    /** Create tapped twice adds the list once: with a second list made after it, the group has two. */
    @Test
    public void newListCreateTappedTwiceAddsTheListOnce() throws Exception {
        final String uri = newGroup("Hikers");
        NewListActivity screen = AppStart.screen(NewListActivity.class, groupIntent(NewListActivity.class, uri)).get();
        ((EditText) screen.findViewById(R.id.list_title)).setText("Gear");
        clickDone(screen);
        // The second tap lands on a screen that is already finishing.
        clickDone(screen);
        NewListActivity next = AppStart.screen(NewListActivity.class, groupIntent(NewListActivity.class, uri)).get();
        ((EditText) next.findViewById(R.id.list_title)).setText("Food");
        clickDone(next);
        // Waiting for the later "Food" list gives a duplicate "Gear" time to appear before the
        // lists are counted; two lists mean "Gear" was added once.
        await(() -> {
            boolean food = false;
            for (com.welbetia.calendar.ListItem list : Alaska.getBbidModel().getLists(uri).get()) {
                food |= "Food".equals(list.title);
            }
            return food;
        });
        assertEquals(2, Alaska.getBbidModel().getLists(uri).get().size());
    }

    @Test
    public void groupUriActivityFinishesOnceTheGroupIsGone() throws Exception {
        String uri = newGroup("Hikers");
        GroupUriActivity screen = AppStart.screen(GroupUriActivity.class, groupIntent(GroupUriActivity.class, uri)).get();
        // With the looper idled, the screen keeps running while the group exists.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        // Leaving the group is sent to the store directly, not through a screen; the screen then
        // finishes.
        Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.leaveGroup(uri));
        await(finishing(screen));
    }

    @Test
    public void groupsIconChoiceGoesIntoTheNewGroup() throws Exception {
        AppStart.application();
        NewGroupActivity newGroup = AppStart.screen(NewGroupActivity.class,
                new Intent(Alaska.getInstance(), NewGroupActivity.class)).get();
        newGroup.findViewById(R.id.groupIconButton).performClick();
        // The request intent is peeked so it stays queued for AppStart.next and can be used below
        // to deliver the icon's result.
        Intent pick = shadowOf(newGroup).peekNextStartedActivityForResult().intent;
        GroupsIconActivity icons = (GroupsIconActivity) AppStart.next(newGroup);
        android.widget.GridView grid = (android.widget.GridView) icons.findViewById(R.id.group_icons_grid);
        shadowOf(grid).populateItems();
        // Grid position 2 is tapped; the icon screen finishes on the tap, and its result code and
        // intent are checked and then passed back.
        shadowOf(grid).performItemClick(2);
        assertTrue(icons.isFinishing());
        assertEquals(200, shadowOf(icons).getResultCode());
        // The icon screen's result is handed back to NewGroupActivity for the request it made.
        shadowOf(newGroup).receiveResult(pick, 200, shadowOf(icons).getResultIntent());
        ((EditText) newGroup.findViewById(R.id.groupName)).setText("Climbers");
        clickDone(newGroup);
        await(finishing(newGroup));
        final String uri = openedChat(newGroup).getStringExtra("groupUri");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The stored icon must be 2, the grid position tapped.
                return Alaska.getBbidModel().getGroup(uri).icon == 2;
            }
        });
    }

    @Test
    public void selectGroupReturnsThePickedGroup() throws Exception {
        String uri = newGroup("Hikers");
        // With "com.welbetia.onlyone" set, the test expects a single tap to finish the screen with
        // its pick.
        SelectGroupActivity screen = AppStart.screen(SelectGroupActivity.class,
                new Intent(Alaska.getInstance(), SelectGroupActivity.class)
                        .putExtra("com.welbetia.onlyone", true)
                        .putExtra("com.welbetia.source", SelectGroupActivity.TargetType.Setting)
                        .putExtra("com.welbetia.usedefaultanim", true)).get();
        final ListView list = (ListView) screen.findViewById(R.id.startchat_target_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result lists the picked group's uri as a one-item list.
        assertEquals(java.util.Collections.singletonList(uri),
                shadowOf(screen).getResultIntent().getStringArrayListExtra("com.welbetia.selectedgroupuri"));
    }

    /** From the main screen, a new group's chat: its picture button opens the gallery, its event button a new event of the group. */
    @Test
    public void aGroupChatsPictureAndEventButtonsOpenTheGalleryAndANewEvent() throws Exception {
        AppStart.mainScreen();
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = openedChat(createGroup("Hikers"));
        GroupConversationActivity chat = AppStart.screen(GroupConversationActivity.class, open).get();
        Intent[] started = new Intent[1];
        for (Class<?> opens : new Class<?>[] {com.welbetia.gallery.ui.GalleryActivity.class, GroupEventsAddActivity.class}) {
            // Each round taps the button for the screen it expects: the picture button for the
            // gallery, the event button for a new event.
            View button = chat.findViewById(opens == GroupEventsAddActivity.class ? R.id.attach_group_event : R.id.attach_picture);
            // The chat is laid out on each poll until the button is shown.
            await(() -> ConversationActivityTest.laidOut(chat) != null && button.isShown());
            button.performClick();
            // other starts (a permission request) are passed over
            await(() -> (started[0] = shadowOf(chat).getNextStartedActivity()) != null && started[0].getComponent() != null
                    && opens.getName().equals(started[0].getComponent().getClassName()));
        }
        // After the loop, started[0] holds the event screen's intent, which carries the group's
        // uri.
        assertEquals(open.getStringExtra("groupUri"), started[0].getStringExtra("groupUri"));
    }

    /**
     * From the main screen, a new group's chat: two stickers of the user's pack picked in the chat's
     * sticker picker reach the core by their ids and show as those stickers.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void stickersPickedInAGroupChatShowAsThoseStickers() throws Exception {
        AppStart.mainScreen();
        // the user's pack and its two stickers, each with its picture, as the core lists a pack taken
        java.util.List<org.json.JSONObject> stickers = new java.util.ArrayList<org.json.JSONObject>();
        // Two 8 by 8 pictures, red and blue, so each shown sticker can be told apart by its first
        // pixel.
        int[] colours = {android.graphics.Color.RED, android.graphics.Color.BLUE};
        for (int i = 0; i < 2; i++) {
            java.io.File picture = new java.io.File(Alaska.getInstance().getFilesDir(), "sticker" + i + ".png");
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            String url = android.net.Uri.fromFile(picture).toString();
            // The two sticker entries have ids "s0" and "s1", point at their pictures by file uri,
            // and belong to pack "p1" in order i.
            stickers.add(new org.json.JSONObject().put("id", "s" + i).put("stickerId", "s" + i).put("collectionId", "p1").put("imageUrl", url).put("imagePath", url).put("order", i));
        }
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(stickers, "sticker"));
        // The stickers and then their pack are put into the main model before the chat opens, so
        // the picker can list them.
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new org.json.JSONObject().put("id", "p1").put("name", "Dogs").put("order", 1).put("iconUrl", "").put("collectionId", "p1")), "stickerPack"));
        Intent open = openedChat(createGroup("Hikers"));
        GroupConversationActivity chat = AppStart.screen(GroupConversationActivity.class, open).get();
        chat.findViewById(R.id.emoticon_button).performClick();
        ViewGroup pages = (ViewGroup) chat.findViewById(R.id.emoticon_sticker_viewpager);
        // The picker must show one page holding both stickers.
        await(() -> ConversationActivityTest.laidOut(chat) != null && pages.getChildCount() == 1
                && ((com.welbetia.ui.StickerPicker) pages.getChildAt(0)).getCount() == 2);
        com.welbetia.ui.StickerPicker picker = (com.welbetia.ui.StickerPicker) pages.getChildAt(0);
        picker.performItemClick(picker.getChildAt(0), 0, 0);
        // The stickers are tapped in order, so each becomes one message in turn.
        picker.performItemClick(picker.getChildAt(1), 1, 1);
        String chatUri = open.getStringExtra("groupConversationUri");
        // Message "2" is polled until it carries "s1"; message "1" must then carry "s0".
        await(() -> "s1".equals(Alaska.getBbidModel().getMessage(com.welbetia.model.Message2.messageKey(chatUri, "2")).stickerId));
        assertEquals("s0", Alaska.getBbidModel().getMessage(com.welbetia.model.Message2.messageKey(chatUri, "1")).stickerId);
        ViewGroup list = (ViewGroup) chat.findViewById(R.id.list_messages);
        await(() -> {
            ConversationActivityTest.laidOut(chat, 480, 2000);
            int shown = 0;
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.ImageView sticker = (android.widget.ImageView) list.getChildAt(i).findViewById(R.id.message_sticker);
                // colours[shown] ties each match to its place: the first matching sticker must be
                // red and the second blue, so the stickers show in send order.
                shown += sticker != null && sticker.getDrawable() != null && sticker.getDrawable().getCurrent() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
                        && ((com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable) sticker.getDrawable().getCurrent()).getBitmap().getPixel(0, 0) == colours[shown] ? 1 : 0;
            }
            return shown == 2;
        });
    }

    /** From the main screen, a group chat: the messages of two members who are not the user's contacts show their names. */
    @Test
    public void messagesOfMembersWhoAreNotContactsShowTheirNames() throws Exception {
        AppStart.mainScreen();
        Intent open = openedChat(createGroup("Hikers"));
        for (String name : new String[] {"Alice", "Bob"}) {
            // The member's uri is made from the lowercased name.
            String user = "bbmpim://user/" + name.toLowerCase(java.util.Locale.US);
            // Each member joins the group and then sends one text, stored directly as an incoming
            // group chat message.
            GroupAdminScreensTest.memberJoins(open.getStringExtra("groupUri"), user, name, false);
            // what the member wrote, as the core lists it
            Alaska.getBbidModel().send(ContactStore.GroupRequestBuilder.create(java.util.Collections.singletonList(new org.json.JSONObject()
                    .put("conversationUri", open.getStringExtra("groupConversationUri")).put("senderUri", user).put("incoming", true)
                    .put("type", "Text").put("content", "Hello from " + name)), "groupChat"));
        }
        GroupConversationActivity chat = AppStart.screen(GroupConversationActivity.class, open).get();
        // The chat is laid out until Bob's text shows; both names must then show in the message
        // list.
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(chat), "Hello from Bob")
                && ConversationActivityTest.showsText(chat.findViewById(R.id.list_messages), "Alice")
                && ConversationActivityTest.showsText(chat.findViewById(R.id.list_messages), "Bob"));
    }

    @Test
    public void groupConversationSendsTheTypedMessagesAndListsThem() throws Exception {
        String uri = newGroup("Hikers");
        final ContactRecord chat = defaultChat(uri);
        GroupConversationActivity screen = AppStart.screen(GroupConversationActivity.class,
                groupIntent(GroupConversationActivity.class, uri).putExtra("groupConversationUri", chat.uri)).get();
        ((EditText) screen.findViewById(R.id.message_input_text)).setText("Trail is open");
        screen.findViewById(R.id.send_button).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first message sent has id "1"; the poll ends once it holds the typed text.
                return "Trail is open".equals(Alaska.getBbidModel().getMessage(com.welbetia.model.Message2.messageKey(chat.uri, "1")).text);
            }
        });
        // The input is emptied after sending.
        assertEquals("", ((EditText) screen.findViewById(R.id.message_input_text)).getText().toString());
        ((EditText) screen.findViewById(R.id.message_input_text)).setText("Back at noon");
        screen.findViewById(R.id.send_button).performClick();
        final View list = screen.findViewById(R.id.list_messages);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is measured and laid out at 480 by 2000 on each poll so both rows are
                // built.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 2000);
                return ConversationActivityTest.showsText(list, "Trail is open") && ConversationActivityTest.showsText(list, "Back at noon");
            }
        });
    }

    /** A text forwarded into the group chat that is open: the system hands the chat the new intent, and the chat sends the text. */
    @Test
    public void aTextForwardedIntoTheOpenGroupChatIsSent() throws Exception {
        String uri = newGroup("Hikers");
        final ContactRecord chat = defaultChat(uri);
        Intent open = groupIntent(GroupConversationActivity.class, uri).putExtra("groupConversationUri", chat.uri);
        org.robolectric.android.controller.ActivityController<GroupConversationActivity> screen = AppStart.screen(GroupConversationActivity.class, open);
        // pause, newIntent with "forwardMessageToConversation", then resume deliver the text to
        // the open chat the way the system does for an activity already running.
        screen.pause().newIntent(new Intent(open).putExtra("forwardMessageToConversation", "Trail is open")).resume();
        // The forwarded text becomes the chat's first message.
        await(() -> "Trail is open".equals(Alaska.getBbidModel().getMessage(com.welbetia.model.Message2.messageKey(chat.uri, "1")).text));
    }

    /** A new group's chat, with the texts typed into it and sent, each shown. */
    static GroupConversationActivity chatWithTexts(String... texts) throws Exception {
        GroupConversationActivity chat = AppStart.screen(GroupConversationActivity.class, openedChat(createGroup("Hikers"))).get();
        for (String text : texts) {
            ((EditText) chat.findViewById(R.id.message_input_text)).setText(text);
            chat.findViewById(R.id.send_button).performClick();
            // Each text is waited for on screen before the next is sent, so the texts show and are
            // stored in order.
            await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(chat), text));
        }
        return chat;
    }

    /** From the main screen, a long-press on a message of a group chat opens its menu: Copy copies its text, Delete, confirmed, takes it out. */
    @Test
    public void aLongPressInAGroupChatOpensTheMessageMenu() throws Exception {
        AppStart.mainScreen();
        GroupConversationActivity chat = chatWithTexts("Trail is open", "Back at noon");
        // choose long-presses the row with that text and picks the menu item by its label.
        ConversationActivityTest.choose(chat, "Trail is open", chat.getString(R.string.context_menu_option_copy));
        assertEquals("Trail is open", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        ConversationActivityTest.choose(chat, "Trail is open", chat.getString(R.string.context_menu_option_delete));
        // The delete asks for confirmation, which confirm accepts.
        ConversationActivityTest.confirm();
        // The deleted text must leave the screen, while the other text stays.
        await(() -> !ConversationActivityTest.showsText(ConversationActivityTest.laidOut(chat), "Trail is open"));
        assertTrue(ConversationActivityTest.showsText(chat.getWindow().getDecorView(), "Back at noon"));
    }

    /** From the main screen, the user named Zed: a group chat's Copy chat names Zed as the writer of the user's messages. */
    @Test
    public void copyChatNamesTheUserOnTheUsersMessages() throws Exception {
        AppStart.mainScreen();
        ProfileScreensTest.nameMyself("Zed");
        GroupConversationActivity chat = chatWithTexts("Trail is open", "Back at noon");
        shadowOf(chat).clickMenuItem(R.id.group_chat_menu_copy);
        ClipboardManager clips = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied chat ends with one line per message, each in the form "writer: text", newest
        // last.
        await(() -> clips.hasPrimaryClip() && clips.getPrimaryClip().getItemAt(0).getText().toString().endsWith("Zed: Trail is open\nZed: Back at noon"));
    }

    /** From the main screen, End chat, confirmed, in a group chat: the chat opened again shows none of its messages, only a new one. */
    @Test
    public void endChatEmptiesTheGroupChat() throws Exception {
        AppStart.mainScreen();
        GroupConversationActivity chat = chatWithTexts("Trail is open", "Back at noon");
        shadowOf(chat).clickMenuItem(R.id.group_chat_menu_end_chat);
        ConversationActivityTest.confirm();
        // Once confirmed, ending the chat closes the screen.
        await(finishing(chat));
        // The chat is opened again with the same intent, and a new message is sent so the list has
        // something to show.
        GroupConversationActivity again = AppStart.screen(GroupConversationActivity.class, chat.getIntent()).get();
        ((EditText) again.findViewById(R.id.message_input_text)).setText("Still here");
        again.findViewById(R.id.send_button).performClick();
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(again), "Still here"));
        View screen = ConversationActivityTest.laidOut(again);
        // texts(screen) serves as the failure message, listing what was shown.
        assertFalse(ConversationActivityTest.texts(screen), ConversationActivityTest.showsText(screen, "Trail is open")
                || ConversationActivityTest.showsText(screen, "Back at noon"));
    }

    /**
     * From the main screen, Recall message on a text and on a picture the user sent in a group chat, each
     * confirmed: each is taken out of the chat, with no row of it left whose menu offers Edit, Copy, Quote or
     * Forward; the other text stays.
     */
    @Test
    public void aTextAndAPictureOfTheUsersAreRecalledFromTheGroupChat() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupConversationActivity chat = chatWithTexts("Trail is open", "Back at noon");
        // The recall option's label is positive_btn_delete_retract_confirmation.
        ConversationActivityTest.choose(chat, "Trail is open", chat.getString(R.string.positive_btn_delete_retract_confirmation));
        ConversationActivityTest.confirm();
        ConversationActivityTest.tapShown(chat, R.id.attach_picture);
        ConversationActivityTest.preview(chat, ConversationActivityTest.answer(chat, 3,
                new Intent().putExtra("all_path", new String[] {ConversationActivityTest.file(app, "hill.jpg").getPath()})));
        // The sent picture must show before it can be long-pressed.
        await(() -> ConversationActivityTest.laidOut(chat).findViewById(R.id.message_picture) != null && chat.findViewById(R.id.message_picture).isShown());
        ConversationActivityTest.choose(chat, chat.findViewById(R.id.message_picture), chat.getString(R.string.positive_btn_delete_retract_confirmation));
        ConversationActivityTest.confirm();
        // Both the recalled text and the picture must be gone.
        await(() -> !ConversationActivityTest.showsText(ConversationActivityTest.laidOut(chat), "Trail is open")
                && (chat.findViewById(R.id.message_picture) == null || !chat.findViewById(R.id.message_picture).isShown()));
        View screen = ConversationActivityTest.laidOut(chat);
        // No recalled placeholder is left in place of either.
        assertFalse(ConversationActivityTest.texts(screen), ConversationActivityTest.showsText(screen, chat.getString(R.string.conversation_message_recalled)));
        assertTrue(ConversationActivityTest.showsText(screen, "Back at noon"));
    }

    /** From the main screen, the user named Zed: Quote on a group chat message and a reply sent show the quoted name and text. */
    @Test
    public void aQuoteInAGroupChatShowsTheQuotedNameAndText() throws Exception {
        AppStart.mainScreen();
        ProfileScreensTest.nameMyself("Zed");
        GroupConversationActivity chat = chatWithTexts("Trail is open");
        ConversationActivityTest.choose(chat, "Trail is open", chat.getString(R.string.context_menu_quote_message));
        // Quoting shows a label with the quoted text before the reply is sent.
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(chat), chat.getString(R.string.quote_message_label, "Trail is open")));
        ((EditText) chat.findViewById(R.id.message_input_text)).setText("Sure");
        chat.findViewById(R.id.send_button).performClick();
        // The sent reply shows the writer's name and the quoted text.
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(chat), "Zed wrote: Trail is open"));
    }

    /** From the main screen, the user named Zed: two quote replies in a group chat each open the message menu on a long-press: of the first's text, Quote; of the second's "Zed wrote:" label, Recall, confirmed, recalls it. */
    @Test
    public void twoQuoteRepliesInAGroupChatEachOpenTheMessageMenu() throws Exception {
        AppStart.mainScreen();
        ProfileScreensTest.nameMyself("Zed");
        GroupConversationActivity chat = chatWithTexts("Trail is open");
        String[][] quoteAndReply = {{"Trail is open", "Sure"}, {"Sure", "Me too"}};
        for (String[] step : quoteAndReply) {
            // The first round quotes the original text, the second round the first reply.
            ConversationActivityTest.choose(chat, step[0], chat.getString(R.string.context_menu_quote_message));
            ((EditText) chat.findViewById(R.id.message_input_text)).setText(step[1]);
            chat.findViewById(R.id.send_button).performClick();
            await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(chat), "Zed wrote: " + step[0]));
        }
        // The second reply is long-pressed on its quote label, not on its own text.
        ConversationActivityTest.choose(chat, "Zed wrote: Sure", chat.getString(R.string.positive_btn_delete_retract_confirmation));
        ConversationActivityTest.confirm();
        // The recalled reply's text leaves the screen.
        await(() -> !ConversationActivityTest.showsText(ConversationActivityTest.laidOut(chat), "Me too"));
    }

    /** From the main screen, Leave group in a group chat's menu: the Groups page no longer lists the group's chat. */
    @Test
    public void aLeftGroupsChatsLeaveTheGroupsPage() throws Exception {
        MainActivity main = AppStart.mainScreen();
        GroupConversationActivity chat = chatWithTexts("Trail is open");
        // Before leaving, the Groups page shows the chat by its text.
        InviteScreensTest.groupsTabShows(main, "Trail is open");
        shadowOf(chat).clickMenuItem(R.id.group_chat_menu_leave);
        // CustomPinTest.confirm accepts the leave prompt.
        CustomPinTest.confirm(chat);
        await(finishing(chat));
        View page = main.findViewById(R.id.view_pager);
        // The main screen is laid out on each poll until the page no longer shows the text.
        await(() -> ConversationActivityTest.laidOut(main) != null && !ConversationActivityTest.showsText(page, "Trail is open"));
    }

    @Test
    public void newGroupSaveNeedsANameThatIsNotBlank() throws Exception {
        AppStart.application();
        NewGroupActivity screen = AppStart.screen(NewGroupActivity.class,
                new Intent(Alaska.getInstance(), NewGroupActivity.class)).get();
        View save = screen.findViewById(R.id.toolbar_done_button);
        EditText name = (EditText) screen.findViewById(R.id.groupName);
        // Save starts disabled with an empty name.
        assertFalse(save.isEnabled());
        name.setText("Hikers");
        assertTrue(save.isEnabled());
        name.setText("   ");
        // Whitespace alone counts as blank; each change of text updates Save at once.
        assertFalse(save.isEnabled());
    }

    @Test
    public void groupChatListForResultHandsTheChatBack() throws Exception {
        String uri = newGroup("Hikers");
        ContactRecord chat = defaultChat(uri);
        GroupChatListActivity screen = AppStart.screen(GroupChatListActivity.class,
                groupIntent(GroupChatListActivity.class, uri).putExtra("extra_for_result", true)).get();
        final ListView list = (ListView) screen.findViewById(R.id.groupChatslist);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(chat.uri, shadowOf(screen).getResultIntent().getStringExtra("groupConversationUri"));
        // The result carries both the chat's and the group's uri.
        assertEquals(uri, shadowOf(screen).getResultIntent().getStringExtra("groupUri"));
    }

    @Test
    public void newListDoneWithABlankTitleSendsNothing() throws Exception {
        final String uri = newGroup("Hikers");
        NewListActivity screen = AppStart.screen(NewListActivity.class, groupIntent(NewListActivity.class, uri)).get();
        EditText title = (EditText) screen.findViewById(R.id.list_title);
        title.setText("  ");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A blank title keeps the screen open.
        assertFalse(screen.isFinishing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getLists().get() may throw TaskException; that is read as not yet, and the poll
                // goes on.
                try {
                    return Alaska.getBbidModel().getLists(uri).get().isEmpty();
                } catch (com.welbetia.async.TaskException stillAsking) {
                    return false;
                }
            }
        });
    }

    @Test
    public void groupUriActivityWithoutAGroupFinishes() throws Exception {
        AppStart.application();
        GroupUriActivity screen = AppStart.screen(GroupUriActivity.class,
                new Intent(Alaska.getInstance(), GroupUriActivity.class)).get();
        // Without a "groupUri" extra the screen finishes as it is made.
        assertTrue(screen.isFinishing());
    }

    /** A group chat opened without its conversation finishes in onCreate and is destroyed without a crash. */
    @Test
    public void groupConversationWithoutAConversationFinishesAndIsDestroyed() throws Exception {
        AppStart.application();
        org.robolectric.android.controller.ActivityController<GroupConversationActivity> chat = org.robolectric.Robolectric.buildActivity(
                GroupConversationActivity.class, new Intent(Alaska.getInstance(), GroupConversationActivity.class)).create();
        assertTrue(chat.get().isFinishing());
        // Destroying right after a finish in onCreate must not throw.
        chat.destroy();
    }

    @Test
    public void selectGroupForContactsSendsTheSelectedGroupsWithTheContacts() throws Exception {
        String uri = newGroup("Hikers");
        java.util.ArrayList<String> contacts = new java.util.ArrayList<String>(java.util.Collections.singletonList("bbmpim://user/bob"));
        SelectGroupActivity screen = AppStart.screen(SelectGroupActivity.class,
                new Intent(Alaska.getInstance(), SelectGroupActivity.class)
                        .putStringArrayListExtra("com.welbetia.selecteduris", contacts)
                        .putExtra("com.welbetia.source", SelectGroupActivity.TargetType.Contact)
                        .putExtra("com.welbetia.filterInviteAllowedGroups", true)).get();
        final ListView list = (ListView) screen.findViewById(R.id.startchat_target_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        shadowOf(list).populateItems();
        View send = screen.findViewById(R.id.toolbar_done_button);
        // Send starts disabled; the taps on row 0 below pick, unpick and pick again, toggling it.
        assertFalse(send.isEnabled());
        shadowOf(list).performItemClick(0);
        assertTrue(send.isEnabled());
        shadowOf(list).performItemClick(0);
        assertFalse(send.isEnabled());
        shadowOf(list).performItemClick(0);
        // Send returns the picked group along with the contacts passed in.
        send.performClick();
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(java.util.Collections.singletonList(uri), result.getStringArrayListExtra("com.welbetia.selectedgroupuri"));
        // The contacts come back unchanged in the result.
        assertEquals(contacts, result.getStringArrayListExtra("com.welbetia.selecteduris"));
    }

    /**
     * From the Contacts tab, a contact's Invite to group: the title reads the screen's name, then the count picked; a
     * picked row is drawn activated, also once the list is laid out again, and a second tap there takes the pick back;
     * OK invites the contact to each picked group once.
     */
    @Test
    public void inviteToGroupsFromContactsCountsAndKeepsThePicksAndInvitesOncePerGroup() throws Exception {
        MainActivity main = AppStart.mainScreen();
        InviteScreensTest.contact("2J000013", "Ida");
        String hikers = newGroup("Hikers");
        String cooks = newGroup("Cooks");
        ((com.welbetia.bali.ui.main.MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(1).performClick();
        // The bottom navigation's item 1 was tapped above; idling the main looper lets the tab
        // switch run before the contact row is selected.
        ShadowLooper.idleMainLooper();
        MainScreenTest.selectAndTap(main, (android.widget.AbsListView) main.findViewById(R.id.contacts_list), "Ida", R.id.actionmode_invite_to_group);
        // The for-result request is peeked so AppStart.next can still take it and the result can
        // be delivered for it.
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        SelectGroupActivity screen = (SelectGroupActivity) AppStart.next(main);
        ListView list = (ListView) screen.findViewById(R.id.startchat_target_list);
        await(() -> list.getAdapter().getCount() == 2);
        TextView title = (TextView) screen.findViewById(R.id.button_toolbar).findViewById(R.id.toolbar_title);
        // Before any pick the title is the screen's name alone.
        assertEquals("Select a Group", title.getText().toString());
        String[] taps = {"Hikers", "Cooks", "Cooks", "Cooks"};
        boolean[] picked = {false, false, true, false};
        int[] count = {1, 2, 1, 2};
        // Each tap checks the row's state before it and the title after: Hikers (off, then 1),
        // Cooks (off, then 2), Cooks (on, then 1), Cooks (off, then 2).
        for (int i = 0; i < taps.length; i++) {
            // the list laid out again builds its rows anew
            ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            // populateItems builds the new rows, so isActivated is read from a row made after the
            // change.
            shadowOf(list).populateItems();
            View row = MainScreenTest.rowWithText(list, taps[i]);
            assertEquals("tap " + i, picked[i], row.isActivated());
            // The tap goes by the row's adapter position and id.
            int at = list.getPositionForView(row);
            list.performItemClick(row, at, list.getItemIdAtPosition(at));
            assertEquals("Select a Group (" + count[i] + ")", title.getText().toString());
        }
        screen.findViewById(R.id.toolbar_done_button).performClick();
        // The screen's result is handed back to the main screen for the request it made.
        shadowOf(main).receiveResult(pick, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        java.util.List<String> invited = new java.util.ArrayList<String>();
        await(() -> {
            invited.clear();
            for (com.welbetia.calendar.GroupInvite2 invite : Alaska.getBbidModel().getSentGroupInvites().get()) {
                // Each invite is recorded as its group id and invitee, separated by a space.
                invited.add(invite.groupId + " " + invite.invitee);
            }
            // At least two invitations are waited for.
            return invited.size() >= 2;
        });
        // time for any invitation more
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // After a further second there must still be exactly two, one per picked group.
        assertEquals(2, Alaska.getBbidModel().getSentGroupInvites().get().size());
        assertTrue(invited.toString(), invited.containsAll(java.util.Arrays.asList(hikers + " 2J000013", cooks + " 2J000013")));
    }

    @Test
    public void groupSettingsChatNotificationsSwitchShowsTheChatsInTheMessageApp() throws Exception {
        final String uri = newGroup("Hikers");
        GroupSettingsActivity settings = AppStart.screen(GroupSettingsActivity.class,
                groupIntent(GroupSettingsActivity.class, uri)).get();
        // The switch starts off for a new group.
        assertFalse(Alaska.getBbidModel().getGroup(uri).showInMessageApp);
        settings.findViewById(R.id.allow_chat_notifications).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Alaska.getBbidModel().getGroup(uri).showInMessageApp;
            }
        });
    }

    @Test
    public void groupSendCopySharesTheInviteWithTheGroupsName() throws Exception {
        String uri = newGroup("Hikers");
        final GroupConversationActivity screen = AppStart.screen(GroupConversationActivity.class,
                groupIntent(GroupConversationActivity.class, uri).putExtra("groupConversationUri", defaultChat(uri).uri)).get();
        // The action is run directly on the chat screen, not through a menu.
        new GroupSendCopyAction(screen, uri).onSelected();
        final Intent[] shared = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shared[0] = shadowOf(screen).getNextStartedActivity();
                // Polls until the share chooser is started.
                return shared[0] != null && Intent.ACTION_CHOOSER.equals(shared[0].getAction());
            }
        });
        // The chooser wraps the send intent, whose text must name the group.
        Intent send = shared[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Hikers"));
    }
}
