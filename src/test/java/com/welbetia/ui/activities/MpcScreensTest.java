/*
 * Robolectric tests that open the screens of a multi-person chat and wait, through AppStart.await,
 * until their views show what the data store holds. startMpc sends the data store a request to
 * create the conversation at MPC with two user uris and the name "Trip", and mpcIntent carries
 * that same uri, so a screen opened afterwards finds the chat. Other tests build the chat from the
 * main screen's Groups page or send the request with contact uris themselves. laidOut gives a view
 * a fixed size so its children exist before their text is searched. icons collects the resource
 * ids of status pictures for comparison.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welbetia.conversation.format.JsonConverter;
import com.welbetia.model.DataStore;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The screens of a multi-person chat: its profile and its participants.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class MpcScreensTest {

    /**
     * The one conversation uri that startMpc, mpcIntent and the tests that create the chat
     * directly all share, so each screen opened with mpcIntent looks at the chat just made.
     */
    static final String MPC = "bbmpim://conversation/trip";

    /** Starts a chat with two users, as StartGroupChatActivity asks the core to. */
    static void startMpc() {
        // Brings up the application before its main model is reached to send the request.
        AppStart.application();
        // The participant uris go through JsonConverter.toJsonList, and the name "Trip" is the
        // text the profile tests later wait for.
        Alaska.getMainModel().send(DataStore.AppRequestFactory.createNewConversation(MPC,
                JsonConverter.toJsonList(null, Arrays.asList("bbmpim://user/bob", "bbmpim://user/carol"))).setName("Trip"));
    }

    static Intent mpcIntent(Class<? extends Activity> type) {
        // "MPCUri" is the extra the profile reads, and the test below checks that the details
        // screen receives it unchanged.
        return new Intent(Alaska.getInstance(), type).putExtra("MPCUri", MPC);
    }

    /**
     * From the main screen: the Groups page's button, two contacts tapped, a name and Start make a
     * chat with both; its header opens the chat's profile, which counts and names them, and its
     * participants are named.
     */
    @Test
    public void aChatWithTwoContactsOpensItsProfileWithTheNamedParticipants() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // The contacts must exist before the start screen opens, so that its target list has one
        // row for each.
        InviteScreensTest.contact("2E100001", "Ann");
        InviteScreensTest.contact("2E100002", "Bob");
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Lets the page change to index 1 settle on the main looper before the floating button on
        // that page is clicked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        main.findViewById(R.id.floating_action_button).performClick();
        Activity start = AppStart.next(main);
        RecyclerView targets = (RecyclerView) start.findViewById(R.id.start_group_chat_target_list);
        // Waits for two laid-out rows, one for each contact added above.
        await(() -> laidOut(targets).getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = targets.getChildAt(i);
            for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                // Each row gets a DOWN then an UP event at 10 pixels inside its top-left corner,
                // sent through the list's own touch dispatch as a finger tap would be.
                targets.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, row.getLeft() + 10, row.getTop() + 10, 0));
            }
        }
        ((android.widget.EditText) start.findViewById(R.id.start_group_chat_create_edit_text)).setText("Trip");
        shadowOf(start).clickMenuItem(R.id.menu_start_group_chat);
        // AppStart.next gives the screen that the start screen opened, here the new chat.
        Activity chat = AppStart.next(start);
        View header = chat.findViewById(R.id.status_actionbar_root);
        await(() -> ConversationActivityTest.showsText(header, "Trip"));
        header.performClick();
        // A one-element array lets the lambda store the intent it finds, since a lambda may only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(chat).getNextStartedActivity()) != null);
        Activity profile = AppStart.screen(ViewMpcProfileActivity.class, opened[0]).get();
        await(() -> "2".equals(((TextView) profile.findViewById(R.id.participants_num)).getText().toString()));
        View shown = profile.findViewById(R.id.participants_container);
        // Only the first check lays the container out; the second searches the same layout.
        await(() -> ConversationActivityTest.showsText(laidOut(shown), "Ann") && ConversationActivityTest.showsText(shown, "Bob"));
        profile.findViewById(R.id.view_more_button).performClick();
        Activity details = AppStart.next(profile);
        RecyclerView list = (RecyclerView) details.findViewById(R.id.participant_list);
        await(() -> ConversationActivityTest.showsText(laidOut(list), "Ann") && ConversationActivityTest.showsText(list, "Bob"));
    }

    /**
     * From the main screen: two chats started from the Groups page's button, each with two
     * contacts and a name, are listed on the chat list with their titles, their people's names.
     */
    @Test
    public void twoChatsStartedWithContactsAreListedWithTheirTitles() throws Exception {
        MainActivity main = AppStart.mainScreen();
        InviteScreensTest.contact("2E100005", "Ann");
        InviteScreensTest.contact("2E100006", "Bob");
        InviteScreensTest.contact("2E100007", "Cy");
        // Each row holds the chat's name, then the two contacts to tick.
        for (String[] chat : new String[][] {{"Trip", "Ann", "Bob"}, {"Walk", "Bob", "Cy"}}) {
            ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            main.findViewById(R.id.floating_action_button).performClick();
            StartGroupChatActivity start = (StartGroupChatActivity) AppStart.next(main);
            ChatStartScreensTest.tick(start, chat[1], chat[2]);
            ((android.widget.EditText) start.findViewById(R.id.start_group_chat_create_edit_text)).setText(chat[0]);
            shadowOf(start).clickMenuItem(R.id.menu_start_group_chat);
            // Backing out of the new chat returns to the main screen, so the next round starts
            // from the Groups page again.
            AppStart.next(start).onBackPressed();
        }
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(0);
        View list = main.findViewById(R.id.chatslist);
        // The list titles each chat by its people's names joined with ", ", not by the name typed,
        // so "Ann, Bob" and "Bob, Cy" are expected.
        await(() -> ConversationActivityTest.showsText(laidOut(list), "Ann, Bob") && ConversationActivityTest.showsText(list, "Bob, Cy"));
    }

    static <T extends View> T laidOut(T view) {
        // Both specs are EXACTLY, so the view is forced to 480 by 800 pixels whatever it would ask
        // for, and the layout then places its children within that box.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    @Test
    public void viewMpcProfileShowsTheSubjectAndOpensTheParticipants() throws Exception {
        startMpc();
        ViewMpcProfileActivity screen = AppStart.screen(ViewMpcProfileActivity.class, mpcIntent(ViewMpcProfileActivity.class)).get();
        final TextView subject = (TextView) screen.findViewById(R.id.profile_display_description);
        // An anonymous Callable does the same job as the lambdas passed to await in the other
        // tests.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Trip".equals(subject.getText().toString());
            }
        });
        screen.findViewById(R.id.view_more_button).performClick();
        Activity details = AppStart.next(screen);
        assertTrue(details instanceof MpcDetailsActivity);
        // The profile must pass its uri on under the same key, or the details screen would show
        // another chat.
        assertEquals(MPC, details.getIntent().getStringExtra("MPCUri"));
    }

    /**
     * From the main screen: a new chat's profile shows it unmuted; muted for an hour it shows until
     * when, and reopened it shows the same without asking again; turned off again it stays off once
     * the screen pauses and resumes.
     */
    @Test
    public void mpcProfileShowsTheMuteAsTheUserSetsIt() throws Exception {
        AppStart.mainScreen();
        startMpc();
        org.robolectric.android.controller.ActivityController<ViewMpcProfileActivity> profile =
                AppStart.screen(ViewMpcProfileActivity.class, mpcIntent(ViewMpcProfileActivity.class));
        com.welbetia.ui.views.SettingCompoundButton mute = (com.welbetia.ui.views.SettingCompoundButton) profile.get().findViewById(R.id.mute_notifications_view);
        TextView summary = (TextView) mute.findViewById(R.id.setting_summary);
        String on = profile.get().getString(R.string.mute_notifications_enabled_subtext);
        // A new chat starts unmuted: the switch is off and its summary is the enabled text.
        await(() -> on.equals(summary.getText().toString()) && !mute.isChecked());
        assertFalse(on.contains("muted"));
        mute.performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        String forever = profile.get().getString(R.string.mute_notifications_forever_subtext);
        // A timed mute shows "Muted until " and a time, which must differ from the text for a mute
        // forever.
        await(() -> summary.getText().toString().startsWith("Muted until ") && !forever.equals(summary.getText().toString()));
        String until = summary.getText().toString();
        // Destroying and reopening the screen shows that the mute is read back from the store
        // rather than kept in the old screen.
        profile.pause().stop().destroy();
        profile = AppStart.screen(ViewMpcProfileActivity.class, mpcIntent(ViewMpcProfileActivity.class));
        com.welbetia.ui.views.SettingCompoundButton kept = (com.welbetia.ui.views.SettingCompoundButton) profile.get().findViewById(R.id.mute_notifications_view);
        TextView keptSummary = (TextView) kept.findViewById(R.id.setting_summary);
        await(() -> until.equals(keptSummary.getText().toString()) && kept.isChecked());
        // Reopening with the mute on must not bring up the dialog again.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        kept.performClick();
        // The pause and resume check that turning the mute off survives the screen reading its
        // state again.
        profile.pause().resume();
        await(() -> on.equals(keptSummary.getText().toString()) && !kept.isChecked());
    }

    @Test
    public void mpcDetailsListsTheParticipants() throws Exception {
        startMpc();
        MpcDetailsActivity screen = AppStart.screen(MpcDetailsActivity.class, mpcIntent(MpcDetailsActivity.class)).get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.participant_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two items, for the two users sent in startMpc.
                return list.getAdapter().getItemCount() == 2;
            }
        });
    }

    /**
     * From the main screen: a chat with a contact and a user the core does not hold yet, whose name
     * (the uri) comes first, shows the contact in its profile's participants.
     */
    @Test
    public void mpcProfileShowsAVerifiedParticipantAfterAnUnverifiedOne() throws Exception {
        AppStart.mainScreen();
        // The contact's uri is used as a participant, while bob's uri belongs to no contact and is
        // listed first.
        String tom = InviteScreensTest.contact("2E100008", "Tom").uri;
        Alaska.getMainModel().send(DataStore.AppRequestFactory.createNewConversation(MPC,
                JsonConverter.toJsonList(null, Arrays.asList("bbmpim://user/bob", tom))).setName("Trip"));
        ViewMpcProfileActivity profile = AppStart.screen(ViewMpcProfileActivity.class, mpcIntent(ViewMpcProfileActivity.class)).get();
        View shown = profile.findViewById(R.id.participants_container);
        await(() -> "2".equals(((TextView) profile.findViewById(R.id.participants_num)).getText().toString())
                && ConversationActivityTest.showsText(laidOut(shown), "Tom"));
    }

    /** The participants screen, opened and closed, is not kept once it is opened again. */
    @Test
    public void aClosedMpcDetailsScreenIsNotKeptOnceItIsOpenedAgain() throws Exception {
        startMpc();
        // Only a weak reference is kept, so the closed screen can be collected unless something
        // else still holds it.
        java.lang.ref.WeakReference<MpcDetailsActivity> closed = openedAndClosedMpcDetails();
        AppStart.screen(MpcDetailsActivity.class, mpcIntent(MpcDetailsActivity.class));
        // Up to 50 rounds of idling the looper, collecting garbage and sleeping 20 ms, about a
        // second in all, before the check gives up.
        for (int i = 0; i < 50 && closed.get() != null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            System.gc();
            Thread.sleep(20);
        }
        assertTrue(closed.get() == null);
    }

    /**
     * In its own method the controller goes out of scope on return, leaving the weak reference as
     * the test's only handle on the screen.
     */
    static java.lang.ref.WeakReference<MpcDetailsActivity> openedAndClosedMpcDetails() throws Exception {
        org.robolectric.android.controller.ActivityController<MpcDetailsActivity> screen =
                AppStart.screen(MpcDetailsActivity.class, mpcIntent(MpcDetailsActivity.class));
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.participant_list);
        // Waits for both participants before closing, so that the screen has finished loading when
        // it is destroyed.
        await(() -> list.getAdapter().getItemCount() == 2);
        screen.pause().stop().destroy();
        return new java.lang.ref.WeakReference<>(screen.get());
    }

    /**
     * From the main screen, a chat with two contacts: a message typed and sent in it leaves
     * Sending, and its delivery status, chosen in its long-press menu, names each recipient, to
     * whom it is sent.
     */
    @Test
    public void aSentMessageLeavesSendingAndItsStatusNamesEachRecipient() throws Exception {
        AppStart.mainScreen();
        String ann = InviteScreensTest.contact("2E100003", "Ann").uri;
        String bob = InviteScreensTest.contact("2E100004", "Bob").uri;
        Alaska.getMainModel().send(DataStore.AppRequestFactory.createNewConversation(MPC, JsonConverter.toJsonList(null, Arrays.asList(ann, bob))).setName("Trip"));
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, new Intent(Alaska.getInstance(), ConversationActivity.class).putExtra("conversation_uri", MPC)).get();
        // Types straight into the chat's messageInput field, as the keyboard would.
        chat.messageInput.setText("Leaving at six");
        chat.findViewById(R.id.send_button).performClick();
        int sent = R.drawable.ic_item_message_sent;
        // Once sent, the only shown status icon in the chat is the sent one.
        await(() -> icons(ConversationActivityTest.laidOut(chat), R.id.bubble_frame_status).equals(Arrays.asList(sent)));
        // the menu offers the status once the store has the core's answer that it reports one (asked on first read)
        await(() -> Alaska.getMainModel().isMessageStatusSupported());
        // Long-presses the bubble with the typed text and picks the delivery-status entry of its
        // menu.
        ConversationActivityTest.choose(chat, "Leaving at six", chat.getString(R.string.context_menu_option_view_delivery_status));
        RecyclerView list = (RecyclerView) AppStart.next(chat).findViewById(R.id.conference_message_status_list);
        // The status screen lists both recipients, each with the sent icon.
        await(() -> ConversationActivityTest.showsText(laidOut(list), "Ann") && ConversationActivityTest.showsText(list, "Bob")
                && icons(list, R.id.message_status_icon).equals(Arrays.asList(sent, sent)));
    }

    /** The resources of the pictures in the shown image views of this id under the view. */
    static java.util.List<Integer> icons(View view, int id) {
        java.util.List<Integer> found = new java.util.ArrayList<>();
        // A matching view must be an ImageView that is shown and has a drawable, or it is left out
        // of the result.
        if (view.getId() == id && view.isShown() && ((android.widget.ImageView) view).getDrawable() != null) {
            // The shadow reports the resource the drawable was made from, so the test compares ids
            // rather than pictures.
            found.add(shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId());
        }
        // The search covers every child of a group, parent before children, so the list follows
        // the view tree's order; for example, two shown rows each with a sent icon give [sent,
        // sent].
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            found.addAll(icons(((android.view.ViewGroup) view).getChildAt(i), id));
        }
        return found;
    }
}
