/*
 * Runs Robolectric checks on the screens that pick contacts and start chats. They cover group
 * chats, start chat by PIN, single and multiple contact selection, partner-app contact requests,
 * team chat barcodes and setup, directory search, and a blank group name. Contacts are made with
 * InviteScreensTest.contact, and other core state is sent to the main model as list requests. Each
 * test then drives the screen and reads the model or the started-activity queue back. The helpers
 * row, tick and tapPinRow turn a contact name or typed text into laid-out rows and touch events,
 * so tests must lay views out before reading their coordinates.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import static com.welbetia.ui.activities.InviteScreensTest.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welbetia.model.Contact2;
import com.welbetia.util.TriState;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The screens that start chats, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class ChatStartScreensTest {

    /** Lays the list out and returns its row that shows this text. */
    static View row(ViewGroup list, String text) throws Exception {
        // The array keeps the row found inside the await condition, which a lambda cannot do with
        // a local variable.
        View[] found = new View[1];
        await(() -> {
            // Every check lays the list out again at 480 by 1600. Rows that arrive late are then
            // attached, and the tall height leaves room for more of them.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = (TextView) list.getChildAt(i).findViewById(R.id.contact_name);
                // The match is by substring, so "Gil" would also match a longer name. The loop
                // does not stop, so the last matching row is kept, and rows without a name view
                // are skipped.
                if (name != null && name.getText().toString().contains(text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void startGroupChatMakesAChatWithTheContactsChosen() throws Exception {
        Alaska app = AppStart.application();
        Contact2 gil = contact("2H000001", "Gil");
        Contact2 hal = contact("2H000002", "Hal");
        // ChatTabsFragment's new group chat
        StartGroupChatActivity screen = AppStart.screen(StartGroupChatActivity.class, new Intent(app, StartGroupChatActivity.class)).get();
        // Both contacts are ticked before the name is entered and the create item is clicked.
        tick(screen, "Gil", "Hal");
        ((EditText) screen.findViewById(R.id.start_group_chat_create_edit_text)).setText("Hikes");
        shadowOf(screen).clickMenuItem(R.id.menu_start_group_chat);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        // Intents without a component are skipped. The loop expects a ConversationActivity intent
        // to follow, or the next call returns null and getComponent throws.
        while (chat.getComponent() == null) {
            chat = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        String uri = chat.getStringExtra("conversation_uri");
        await(() -> Alaska.getMainModel().getConversation(uri).exists == TriState.YES);
        String made = Alaska.getMainModel().getConversation(uri).getJson().toString();
        // The conversation's JSON text must contain the chosen name and both contact URIs.
        assertTrue(made, made.contains("Hikes") && made.contains(gil.uri) && made.contains(hal.uri));
    }

    /** Ticks the contacts of these names in StartGroupChatActivity's list. */
    static void tick(StartGroupChatActivity screen, String... names) throws Exception {
        for (String name : names) {
            View row = row((ViewGroup) screen.findViewById(R.id.start_group_chat_target_list), name);
            // The event uses the current uptime as both its down time and event time.
            long now = SystemClock.uptimeMillis();
            // The ACTION_UP lands 5 px inside the row's top-left corner. The row's left and top
            // are relative to the list, and selectContactAt is given that point.
            screen.selectContactAt(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
        }
    }

    /**
     * From the main screen, the Groups tab's button, two contacts ticked and "Make this chat a
     * group": the group is made and invites both contacts.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = com.zennonix.ap.ShadowPlatform.class)
    public void aGroupMadeFromStartGroupChatInvitesTheContactsTicked() throws Exception {
        MainActivity main = AppStart.mainScreen();
        contact("2H000011", "Gil");
        contact("2H000012", "Hal");
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        main.findViewById(R.id.floating_action_button).performClick();
        StartGroupChatActivity screen = (StartGroupChatActivity) AppStart.next(main);
        tick(screen, "Gil", "Hal");
        ((EditText) screen.findViewById(R.id.start_group_chat_create_edit_text)).setText("Hikers");
        ((android.widget.CheckBox) screen.findViewById(R.id.start_group_chat_create_checkbox)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.menu_start_group_chat);
        ArrayList<String> invited = new ArrayList<String>();
        // The list is rebuilt on each check, so leftovers from an earlier pass never count. The
        // check passes once there are exactly two sent invites.
        await(() -> {
            invited.clear();
            for (com.welbetia.calendar.GroupInvite2 invite : Alaska.getBbidModel().getSentGroupInvites().get()) {
                invited.add(invite.groupName + " " + invite.invitee);
            }
            return invited.size() == 2;
        });
        // Each invite reads as group name, a space, then the invitee's PIN, so both ticked
        // contacts must be invited to "Hikers".
        assertTrue(invited.toString(), invited.containsAll(java.util.Arrays.asList("Hikers 2H000011", "Hikers 2H000012")));
    }

    /** From the Chats tab's button, Start chat's first row reads "Start group chat"; a tap on it opens Start group chat. */
    @Test
    @org.robolectric.annotation.Config(shadows = com.zennonix.ap.ShadowPlatform.class)
    public void startChatsFirstRowOpensStartGroupChat() throws Exception {
        MainActivity main = AppStart.mainScreen();
        main.findViewById(R.id.floating_action_button).performClick();
        // The floating button starts Start chat for a result, so that intent is taken and the
        // screen is built from it.
        Intent startChat = shadowOf(main).getNextStartedActivityForResult().intent;
        StartChatActivity screen = AppStart.screen(StartChatActivity.class, startChat).get();
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.startchat_target_list);
        View first = row(list, screen.getString(R.string.start_group_chat));
        // The group-chat row must be the list's first child.
        assertEquals(0, list.indexOfChild(first));
        first.performClick();
        assertTrue(screen.isFinishing());
        // The screen's result is fed back to the main screen, and that is what starts
        // StartGroupChatActivity.
        shadowOf(main).receiveResult(startChat, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(StartGroupChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * From the Chats tab's button, Start chat with an unknown custom PIN: a tap on the PIN row shows
     * that no one has it and the screen stays; with another user's custom PIN, a chat with that user.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = com.zennonix.ap.ShadowPlatform.class)
    public void startChatByACustomPinOpensAChatWithItsHolderAndAnUnknownOneShowsItsError() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // another user, as the server reports users to the core, holds the custom PIN
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new org.json.JSONObject().put("uri", "user:bob").put("pin", "2H000021").put("vanityPin", "bobruns")), "user"));
        main.findViewById(R.id.floating_action_button).performClick();
        Intent startChat = shadowOf(main).getNextStartedActivityForResult().intent;
        StartChatActivity screen = AppStart.screen(StartChatActivity.class, startChat).get();
        tapPinRow(screen, "nobody77");
        // One second of looper time lets the lookup of the unknown PIN finish before its message
        // is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The row's own text changes to the not-found message, and the screen stays open.
        assertEquals(screen.getString(R.string.contact_not_found), ((TextView) screen.findViewById(R.id.start_chat)).getText().toString());
        assertTrue(!screen.isFinishing());
        tapPinRow(screen, "bobruns");
        // The second lookup is awaited through pinResult.pinSubmitted before the looper is idled
        // for its result.
        await(() -> screen.pinResult.pinSubmitted);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
        // As with the group row, the main screen only opens the chat once it receives the finished
        // screen's result.
        shadowOf(main).receiveResult(startChat, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent[] chat = new Intent[1];
        await(() -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null && chat[0].getComponent() != null);
        String uri = chat[0].getStringExtra("conversation_uri");
        // The chat opened must have user:bob among its participants.
        await(() -> Alaska.getMainModel().getConversation(uri).participants.contains("user:bob"));
    }

    /** Types the text into Start chat's search and touches the PIN row it shows. */
    static void tapPinRow(StartChatActivity screen, String text) {
        // false passes the query without submitting it, so only the shown rows change.
        screen.searchView.setQuery(text, false);
        View decor = screen.getWindow().getDecorView();
        // The window is laid out so the PIN row has a real position before its location is read.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        int[] at = new int[2];
        screen.findViewById(R.id.startchat).getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched, 5 px inside the row's top-left corner in window
        // coordinates.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
    }

    /** From the Chats menu's new group chat, a tap on two contacts' boxes picks them: both show ticked. */
    @Test
    @org.robolectric.annotation.Config(shadows = com.zennonix.ap.ShadowPlatform.class)
    public void contactsPickedByTheirBoxesShowTicked() throws Exception {
        MainActivity main = AppStart.mainScreen();
        contact("2H000021", "Gil");
        contact("2H000022", "Hal");
        shadowOf(main).clickMenuItem(R.id.menu_bbm_group_chat);
        StartGroupChatActivity screen = (StartGroupChatActivity) AppStart.next(main);
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.start_group_chat_target_list);
        for (String name : new String[] {"Gil", "Hal"}) {
            View row = row(list, name), box = row.findViewById(R.id.select_contact_checkbox);
            // The centre of the checkbox is summed into the list's coordinates. The sum holds when
            // the box's parent is the row.
            float x = row.getLeft() + box.getLeft() + box.getWidth() / 2f, y = row.getTop() + box.getTop() + box.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            // A down and an up at the same point and time form the tap.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
        for (String name : new String[] {"Gil", "Hal"}) {
            // Each row is looked up again after the taps, since layout can rebind rows to new
            // views.
            assertTrue(name, ((android.widget.CheckBox) row(list, name).findViewById(R.id.select_contact_checkbox)).isChecked());
        }
        // The toolbar title must be the selected-count string formatted with 2.
        assertEquals(screen.getString(R.string.start_group_chat_activity_selected_contacts, 2),
                ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.main_toolbar)).getTitle().toString());
    }

    /** From the main screen's Invite, "Invite with a barcode", Scan barcode: the scanner opens, showing the user's barcode. */
    @Test
    @org.robolectric.annotation.Config(shadows = com.zennonix.ap.ShadowPlatform.class)
    public void scannerOpensFromTheBarcodeInviteScreen() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // The camera permission is granted first, so the scanner can open.
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(main).clickMenuItem(R.id.menu_invite);
        // The first item of the invite dialog's list is the barcode invite.
        shadowOf(((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Activity invite = AppStart.next(main);
        invite.findViewById(R.id.capture_barcode_scan).performClick();
        Activity scanner = AppStart.next(invite);
        // The scanner shows the local PIN as its subject, and its failure view stays gone.
        assertEquals(Alaska.getMainModel().getLocalPin(), ((TextView) scanner.findViewById(R.id.chat_subject)).getText().toString());
        assertEquals(View.GONE, scanner.findViewById(R.id.generic_barcode_failure_view).getVisibility());
    }

    /**
     * The contact picker, reached with an empty selection, returns the contact tapped.
     */
    @Test
    public void selectContactReturnsTheContactTapped() throws Exception {
        Alaska app = AppStart.application();
        Contact2 ian = contact("2H000003", "Ian");
        // ConversationActivity's contact picker: a tap on an empty selection returns that contact
        SelectContactActivity screen = AppStart.screen(SelectContactActivity.class, new Intent(app, SelectContactActivity.class)).get();
        android.widget.ListView list = (android.widget.ListView) screen.findViewById(R.id.startchat_target_list);
        // Index -1 means not found yet. The loop keeps the last item whose contact URI is Ian's.
        int[] at = {-1};
        await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof com.zennonix.app.PYK.ContactItem && ((com.zennonix.app.PYK.ContactItem) item).contact != null
                        && ian.uri.equals(((com.zennonix.app.PYK.ContactItem) item).contact.uri)) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        // populateItems creates the ListView's child views, so performItemClick has a row to act
        // on.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(at[0]);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result holds the tapped contact's URI as the first element of the selected URI list.
        assertEquals(ian.uri, shadowOf(screen).getResultIntent().getStringArrayListExtra("com.welbetia.selectedcontactsuris").get(0));
    }

    /**
     * The member passed in comes preselected. Tapping another contact adds it after the existing
     * one.
     */
    @Test
    public void selectContactsAddsTheTappedContactToThoseChosenBefore() throws Exception {
        Alaska app = AppStart.application();
        Contact2 jo = contact("2H000004", "Jo");
        Contact2 kim = contact("2H000005", "Kim");
        // CategoryDetailsActivity's edit members: the current members come preselected
        ArrayList<String> members = new ArrayList<>(java.util.Collections.singletonList(jo.uri));
        Intent intent = new Intent(app, SelectContactsActivity.class).putExtra("com.welbetia.selectedcontactsurisextra", members);
        SelectContactsActivity screen = AppStart.screen(SelectContactsActivity.class, intent).get();
        row((ViewGroup) screen.findViewById(R.id.contact_recyclerview), "Kim").performClick();
        shadowOf(screen).clickMenuItem(R.id.select_contacts_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The order is checked: the preselected Jo comes first, then the newly tapped Kim.
        assertEquals(java.util.Arrays.asList(jo.uri, kim.uri),
                shadowOf(screen).getResultIntent().getStringArrayListExtra("com.welbetia.selectedcontactsuris"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void selectContactsLetsTheOnlyChosenContactBeTakenOff() throws Exception {
        Alaska app = AppStart.application();
        Contact2 lee = contact("2H000008", "Lee");
        ArrayList<String> members = new ArrayList<>(java.util.Collections.singletonList(lee.uri));
        Intent intent = new Intent(app, SelectContactsActivity.class).putExtra("com.welbetia.selectedcontactsurisextra", members);
        SelectContactsActivity screen = AppStart.screen(SelectContactsActivity.class, intent).get();
        View row = row((ViewGroup) screen.findViewById(R.id.contact_recyclerview), "Lee");
        // The only member gets three taps in all: the checkbox once and the row twice.
        row.findViewById(R.id.contact_checkbox).performClick();
        row.performClick();
        row.performClick();
        shadowOf(screen).clickMenuItem(R.id.select_contacts_confirm);
        // An empty list is expected, not null, so the result must still carry the extra after
        // everything is taken off.
        assertEquals(new ArrayList<String>(), shadowOf(screen).getResultIntent().getStringArrayListExtra("com.welbetia.selectedcontactsuris"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = com.zennonix.ap.ShadowPlatform.class)
    public void partnerAppMustBeRegisteredBeforeAContactIsPicked() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        // a partner app's request: an app the core doesn't know is refused
        Intent unknown = new Intent(app, SendContactInfoToPartnerAppActivity.class).putExtra("appId", "app.unknown").putExtra("context", "c1");
        AppStart.screen(SendContactInfoToPartnerAppActivity.class, unknown);
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // a registered app gets the contact picker, for one contact
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listChange(java.util.Collections.singletonList(
                new org.json.JSONObject().put("id", "app.known").put("registered", true).put("uri", "partner://known")), "partnerApp"));
        Intent known = new Intent(app, SendContactInfoToPartnerAppActivity.class).putExtra("appId", "app.known").putExtra("context", "c2");
        SendContactInfoToPartnerAppActivity screen = AppStart.screen(SendContactInfoToPartnerAppActivity.class, known).get();
        Intent[] picker = new Intent[1];
        await(() -> (picker[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(SelectContactActivity.class.getName(), picker[0].getComponent().getClassName());
        // The picker is asked for exactly one contact through the onlyone extra.
        assertTrue(picker[0].getBooleanExtra("com.welbetia.onlyone", false));
        // once a contact is picked, the app is opened with the contact information the core gave
        Contact2 max = contact("2H000007", "Max");
        shadowOf(screen).receiveResult(picker[0], Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("com.welbetia.selectedcontactsuris", new ArrayList<>(java.util.Collections.singletonList(max.uri))));
        // The screen finishes once the contact is picked, and its next started intent carries the
        // link for the partner app.
        await(screen::isFinishing);
        android.net.Uri opened = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("partner://known", opened.getScheme() + "://" + opened.getHost());
        // The context given in the request, "c2", is passed back unchanged as a query parameter.
        assertEquals("c2", opened.getQueryParameter("context"));
        // the contact's id with the core
        assertTrue(max.userId != 0);
        assertEquals(String.valueOf(max.userId), opened.getQueryParameter("id"));
        // The message parameter must be present and non-empty. A missing one would throw here.
        assertTrue(opened.getQueryParameter("message").length() > 0);
    }

    @Test
    public void teamChatBarcodeShowsTheChatSubjectAsABarcode() throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // ViewMpcProfileActivity's show subject barcode
        Intent intent = new Intent(app, TeamChatBarcodeActivity.class).setAction("com.google.zxing.client.android.SCAN")
                .putExtra("com.welbetia.ui.activities.DisplayCode128BarcodeActivity.BARCODE_CONTENTS", "Team Alpha");
        TeamChatBarcodeActivity screen = AppStart.screen(TeamChatBarcodeActivity.class, intent).get();
        assertEquals("Team Alpha", ((TextView) screen.findViewById(R.id.chat_subject)).getText().toString());
        assertTrue(((android.widget.ImageView) screen.findViewById(R.id.generic_barcode_image_view)).getDrawable() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.generic_barcode_failure_view).getVisibility());
        // a chat without a subject has no barcode
        intent.putExtra("com.welbetia.ui.activities.DisplayCode128BarcodeActivity.BARCODE_CONTENTS", "");
        TeamChatBarcodeActivity empty = AppStart.screen(TeamChatBarcodeActivity.class, intent).get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.generic_barcode_failure_view).getVisibility());
    }

    @Test
    public void teamChatSetupStartsATeamChatWithTheWorkContactsPicked() throws Exception {
        Alaska app = AppStart.application();
        Contact2 lee = contact("2H000006", "Lee");
        // the core has resolved Lee as a work (enterprise) contact
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listChange(java.util.Collections.singletonList(
                new org.json.JSONObject().put("uri", lee.uri).put("enterprise", true)), "user"));
        await(() -> Alaska.getMainModel().getContact(lee.uri).enterpriseState == TriState.YES);
        // ChatsFragment's team chat entry
        TeamChatSetupActivity screen = AppStart.screen(TeamChatSetupActivity.class, new Intent(app, TeamChatSetupActivity.class)).get();
        screen.findViewById(R.id.add_bbm_contact).performClick();
        // Adding a contact starts the picker for a result, which is answered here with Lee's URI.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SelectContactActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("com.welbetia.selectedcontactsuris", new ArrayList<>(java.util.Collections.singletonList(lee.uri))));
        // Once a contact is chosen, the empty-contacts layout is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.contacts_empty_layout).getVisibility());
        // the subject comes from a scanned barcode
        screen.findViewById(R.id.scan_subject_button).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The scan result "Rounds" becomes the chat subject.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Rounds"));
        screen.findViewById(R.id.toolbar_done_button).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        String uri = chat.getStringExtra("conversation_uri");
        await(() -> Alaska.getMainModel().getConversation(uri).exists == TriState.YES);
        org.json.JSONObject made = Alaska.getMainModel().getConversation(uri).getJson();
        // The chat's JSON must mark it as a team chat and carry the scanned subject.
        assertTrue(made.toString(), made.optBoolean("teamChat") && "Rounds".equals(made.optString("subject")));
        // the core makes the users invited its participants
        await(() -> java.util.Collections.singletonList(lee.uri).equals(Alaska.getMainModel().getConversation(uri).participants));
    }

    @Test
    public void directorySearchFindsAWorkUserAndReturnsTheOneTapped() throws Exception {
        Alaska app = AppStart.application();
        Contact2 max = contact("2A000007", "Max");
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listChange(java.util.Collections.singletonList(
                new org.json.JSONObject().put("uri", max.uri).put("enterprise", true)), "user"));
        await(() -> Alaska.getMainModel().getContact(max.uri).enterpriseState == TriState.YES);
        // MainActivity.startContactSearch
        Intent intent = new Intent(app, EnterpriseContactSearchActivity.class).putExtra("search_text", "ma")
                .putExtra("search_mode", EnterpriseContactSearchActivity.SearchMode.CLOUD_DS_SEARCH.toString())
                .putExtra("include_non_activated_users", true);
        EnterpriseContactSearchActivity screen = AppStart.screen(EnterpriseContactSearchActivity.class, intent).get();
        // the search field, filled with the text, searches again once typing has paused
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        android.widget.ListView results = (android.widget.ListView) screen.findViewById(R.id.search_results_listView);
        await(() -> results.getAdapter().getCount() == 1);
        // The match-count label must mention 1.
        assertTrue(((TextView) screen.findViewById(R.id.search_results_number_of_matches)).getText().toString().contains("1"));
        shadowOf(results).populateItems();
        shadowOf(results).performItemClick(0);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chosen user comes back as one string extra, which must contain Max's PIN.
        String chosen = shadowOf(screen).getResultIntent().getStringExtra("com.welbetia.selectedCloudDSUsers");
        assertTrue(chosen, chosen.contains("2A000007"));
    }

    @Test
    public void startGroupChatRefusesABlankName() throws Exception {
        Alaska app = AppStart.application();
        contact("2A000008", "Ned");
        StartGroupChatActivity screen = AppStart.screen(StartGroupChatActivity.class, new Intent(app, StartGroupChatActivity.class)).get();
        View row = row((ViewGroup) screen.findViewById(R.id.start_group_chat_target_list), "Ned");
        long now = SystemClock.uptimeMillis();
        screen.selectContactAt(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
        ((EditText) screen.findViewById(R.id.start_group_chat_create_edit_text)).setText("   ");
        shadowOf(screen).clickMenuItem(R.id.menu_start_group_chat);
        // The screen stays open after the create item is clicked.
        assertTrue(!screen.isFinishing());
        Intent started;
        // Every started intent must have no component, so no screen was opened by class.
        while ((started = shadowOf(screen).getNextStartedActivity()) != null) {
            assertTrue(started.getComponent() == null);
        }
    }
}
