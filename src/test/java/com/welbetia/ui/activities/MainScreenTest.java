/*
 * Drives the app from a first start to the main screen and then through its tabs, drawer, chat
 * list, Me tab, search and Blocked contacts screen. Each test checks both what is shown and what
 * the main model (the DataStore from Alaska.getMainModel) holds afterwards. Server changes are
 * sent into that model as list requests, and the tests wait for the model and the laid-out views
 * to reflect them. The helpers stack up: select long-presses a row found by rowWithText and ticks
 * more rows, selectAndTap adds a selection-bar action, and endFromChatList adds the dialog's box
 * and the confirmation.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welbetia.bali.ui.main.MainFragment;
import com.welbetia.model.DataStore;
import com.welbetia.nativeservice.AccountState;
import com.welbetia.setup.LoginWrapperActivity;
import com.welbetia.util.TriState;
import com.welbetia.ui.fragments.ChatTabsFragment;
import com.welbetia.ui.fragments.ContactsFragment;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

/**
 * A first start, from the splash through sign-in and setup to the main screen; the main screen
 * shows its tabs and drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class MainScreenTest {

    /** The user has granted what the splash asks, and the sign-in screen's SMS reading. */
    private static Activity splash() {
        // Both permissions are granted on the shadow application before the launcher activity is
        // created, so they are already in place when the splash and the sign-in screen check them.
        shadowOf(AppStart.application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECEIVE_SMS);
        return AppStart.launcher();
    }

    /**
     * Runs the whole first start through AppStart.mainScreen, then checks the main screen's start
     * intent and the signed-in user's record in the model.
     */
    @Test
    public void aNewUserSignsInAndSetupTakesTheSplashToTheMainScreen() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // Reading the extra with a default of false means a missing extra fails this assertion, so
        // it proves the main screen was started with fromStartup set to true.
        assertTrue(main.getIntent().getBooleanExtra("fromStartup", false));
        DataStore store = Alaska.getMainModel();
        // The user record must be present (TriState.YES), and the PIN kept locally by the model
        // must equal the identity state's PIN.
        assertEquals(TriState.YES, store.getMyUser().exists);
        assertEquals(Alaska.getIdentityState().pin, store.getLocalPin());
        // Equality with a singleton list requires the user to hold exactly one PIN, the local one;
        // a second or duplicate PIN fails here.
        assertEquals(java.util.Collections.singletonList(store.getLocalPin()), store.getMyUser().pins);
    }

    /**
     * An account is created under a fresh name with one password, then sign-in from a new splash
     * is tried with another password.
     */
    @Test
    public void aWrongPasswordKeepsTheUserOnTheSignIn() throws Exception {
        // System.nanoTime makes the name differ on every run, so the account made next cannot
        // clash with one already in the process.
        String name = "ann" + System.nanoTime();
        // the name's account, made when it first signed in on another device
        assertNotNull(AppStart.loginForm(AppStart.application(), name, "secret"));
        // following(splash()) gives the screen the splash hands over to, and sign-in is driven
        // from that screen.
        Activity setup = AppStart.following(splash());
        Activity login = AppStart.signIn(setup, name, "guess");
        // The sign-in screen's result code is pinned exactly. Setup must then have started the
        // error screen for a result and must not be finishing, so the user stays on it.
        assertEquals(-2, shadowOf(login).getResultCode());
        assertEquals(BbidErrorActivity.class.getName(), shadowOf(setup).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(setup.isFinishing());
        // A failed attempt records no account, so the status stays NO_USER_ACCOUNT.
        assertEquals(AccountState.AccountStatus.NO_USER_ACCOUNT, Alaska.getInstance().getAccountStatus());
    }

    @Test
    public void offlineSplashAsksForANetworkAndGoesOnWhenOneComesBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) AppStart.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline before the splash is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartupActivity splash = (StartupActivity) splash();
        // Offline, the splash shows a dialog and starts no other screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // A connected Wi-Fi network is installed, but the splash only hears of it through the
        // CONNECTIVITY_ACTION broadcast sent next. Without that broadcast, nothing tells a
        // registered receiver of the change.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppStart.application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the network is back, the splash must move on to the sign-in wrapper and close its
        // dialog.
        assertEquals(LoginWrapperActivity.class, AppStart.following(splash).getClass());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theModsSlideMenuSettingPutsTheDrawerOnTheRight() throws Exception {
        // commit writes the preference synchronously, before the main screen is created, so the
        // value is stored by the time the screen is built.
        PreferenceManager.getDefaultSharedPreferences(AppStart.application()).edit().putBoolean("delta_slidemenu_key", true).commit();
        MainActivity main = AppStart.mainScreen();
        View drawer = main.findViewById(R.id.left_drawer);
        // With the setting on, the view with id left_drawer must sit at Gravity.END.
        assertEquals(Gravity.END, ((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity);
    }

    @Test
    public void mainScreenShowsChatsFirstSwitchesTabsAndOpensTheDrawer() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // The tabs fragment is looked up by its tag. Its own fragment manager holds the tab
        // content in fragment_container, and the chat tabs are shown first.
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChatTabsFragment);

        // Bottom-navigation item 1 is the Contacts tab. Idling the main looper lets the fragment
        // transaction commit before the container is checked.
        tabs.bottomNavigation.getItemView(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ContactsFragment);
        assertEquals(1, tabs.bottomNavigation.getCurrentPosition());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer);
        View left = main.findViewById(R.id.left_drawer);
        // The drawer must start closed, so the open state checked below comes from the click.
        assertFalse(drawer.isDrawerOpen(left));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        // findNavButton picks the toolbar's first ImageButton child as the navigation button.
        findNavButton(toolbar).performClick();
        // the drawer slides in as the screen is drawn
        View screen = main.getWindow().getDecorView();
        // The canvas is backed by a bitmap the size of the decor view, so the whole screen can be
        // drawn off screen.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // 40 rounds of a 20 ms idle followed by a draw give 800 ms of animation time, which the
        // test treats as enough for the drawer to finish opening.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(left));
    }

    @Test
    public void openingTheDrawerShowsTheUserInItsHeader() throws Exception {
        MainActivity main = AppStart.mainScreen();
        DataStore store = Alaska.getMainModel();
        store.setProfileName("Ann");
        // The name is set through the model, and the test waits until the user record carries it,
        // so the header is built from the new name when the drawer opens.
        AppStart.await(() -> "Ann".equals(store.getMyUser().displayName));
        findNavButton((Toolbar) main.findViewById(R.id.main_toolbar)).performClick();
        View screen = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // The same 40 × 20 ms idle-and-draw loop as in the tabs test lets the drawer open and its
        // list bind the header.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        // The header view is taken from the adapter of the main screen's drawer list, and its
        // item_username text must read Ann.
        View header = ((com.welbetia.bali.ui.main.drawer.DrawerListAdapter) main.mDrawerList.getAdapter()).headerView;
        assertEquals("Ann", ((android.widget.TextView) header.findViewById(R.id.item_username)).getText().toString());
    }

    @Test
    public void chatsTabButtonStartsANewChatOnMessagesAndAGroupChatOnGroups() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // The same floating action button is used on both chats pages. On the messages page it
        // starts StartChatActivity for a result; after the switch to page 1 it starts
        // StartGroupChatActivity.
        View newChat = main.findViewById(R.id.floating_action_button);
        newChat.performClick();
        ShadowActivity.IntentForResult startChat = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(StartChatActivity.class.getName(), startChat.intent.getComponent().getClassName());
        // a PIN typed into its search shows the row that starts a chat with it; a tap on the row
        // takes the PIN back and a chat with that PIN opens
        StartChatActivity screen = AppStart.screen(StartChatActivity.class, startChat.intent).get();
        // A false submit flag only changes the query text; the screen is expected to show the
        // startchat row for the typed PIN.
        screen.searchView.setQuery("2A00000B", false);
        View decor = screen.getWindow().getDecorView();
        // Measuring and laying out the decor view at 480 × 800 gives the startchat row real bounds
        // and a window position for the touch below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        View row = screen.findViewById(R.id.startchat);
        assertTrue(row.isShown());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        // A single ACTION_DOWN, 5 px inside the row's top-left corner, is dispatched through the
        // decor view; the screen must finish on that down event alone, with no ACTION_UP.
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        assertTrue(screen.isFinishing());
        // The finished screen's result code and intent are handed back to main with receiveResult,
        // for the same request intent that started it.
        shadowOf(main).receiveResult(startChat.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent[] chat = new Intent[1];
        // Each getNextStartedActivity call takes the next started intent off the queue. The wait
        // skips intents with no component or another class until a ConversationActivity one
        // appears, and the one-element array lets the lambda keep it.
        AppStart.await(() -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null && chat[0].getComponent() != null
                && ConversationActivity.class.getName().equals(chat[0].getComponent().getClassName()));
        String uri = chat[0].getStringExtra("conversation_uri");
        // The conversation may not exist yet when its intent is started, so its invitees are read
        // only after it exists.
        AppStart.await(() -> Alaska.getMainModel().getConversation(uri).exists == com.welbetia.util.TriState.YES);
        assertTrue(Alaska.getMainModel().getConversation(uri).getJson().optJSONArray("invitees").toString().contains("2A00000B"));
        // the chat is with the user the core now knows by that PIN, which names it
        ConversationActivity opened = AppStart.screen(ConversationActivity.class, chat[0]).get();
        // getTitle returns a CharSequence, so contentEquals is used. The wait lasts until the
        // title shows the PIN.
        AppStart.await(() -> "2A00000B".contentEquals(opened.getTitle()));

        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Idling after the view pager moves to page 1 lets the page change settle before the same
        // button is clicked again.
        ShadowLooper.idleMainLooper();
        newChat.performClick();
        assertEquals(StartGroupChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The chat list's search finds a one-to-one chat by its title, the contact's name, and opens it;
     * once the contact has left the chat, by the chat list's title of a chat with no one else.
     */
    @Test
    public void chatListSearchFindsAOneToOneChatByItsTitle() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // chatWith opens a one-to-one chat with a new contact named Quinn, whose conversation_uri
        // is read below.
        ConversationActivity chat = ConversationActivityTest.chatWith(main, InviteScreensTest.contact("2D000007", "Quinn"));
        // The global search is opened through its options menu item, and AppStart.next gives the
        // screen that this started.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_global_search, 0);
        InAppSearchActivity search = (InAppSearchActivity) AppStart.next(main);
        // The search screen's first content child is used by position: its child 0 is the text
        // field and its child 1 the results list.
        android.view.ViewGroup screen = (android.view.ViewGroup) ((android.view.ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((android.widget.EditText) screen.getChildAt(0)).setText("quin");
        android.widget.ListView results = (android.widget.ListView) screen.getChildAt(1);
        // The lower-case fragment quin must give exactly one result, whose item is the string
        // Quinn. The test therefore expects the match to ignore case and accept part of the title.
        AppStart.await(() -> results.getCount() == 1 && "Quinn".equals(results.getItemAtPosition(0)));
        // The item click uses a null view at position 0. The intent it starts must carry the same
        // conversation_uri as the chat opened earlier.
        results.performItemClick(null, 0, 0);
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        assertEquals(uri, shadowOf(search).getNextStartedActivity().getStringExtra("conversation_uri"));
        // what the server sends when the contact leaves: the chat has no participant any more
        Alaska.getMainModel().send(DataStore.Requests.listChange(java.util.Collections.singletonList(
                new JSONObject().put("conversationUri", uri).put("participants", new org.json.JSONArray())), "conversation"));
        ((android.widget.EditText) screen.getChildAt(0)).setText("no one");
        // With an empty participants array, the query no one must find exactly one result, and
        // that result must equal the chats_empty_chat string.
        AppStart.await(() -> results.getCount() == 1 && main.getString(R.string.chats_empty_chat).equals(results.getItemAtPosition(0)));
    }

    /** Opens the main screen's Me tab and lays out its whole list. */
    public static android.support.v7.widget.RecyclerView meTabList(MainActivity main) {
        // The tabs fragment is found by the same tag the tests use, and bottom-navigation item 4
        // opens the Me tab.
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        tabs.bottomNavigation.getItemView(4).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.me_tab_list);
        // The list is given 480 px of width and a tall 4000 px of height so it lays out every row
        // at once. rowWithText only searches attached children, so rows below a normal screen
        // height would be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @Test
    public void meTabOpensTheChatSettings() throws Exception {
        MainActivity main = AppStart.mainScreen();
        android.support.v7.widget.RecyclerView list = meTabList(main);
        // rowWithText returns the whole row that holds the chats label; clicking that row must
        // start SettingsChatsActivity.
        View chats = rowWithText(list, main.getString(R.string.chats));
        chats.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsChatsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meTabsMoreChannelsOpensTheChannelsWithTitledTabs() throws Exception {
        MainActivity main = AppStart.mainScreen();
        android.support.v7.widget.RecyclerView list = meTabList(main);
        // The My channels row is found by its label in upper case, and its show_more view is
        // clicked.
        rowWithText(list, main.getString(R.string.my_channels).toUpperCase()).findViewById(R.id.show_more).performClick();
        Activity channels = AppStart.next(main);
        android.support.design.widget.TabLayout strip = (android.support.design.widget.TabLayout) channels.findViewById(R.id.channel_main_tabstrip);
        // The channels screen's tab strip must hold exactly three tabs in this order: discover, my
        // channels, notifications.
        assertEquals(3, strip.getTabCount());
        assertEquals(main.getString(R.string.nav_channels_tab_discover), String.valueOf(strip.getTabAt(0).getText()));
        assertEquals(main.getString(R.string.nav_channels_tab_my_channels), String.valueOf(strip.getTabAt(1).getText()));
        assertEquals(main.getString(R.string.nav_channels_tab_notifications), String.valueOf(strip.getTabAt(2).getText()));
        // the page the Me tab asks for: my channels
        assertTrue(strip.getTabAt(1).isSelected());
    }

    @Test
    public void ratePromptDueOpensItsChoicesAndRemindLaterAsksAgainInThreeDays() throws Exception {
        // The application is started before its model is used.
        AppStart.application();
        // A nextDisplayTime of 0 is earlier than any current time, so the prompt counts as due
        // when the main screen opens.
        Alaska.getMainModel().setGlobal("rateBbmNotification", new JSONObject().put("enabled", true).put("nextDisplayTime", 0));
        // now is in seconds, the same unit the wait below reads from nextDisplayTime. It is taken
        // before the main screen opens, so it is no later than the moment the reminder is set.
        long now = System.currentTimeMillis() / 1000;
        MainActivity main = AppStart.mainScreen();
        // the new user is asked for the date of birth too: the prompt is the dialog with the choices
        android.app.Dialog prompt = null;
        // Every shown dialog is scanned, and the last one that holds options_listView is kept as
        // the prompt.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            prompt = shown.findViewById(R.id.options_listView) != null ? shown : prompt;
        }
        assertTrue(prompt.isShowing());
        android.widget.ListView choices = (android.widget.ListView) prompt.findViewById(R.id.options_listView);
        // The prompt lists four choices, and the third one (index 2) is remind later.
        assertEquals(4, choices.getAdapter().getCount());
        assertEquals(main.getString(R.string.rate_my_app_remind_later), choices.getAdapter().getItem(2));

        // Clicking position 2 must close the prompt.
        choices.performItemClick(null, 2, 2);
        assertFalse(prompt.isShowing());
        // 259200 is 3 × 86400 seconds. The stored due time must therefore reach at least three
        // days after now; the wait lets the model update.
        AppStart.await(() -> Alaska.getMainModel().getGlobal("rateBbmNotification").getValue().optLong("nextDisplayTime") >= now + 259200L);
    }

    /**
     * From the main screen, the chat list: a chat with a contact whose chats may be shredded, End
     * chat with Shred ticked, goes with its message; a multi-person chat's Block, confirmed, goes and
     * its three people are listed on the Blocked contacts screen. An Unblock of Eve and the one the
     * core knows no user record of stops early; Eve's alone is then done there, and Fay's, though she
     * was deleted from the contacts without Block, also as the screen is opened again.
     */
    @Test
    public void chatsEndedWithShredAndWithBlockLeaveTheChatList() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // Dan's user record then receives a Shred flag through a user listChange.
        com.welbetia.model.Contact2 dan = InviteScreensTest.contact("2F000001", "Dan");
        // the server's flags for Dan: his chats may be shredded
        Alaska.getMainModel().send(DataStore.Requests.listChange(java.util.Collections.singletonList(new JSONObject().put("uri", dan.uri)
                .put("flags", new org.json.JSONArray().put("Shred"))), "user"));
        ConversationActivity chat = ConversationActivityTest.chatWith(main, dan);
        String uri = chat.getIntent().getStringExtra("conversation_uri");
        // The sent message becomes message 1 of the chat. Going back returns to the chat list,
        // where the chat is ended.
        ConversationActivityTest.send(chat, "burn this");
        chat.onBackPressed();
        // End chat is chosen with the Shred box ticked. The wait needs both the conversation and
        // its message 1 to be gone.
        endFromChatList(main, "Dan", R.id.contextual_delete, R.string.chat_delete_shred);
        AppStart.await(() -> Alaska.getMainModel().getConversation(uri).exists == TriState.NO
                && Alaska.getMainModel().getMessage(uri, "1").exists == TriState.NO);
        com.welbetia.model.Contact2 eve = InviteScreensTest.contact("2F000002", "Eve"), fay = InviteScreensTest.contact("2F000003", "Fay");
        // a third person in the chat, whom the core knows no user record of
        Alaska.getMainModel().send(DataStore.AppRequestFactory.createNewConversation("bbmpim://conversation/pals",
                com.welbetia.conversation.format.JsonConverter.toJsonList(null, java.util.Arrays.asList(eve.uri, fay.uri, "user:gil"))).setName("Pals"));
        // The group's row on the chat list is found by the text Eve, Fay. Block is confirmed with
        // no box to tick.
        endFromChatList(main, "Eve, Fay", R.id.contextual_block_chat, 0);
        AppStart.await(() -> Alaska.getMainModel().getConversation("bbmpim://conversation/pals").exists == TriState.NO);
        Activity blocked = blockedContacts(main);
        // laidOut lays the Blocked contacts screen out first; the second check reads the same
        // decor view already laid out.
        AppStart.await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(blocked), "Eve")
                && ConversationActivityTest.showsText(blocked.getWindow().getDecorView(), "Fay"));
        // Fay is deleted from the contacts without Block. The wait checks that her user record
        // still exists while isContact is cleared.
        deleteContact(main, "Fay", false);
        AppStart.await(() -> Alaska.getMainModel().getContact(fay.uri).exists == TriState.YES && !Alaska.getMainModel().getContact(fay.uri).isContact);
        android.widget.ListView list = (android.widget.ListView) blocked.findViewById(R.id.blocked_items_list);
        // The unknown user and Eve are selected together. The delete action must leave all three
        // blocked, checked right after one idle.
        select(blocked, list, "user:gil", "Eve");
        AppStart.tapAction(blocked, R.id.contextual_delete);
        ShadowLooper.idleMainLooper();
        assertEquals(3, Alaska.getMainModel().getBlockedInvites().get().size());
        // Eve alone, and then Fay alone, each bring the blocked count down by one.
        selectAndTap(blocked, list, "Eve", R.id.contextual_delete);
        AppStart.await(() -> Alaska.getMainModel().getBlockedInvites().get().size() == 2);
        selectAndTap(blocked, list, "Fay", R.id.contextual_delete);
        AppStart.await(() -> Alaska.getMainModel().getBlockedInvites().get().size() == 1);
        // On reopening, only the unknown user's entry is listed and Fay is gone.
        Activity reopened = blockedContacts(main);
        AppStart.await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(reopened), "user:gil")
                && !ConversationActivityTest.showsText(reopened.getWindow().getDecorView(), "Fay"));
    }

    /** Settings, Contacts, Blocked contacts, opened from the main screen. */
    private static Activity blockedContacts(MainActivity main) {
        // The contacts settings screen is started directly with an intent, not through a menu.
        Activity settings = AppStart.screen(SettingsContactsActivity.class, new Intent(main, SettingsContactsActivity.class)).get();
        settings.findViewById(R.id.settings_blocked_contacts).performClick();
        // AppStart.next returns the Blocked contacts screen that the click started.
        return AppStart.next(settings);
    }

    /**
     * From the main screen, a chat with a contact and two multi-person chats, each with a message:
     * Clear chat on the first one's menu, and End chat on the chat list with Clear chat history
     * ticked for the other, empty those two only.
     */
    @Test
    public void clearChatAndEndChatWithClearHistoryEmptyThoseChatsOnly() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 dan = InviteScreensTest.contact("2F000005", "Dan"), eve = InviteScreensTest.contact("2F000006", "Eve");
        ConversationActivity chat = ConversationActivityTest.chatWith(main, dan);
        ConversationActivityTest.send(chat, "keep this");
        chat.onBackPressed();
        // Both multi-person chats get a message 1. The chat one is cleared from its own menu, and
        // two is ended from the chat list.
        for (String name : new String[] {"one", "two"}) {
            String uri = "bbmpim://conversation/" + name;
            Alaska.getMainModel().send(DataStore.AppRequestFactory.createNewConversation(uri,
                    com.welbetia.conversation.format.JsonConverter.toJsonList(null, java.util.Arrays.asList(dan.uri, eve.uri))));
            ConversationActivity mpc = AppStart.screen(ConversationActivity.class, new Intent(main, ConversationActivity.class).putExtra("conversation_uri", uri)).get();
            ConversationActivityTest.send(mpc, "clear " + name);
            if ("one".equals(name)) {
                shadowOf(mpc).clickMenuItem(R.id.conversation_menu_clear);
                // In the dialog, the box with the clear-history label is ticked before the
                // confirmation.
                ConversationActivityTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.chat_delete_clear_history)).performClick();
                ConversationActivityTest.confirm();
            } else {
                mpc.onBackPressed();
                // The chat's row on the chat list is found by its last message, clear two.
                endFromChatList(main, "clear two", R.id.contextual_delete, R.string.chat_delete_clear_history);
            }
            // Each chat must lose its message 1 and reach numMessages 0 before the loop moves on.
            AppStart.await(() -> Alaska.getMainModel().getMessage(uri, "1").exists == TriState.NO && Alaska.getMainModel().getConversation(uri).numMessages == 0);
        }
        // Dan's one-to-one chat was never cleared and must still hold its message.
        assertEquals("keep this", Alaska.getMainModel().getMessage(chat.getIntent().getStringExtra("conversation_uri"), "1").text);
    }

    /**
     * From the chat list, Bob's and Cy's one-to-one chats ticked; while they are, Ann's answer comes
     * in and moves her chat to the top. End chat, confirmed: the two ticked chats are gone, Ann's stays.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void endChatOnTwoSelectedOneToOneChatsEndsBoth() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 ann = InviteScreensTest.contact("2F000010", "Ann");
        // uris[i] pairs with contacts[i]: index 0 is Ann, 1 is Bob and 2 is Cy.
        String[] uris = new String[3];
        com.welbetia.model.Contact2[] contacts = {ann, InviteScreensTest.contact("2F000011", "Bob"), InviteScreensTest.contact("2F000012", "Cy")};
        for (int i = 0; i < contacts.length; i++) {
            ConversationActivity chat = ConversationActivityTest.chatWith(main, contacts[i]);
            uris[i] = chat.getIntent().getStringExtra("conversation_uri");
            ConversationActivityTest.send(chat, "hello");
            chat.onBackPressed();
        }
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.chatslist);
        // Bob's row is long-pressed and Cy's row is tapped into the selection.
        select(main, list, "Bob", "Cy");
        // the two ticked rows are drawn alike, and unlike Ann's
        assertEquals(drawn(rowWithText(list, "Bob")), drawn(rowWithText(list, "Cy")));
        assertNotEquals(drawn(rowWithText(list, "Ann")), drawn(rowWithText(list, "Bob")));
        // An incoming message from Ann arrives while the selection is open. The wait for its text
        // on screen lets the list redraw with her chat moved to the top.
        Alaska.getMainModel().send(DataStore.Requests.listAdd(java.util.Collections.singletonList(new JSONObject()
                .put("conversationUri", uris[0]).put("senderUri", ann.uri).put("incoming", true).put("content", "wait")), "message"));
        AppStart.await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main), "wait"));
        // The delete action must end the two ticked chats, not whatever rows now sit where they
        // were.
        AppStart.tapAction(main, R.id.contextual_delete);
        ConversationActivityTest.confirm();
        AppStart.await(() -> Alaska.getMainModel().getConversation(uris[1]).exists == TriState.NO
                && Alaska.getMainModel().getConversation(uris[2]).exists == TriState.NO);
        assertEquals(TriState.YES, Alaska.getMainModel().getConversation(uris[0]).exists);
    }

    /** Long-presses the list's row with this text and chooses the action (a menu item's id) on the selection bar. */
    static void selectAndTap(Activity main, android.widget.AbsListView list, String text, int action) throws Exception {
        // select returns only after the selection bar has had time to slide in, so the action item
        // is there to tap.
        select(main, list, text);
        AppStart.tapAction(main, action);
    }

    /** Long-presses the list's row with the first text; the rows with the others are ticked with a tap. */
    private static void select(Activity main, android.widget.AbsListView list, String... texts) throws Exception {
        // The one-element array lets the lambda hand the found row out.
        View[] row = new View[1];
        // Each attempt lays the screen out again and looks for the first row. An AssertionError
        // from rowWithText means the row is not there yet, so the wait retries.
        AppStart.await(() -> {
            ConversationActivityTest.laidOut(main);
            try {
                row[0] = rowWithText(list, texts[0]);
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        int position = list.getPositionForView(row[0]);
        // The long-press listener is called directly, with the row's position and item id worked
        // out from the list.
        list.getOnItemLongClickListener().onItemLongClick(list, row[0], position, list.getItemIdAtPosition(position));
        // the selection bar slides in
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The remaining rows are ticked with item clicks. A text with no row throws AssertionError
        // here, and this lookup is not retried.
        for (int i = 1; i < texts.length; i++) {
            View tapped = rowWithText(list, texts[i]);
            int at = list.getPositionForView(tapped);
            list.performItemClick(tapped, at, list.getItemIdAtPosition(at));
        }
    }

    /** On the chat list, the action on the chat with this text, with the box (if any) ticked, confirmed. */
    private static void endFromChatList(MainActivity main, String text, int action, int box) throws Exception {
        selectAndTap(main, (android.widget.ListView) main.findViewById(R.id.chatslist), text, action);
        // A box id of 0 means the dialog has no box to tick.
        if (box != 0) {
            ConversationActivityTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(box)).performClick();
        }
        ConversationActivityTest.confirm();
    }

    /**
     * From the main screen's Contacts tab, three contacts deleted with their Block box ticked leave the tab and are
     * blocked; on Blocked contacts, Dan alone and then Eve and Fay ticked together are unblocked, and none comes back.
     */
    @Test
    public void contactsDeletedWithBlockAreBlockedAndUnblocked() throws Exception {
        MainActivity main = AppStart.mainScreen();
        String[] names = {"Dan", "Eve", "Fay"};
        // Only Dan's contact is kept in a variable, for the user-record check at the end.
        com.welbetia.model.Contact2 dan = InviteScreensTest.contact("2F000004", "Dan");
        InviteScreensTest.contact("2F000005", "Eve");
        InviteScreensTest.contact("2F000006", "Fay");
        for (String name : names) {
            deleteContact(main, name, true);
        }
        // All three must have left the contacts and be among the blocked invites.
        AppStart.await(() -> Alaska.getMainModel().getContacts().get().isEmpty() && Alaska.getMainModel().getBlockedInvites().get().size() == 3);
        Activity blocked = blockedContacts(main);
        android.widget.ListView list = (android.widget.ListView) blocked.findViewById(R.id.blocked_items_list);
        // Dan is unblocked alone first; Eve and Fay follow together in one selection.
        selectAndTap(blocked, list, "Dan", R.id.contextual_delete);
        AppStart.await(() -> Alaska.getMainModel().getBlockedInvites().get().size() == 2
                && !ConversationActivityTest.showsText(ConversationActivityTest.laidOut(blocked), "Dan"));
        select(blocked, list, "Eve", "Fay");
        AppStart.tapAction(blocked, R.id.contextual_delete);
        AppStart.await(() -> Alaska.getMainModel().getBlockedInvites().get().isEmpty()
                && ConversationActivityTest.showsText(ConversationActivityTest.laidOut(blocked), blocked.getString(R.string.no_blocked_invites)));
        Activity reopened = blockedContacts(main);
        AppStart.await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(reopened), blocked.getString(R.string.no_blocked_invites)));
        // Dan's user record must still exist after unblocking, even though he is no longer a
        // contact.
        assertTrue(Alaska.getMainModel().getContacts().get().isEmpty() && Alaska.getMainModel().getContact(dan.uri).exists == TriState.YES);
        // None of the three names may appear anywhere on the laid-out main screen.
        for (String name : names) {
            assertFalse(ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main), name));
        }
    }

    /** On the main screen's Contacts tab, the contact with this name deleted, with its Block box ticked if block. */
    static void deleteContact(MainActivity main, String name, boolean block) throws Exception {
        ((MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(1).performClick();
        // Idling after the click on the Contacts tab (item 1) lets the tab and its list appear
        // before the row is looked up.
        ShadowLooper.idleMainLooper();
        selectAndTap(main, (android.widget.AbsListView) main.findViewById(R.id.contacts_list), name, R.id.actionmode_delete_contact);
        View[] prompt = new View[1];
        // The wait needs the latest dialog to be showing and to carry the Block label, so an
        // earlier dialog is not taken for the delete prompt; prompt[0] keeps its decor view.
        AppStart.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && ConversationActivityTest.showsText(prompt[0] = ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), main.getString(R.string.contacts_dialog_delete_block_label)));
        if (block) {
            // Ticking the first checkbox must show the block info text, formatted with the
            // contact's name.
            prompt[0].findViewById(R.id.dialog_first_checkbox).performClick();
            assertTrue(ConversationActivityTest.showsText(prompt[0], main.getString(R.string.contacts_dialog_delete_block_info, name)));
        }
        ConversationActivityTest.confirm();
    }

    /** The colour a list row is drawn in on its screen at its top left corner, off its content (native graphics). */
    static int drawn(View row) {
        View screen = row.getRootView();
        // The whole root view is drawn into an ARGB bitmap of its own size.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The offset of one pixel on each axis keeps the sample inside the row's top-left edge.
        return bitmap.getPixel(at[0] + 1, at[1] + 1);
    }

    /**
     * Only the list's current children are searched, so a row that is off screen or not yet laid
     * out is missed. FIND_VIEWS_WITH_TEXT matches text that contains the given text, ignoring
     * case, and the first matching row is returned. With no match the method throws
     * AssertionError, which select's wait treats as not yet.
     */
    public static View rowWithText(android.view.ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            java.util.ArrayList<View> found = new java.util.ArrayList<View>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Returns the toolbar's first ImageButton child, which the tests click as the navigation
     * button, and throws AssertionError if there is none.
     */
    private static View findNavButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.ImageButton) {
                return child;
            }
        }
        throw new AssertionError("no navigation button in the toolbar");
    }

    /** A notice the service sends shows above the chats; a tap on it opens it in a dialog. */
    @Test
    public void aSystemMessageAboveTheChatsOpensInADialogOnATap() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // A systemMessage entry with id n1 is added to the model as a list addition.
        Alaska.getMainModel().send(DataStore.Requests.listAdd(java.util.Collections.singletonList(
                new JSONObject().put("id", "n1").put("title", "Welcome").put("content", "Hello")), "systemMessage"));
        android.widget.ExpandableListView[] notices = new android.widget.ExpandableListView[1];
        // The wait lays the main screen out each time until system_message_list is found, shown,
        // and holding exactly one row.
        AppStart.await(() -> (notices[0] = (android.widget.ExpandableListView) ConversationActivityTest.laidOut(main)
                .findViewById(R.id.system_message_list)) != null && notices[0].isShown() && notices[0].getChildCount() == 1);
        // Clicking row 0 must open a dialog that holds system_message_webview.
        notices[0].performItemClick(notices[0].getChildAt(0), 0, notices[0].getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.system_message_webview));
    }
}
