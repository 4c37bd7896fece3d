/*
 * Exercises the channel and category screens under Robolectric, each started through
 * AppStart.screen with the intent the app would send to reach it. The tests check what the screens
 * show, what they return as results and what they leave in the model from Alaska.getMainModel().
 * Channels come from newChannel. Server-side data such as subscribers, PINs or stored profiles is
 * fed by sending list requests to that same model. Answers come back on other threads and the main
 * looper, so nearly every step is followed by settle() or an await helper before its assertion.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.bali.ui.channels.ChannelsMainActivity;
import com.welbetia.model.DataStore;
import com.welbetia.model.request.outgoing.CreateChannelRequest;
import com.welbetia.util.ChannelUtils;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Channel screens (part channels-a), each started from the program's start with the intent the app
 * sends to reach it. Channels are made as NewChannelActivity makes them: a create request through
 * the data store to the core stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreensATest {

    /**
     * Lets the core stand-in's thread answer and the main looper deliver its answers, until nothing
     * more arrives for a while (at most 3 s).
     */
    static void settle() throws InterruptedException {
        // quiet counts consecutive rounds that end with the main looper idle after a 10 ms sleep;
        // any round that finds work resets it to 0. The loop stops after 15 quiet rounds (about
        // 150 ms with nothing new) or after 300 rounds, which caps the sleeping near 3 s.
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            quiet = shadowOf(android.os.Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        // One last idle delivers anything posted during the final sleep, so it is handled before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Creates a channel the user owns, as NewChannelActivity.createChannel does; returns its uri. */
    static String newChannel(String name) throws InterruptedException {
        return newChannel(name, true);
    }

    static String newChannel(String name, boolean chatEnabled) throws InterruptedException {
        // The application is brought up before the request is built, so getMainModel() is used on
        // a started app.
        AppStart.application();
        // Only the name and chatEnabled vary between callers; every other argument is the same for
        // each channel made here.
        CreateChannelRequest request = DataStore.AppRequestFactory.createChannelRequest("1", chatEnabled, true, name, "", false, true, false);
        Alaska.getMainModel().send(request);
        settle();
        // The uri is taken from the request itself, and settle() above has already let the channel
        // reach the model, so callers can open screens for it at once.
        return request.getUri();
    }

    static File picture(Alaska app) throws java.io.IOException {
        // Named post.png in the app's files dir; the image test later compares the gallery's
        // imageUri path with this exact file.
        File picture = new File(app.getFilesDir(), "post.png");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // try-with-resources closes the stream even if compress throws, and the PNG is flushed to
        // disk before the file is returned.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    static Intent channelIntent(Class<?> screen, String channelUri) {
        // Puts the uri under "bbm_channel_uri", the same key the grid test expects on the lobby
        // intent it opens.
        return new Intent(AppStart.application(), screen).putExtra("bbm_channel_uri", channelUri);
    }

    @Test
    public void introClosesOnTouchAndIsNotShownAgain() {
        Alaska app = AppStart.application();
        ChannelIntroActivity intro = AppStart.screen(ChannelIntroActivity.class, new Intent(app, ChannelIntroActivity.class)).get();
        // A single ACTION_UP at (1, 1) is the touch; the intro then finishes and starts
        // MainActivity.
        intro.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // The read defaults to true, so false here shows the screen wrote the flag.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_channels_intro_screen", true));
    }

    @Test
    public void pickerReturnsThePickedChannel() throws Exception {
        String uri = newChannel("Picked");
        Intent repost = new Intent(AppStart.application(), ChannelPickerActivity.class).putExtra("repost_title", "t");
        ChannelPickerActivity picker = AppStart.screen(ChannelPickerActivity.class, repost).get();
        settle();
        ListView list = (ListView) picker.findViewById(R.id.channel_picker_list);
        // Exactly one row is expected: the channel made at the start of this test.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(picker.isFinishing());
        // Result code 1 is Activity.RESULT_FIRST_USER; the repost_title extra comes back unchanged
        // next to the picked uri.
        assertEquals(1, shadowOf(picker).getResultCode());
        assertEquals(uri, shadowOf(picker).getResultIntent().getStringExtra("picked channel"));
        assertEquals("t", shadowOf(picker).getResultIntent().getStringExtra("repost_title"));
    }

    @Test
    public void officeHoursAreReturnedOnBack() throws Exception {
        // An empty schedule with alwaysAvailable true hides the day rows, and turning the switch
        // off shows them.
        Intent intent = new Intent(AppStart.application(), ChannelOfficeHoursSettingsActivity.class)
                .putExtra("officeHours", "[]").putExtra("alwaysAvailable", true);
        ChannelOfficeHoursSettingsActivity<?> screen = AppStart.screen(ChannelOfficeHoursSettingsActivity.class, intent).get();
        View days = screen.findViewById(R.id.day_hours_view);
        assertEquals(View.GONE, days.getVisibility());
        SwitchCompat always = (SwitchCompat) screen.findViewById(R.id.allways_available);
        always.setChecked(false);
        assertEquals(View.VISIBLE, days.getVisibility());
        screen.onBackPressed();
        assertEquals(1, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertFalse(result.getBooleanExtra("alwaysAvailable", true));
        // Although "[]" was passed in, the result holds 7 day entries, so the screen fills in
        // every missing day.
        assertEquals(7, new JSONArray(result.getStringExtra("officeHours")).length());
    }

    @Test
    public void ownerProfileIsSavedAndLoadedBack() throws Exception {
        Alaska app = AppStart.application();
        ChannelOwnerProfileActivity profile = AppStart.screen(ChannelOwnerProfileActivity.class, new Intent(app, ChannelOwnerProfileActivity.class)).get();
        View save = profile.findViewById(R.id.toolbar_done_button);
        // Done starts disabled and is enabled once a name is typed.
        assertFalse(save.isEnabled());
        ((EditText) profile.findViewById(R.id.channel_owner_user_name)).setText("Ann Owner");
        assertTrue(save.isEnabled());
        ((EditText) profile.findViewById(R.id.channel_owner__city)).setText(" Oslo ");
        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        settle();

        // A second screen reads the saved profile back from the model after settling.
        ChannelOwnerProfileActivity again = AppStart.screen(ChannelOwnerProfileActivity.class, new Intent(app, ChannelOwnerProfileActivity.class)).get();
        settle();
        assertEquals("Ann Owner", ((EditText) again.findViewById(R.id.channel_owner_user_name)).getText().toString());
        assertEquals("Oslo", ((EditText) again.findViewById(R.id.channel_owner__city)).getText().toString());
    }

    /** A name typed over the stored one on the owner profile screen stays when the screen is left and come back to. */
    @Test
    public void ownerProfileEditsStayWhenTheScreenComesBack() throws Exception {
        Alaska app = AppStart.application();
        // The stored profile is put in the "global" list before the screen opens, so the screen
        // loads "Ann Owner" from the model.
        Alaska.getMainModel().send(DataStore.Requests.listChange(java.util.Collections.singletonList(new JSONObject()
                .put("name", "channelOwnerProfile").put("value", new JSONObject().put("name", "Ann Owner"))), "global"));
        org.robolectric.android.controller.ActivityController<ChannelOwnerProfileActivity> profile =
                AppStart.screen(ChannelOwnerProfileActivity.class, new Intent(app, ChannelOwnerProfileActivity.class));
        settle();
        EditText name = (EditText) profile.get().findViewById(R.id.channel_owner_user_name);
        assertEquals("Ann Owner", name.getText().toString());
        name.setText("Ann Other");
        // A pause and resume must not reload the stored name over the typed one.
        profile.pause().resume();
        settle();
        assertEquals("Ann Other", name.getText().toString());
    }

    @Test
    public void addPostSendsThePostToTheChannel() throws Exception {
        String uri = newChannel("Posts");
        Intent intent = new Intent(AppStart.application(), AddChannelPostActivity.class).putExtra("channelURI", uri);
        AddChannelPostActivity screen = AppStart.screen(AddChannelPostActivity.class, intent).get();
        View post = screen.findViewById(R.id.toolbar_done_button);
        assertFalse(post.isEnabled());
        ((EditText) screen.findViewById(R.id.channel_add_post_title)).setText("Hello");
        ((EditText) screen.findViewById(R.id.channel_add_post_message)).setText("First post");
        assertTrue(post.isEnabled());
        post.performClick();
        assertTrue(screen.isFinishing());
        settle();
        com.welbetia.model.ChannelPostList posts = Alaska.getMainModel().getChannelPosts(uri);
        // size() is called once with its value dropped, then again after settle(); only the second
        // count, read after the model's answers arrived, is asserted.
        posts.size();
        settle();
        assertEquals(1, posts.size());
    }

    /** "mypin" typed in a post after two spaces becomes the user's PIN; the text before it is kept. */
    @Test
    public void myPinTypedInAPostAfterTwoSpacesBecomesThePin() throws Exception {
        Intent intent = new Intent(AppStart.application(), AddChannelPostActivity.class).putExtra("channelURI", newChannel("Pin"));
        // The user's own entry in the "user" list gets the PIN before the post screen opens.
        Alaska.getMainModel().send(DataStore.Requests.listChange(java.util.Collections.singletonList(new JSONObject()
                .put("uri", Alaska.getMainModel().getMyUser().uri).put("pin", "2A000001")), "user"));
        settle();
        EditText message = (EditText) AppStart.screen(AddChannelPostActivity.class, intent).get().findViewById(R.id.channel_add_post_message);
        // "See  " ends with two spaces; appending "mypin" after them replaces the word with the
        // PIN, giving "See  2A000001".
        message.setText("See  ");
        message.getText().append("mypin");
        assertEquals("See  2A000001", message.getText().toString());
    }

    @Test
    public void settingsSendTheChangedSwitchOnBack() throws Exception {
        String uri = newChannel("Settings");
        ChannelSettingsActivity screen = AppStart.screen(ChannelSettingsActivity.class, channelIntent(ChannelSettingsActivity.class, uri)).get();
        settle();
        SwitchCompat comments = (SwitchCompat) screen.findViewById(R.id.allow_bbm_comments);
        // A new channel starts with comments allowed and approval off; both are flipped, and the
        // values are read back from the model after back and settle.
        assertTrue(comments.isChecked());
        comments.setChecked(false);
        SwitchCompat approve = (SwitchCompat) screen.findViewById(R.id.approve_bbm_comments);
        assertFalse(approve.isChecked());
        approve.setChecked(true);
        screen.onBackPressed();
        settle();
        assertFalse(Alaska.getMainModel().getChannel(uri).commentsEnabled);
        assertTrue(Alaska.getMainModel().getChannel(uri).approveComments);
    }

    @Test
    public void detailsShowTheChannelAndItsBarcode() throws Exception {
        String uri = newChannel("Details");
        ChannelDetailsActivity screen = AppStart.screen(ChannelDetailsActivity.class, channelIntent(ChannelDetailsActivity.class, uri)).get();
        settle();
        // The channel's name appears in the text of the whole window.
        assertTrue(shadowOf(screen.getWindow().getDecorView()).innerText().contains("Details"));
        // A RoboMenu filled by the screen's own create and prepare callbacks carries the
        // visibility the screen sets on the barcode item.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.button_channel_barcode).isVisible());
        shadowOf(screen).clickMenuItem(R.id.button_channel_barcode);
        Intent barcode = shadowOf(screen).getNextStartedActivity();
        // The barcode screen opens in "show" mode for this channel's uri.
        assertEquals("show", barcode.getStringExtra("barcode_mode"));
        assertEquals(uri, barcode.getStringExtra("bbm_channel_uri"));
    }

    /**
     * The owner looks at the stats, then opens a post from the channel's posts; the server lists two subscribers who found it by
     * search, one a contact, one named only. The stats opened again count them at once.
     */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void statsCountTheSubscribersAndThePostsVisitsAndOpenTheSubscribersByName() throws Exception {
        // The main screen is opened first, under the ShadowPlatform shadow set in the annotation.
        AppStart.mainScreen();
        String uri = newChannel("Stats");
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        ChannelUtils.addChannelPost("Again", "Second post", "", uri, "");
        ChannelScreensBTest.posts(uri, 2);
        // The stats are opened and paused at once, so they have been viewed before any subscriber
        // arrives.
        AppStart.screen(ChannelStatsActivity.class, channelIntent(ChannelStatsActivity.class, uri)).pause();
        settle();
        ViewOwnedChannelActivity posts = AppStart.screen(ViewOwnedChannelActivity.class, channelIntent(ViewOwnedChannelActivity.class, uri)).get();
        ListView postList = (ListView) posts.findViewById(R.id.channel_post_list);
        AppStart.await(() -> postList.getAdapter() != null && postList.getAdapter().getCount() == 2);
        // Opening the first post is the single visit the stats later count as "1" at "100%".
        postList.performItemClick(postList.getAdapter().getView(0, null, postList), 0, 0);
        String ann = InviteScreensTest.contact("2F000001", "Ann").uri;
        // Both subscribers joined by "Search": Ann is a contact made through
        // InviteScreensTest.contact, and Bob has only a display name.
        Alaska.getMainModel().send(DataStore.Requests.listAdd(java.util.Arrays.asList(
                new org.json.JSONObject().put("key", uri).put("userId", ann).put("displayName", "A.").put("joinReason", "Search"),
                new org.json.JSONObject().put("key", uri).put("userId", "bbmpim://user/id/9").put("displayName", "Bob").put("joinReason", "Search")), "searchedChannelSubscriber"));
        settle();
        ChannelStatsActivity screen = AppStart.screen(ChannelStatsActivity.class, channelIntent(ChannelStatsActivity.class, uri)).get();
        settle();
        assertEquals("2", ((TextView) screen.findViewById(R.id.channel_stats_number_of_posts)).getText().toString());
        assertEquals("2", ((TextView) screen.findViewById(R.id.channel_stats_number_of_subscribers)).getText().toString());
        // Posts and subscribers both read 2; the two search joins fold into one join-method row
        // with count 2.
        assertEquals("1", ((TextView) screen.findViewById(R.id.channel_stats_number_of_visits)).getText().toString());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.visits_percentage)).getText().toString());
        ListView joins = (ListView) screen.findViewById(R.id.join_methods);
        assertEquals(1, joins.getAdapter().getCount());
        View join = joins.getAdapter().getView(0, null, joins);
        assertEquals(screen.getString(R.string.channel_stats_join_type_search), ((TextView) join.findViewById(R.id.join_method_item_method)).getText().toString());
        assertEquals("2", ((TextView) join.findViewById(R.id.join_method_item_count)).getText().toString());
        screen.findViewById(R.id.channel_stats_subscribers_layout).performClick();
        // AppStart.next returns the activity the click on the subscribers row started.
        ChannelSubscribersActivity subscribers = (ChannelSubscribersActivity) AppStart.next(screen);
        ListView list = (ListView) subscribers.findViewById(R.id.channel_subscribers_listview);
        AppStart.await(() -> list.getAdapter().getCount() == 2);
        // Ann is listed by her contact name "Ann", not by the display name "A." sent with the
        // join.
        assertEquals("Ann", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.subscriber_name)).getText().toString());
        assertEquals("Bob", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.subscriber_name)).getText().toString());
    }

    /** The owner opens the stats, leaves them and comes back once a subscriber has joined by search: the stats list the join. */
    @Test
    public void statsShowTheJoinsMadeWhileLeft() throws Exception {
        String uri = newChannel("Stats");
        org.robolectric.android.controller.ActivityController<ChannelStatsActivity> stats =
                AppStart.screen(ChannelStatsActivity.class, channelIntent(ChannelStatsActivity.class, uri));
        settle();
        // With no joins yet the no-join label is shown.
        assertEquals(View.VISIBLE, stats.get().findViewById(R.id.no_join_label).getVisibility());
        stats.pause();
        // The join arrives while the stats are paused; the label is gone after resume, so the
        // screen picks up changes made while it was away.
        Alaska.getMainModel().send(DataStore.Requests.listAdd(java.util.Collections.singletonList(new JSONObject().put("key", uri)
                .put("userId", "bbmpim://user/id/9").put("displayName", "Bob").put("joinReason", "Search")), "searchedChannelSubscriber"));
        settle();
        stats.resume();
        settle();
        assertEquals(View.GONE, stats.get().findViewById(R.id.no_join_label).getVisibility());
    }

    @Test
    public void subscribersHideTheMessageBarOnceLoaded() throws Exception {
        String uri = newChannel("Subscribers");
        ChannelSubscribersActivity screen = AppStart.screen(ChannelSubscribersActivity.class, channelIntent(ChannelSubscribersActivity.class, uri)).get();
        settle();
        // The message bar is hidden once loading ends, even though the list is empty.
        assertEquals(View.GONE, screen.findViewById(R.id.fetch_results_message_bar).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(R.id.channel_subscribers_listview)).getAdapter().getCount());
    }

    @Test
    public void chatListOfANewChannelOffersToEnableChats() throws Exception {
        // The channel is made with chats off, so the chat list shows the turned-off label and the
        // enable button.
        String uri = newChannel("Chats", false);
        assertFalse(Alaska.getMainModel().getChannel(uri).chatEnabled);
        ChannelChatListActivity screen = AppStart.screen(ChannelChatListActivity.class, channelIntent(ChannelChatListActivity.class, uri)).get();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chats_empty_layout).getVisibility());
        assertEquals(screen.getString(R.string.channel_chat_turned_off), ((TextView) screen.findViewById(R.id.chats_empty_label)).getText().toString());
        screen.findViewById(R.id.enable_channel_chat_button).performClick();
        settle();
        // The click turns chats on in the model and hides the button; a freshly opened screen
        // shows the no-chats label instead.
        assertTrue(Alaska.getMainModel().getChannel(uri).chatEnabled);
        assertEquals(View.GONE, screen.findViewById(R.id.enable_channel_chat_button).getVisibility());
        ChannelChatListActivity again = AppStart.screen(ChannelChatListActivity.class, channelIntent(ChannelChatListActivity.class, uri)).get();
        settle();
        assertEquals(View.GONE, again.findViewById(R.id.enable_channel_chat_button).getVisibility());
        assertEquals(again.getString(R.string.channel_chats_status_no_chats), ((TextView) again.findViewById(R.id.chats_empty_label)).getText().toString());
    }

    @Test
    public void reportsShowTheEmptyViewForANewChannel() throws Exception {
        String uri = newChannel("Reports");
        ChannelReportsActivity screen = AppStart.screen(ChannelReportsActivity.class, channelIntent(ChannelReportsActivity.class, uri)).get();
        settle();
        // A channel with no reports shows the empty layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.report_empty_layout).getVisibility());
    }

    /** The reports screen of the channel, opened as the lobby opens it. */
    static ChannelReportsActivity reports(String uri) {
        return AppStart.screen(ChannelReportsActivity.class, channelIntent(ChannelReportsActivity.class, uri)).get();
    }

    /** A row of the reports screen as "text count", or null if it shows none. */
    static String reportRow(View row) {
        TextView text = (TextView) row.findViewById(R.id.channel_reports_post_content);
        // Returns null when the row has no content view or the view is not shown, so rows of other
        // kinds are skipped.
        return text != null && text.isShown() ? text.getText() + " " + ((TextView) row.findViewById(R.id.channel_reports_post_number_count)).getText() : null;
    }

    /** The rows the reports screen shows, once it shows that many. */
    static List<String> reportRows(ChannelReportsActivity screen, int count) throws Exception {
        List<String> rows = new java.util.ArrayList<>();
        // The whole list is rebuilt each round because await may call the check many times; the
        // grid is laid out at 480x800 first, so its children exist, and only children currently
        // laid out are read.
        ChannelScreensBTest.await(() -> {
            ConversationActivityTest.laidOut(screen, 480, 800);
            rows.clear();
            GridView grid = (GridView) screen.findViewById(R.id.reports_grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (reportRow(grid.getChildAt(i)) != null) {
                    rows.add(reportRow(grid.getChildAt(i)));
                }
            }
            return rows.size() == count;
        });
        return rows;
    }

    /** Long-presses the shown row of the reports screen and picks the action of that title. */
    static void act(ChannelReportsActivity screen, String row, String title) throws Exception {
        GridView grid = (GridView) screen.findViewById(R.id.reports_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (row.equals(reportRow(grid.getChildAt(i)))) {
                // The child index plus the first visible position gives the adapter position that
                // pick uses.
                ChannelScreensBTest.pick(screen, grid, grid.getFirstVisiblePosition() + i, title);
                return;
            }
        }
        // Fails when no shown row has that text.
        throw new AssertionError("no row " + row);
    }

    /** The lobby of the channel, opened anew, once its reports pane reads the text. */
    static void lobbyReads(String uri, String text) throws Exception {
        OwnedChannelLobbyActivity lobby = AppStart.screen(OwnedChannelLobbyActivity.class, channelIntent(OwnedChannelLobbyActivity.class, uri)).get();
        // Waits until the lobby's reports label reads exactly the given text.
        ChannelScreensBTest.await(() -> text.equals(((TextView) lobby.findViewById(R.id.channel_report_pane_bottom_label)).getText().toString()));
    }

    /** From the main screen, in the user's channel: two posts and a comment on each that subscribers reported 2 and 1 times (the server's report status, as the core lists it) are listed with their counts; Ignore on one and Delete on the other of each kind take it off the list and off the lobby's count, also when opened again. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void reportsListReportedPostsAndCommentsUntilIgnoredOrDeleted() throws Exception {
        AppStart.mainScreen();
        String uri = newChannel("Reports");
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        ChannelUtils.addChannelPost("Again", "Second post", "", uri, "");
        List<String> rows = new java.util.ArrayList<>();
        // Post i gets a report count of 2 - i, and its comment the same count.
        for (int i = 0; i < 2; i++) {
            com.welbetia.model.ChannelPost2 post = ChannelScreensBTest.posts(uri, 2).get(i);
            ChannelScreensBTest.annCommented(uri, post.id);
            ChannelScreensBTest.coreHolds("postStatus", new JSONObject().put("channelUri", uri).put("postId", post.id).put("reported", true).put("count", 2 - i));
            ChannelScreensBTest.coreHolds("commentStatus", new JSONObject().put("channelUri", uri).put("postId", post.id).put("commentId", post.id + " c1")
                    .put("commentKey", post.id + " c1").put("reported", true).put("count", 2 - i));
            // Posts are inserted at index i while comments are appended, so after both passes rows
            // is [post 0 "2", post 1 "1", "Lovely 2", "Lovely 1"]: posts first, then comments.
            rows.add(i, post.body + " " + (2 - i));
            rows.add("Lovely " + (2 - i));
        }
        ChannelReportsActivity screen = reports(uri);
        assertEquals(rows, reportRows(screen, 4));
        // "4 reports" counts the reported rows, not the sum of their counts (2 + 1 + 2 + 1 = 6).
        lobbyReads(uri, "4 reports");
        act(screen, rows.get(0), "Ignore");
        // Ignoring post 0 and deleting comment "Lovely 1" leaves rows 1 and 2.
        act(screen, rows.get(3), "Delete");
        assertEquals(rows.subList(1, 3), reportRows(screen, 2));
        // A freshly opened screen shows the same two rows, so the actions changed the model as
        // well as the open screen.
        assertEquals(rows.subList(1, 3), reportRows(reports(uri), 2));
        lobbyReads(uri, "2 reports");
        // Deleting post 1 and ignoring "Lovely 2" empties the list, and the lobby reads "No
        // reports".
        act(screen, rows.get(1), "Delete");
        act(screen, rows.get(2), "Ignore");
        reportRows(screen, 0);
        ChannelScreensBTest.await(() -> reports(uri).findViewById(R.id.report_empty_layout).isShown());
        lobbyReads(uri, "No reports");
    }

    @Test
    public void galleryTogglesTheToolbarAndSharesTheLoadedImage() throws Exception {
        Alaska app = AppStart.application();
        File picture = picture(app);
        Intent intent = new Intent(app, ChannelPostPhotoGalleryActivity.class)
                .putExtra("imageUri", "file://" + picture.getAbsolutePath()).putExtra("mimeType", "image/png").putExtra("postId", "p1");
        ChannelPostPhotoGalleryActivity screen = AppStart.screen(ChannelPostPhotoGalleryActivity.class, intent).get();
        View progress = screen.findViewById(R.id.loading_image_progress_bar);
        // Settles up to 50 times, stopping once the progress bar is no longer visible.
        for (int i = 0; i < 50 && progress.getVisibility() == View.VISIBLE; i++) {
            settle(); // the picture is read on a thread of its own
        }
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(screen.imageLoaded);
        settle();
        // the picture is drawn fitted at the middle of its view (at least 2048 px high): the middle is in the window
        View image = screen.findViewById(R.id.channel_post_gallery_image);
        int[] at = new int[2];
        image.getLocationInWindow(at);
        int middle = at[1] + image.getHeight() / 2;
        // The view is at least 2048 px high, and the test accepts any layout whose middle falls
        // inside the window's height.
        assertTrue(image.getHeight() >= 2048 && middle > 0 && middle < screen.getWindow().getDecorView().getHeight());
        View toolbar = screen.findViewById(R.id.main_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // Each tap on the image switches the toolbar between INVISIBLE and VISIBLE.
        screen.findViewById(R.id.channel_post_gallery_image).performClick();
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        screen.findViewById(R.id.channel_post_gallery_image).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        shadowOf(screen).clickMenuItem(R.id.slide_menu_item_options_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share goes through a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT; its
        // EXTRA_STREAM must point to a file that exists.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
    }

    /** A picture of the device's own, outside the app's files, is shared from the gallery and kept when the gallery closes. */
    @Test
    public void galleryOfADevicePictureSharesItAndKeepsIt() throws Exception {
        Alaska app = AppStart.application();
        // The picture lives in the cache dir, outside the files dir used by picture(), and is a
        // copy of that file.
        File picture = new File(app.getCacheDir(), "device.png");
        java.nio.file.Files.copy(picture(app).toPath(), picture.toPath());
        Intent intent = new Intent(app, ChannelPostPhotoGalleryActivity.class)
                .putExtra("imageUri", "file://" + picture.getAbsolutePath()).putExtra("mimeType", "image/png").putExtra("postId", "p1");
        org.robolectric.android.controller.ActivityController<ChannelPostPhotoGalleryActivity> gallery =
                AppStart.screen(ChannelPostPhotoGalleryActivity.class, intent);
        for (int i = 0; i < 50 && !gallery.get().imageLoaded; i++) {
            settle(); // the picture is read on a thread of its own
        }
        shadowOf(gallery.get()).clickMenuItem(R.id.slide_menu_item_options_share);
        Intent share = shadowOf(gallery.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
        gallery.get().finish();
        // The gallery is finished and taken through pause, stop and destroy; the file must still
        // exist afterwards.
        gallery.pause().stop().destroy();
        assertTrue(picture.exists());
    }

    @Test
    public void categoryDetailsAddsTheNamedCategory() throws Exception {
        Alaska app = AppStart.application();
        CategoryListActivity list = AppStart.screen(CategoryListActivity.class, new Intent(app, CategoryListActivity.class)).get();
        list.findViewById(R.id.add_category_fab).performClick();
        CategoryDetailsActivity details = (CategoryDetailsActivity) AppStart.next(list);
        ((EditText) details.findViewById(R.id.category_name)).setText(" Family ");
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.category_details_confirm).isVisible());
        shadowOf(details).clickMenuItem(R.id.category_details_confirm);
        settle();
        assertTrue(details.isFinishing());
        boolean found = false;
        for (com.welbetia.model.Category category : Alaska.getMainModel().getList(DataStore.ListType.CATEGORY).get()) {
            // The loop scans every category with |=, so a match anywhere in the list counts.
            found |= "Family".equals(category.name);
        }
        assertTrue(found);
    }

    @Test
    public void categoryListShowsTheCategoriesAdded() throws Exception {
        Alaska app = AppStart.application();
        CategoryListActivity list = AppStart.screen(CategoryListActivity.class, new Intent(app, CategoryListActivity.class)).get();
        settle();
        // With no categories the empty view shows; after one is added the list is visible and
        // holds exactly 1 item.
        assertEquals(View.VISIBLE, list.findViewById(R.id.category_empty_view).getVisibility());
        list.findViewById(R.id.add_category_fab).performClick();
        CategoryDetailsActivity details = (CategoryDetailsActivity) AppStart.next(list);
        ((EditText) details.findViewById(R.id.category_name)).setText("Work");
        shadowOf(details).clickMenuItem(R.id.category_details_confirm);
        settle();
        RecyclerView categories = (RecyclerView) list.findViewById(R.id.categories_list);
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals(1, categories.getAdapter().getItemCount());
    }

    @Test
    public void settingsSendTheScheduleChosenOnTheScheduleScreen() throws Exception {
        String uri = newChannel("Schedule");
        ChannelSettingsActivity settings = AppStart.screen(ChannelSettingsActivity.class, channelIntent(ChannelSettingsActivity.class, uri)).get();
        settle();
        settings.findViewById(R.id.chat_schedule).performClick();
        // peek leaves the intent in place, so it can be passed to receiveResult; a new channel
        // opens the schedule with alwaysAvailable false.
        Intent open = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertFalse(open.getBooleanExtra("alwaysAvailable", true));
        ChannelOfficeHoursSettingsActivity<?> schedule = (ChannelOfficeHoursSettingsActivity<?>) AppStart.next(settings);
        ((SwitchCompat) schedule.findViewById(R.id.allways_available)).setChecked(true);
        schedule.onBackPressed();
        // The schedule screen's result is handed to the settings screen by hand through
        // receiveResult, as though it had come back from that screen.
        shadowOf(settings).receiveResult(open, shadowOf(schedule).getResultCode(), shadowOf(schedule).getResultIntent());
        assertEquals(settings.getString(R.string.channel_chat_schedule_always_available),
                ((TextView) settings.findViewById(R.id.chat_hours)).getText().toString());
        settings.onBackPressed();
        settle();
        // The settings label shows always available, and back sends that choice to the channel.
        assertTrue(Alaska.getMainModel().getChannel(uri).officeHoursAlwaysAvailable);
    }

    @Test
    public void officeHoursFillTheMissingDaysAndKeepTheGivenOnes() throws Exception {
        Intent intent = new Intent(AppStart.application(), ChannelOfficeHoursSettingsActivity.class)
                .putExtra("officeHours", "[{\"dayOfWeek\":6,\"available\":true,\"startTime\":\"10:00\",\"endTime\":\"12:00\"}]");
        ChannelOfficeHoursSettingsActivity<?> screen = AppStart.screen(ChannelOfficeHoursSettingsActivity.class, intent).get();
        ViewGroup days = (ViewGroup) screen.findViewById(R.id.day_hours_view);
        assertEquals(7, days.getChildCount());
        SwitchCompat monday = (SwitchCompat) days.getChildAt(1).findViewById(R.id.allow_bbm_chats);
        // Day 1's switch starts on even though no entry was given for it; switching it off hides
        // that day's hours.
        assertTrue(monday.isChecked());
        monday.setChecked(false);
        assertEquals(View.GONE, days.getChildAt(1).findViewById(R.id.day_hours).getVisibility());
        screen.onBackPressed();
        JSONArray hours = new JSONArray(shadowOf(screen).getResultIntent().getStringExtra("officeHours"));
        // In the result, index 0 is unavailable even untouched, index 1 is unavailable from the
        // switch, filled day 2 starts at 09:00, and day 6 keeps its 10:00 start.
        assertFalse(hours.getJSONObject(0).getBoolean("available"));
        assertFalse(hours.getJSONObject(1).getBoolean("available"));
        assertEquals("09:00", hours.getJSONObject(2).getString("startTime"));
        assertEquals("10:00", hours.getJSONObject(6).getString("startTime"));
        assertTrue(hours.getJSONObject(6).getBoolean("available"));
    }

    @Test
    public void aPostFromTheOwnedChannelScreenIsReportedBackAndNeedsAMessage() throws Exception {
        String uri = newChannel("Owned");
        Intent intent = new Intent(AppStart.application(), AddChannelPostActivity.class).putExtra("channelURI", uri)
                .putExtra("initiator", AddChannelPostActivity.ownedChannelRequestCode);
        AddChannelPostActivity screen = AppStart.screen(AddChannelPostActivity.class, intent).get();
        View post = screen.findViewById(R.id.toolbar_done_button);
        EditText message = (EditText) screen.findViewById(R.id.channel_add_post_message);
        // Typing then clearing the message leaves Done disabled, so the empty message is noticed
        // on each change.
        message.setText("Draft");
        message.setText("");
        assertFalse(post.isEnabled());
        message.setText("Second post");
        post.performClick();
        // Started with the owned-channel initiator, the screen returns
        // ViewOwnedChannelActivity.uploadedResultCode.
        assertEquals(ViewOwnedChannelActivity.uploadedResultCode, shadowOf(screen).getResultCode());
    }

    @Test
    public void categoryDetailsRenameTheCategoryOpenedFromTheList() throws Exception {
        Alaska app = AppStart.application();
        CategoryListActivity list = AppStart.screen(CategoryListActivity.class, new Intent(app, CategoryListActivity.class)).get();
        list.findViewById(R.id.add_category_fab).performClick();
        CategoryDetailsActivity added = (CategoryDetailsActivity) AppStart.next(list);
        ((EditText) added.findViewById(R.id.category_name)).setText("Friends");
        shadowOf(added).clickMenuItem(R.id.category_details_confirm);
        settle();
        RecyclerView categories = (RecyclerView) list.findViewById(R.id.categories_list);
        // Measuring with 0 (unspecified) and laying out at 480x800 makes the RecyclerView bind its
        // rows, so findViewHolderForAdapterPosition(0) has a holder to click.
        categories.measure(0, 0);
        categories.layout(0, 0, 480, 800);
        categories.findViewHolderForAdapterPosition(0).itemView.performClick();
        CategoryDetailsActivity edit = (CategoryDetailsActivity) AppStart.next(list);
        settle();
        EditText name = (EditText) edit.findViewById(R.id.category_name);
        assertEquals("Friends", name.getText().toString());
        name.setText("Close friends");
        // Back on the details screen saves the new name; edit.categoryId is then used to read the
        // category from the model.
        edit.onBackPressed();
        settle();
        com.welbetia.model.Category category = Alaska.getMainModel().getCategory(String.valueOf(edit.categoryId));
        assertEquals("Close friends", category.name);
    }

    @Test
    public void categoryDetailsMoveThePickedContactsIntoTheNewCategory() throws Exception {
        Alaska app = AppStart.application();
        CategoryDetailsActivity details = AppStart.screen(CategoryDetailsActivity.class, new Intent(app, CategoryDetailsActivity.class)).get();
        ((EditText) details.findViewById(R.id.category_name)).setText("Team");
        details.findViewById(R.id.category_member_title).performClick();
        // Tapping the members title starts SelectContactsActivity; its result, a list of contact
        // uris, is handed back with receiveResult.
        Intent pick = shadowOf(details).getNextStartedActivity();
        assertEquals(SelectContactsActivity.class.getName(), pick.getComponent().getClassName());
        java.util.ArrayList<String> picked = new java.util.ArrayList<>(java.util.Arrays.asList("bbmpim://user/id/7"));
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("com.welbetia.selectedcontactsuris", picked));
        shadowOf(details).clickMenuItem(R.id.category_details_confirm);
        settle();
        String teamId = null;
        for (com.welbetia.model.Category category : Alaska.getMainModel().getList(DataStore.ListType.CATEGORY).get()) {
            if ("Team".equals(category.name)) {
                // The new category's id is found by its name, since the screen assigned it.
                teamId = String.valueOf(category.id);
            }
        }
        com.welbetia.model.ListStore.ListResult<com.welbetia.model.CategoryMember> members = Alaska.getMainModel().getCategoryMembers(teamId);
        // isPending() is called before settle(), and get() is read after it, once the member list
        // has arrived.
        members.isPending();
        settle();
        assertEquals(1, members.get().size());
        assertEquals("bbmpim://user/id/7", members.get().get(0).contactUri);
    }

    @Test
    public void aPostCarriesThePickedImageOnceItHasLoaded() throws Exception {
        String uri = newChannel("Pictures");
        Intent intent = new Intent(AppStart.application(), AddChannelPostActivity.class).putExtra("channelURI", uri);
        AddChannelPostActivity screen = AppStart.screen(AddChannelPostActivity.class, intent).get();
        ((EditText) screen.findViewById(R.id.channel_add_post_message)).setText("With a picture");
        screen.findViewById(R.id.channel_post_add_picture).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetChannelAvatarActivity.class.getName(), pick.getComponent().getClassName());
        // Result code 10 with the image path hands the picked picture back; Done stays disabled
        // while the image is still loading.
        shadowOf(screen).receiveResult(pick, 10, new Intent().putExtra("imageUrl", picture(AppStart.application()).getPath()));
        View post = screen.findViewById(R.id.toolbar_done_button);
        assertFalse(post.isEnabled());
        // Settles up to 50 times while imageLoading is true.
        for (int i = 0; i < 50 && screen.imageLoading; i++) {
            settle(); // the picture is decoded on a thread of its own
        }
        assertTrue(post.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.channel_post_image_cancel_button).getVisibility());
        post.performClick();
        settle();
        com.welbetia.model.ChannelPostList posts = Alaska.getMainModel().getChannelPosts(uri);
        posts.size();
        settle();
        // The first post is opened as the app opens posts, and the started intent is used to build
        // the post screen.
        com.welbetia.util.ChannelUtils.openChannelPost(AppStart.application(), posts.getRange(0, 1).get(0).id, uri, false);
        ViewChannelPostActivity view = AppStart.screen(ViewChannelPostActivity.class, shadowOf(AppStart.application()).getNextStartedActivity()).get();
        android.widget.ImageView image = (android.widget.ImageView) view.findViewById(R.id.post_image);
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            settle(); // the picture is read on a thread of its own
        }
        assertTrue(image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The loaded image is shown with a positive layout height.
        assertTrue(image.getLayoutParams().height > 0);
        image.performClick();
        Intent gallery = shadowOf(view).getNextStartedActivity();
        assertEquals(ChannelPostPhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("image/png", gallery.getStringExtra("mimeType"));
        // The gallery is given the original post.png path and its png mime type.
        assertEquals(new File(AppStart.application().getFilesDir(), "post.png").getPath(), android.net.Uri.parse(gallery.getStringExtra("imageUri")).getPath());
    }

    /** Me tab, My channels, More: the channels grid lists the user's channels, and a tap on each opens that channel. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void eachChannelOfTheMyChannelsGridOpensItsOwnChannel() throws Exception {
        MainActivity main = AppStart.mainScreen();
        Map<String, String> channels = new HashMap<>();
        channels.put("Birds", newChannel("Birds"));
        channels.put("Trees", newChannel("Trees"));
        // MeTabFragment's "More" of My channels
        Activity screen = AppStart.screen(ChannelsMainActivity.class, new Intent(main, ChannelsMainActivity.class).putExtra("Open Channel with selected page", 1)).get();
        GridView grid = (GridView) screen.findViewById(R.id.channels_grid);
        // gridRows maps each channel name to its adapter position in the grid.
        Map<String, Integer> rows = AppStart.gridRows(grid, R.id.channel_name, channels.keySet());
        for (Map.Entry<String, String> channel : channels.entrySet()) {
            int position = rows.get(channel.getKey());
            // The child index is the position less the first visible position, and the item id
            // comes from the grid for that position.
            grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getItemIdAtPosition(position));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // The channel name is the message, and a missing intent or component is shown as text
            // instead of failing on null.
            assertEquals(channel.getKey(), OwnedChannelLobbyActivity.class.getName(), opened == null || opened.getComponent() == null ? String.valueOf(opened) : opened.getComponent().getClassName());
            assertEquals(channel.getValue(), opened.getStringExtra("bbm_channel_uri"));
        }
    }
}
