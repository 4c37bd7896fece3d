/*
 * Robolectric tests start the status, category, share-to-feed and feed-likes screens, and the
 * updates tab of the main screen, with the intents the app builds for them. Each test seeds the
 * core's lists through coreHolds, drives the views by clicks and typed text, and polls with await
 * until the asynchronous model updates reach the screen. row finds list rows by name.
 * channelWithPost and joinFromPreview set up channels and join them, and like builds feed-like
 * records. The whole class runs with the ShadowPlatform shadows, and the phone-state permission is
 * granted before each test.
 */
package com.welbetia.ui.activities;

import static com.welbetia.ui.activities.ChannelScreensBTest.await;
import static com.welbetia.ui.activities.ChannelScreensBTest.coreHolds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.bali.ui.main.MainFragment;
import com.welbetia.model.CategoryMember;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

/**
 * The status, category, share-to-feed and feed-likes screens, started from the program's start
 * with the intents the app builds for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class FeedAndStatusScreensTest {

    @Before
    public void phoneStateGranted() {
        // Granted on the application's shadow before each test body, so the screens and the main
        // screen started later find it held.
        shadowOf(AppStart.application()).grantPermissions("android.permission.READ_PHONE_STATE");
    }

    /**
     * One test only starts this screen: it keeps the store of the first application of the
     * process in a static, as on a device.
     */
    @Test
    public void selectCategoryMarksTheCurrentCategoryAndMovesTheContactsOutOfItIntoTheTappedOne() throws Exception {
        // Two categories, ids 7 and 8; both contacts below are members of 7, whose id the member
        // records carry as the string "7".
        coreHolds("category", new JSONObject().put("name", "Friends").put("id", 7), new JSONObject().put("name", "Work").put("id", 8));
        coreHolds("categoryMember", new JSONObject().put("categoryId", "7").put("contactUri", "bbmpim://user/id/1"),
                new JSONObject().put("categoryId", "7").put("contactUri", "bbmpim://user/id/2"));
        // The "user_uri_list" extra names the contacts that the screen moves to the category the
        // user taps.
        ArrayList<String> users = new ArrayList<String>(Arrays.asList("bbmpim://user/id/1", "bbmpim://user/id/2"));
        Intent intent = new Intent(AppStart.application(), SelectCategoryActivity.class).putStringArrayListExtra("user_uri_list", users);
        SelectCategoryActivity screen = AppStart.screen(SelectCategoryActivity.class, intent).get();
        final ListView categories = (ListView) screen.findViewById(R.id.categories_list);
        // the store may also hold the default category of an earlier sign-in: rows are found by name
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter fills asynchronously, so the test waits until both named rows exist
                // and Friends, the contacts' category, carries the current mark.
                return row(categories, "Friends") >= 0 && row(categories, "Work") >= 0 && categories.getAdapter()
                        .getView(row(categories, "Friends"), null, categories).findViewById(R.id.current_category).getVisibility() == View.VISIBLE;
            }
        });
        TextView friends = (TextView) categories.getAdapter().getView(row(categories, "Friends"), null, categories).findViewById(R.id.category_name);
        // The current category's name is drawn in bold.
        assertEquals(Typeface.BOLD, friends.getTypeface().getStyle());
        View work = categories.getAdapter().getView(row(categories, "Work"), null, categories);
        assertEquals(View.INVISIBLE, work.findViewById(R.id.current_category).getVisibility());

        // Clicks the Work row with id 8, Work's id; the screen finishes at once, before the move
        // reaches the store.
        categories.performItemClick(work, row(categories, "Work"), 8);
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                HashSet<String> members = new HashSet<String>();
                // Polls until category 8's members are exactly the two URIs. The comparison uses
                // sets, so the order of members does not matter.
                for (CategoryMember member : Alaska.getMainModel().getCategoryMembers("8").get()) {
                    members.add(member.uri);
                }
                return members.equals(new HashSet<String>(Arrays.asList("bbmpim://user/id/1", "bbmpim://user/id/2")));
            }
        });
        // opened again: the contacts are listed in the tapped category only, which alone is marked current
        final ListView reopened = (ListView) AppStart.screen(SelectCategoryActivity.class, intent).get().findViewById(R.id.categories_list);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Alaska.getMainModel().getCategoryMembers("7").get().isEmpty()
                        && reopened.getAdapter().getView(row(reopened, "Friends"), null, reopened).findViewById(R.id.current_category).getVisibility() == View.INVISIBLE
                        && reopened.getAdapter().getView(row(reopened, "Work"), null, reopened).findViewById(R.id.current_category).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Scans every position, building each row with getView and no view to recycle, and returns the
     * first index whose label contains the name, or -1 if no label does. Because it matches by
     * contains, a name is also found inside a longer label.
     */
    private static int row(ListView categories, String name) {
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            TextView label = (TextView) categories.getAdapter().getView(i, null, categories).findViewById(R.id.category_name);
            if (label.getText().toString().contains(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aStatusAddedAndChosenShowsOnTheUsersProfile() throws Exception {
        // the Me tab's user row opens the user's own profile; its status button, the status list
        MainActivity main = AppStart.mainScreen();
        // With no extra the intent opens the profile of the user; its edit-status button starts
        // the status list screen, which AppStart.next returns.
        final ViewProfileActivity profile = AppStart.screen(ViewProfileActivity.class, new Intent(main, ViewProfileActivity.class)).get();
        profile.findViewById(R.id.edit_status_button).performClick();
        final UpdateStatusActivity screen = (UpdateStatusActivity) AppStart.next(profile);
        final View done = screen.findViewById(R.id.toolbar_done_button);
        // The add button raises an input dialog; idling the looper shows it so that
        // getLatestDialog returns it.
        screen.findViewById(R.id.add_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_value)).setText("Gone fishing");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final ListView statuses = (ListView) screen.findViewById(R.id.change_status_list);
        // The new status reaches the list asynchronously; one row and an enabled done button
        // together show that it was added and can be chosen.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return statuses.getAdapter().getCount() == 1 && done.isEnabled();
            }
        });
        View row = statuses.getAdapter().getView(0, null, statuses);
        assertEquals("Gone fishing", ((TextView) row.findViewById(R.id.list_change_status_edit)).getText().toString());

        // Done chooses the status and finishes the screen; the profile's status text updates
        // later, so the test polls for it.
        done.performClick();
        assertTrue(screen.isFinishing());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Gone fishing".equals(((TextView) profile.findViewById(R.id.status_text)).getText().toString());
            }
        });
    }

    /** A status added below a list longer than the screen keeps every status the user had. */
    @Test
    public void aStatusAddedToALongListKeepsEveryOtherStatus() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // Thirty statuses, ids 1 to 30, are seeded before the list opens, so the list is longer
        // than the screen.
        for (int id = 1; id <= 30; id++) {
            coreHolds("status", new JSONObject().put("id", id).put("status", "Status " + id).put("showBusy", false));
        }
        ViewProfileActivity profile = AppStart.screen(ViewProfileActivity.class, new Intent(main, ViewProfileActivity.class)).get();
        profile.findViewById(R.id.edit_status_button).performClick();
        UpdateStatusActivity screen = (UpdateStatusActivity) AppStart.next(profile);
        screen.findViewById(R.id.add_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_value)).setText("Gone fishing");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView statuses = (ListView) screen.findViewById(R.id.change_status_list);
        // A count of 31, the 30 seeded rows plus the one added, shows that none of the earlier
        // statuses was dropped.
        await(() -> statuses.getAdapter().getCount() == 31);
    }

    @Test
    public void shareToFeedShowsThePartnerAppAndPostsTheQuotedMessageAsTheUsersUpdate() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // A partner app that is registered and available, under the same id as the intent's
        // "appId" extra, so the screen can show it.
        coreHolds("partnerApp", new JSONObject().put("id", "app1").put("name", "Birdwatch").put("registered", true).put("available", true));
        Intent intent = new Intent(main, ShareToFeedActivity.class).putExtra("message", "hello").putExtra("appId", "app1");
        final ShareToFeedActivity screen = AppStart.screen(ShareToFeedActivity.class, intent).get();
        // The screen first shows its loading container; the test waits until the content container
        // is visible.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.pa_share_content_container).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Birdwatch", ((TextView) screen.findViewById(R.id.partner_app_name)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.pa_loading_container).getVisibility());
        // The shared message is shown in quotes.
        assertEquals("\"hello\"", ((TextView) screen.findViewById(R.id.share_text)).getText().toString());
        // the preview's author is the user, named by the user's PIN
        assertEquals(Alaska.getMainModel().getGlobal("localPin").json.optString("value"),
                ((TextView) screen.findViewById(R.id.share_display_name)).getText().toString());

        // Done posts the message as the user's update and finishes the screen.
        screen.findViewById(R.id.toolbar_done_button).performClick();
        assertTrue(screen.isFinishing());
        // the user's own profile lists it among the user's updates
        ViewProfileActivity profile = AppStart.screen(ViewProfileActivity.class, new Intent(main, ViewProfileActivity.class)).get();
        final ListView updates = (ListView) profile.findViewById(R.id.feeds_list);
        // The new update reaches the profile's list asynchronously, so the test waits for one row.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return updates.getAdapter().getCount() == 1;
            }
        });
        View update = updates.getAdapter().getView(0, null, updates);
        // The update's text ends with the quoted message.
        assertTrue(((TextView) update.findViewById(R.id.profile_update_message)).getText().toString().endsWith("\"hello\""));
    }

    @Test
    public void feedLikesDetailListsEachLikerPassedIn() throws Exception {
        // The liker URIs arrive as a string array extra; the adapter counts both at once, with no
        // wait.
        Intent intent = new Intent(AppStart.application(), FeedsLikesContactDetailActivity.class)
                .putExtra("bbm.com.feedLikeUserList", new String[] {"bbmpim://user/id/1", "bbmpim://user/id/2"});
        FeedsLikesContactDetailActivity screen = AppStart.screen(FeedsLikesContactDetailActivity.class, intent).get();
        RecyclerView likers = (RecyclerView) screen.findViewById(R.id.liked_contacts_listView);
        assertEquals(2, likers.getAdapter().getItemCount());
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void feedLikesNotificationsShowOneRowPerLikedItemAndOpenItsLikers() throws Exception {
        // Two shared items; s1 is liked by u1 and u2 and s2 only by u1, so the screen should show
        // two rows, one for each liked item.
        coreHolds("sharedPhoto",
                new JSONObject().put("id", "s1").put("type", "PersonalMessage").put("name", "Gone fishing").put("likeCount", 2),
                new JSONObject().put("id", "s2").put("type", "DisplayName").put("name", "Ann").put("likeCount", 1));
        coreHolds("feedLike",
                like("l1", "s1", "u1", 100), like("l2", "s2", "u1", 200), like("l3", "s1", "u2", 300));
        final FeedsLikesNotificationActivity screen = AppStart.screen(FeedsLikesNotificationActivity.class,
                new Intent(AppStart.application(), FeedsLikesNotificationActivity.class)).get();
        final RecyclerView likes = (RecyclerView) screen.findViewById(R.id.liked_feeds_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Both counts are checked, the adapter's and the laid-out children's, so that
                // getChildAt below finds rows that have been built.
                return likes.getAdapter().getItemCount() == 2 && likes.getChildCount() == 2;
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.likes_items_empty_layout).getVisibility());
        View first = likes.getChildAt(0);
        assertTrue(((TextView) first.findViewById(R.id.liked_feeds_content)).getText().toString().contains("Gone fishing"));
        // The first row, s1's, shows one avatar for each of its two likers.
        assertEquals(2, ((android.view.ViewGroup) first.findViewById(R.id.liked_feeds_avatar_container)).getChildCount());

        first.performClick();
        Intent likers = shadowOf(screen).getNextStartedActivity();
        assertEquals(FeedsLikesContactDetailActivity.class.getName(), likers.getComponent().getClassName());
        // A click on the row opens the likers screen with the two liker URIs of that item.
        assertEquals(2, likers.getStringArrayExtra("bbm.com.feedLikeUserList").length);
    }

    @Test
    public void twoLikesOnTheUsersUpdateOpenItsLikersByName() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // Gives the likers display names, so the likers screen can show them by name.
        coreHolds("user", new JSONObject().put("uri", "bbmpim://user/id/u1").put("displayName", "Ann"),
                new JSONObject().put("uri", "bbmpim://user/id/u2").put("displayName", "Bob"));
        // The shared item belongs to the user's own URI, so it is the user's update in the feed.
        coreHolds("sharedPhoto", new JSONObject().put("id", "s1").put("contactUri", Alaska.getMainModel().localUri())
                .put("type", "PersonalMessage").put("text", "Gone fishing").put("likeCount", 2));
        coreHolds("feedLike", like("l1", "s1", "u1", 100), like("l2", "s1", "u2", 200));
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        // Item view 2 of the bottom navigation is the updates tab; idling the looper lets the tab
        // switch take effect.
        tabs.bottomNavigation.getItemView(2).performClick();
        ShadowLooper.idleMainLooper();
        final ListView feed = (ListView) main.findViewById(R.id.feeds_list);
        // A one-slot array, so the anonymous Callable can keep what it found. The loop stops at
        // the first feed row that holds a like layout.
        final View[] likes = new View[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < feed.getChildCount() && likes[0] == null; i++) {
                    likes[0] = feed.getChildAt(i).findViewById(R.id.feeds_list_item_like_layout);
                }
                // isShown is true only if the view and all its ancestors are visible.
                return likes[0] != null && likes[0].isShown();
            }
        });
        assertEquals("2 likes", ((TextView) likes[0].findViewById(R.id.feeds_list_item_like_text)).getText().toString());
        likes[0].performClick();
        FeedsLikesContactDetailActivity screen = (FeedsLikesContactDetailActivity) AppStart.next(main);
        final RecyclerView likers = (RecyclerView) screen.findViewById(R.id.liked_contacts_listView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return likers.getChildCount() == 2;
            }
        });
        // The likers are listed in the order of their likes, u1 before u2.
        assertEquals("Ann", ((TextView) likers.getChildAt(0).findViewById(R.id.liked_contact_name)).getText().toString());
        assertEquals("Bob", ((TextView) likers.getChildAt(1).findViewById(R.id.liked_contact_name)).getText().toString());
    }

    /** Updates tab: a status typed in the box and sent shows in the feed as the user's update. */
    @Test
    public void aStatusSentFromTheUpdatesBoxShowsInTheFeed() throws Exception {
        MainActivity main = AppStart.mainScreen();
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        tabs.bottomNavigation.getItemView(2).performClick();
        ShadowLooper.idleMainLooper();
        EditText box = ((com.welbetia.ui.PersonalStatusBar) main.findViewById(R.id.feeds_personal_status_emoticon)).getMessageInput();
        box.setText("Gone fishing");
        // The send action on the box posts the typed text, as the keyboard's send key would.
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        final View feed = main.findViewById(R.id.feeds_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ConversationActivityTest.showsText(feed, "Gone fishing");
            }
        });
    }

    /**
     * Updates tab: a status typed in the box, then its picture button, a picture picked from the
     * gallery and cropped: the picture with the text becomes the user's update in the feed.
     */
    @Test
    public void aPictureWithTextPostedFromTheStatusBoxShowsInTheFeed() throws Exception {
        MainActivity main = AppStart.mainScreen();
        ((MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(2).performClick();
        ShadowLooper.idleMainLooper();
        ((com.welbetia.ui.PersonalStatusBar) main.findViewById(R.id.feeds_personal_status_emoticon)).getMessageInput().setText("At the lake");
        // The avatar button raises a dialog, and item 0 of its list is the one that starts the
        // gallery pick.
        main.findViewById(R.id.personal_status_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // the gallery's answer, then the system crop screen's
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(ChannelScreensBTest.picture(main.getFilesDir()))));
        // After the gallery answers, the main screen starts the crop screen; the test starts it
        // itself with that intent.
        Intent cropping = shadowOf(main).getNextStartedActivity();
        android.app.Activity crop = AppStart.screen(com.welbetia.ui.AvatarSetter.CropActivity.class, cropping).get();
        // Answers the system crop request with a 48 by 32 bitmap in the "data" extra, then passes
        // the crop screen's result back to the main screen as the answer to its crop request.
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(48, 32, android.graphics.Bitmap.Config.ARGB_8888)));
        shadowOf(main).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Intent share;
        // The empty loop pulls started services until it reaches the one with the share-photo
        // action; that intent then starts the service by hand.
        while (!"ACTION.SHARE_PHOTO".equals((share = shadowOf(main.getApplication()).getNextStartedService()).getAction())) {
        }
        android.app.Service service = AppStart.startService(com.welbetia.assetssharing.AssetSharingService.class, share).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main).findViewById(R.id.feeds_list), "At the lake");
            }
        });
        // Its upload ends before the test: a token request still running when the next test's app
        // signs the sign-in library out would fail there, and the service would start a sign-in screen.
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Updates tab: the post of the channel joined from its preview shows, that of a channel only previewed not; the channel left takes its post away. */
    @Test
    public void theFeedListsPostsOnlyOfChannelsJoined() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // One picture file in the cache directory is shared by both channels' posts.
        String picture = ChannelScreensBTest.picture(main.getCacheDir()).getPath();
        for (String name : Arrays.asList("Birds", "Cats")) {
            channelWithPost(name, picture);
        }
        // Cats is only previewed and never joined; Birds is joined, so only its post may reach the
        // feed.
        AppStart.screen(PreviewChannelActivity.class, ChannelScreensBTest.channelIntent(PreviewChannelActivity.class, "channel:Cats")).get();
        joinFromPreview("channel:Birds");
        ((MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(2).performClick();
        View feed = main.findViewById(R.id.feeds_list);
        // The screen is laid out 480 by 2000, tall enough for both posts to be built if they were
        // listed.
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Birds") && !ConversationActivityTest.showsText(feed, "Cats"));
        android.app.Activity birds = AppStart.screen(ViewSubscribedChannelActivity.class, ChannelScreensBTest.channelIntent(ViewSubscribedChannelActivity.class, "channel:Birds")).get();
        // Leaving from the menu raises a confirmation dialog; idling shows it, and its positive
        // button confirms.
        shadowOf(birds).clickMenuItem(R.id.menu_leave_channel);
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Birds"));
    }

    /** Updates tab: the post of a channel joined while the feed shows waits behind Show new updates; a tap on it shows both posts. */
    @Test
    public void showNewUpdatesShowsThePostOfTheChannelJoinedWhileTheFeedShowed() throws Exception {
        MainActivity main = AppStart.mainScreen();
        String picture = ChannelScreensBTest.picture(main.getCacheDir()).getPath();
        for (String name : Arrays.asList("Owls", "Trees")) {
            // Owls is joined and the updates tab is opened until its post shows; Trees is joined
            // only after, while the feed is showing.
            channelWithPost(name, picture);
            joinFromPreview("channel:" + name);
            if ("Owls".equals(name)) {
                ((MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(2).performClick();
                await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Owls"));
            }
        }
        View button = main.findViewById(R.id.new_feed_items_refresh_button);
        // The second post must wait behind the refresh button and not show until the button is
        // tapped.
        await(() -> button.isShown() && !ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Trees"));
        button.performClick();
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Trees")
                && ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Owls"));
    }

    /** The core holds the channel of this name with one post (of the same id) that shows the picture. */
    static void channelWithPost(String name, String picture) throws Exception {
        // The channel's URI is "channel:" plus the name, and its post uses the name as its id and
        // the current time, as a string, as its timestamp.
        coreHolds("channel", new JSONObject().put("uri", "channel:" + name).put("name", name));
        coreHolds("channelPost", new JSONObject().put("channelUri", "channel:" + name).put("id", name).put("timestamp", String.valueOf(System.currentTimeMillis()))
                .put("imagePath", picture).put("imageMimeType", "image/png"));
    }

    /** The channel's preview: Join, confirmed. */
    private static void joinFromPreview(String uri) throws Exception {
        // The preview loads asynchronously, so the join button is clicked only once it is shown;
        // its confirm dialog is then accepted.
        android.app.Activity preview = AppStart.screen(PreviewChannelActivity.class, ChannelScreensBTest.channelIntent(PreviewChannelActivity.class, uri)).get();
        await(() -> preview.findViewById(R.id.join_button).isShown());
        preview.findViewById(R.id.join_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_confirm).performClick();
    }

    private static JSONObject like(String id, String photoId, String userId, long timestamp) throws Exception {
        // The user URI is built from the user id, and each like is marked visible.
        return new JSONObject().put("id", id).put("photoId", photoId).put("userId", userId)
                .put("userUri", "bbmpim://user/id/" + userId).put("timestamp", timestamp).put("visible", true);
    }
}
