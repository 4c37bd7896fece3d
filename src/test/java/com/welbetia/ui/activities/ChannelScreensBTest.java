/*
 * Robolectric tests that drive the channel screens through the app's own model, which
 * Alaska.getMainModel() returns and every test shares. Helpers seed that model before a screen
 * opens: coreHolds sends list-add requests shaped like server data, and ownedChannel sends the
 * create-channel request and waits for its answer. Each test then opens activities with
 * AppStart.screen, or AppStart.next for the one a screen started. It plays child screens' results
 * back through the Robolectric shadows and polls with await until the model or the views reach the
 * expected state. Because answers come in on other threads, waits alternate idling the main looper
 * with real sleeps instead of asserting at once.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.model.ChannelPost2;
import com.welbetia.ui.channel.activities.ChannelInviteToBBM;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;

import com.welbetia.model.Channel;
import com.welbetia.model.ChannelCategory;
import com.welbetia.model.ChannelListItem;
import com.welbetia.model.DataStore;
import com.welbetia.model.request.outgoing.CreateChannelRequest;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The channel screens, started from the program's start; the channels they show are made the way
 * the app makes them (its create-channel request to the core).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class ChannelScreensBTest {

    /** The user granted the phone state permission the screens ask for when the app started. */
    @Before
    public void phoneStateGranted() {
        // Runs before each test, through the shadow of the application that AppStart.application()
        // gives, so the grant is in place before any screen of the test is created.
        shadowOf(AppStart.application()).grantPermissions("android.permission.READ_PHONE_STATE");
    }

    /** Lets the core's answers, the screens' tasks and their redraws run until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 1000 rounds. Each round idles the main looper for 20 ms of its clock and
        // then sleeps 20 ms of real time, so a condition that never holds gives up after about
        // 1000 × 40 ms = 40 s, plus the time the checks take.
        for (int i = 0; i < 1000; i++) {
            // Work posted to the main looper (listener callbacks, adapter updates, redraws) runs
            // only when the test idles it here, so it runs before each check.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The check comes after the idle and before the sleep, so a condition that is already
            // true returns after one 20 ms idle and no real sleep.
            if (condition.call()) {
                return;
            }
            // The real sleep gives threads other than the main one time to produce answers, which
            // the next round's idle then dispatches on the main thread.
            Thread.sleep(20);
        }
        // Reached only after all 1000 rounds are spent; the AssertionError fails the calling test,
        // which has no further message.
        throw new AssertionError("condition not met");
    }

    /** Lets the core's answers and the screens' tasks run for a while (nothing more is awaited). */
    static void settle() throws Exception {
        // Ten fixed rounds, about 200 ms of looper time and 200 ms of real time, with no
        // condition. Tests use this before asserting that something did not happen, such as no
        // extra post or no channel change, where await has nothing to wait for.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** The core holds these elements of a list the server fills (categories, likes...). */
    static void coreHolds(String type, JSONObject... elements) throws Exception {
        // The result is dropped. The call is made only so that the application is obtained before
        // the model is reached, the same order that ownedChannel keeps.
        AppStart.application();
        // All the given elements go in one listAdd request under the list type, so several
        // elements, such as two subcategories, arrive together.
        Alaska.getMainModel().send(DataStore.Requests.listAdd(Arrays.asList(elements), type));
        // A single idle runs only what is already posted to the main thread. Callers still await
        // before relying on the data, because this does not wait for work on other threads.
        ShadowLooper.idleMainLooper();
    }

    /** A channel the user owns, created by the app's create-channel request. */
    static String ownedChannel(String name) throws Exception {
        AppStart.application();
        // Only the name varies between callers; every other argument is fixed, so each channel
        // made here has the same settings.
        final CreateChannelRequest request = DataStore.AppRequestFactory.createChannelRequest("0", true, true, name, "", false, true, false);
        Alaska.getMainModel().send(request);
        // The request's URI is known before the core answers, so the wait reads the model's
        // channel for that URI until its exists flag turns to TriState.YES.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Alaska.getMainModel().getChannel(request.getUri()).exists == com.welbetia.util.TriState.YES;
            }
        });
        // The tests pass this URI as the channel extra of every channel screen they open.
        return request.getUri();
    }

    /**
     * Every channel screen here is opened with this intent. The lobby and search tests check that
     * the same extra key carries the URI of the screens those screens start.
     */
    static Intent channelIntent(Class<?> screen, String channelUri) {
        return new Intent(AppStart.application(), screen).putExtra("bbm_channel_uri", channelUri);
    }

    /** A channel of another owner's with a post "p1" (as the server sends them) that the user joined. */
    static String joinedChannel() throws Exception {
        // The URI is fixed, so every call seeds the same channel; each test calls this at most
        // once.
        String uri = "channel:hb1";
        // The channel is seeded straight into the core's list rather than created through the
        // create-channel request.
        coreHolds("channel", new JSONObject().put("uri", uri).put("name", "Birds").put("commentsEnabled", true));
        // The post id p1 is the id that annCommented(uri, "p1") and the report test's
        // buildPostKey(uri, "p1") refer to. The timestamp is the current time in milliseconds, put
        // as a string.
        coreHolds("channelPost", new JSONObject().put("channelUri", uri).put("id", "p1").put("title", "Hello").put("body", "First post")
                .put("timestamp", String.valueOf(System.currentTimeMillis())));
        // Joins after the channel and post are in the core. Nothing is awaited here; callers wait
        // for the post through posts().
        ChannelUtils.joinChannel(false, uri, null);
        return uri;
    }

    /** The core holds Ann's comment "Lovely" on the post, as the server sends it (a top-level comment's key: the post's id and its own). */
    static void annCommented(String uri, String postId) throws Exception {
        // For post id p1 both commentId and commentKey become "p1 c1". postKey comes from
        // ChannelUtils.buildPostKey(uri, postId), the same key the report test uses to read the
        // post back from the model.
        coreHolds("channelPostComment", new JSONObject().put("channelUri", uri).put("postKey", ChannelUtils.buildPostKey(uri, postId))
                .put("commentId", postId + " c1").put("commentKey", postId + " c1").put("text", "Lovely").put("timestamp", System.currentTimeMillis())
                .put("userUri", "bbmpim://user/id/7").put("userName", "Ann"));
    }

    /**
     * Walks NewChannelActivity to a saved channel. The done button stays disabled with a name and
     * category but no avatar. Saving passes through ChannelOwnerProfileActivity before the screen
     * finishes with RESULT_OK and open_my_channels set.
     */
    @Test
    public void newChannelIsCreatedOnceItHasAvatarNameAndCategoryAndShowsItsPicture() throws Exception {
        // One category is seeded, so category position 0 in the fed-back result resolves to it.
        coreHolds("channelCategory", new JSONObject().put("id", 1).put("name", "News"));
        final NewChannelActivity screen = AppStart.screen(NewChannelActivity.class, new Intent(AppStart.application(), NewChannelActivity.class)).get();
        final View save = screen.findViewById(R.id.toolbar_done_button);
        ((EditText) screen.findViewById(R.id.channel_name)).setText("Birds");

        // The category list must be loaded before the result arrives, because the screen turns the
        // chosen position into a category from that list.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Alaska.getMainModel().getChannelCategories().get().size() == 1;
            }
        });
        // The category screen is never run. Its result is fed back with code 700 and positions 0
        // and 0, the same code and extras that the NewChannelCategoryActivity tests below see it
        // return.
        screen.findViewById(R.id.category_layout).performClick();
        Intent category = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(category, 700, new Intent().putExtra("category", 0).putExtra("subcategory", 0));
        // Name and category are set but there is no avatar yet, so saving must still be refused.
        assertFalse(save.isEnabled());

        // A real 64x64 PNG is written into the screen's cache dir so the avatar path points at a
        // decodable image.
        File picture = new File(screen.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Lets pending main-thread work finish before the avatar button is clicked.
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.channel_icon_button).performClick();
        Intent avatar = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SetChannelAvatarActivity.class.getName(), avatar.getComponent().getClassName());
        // Result code 10 with an imageUrl extra, which setChannelAvatarReturnsThePickedPicture
        // shows SetChannelAvatarActivity returning.
        shadowOf(screen).receiveResult(avatar, 10, new Intent().putExtra("imageUrl", picture.getPath()));
        // The button is enabled asynchronously after the avatar arrives, so this is awaited rather
        // than asserted.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return save.isEnabled();
            }
        });

        save.performClick();
        // Saving waits on the core before the profile screen is started. The poll uses peek, so
        // the intent stays queued for the get that follows.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivityForResult() != null;
            }
        });
        Intent profile = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChannelOwnerProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Answering the profile screen with RESULT_OK is what makes NewChannelActivity finish, as
        // the next three assertions check.
        shadowOf(screen).receiveResult(profile, Activity.RESULT_OK, new Intent());

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("open_my_channels", false));
        // A one-element array lets the anonymous Callable hand the found URI out, since the locals
        // it captures must be effectively final.
        final String[] uri = new String[1];
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The screen does not expose the new channel's URI, so the channel list is
                // searched for an owned channel with the name typed earlier.
                List<ChannelListItem> mine = Alaska.getMainModel().getChannelList().get();
                for (ChannelListItem item : mine) {
                    Channel channel = Alaska.getMainModel().getChannel(item.uri);
                    if ("Birds".equals(channel.name) && channel.isOwner) {
                        uri[0] = item.uri;
                        return true;
                    }
                }
                return false;
            }
        });
        // the channel's picture shows on its details and in its lobby's toolbar
        for (Class<? extends Activity> shown : Arrays.asList(ChannelDetailsActivity.class, OwnedChannelLobbyActivity.class)) {
            // Each screen is opened fresh for the URI found above, so the picture comes from the
            // model and not from NewChannelActivity.
            final Activity channel = AppStart.screen(shown, channelIntent(shown, uri[0])).get();
            // The details screen shows the picture in channel_avatar, the lobby in its toolbar
            // icon.
            final android.widget.ImageView shownPicture = (android.widget.ImageView) channel.findViewById(
                    shown == ChannelDetailsActivity.class ? R.id.channel_avatar : R.id.channels_toolbar_icon);
            // The condition requires a BitmapDrawable not created from a resource id
            // (createdFromResId of -1), so a bundled placeholder image does not satisfy it; only a
            // decoded bitmap does.
            await(() -> shownPicture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && shadowOf(shownPicture.getDrawable()).getCreatedFromResId() == -1);
        }
    }

    /** A new channel is filed under the server id of the subcategory picked for it. */
    @Test
    public void aNewChannelIsFiledUnderItsSubcategorysId() throws Exception {
        // Category id 2 with subcategories 21 and 22. Choosing category position 0 and subcategory
        // position 1 should file the channel under id 22, the second of [21, 22].
        coreHolds("channelCategory", new JSONObject().put("id", 2).put("name", "Sports"));
        coreHolds("channelSubcategory", new JSONObject().put("id", 21).put("categoryId", 2).put("name", "Football"),
                new JSONObject().put("id", 22).put("categoryId", 2).put("name", "Tennis"));
        final NewChannelActivity screen = AppStart.screen(NewChannelActivity.class, new Intent(AppStart.application(), NewChannelActivity.class)).get();
        await(() -> Alaska.getMainModel().getChannelCategories().get().size() == 1);
        screen.findViewById(R.id.category_layout).performClick();
        Intent category = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(category, 700, new Intent().putExtra("category", 0).putExtra("subcategory", 1));
        // The subcategories of category id 2 must be loaded before createChannel turns position 1
        // into a server id.
        await(() -> Alaska.getMainModel().getChannelSubcategories(2).get().size() == 2);
        ((EditText) screen.findViewById(R.id.channel_name)).setText("Games");
        // createChannel is called directly, skipping the avatar and the done button; this test
        // checks only the filing.
        screen.createChannel();
        await(() -> {
            for (ChannelListItem item : Alaska.getMainModel().getChannelList().get()) {
                Channel channel = Alaska.getMainModel().getChannel(item.uri);
                if ("Games".equals(channel.name)) {
                    // Returns on the first channel named Games whatever its category, so a wrong
                    // id shows up as the wait timing out.
                    return "22".equals(channel.category);
                }
            }
            return false;
        });
    }

    /** The invite screen of a user who is not a contact shows the user's avatar and stops its progress bar. */
    @Test
    public void inviteToBbmShowsTheAvatarOfAUserWhoIsNotAContact() throws Exception {
        // The main screen is started first, then the invite screen is opened directly with the
        // user URI and name extras that the comment avatar would pass.
        AppStart.mainScreen();
        Intent intent = new Intent(AppStart.application(), ChannelInviteToBBM.class).putExtra("userUri", "bbmpim://user/id/7").putExtra("userName", "Ann");
        ChannelInviteToBBM screen = AppStart.screen(ChannelInviteToBBM.class, intent).get();
        // The progress bar turning GONE is taken as the end of loading; only after that is the
        // avatar's visibility asserted.
        await(() -> screen.findViewById(R.id.channel_invite_to_bbm_progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.channel_invite_to_bbm_user_avatar).getVisibility());
    }

    /** From the main screen: the owner renames the channel on its details and gives it a new picture; the Me tab, the lobby and the details show both. */
    @Test
    public void detailsRenameTheChannelAndGiveItANewPictureThatTheMeTabTheLobbyAndTheDetailsShow() throws Exception {
        MainActivity main = AppStart.mainScreen();
        String uri = ownedChannel("Birds");
        // The controller is kept so this screen can later be taken through pause, stop and
        // destroy.
        org.robolectric.android.controller.ActivityController<ChannelDetailsActivity> details = AppStart.screen(ChannelDetailsActivity.class, channelIntent(ChannelDetailsActivity.class, uri));
        ChannelDetailsActivity screen = details.get();
        // The rename control is awaited, because it becomes visible only once the loaded channel
        // is known to be the user's own.
        await(() -> screen.findViewById(R.id.edit_channel_name).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.edit_channel_name).performClick();
        ((EditText) screen.findViewById(R.id.channel_name_editable)).setText("Owls");
        screen.findViewById(R.id.channel_avatar).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picture comes from picture() and the result uses the same code 10 and imageUrl extra
        // that the avatar screen returns.
        shadowOf(screen).receiveResult(pick, 10, new Intent().putExtra("imageUrl", picture(screen.getCacheDir()).getPath()));
        // The avatar's edit control showing is awaited as the sign that the picked picture was
        // applied.
        await(() -> screen.findViewById(R.id.edit_channel_avatar).getVisibility() == View.VISIBLE);
        // The details screen is torn down before the others open, so the name and picture they
        // show must come from the model.
        details.pause().stop().destroy();
        // The main fragment is found by its tag, and its bottomNavigation field is used directly
        // to switch tabs.
        com.welbetia.bali.ui.main.MainFragment tabs = (com.welbetia.bali.ui.main.MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        // Selecting item 4 puts the view that holds mychannel_name and mychannel_icon, checked
        // below, on the main screen.
        tabs.bottomNavigation.getItemView(4).performClick();
        Activity lobby = AppStart.screen(OwnedChannelLobbyActivity.class, channelIntent(OwnedChannelLobbyActivity.class, uri)).get();
        Activity again = AppStart.screen(ChannelDetailsActivity.class, channelIntent(ChannelDetailsActivity.class, uri)).get();
        // Row i holds the name view id and the picture view id for on[i]: the main screen, the
        // lobby, then the reopened details.
        int[][] shown = {{R.id.mychannel_name, R.id.mychannel_icon}, {R.id.channels_toolbar_title, R.id.channels_toolbar_icon}, {R.id.channel_name, R.id.channel_avatar}};
        Activity[] on = {main, lobby, again};
        for (int i = 0; i < on.length; i++) {
            Activity showing = on[i];
            int[] ids = shown[i];
            await(() -> {
                // laidOut measures and lays the screen out at 480x2000, so list rows exist and
                // find their views. It is redone on each poll so later updates are picked up.
                View root = ConversationActivityTest.laidOut(showing, 480, 2000);
                android.widget.ImageView picture = (android.widget.ImageView) root.findViewById(ids[1]);
                return "Owls".equals(((TextView) root.findViewById(ids[0])).getText().toString())
                        && picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && shadowOf(picture.getDrawable()).getCreatedFromResId() == -1;
            });
        }
    }

    /**
     * NewChannelCategoryActivity opened with no earlier choice (-1 for both extras) returns the
     * position tapped, with result code 700.
     */
    @Test
    public void newChannelCategoryReturnsTheChosenCategoryPosition() throws Exception {
        // Two categories, so the list has two rows to wait for and position 1 is the second one.
        coreHolds("channelCategory", new JSONObject().put("id", 1).put("name", "News"), new JSONObject().put("id", 2).put("name", "Sports"));
        Intent intent = new Intent(AppStart.application(), NewChannelCategoryActivity.class).putExtra("subcategory", -1).putExtra("category", -1);
        final NewChannelCategoryActivity screen = AppStart.screen(NewChannelCategoryActivity.class, intent).get();
        final ListView categories = (ListView) screen.findViewById(R.id.channels_category_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return categories.getAdapter().getCount() == 2;
            }
        });
        final View save = screen.findViewById(R.id.toolbar_done_button);
        // Taps position 1, the second category, building the row view through the adapter as the
        // clicked view.
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 2);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return save.isEnabled();
            }
        });
        // After a category is chosen the category list is hidden.
        assertEquals(View.GONE, categories.getVisibility());
        save.performClick();

        assertTrue(screen.isFinishing());
        assertEquals(700, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("category", -1));
        // Subcategory 0 comes back although this test seeds no subcategories.
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("subcategory", -1));
    }

    /** New channel category reopened on the category and subcategory chosen before shows them and saves them again. */
    @Test
    public void newChannelCategoryReopenedKeepsTheChosenCategoryAndSubcategory() throws Exception {
        coreHolds("channelCategory", new JSONObject().put("id", 1).put("name", "News"), new JSONObject().put("id", 2).put("name", "Sports"));
        coreHolds("channelSubcategory", new JSONObject().put("id", 21).put("categoryId", 2).put("name", "Football"),
                new JSONObject().put("id", 22).put("categoryId", 2).put("name", "Tennis"));
        // Reopened on category position 1 and subcategory position 1. Position 1 of [News, Sports]
        // is Sports, which the spinner must show.
        Intent intent = new Intent(AppStart.application(), NewChannelCategoryActivity.class).putExtra("subcategory", 1).putExtra("category", 1);
        final NewChannelCategoryActivity screen = AppStart.screen(NewChannelCategoryActivity.class, intent).get();
        final ListView subcategories = (ListView) screen.findViewById(R.id.channels_subcategory_list);
        final View save = screen.findViewById(R.id.toolbar_done_button);
        // The subcategory adapter is null until the subcategories load, hence the null check
        // before counting. The done button must also already be enabled from the earlier choice.
        await(() -> subcategories.getAdapter() != null && subcategories.getAdapter().getCount() == 2 && save.isEnabled());
        assertEquals("Sports", ((ChannelCategory) ((android.widget.Spinner) screen.findViewById(R.id.category_spinner)).getSelectedItem()).name);

        save.performClick();
        // Saving with nothing changed returns the same code and the same two positions.
        assertEquals(700, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("category", -1));
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("subcategory", -1));
    }

    static File picture(File dir) throws Exception {
        // written aside and renamed, so that the core, reading an earlier post's picture on its
        // own thread, never reads it half written
        File picture = new File(dir, "picture.png"), written = File.createTempFile("picture", ".png", dir);
        try (FileOutputStream out = new FileOutputStream(written)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // renameTo reports failure by returning false rather than throwing, so the failure is
        // turned into an IOException here.
        if (!written.renameTo(picture)) {
            throw new java.io.IOException("can't write " + picture);
        }
        return picture;
    }

    /** The posts of the channel, once the core has them. */
    static List<ChannelPost2> posts(final String channelUri, final int count) throws Exception {
        // Waits for exactly count posts; if the core ever holds more, the wait runs until it times
        // out.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Alaska.getMainModel().getChannelPosts(channelUri).size() == count;
            }
        });
        // getRange(0, count) gives the first count posts of the model's list.
        return Alaska.getMainModel().getChannelPosts(channelUri).getRange(0, count);
    }

    @Test
    public void setChannelAvatarReturnsThePickedPicture() throws Exception {
        Intent intent = new Intent(AppStart.application(), SetChannelAvatarActivity.class).putExtra("imageUrl", "");
        SetChannelAvatarActivity screen = AppStart.screen(SetChannelAvatarActivity.class, intent).get();
        ListView sources = (ListView) screen.findViewById(R.id.source_list);
        // Source row 0 is tapped; the next assertion shows it starts ACTION_OPEN_DOCUMENT.
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);

        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File picked = picture(screen.getCacheDir());
        // The picked picture comes back as a file Uri, and the screen is expected to pass on its
        // path, not the Uri, under imageUrl.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertTrue(screen.isFinishing());
        // Result code 10 is the code that NewChannelActivity and ChannelDetailsActivity are handed
        // for an avatar in the tests above.
        assertEquals(10, shadowOf(screen).getResultCode());
        assertEquals(picked.getPath(), shadowOf(screen).getResultIntent().getStringExtra("imageUrl"));
    }

    /** The lobby's card shows the add-post picture and words until there is a post, then the newest post; its statistics say what they count. */
    @Test
    public void ownedChannelLobbyOpensAddPostUntilThereIsAPostThenThePosts() throws Exception {
        AppStart.mainScreen();
        String uri = ownedChannel("Birds");
        final OwnedChannelLobbyActivity screen = AppStart.screen(OwnedChannelLobbyActivity.class, channelIntent(OwnedChannelLobbyActivity.class, uri)).get();
        final View postsPane = screen.findViewById(R.id.channel_posts_area);
        // With no post yet the lobby shows the add-picture image; that image showing is awaited as
        // the sign the lobby has loaded.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.channel_add_picture).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(ConversationActivityTest.showsText(postsPane, screen.getString(R.string.add_channel_post)));
        assertTrue(((android.widget.ImageView) screen.findViewById(R.id.channel_add_picture)).getDrawable() != null);
        // Before any post, tapping the posts pane starts AddChannelPostActivity, with the channel
        // under the channelURI key rather than the key channelIntent uses.
        postsPane.performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddChannelPostActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(uri, add.getStringExtra("channelURI"));

        // Posted through ChannelUtils as the add-post screen would be; the lobby must react to the
        // model alone.
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.channel_add_picture).getVisibility() == View.GONE;
            }
        });
        assertEquals("Hello", ((TextView) screen.findViewById(R.id.channel_post_last_title)).getText().toString());
        ChannelUtils.addChannelPost("Again", "Second post", "", uri, "");
        // A second post must replace the title shown, so the card follows the newest post rather
        // than the first one.
        await(() -> "Again".equals(((TextView) screen.findViewById(R.id.channel_post_last_title)).getText().toString()));
        for (int label : new int[] {R.string.channel_stats_posts, R.string.channel_stats_subscribers, R.string.channel_stats_visits}) {
            assertTrue(ConversationActivityTest.showsText(screen.findViewById(R.id.channel_stats_area), screen.getString(label)));
        }
        // Once posts exist, the same pane opens ViewOwnedChannelActivity for the channel instead
        // of the add-post screen.
        postsPane.performClick();
        Intent posts = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewOwnedChannelActivity.class.getName(), posts.getComponent().getClassName());
        assertEquals(uri, posts.getStringExtra("bbm_channel_uri"));
    }

    /** From the main screen, the lobby's Invite with two contacts checked: the invitation reaches the chat with each. */
    @Test
    public void lobbyInviteToTwoContactsReachesTheChatWithEach() throws Exception {
        AppStart.mainScreen();
        // The uri of each contact from InviteScreensTest.contact is kept, so the chats'
        // participants can be compared with it.
        String gil = InviteScreensTest.contact("2K000001", "Gil").uri;
        String hal = InviteScreensTest.contact("2K000002", "Hal").uri;
        String uri = ownedChannel("Birds");
        OwnedChannelLobbyActivity lobby = AppStart.screen(OwnedChannelLobbyActivity.class, channelIntent(OwnedChannelLobbyActivity.class, uri)).get();
        // The invite menu item starts the contact picker, and AppStart.next gives that started
        // activity.
        shadowOf(lobby).clickMenuItem(R.id.menu_channel_invite);
        Activity picker = AppStart.next(lobby);
        for (String name : new String[] {"Gil", "Hal"}) {
            // ChatStartScreensTest.row finds the picker row showing the name; its checkbox is
            // ticked directly.
            View row = ChatStartScreensTest.row((android.view.ViewGroup) picker.findViewById(R.id.startchat_target_list), name);
            ((android.widget.CheckBox) row.findViewById(R.id.select_contact_checkbox)).setChecked(true);
        }
        shadowOf(picker).clickMenuItem(R.id.menu_done);
        List<String> reached = new java.util.ArrayList<>();
        java.util.Set<String> invites = new java.util.HashSet<>();
        // The lists are cleared on every poll, so a partial result from an earlier poll cannot
        // make a later check pass.
        await(() -> {
            reached.clear();
            invites.clear();
            for (com.welbetia.model.Conversation chat : Alaska.getMainModel().getConversations().get()) {
                // Reads the message with id "1" in each chat and keeps it only if it is a channel
                // invitation whose invite points at this channel.
                com.welbetia.model.Message2 sent = Alaska.getMainModel().getMessage(chat.uri, "1");
                if (sent.type == com.welbetia.model.Message2.MessageType.ChannelInvitation
                        && uri.equals(Alaska.getMainModel().getChannelInvite(sent.inviteId).channelId)) {
                    reached.addAll(chat.participants);
                    invites.add(sent.inviteId);
                }
            }
            // Both contacts must be among the participants and there must be two distinct invite
            // ids, one invitation per chat rather than one shared.
            return reached.containsAll(Arrays.asList(gil, hal)) && invites.size() == 2;
        });
    }

    /**
     * A pending post seeded with state Failed shows the default error text on
     * ViewOwnedChannelActivity, and its reload control turns it into the uploading text.
     */
    @Test
    public void ownedChannelResendsItsFailedPendingPost() throws Exception {
        final String uri = ownedChannel("Birds");
        coreHolds("pendingPost", new JSONObject().put("id", "p1").put("channelUri", uri).put("title", "Hello")
                .put("content", "World").put("state", "Failed"));
        final ViewOwnedChannelActivity screen = AppStart.screen(ViewOwnedChannelActivity.class, channelIntent(ViewOwnedChannelActivity.class, uri)).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The error view may not exist until the pending post's row is built, hence the
                // null check inside the poll.
                View error = screen.findViewById(R.id.channel_post_error);
                return error != null && error.getVisibility() == View.VISIBLE;
            }
        });
        final TextView error = (TextView) screen.findViewById(R.id.channel_post_error);
        assertEquals(screen.getString(R.string.channel_post_default_error), error.getText().toString());

        // Reload is expected to swap the rows: the error is hidden and the uploading text is
        // shown.
        screen.findViewById(R.id.channel_post_error_reload).performClick();
        final TextView uploading = (TextView) screen.findViewById(R.id.channel_post_uploading);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(R.string.channel_post_default_uploading).equals(uploading.getText().toString());
            }
        });
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, uploading.getVisibility());
    }

    /**
     * On PreviewChannelActivity the join button alone does not subscribe; only the confirm button
     * of the dialog it opens does, followed by a toast.
     */
    @Test
    public void previewJoinsTheChannelOnceConfirmed() throws Exception {
        final String uri = ownedChannel("Birds");
        final PreviewChannelActivity screen = AppStart.screen(PreviewChannelActivity.class, channelIntent(PreviewChannelActivity.class, uri)).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Birds".equals(((TextView) screen.findViewById(R.id.channel_name)).getText().toString());
            }
        });
        screen.findViewById(R.id.join_button).performClick();
        // Checked right after the click, before the dialog is confirmed, to show the button by
        // itself changes nothing.
        assertFalse(Alaska.getMainModel().getChannel(uri).isSubscribed);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_confirm).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Alaska.getMainModel().getChannel(uri).isSubscribed;
            }
        });
        assertEquals(screen.getString(R.string.join_channel_toast_string), ShadowToast.getTextOfLatestToast());
    }

    /** The posts that the screen's list shows with their picture and their date, laid out on a 480x2000 screen. */
    static int picturePosts(Activity screen) {
        // Only rows attached after laying out at 480x2000 are counted, so rows below that height
        // are left out of the result.
        View root = ConversationActivityTest.laidOut(screen, 480, 2000);
        // PreviewChannelActivity lists its posts in a different list view from the owned and
        // subscribed screens.
        ListView list = (ListView) root.findViewById(screen instanceof PreviewChannelActivity ? R.id.channel_preview_posts_list : R.id.channel_post_list);
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.ImageView picture = (android.widget.ImageView) list.getChildAt(i).findViewById(R.id.channel_post_image);
            TextView date = (TextView) list.getChildAt(i).findViewById(R.id.channel_post_timestamp);
            // A row counts only if its image view exists, is shown, has a positive height and a
            // drawable, and its timestamp text is not empty.
            shown += picture != null && picture.isShown() && picture.getHeight() > 0 && picture.getDrawable() != null && date.getText().length() > 0 ? 1 : 0;
        }
        return shown;
    }

    /** From the main screen: a picture post shows its picture in the posts of the owned channel, of the channel subscribed to and of its preview. */
    @Test
    public void aPicturePostShowsItsPictureInTheOwnedAndTheSubscribedChannelsPostsAndInThePreview() throws Exception {
        AppStart.mainScreen();
        String uri = ownedChannel("Birds");
        // The user joins the own channel as well, so ViewSubscribedChannelActivity has a
        // subscribed channel to show.
        ChannelUtils.joinChannel(false, uri, null);
        ChannelUtils.addChannelPost("Hello", "With a picture", picture(AppStart.application().getCacheDir()).getPath(), uri, "image/png");
        // Waits for the post to be in the core before any screen opens, so each screen only has to
        // load the picture.
        posts(uri, 1);
        for (Class<? extends Activity> shown : Arrays.asList(ViewOwnedChannelActivity.class, ViewSubscribedChannelActivity.class, PreviewChannelActivity.class)) {
            Activity screen = AppStart.screen(shown, channelIntent(shown, uri)).get();
            await(() -> picturePosts(screen) == 1);
        }
    }

    /** Picks the channel of this name on the picker that the screen opened for a repost; the pick goes back to the screen. */
    static void repostTo(Activity screen, String name) throws Exception {
        // The started intent is peeked, not taken, because it is needed afterwards to route the
        // picker's result back as if the picker had returned.
        Intent open = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity picker = AppStart.next(screen);
        ListView channels = (ListView) picker.findViewById(R.id.channel_picker_list);
        // This test owns exactly two channels, so the picker is awaited until it lists both.
        await(() -> channels.getCount() == 2);
        // Picks index 0 if its name matches, otherwise index 1; this choice is right only because
        // the list holds exactly two channels.
        int at = name.equals(((Channel) channels.getItemAtPosition(0)).name) ? 0 : 1;
        channels.performItemClick(null, at, channels.getItemIdAtPosition(at));
        // Hands the picker's own result code and intent to the screen, standing in for the
        // framework's return to the screen that started it.
        shadowOf(screen).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** From the main screen: a picture post reposted from its screen and from the channel's posts reaches the channel picked with its picture and a date. */
    @Test
    public void aPicturePostRepostedFromItsScreenAndFromThePostsCarriesItsPicture() throws Exception {
        AppStart.mainScreen();
        // A second owned channel gives the picker a target other than the post's own channel.
        String owls = ownedChannel("Owls");
        String uri = ownedChannel("Birds");
        ChannelUtils.addChannelPost("Hello", "With a picture", picture(AppStart.application().getCacheDir()).getPath(), uri, "image/png");
        // openChannelPost starts the post screen from the application context, so the intent is
        // taken from the application's shadow.
        ChannelUtils.openChannelPost(AppStart.application(), posts(uri, 1).get(0).id, uri, false);
        Activity post = AppStart.screen(ViewChannelPostActivity.class, shadowOf(AppStart.application()).getNextStartedActivity()).get();
        await(() -> "With a picture".equals(((TextView) post.findViewById(R.id.post_body)).getText().toString()));
        shadowOf(post).clickMenuItem(R.id.menu_repost);
        repostTo(post, "Owls");

        Activity list = AppStart.screen(ViewOwnedChannelActivity.class, channelIntent(ViewOwnedChannelActivity.class, uri)).get();
        await(() -> picturePosts(list) == 1);
        ListView rows = (ListView) list.findViewById(R.id.channel_post_list);
        // The long press is sent straight to the list's listener with the first attached row,
        // which opens the action mode.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        ((android.support.v7.widget.ActionBarContextView) list.findViewById(R.id.action_mode_bar)).showOverflowMenu();
        ShadowLooper.idleMainLooper();
        // The overflow opens in a popup, a separate window, so every window view is searched
        // rather than the activity's own tree.
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            // the action mode's overflow: its items in a list of a popup window
            View items = window instanceof android.view.ViewGroup ? ((android.view.ViewGroup) window).getChildAt(0) : null;
            // Two levels down each window, the popup's item list is expected; any other shape
            // gives null and is skipped.
            items = items instanceof android.view.ViewGroup ? ((android.view.ViewGroup) items).getChildAt(0) : null;
            for (int i = 0; items instanceof ListView && i < ((ListView) items).getCount(); i++) {
                // Items are matched by the title Repost, since the popup list holds menu items,
                // not views with ids.
                if ("Repost".equals(String.valueOf(((android.view.MenuItem) ((ListView) items).getItemAtPosition(i)).getTitle()))) {
                    ((ListView) items).performItemClick(null, i, i);
                }
            }
        }
        repostTo(list, "Owls");
        Activity reposts = AppStart.screen(ViewOwnedChannelActivity.class, channelIntent(ViewOwnedChannelActivity.class, owls)).get();
        // Two picture posts in the target channel: one reposted from the post screen and one from
        // the posts list.
        await(() -> picturePosts(reposts) == 2);
    }

    @Test
    public void subscribedChannelShowsItsPostsAndLeavesOnceConfirmed() throws Exception {
        final String uri = ownedChannel("Birds");
        ChannelUtils.joinChannel(false, uri, null);
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        posts(uri, 1);
        final ViewSubscribedChannelActivity screen = AppStart.screen(ViewSubscribedChannelActivity.class, channelIntent(ViewSubscribedChannelActivity.class, uri)).get();
        final ListView posts = (ListView) screen.findViewById(R.id.channel_post_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return posts.getAdapter() != null && posts.getAdapter().getCount() == 1;
            }
        });
        // The row is built through the adapter, not read from the screen, so the text checks need
        // no layout.
        View row = posts.getAdapter().getView(0, null, posts);
        assertEquals("Hello", ((TextView) row.findViewById(R.id.channel_post_title)).getText().toString());
        assertEquals("First post", ((TextView) row.findViewById(R.id.channel_post_body)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.menu_leave_channel);
        // The idle lets the confirmation dialog show before the latest alert dialog is read.
        ShadowLooper.idleMainLooper();
        // Confirming with the positive button is what unsubscribes; the model's flag is awaited,
        // not asserted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !Alaska.getMainModel().getChannel(uri).isSubscribed;
            }
        });
    }

    @Test
    public void mainTabsSwitchAfterAPostOfASubscribedChannelWasOpened() throws Exception {
        MainActivity main = AppStart.mainScreen();
        final String uri = ownedChannel("Birds");
        ChannelUtils.joinChannel(false, uri, null);
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        ChannelUtils.openChannelPost(AppStart.application(), posts(uri, 1).get(0).id, uri, false);
        final ViewChannelPostActivity screen = AppStart.screen(ViewChannelPostActivity.class, shadowOf(AppStart.application()).getNextStartedActivity()).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Birds".equals(((TextView) screen.findViewById(R.id.channels_toolbar_title)).getText().toString());
            }
        });
        // the post screen asks for its channel each time the channel changes: an answer that
        // changes nothing must not change the channel again
        final int[] changes = new int[1];
        // The listener is added only after the post screen has loaded, so it counts only the
        // changes made by switching tabs.
        Alaska.getMainModel().getChannel(uri).addListener(new com.welbetia.async.ChangeListener() {
            public void onChange() {
                changes[0]++;
            }
        });
        com.welbetia.bali.ui.main.MainFragment tabs = (com.welbetia.bali.ui.main.MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        // Item 1 is the tab whose fragment must be ContactsFragment, per the assertion below.
        tabs.bottomNavigation.getItemView(1).performClick();
        // settle rather than await, because the test then checks that no change arrived, which has
        // no condition to wait for.
        settle();
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof com.welbetia.ui.fragments.ContactsFragment);
        assertEquals(0, changes[0]);
    }

    @Test
    public void postScreenOfTheOwnersChannelShowsThePostAndTheTypedCommentWithItsWriterAndTimeAndCountsItAndALike() throws Exception {
        AppStart.mainScreen();
        final String uri = ownedChannel("Birds");
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        ChannelPost2 post = posts(uri, 1).get(0);
        ChannelUtils.openChannelPost(AppStart.application(), post.id, uri, false);
        Intent open = shadowOf(AppStart.application()).getNextStartedActivity();
        final ViewChannelPostActivity screen = AppStart.screen(ViewChannelPostActivity.class, open).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The emoticon input panel showing is taken as the post screen having loaded.
                return screen.findViewById(R.id.emoticon_input_panelinPost).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("First post", ((TextView) screen.findViewById(R.id.post_body)).getText().toString());

        EditText input = (EditText) screen.findViewById(R.id.message_input_text);
        input.setText("Nice birds");
        // The send action is delivered as if from the keyboard; the field is cleared at once,
        // before the core answers.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", input.getText().toString());
        final ListView comments = (ListView) screen.findViewById(R.id.channel_post_comment_listview);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter counts the list's header views, so one comment means one row beyond
                // the headers.
                return comments.getAdapter().getCount() == comments.getHeaderViewsCount() + 1;
            }
        });
        View row = comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments);
        // The writer's name must be the current user's raw display name, as
        // MessageFormatter.rawDisplayName gives it.
        assertEquals(com.welbetia.conversation.format.MessageFormatter.rawDisplayName(Alaska.getMainModel().getMyUser()),
                ((TextView) row.findViewById(R.id.channel_post_commentor_name)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.channel_post_timeposted)).getText().toString().isEmpty());
        // the writer, a user the core holds without a picture, shows the default avatar in the list
        comments.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        comments.layout(0, 0, 480, 1600);
        // The child index is the adapter position minus the first visible position; with the list
        // at the top, the first comment sits right after the headers.
        android.widget.ImageView shown = ((com.welbetia.ui.AvatarView) comments.getChildAt(comments.getHeaderViewsCount() - comments.getFirstVisiblePosition())
                .findViewById(R.id.channel_post_commentor_photo)).getImageView();
        // Compared by identity with the model's default avatar drawable, not by look.
        await(() -> shown.getDrawable() == Alaska.getMainModel().avatars.getDefaultAvatar());
        // the comment and a like count on the post
        final TextView commentCount = (TextView) screen.findViewById(R.id.post_comments_count);
        final TextView likeCount = (TextView) screen.findViewById(R.id.post_hypes_count);
        await(() -> "1".equals(commentCount.getText().toString()));
        // One tap on the like button should raise the like count to 1, next to the single comment.
        screen.findViewById(R.id.post_hypes_button).performClick();
        await(() -> "1".equals(likeCount.getText().toString()));
        // the writer's avatar opens the invite screen, which shows the default avatar of a user without a picture
        row.findViewById(R.id.channel_post_commentor_photo).performClick();
        Activity invite = AppStart.next(screen);
        android.widget.ImageView avatar = (android.widget.ImageView) invite.findViewById(R.id.channel_invite_to_bbm_user_avatar);
        await(() -> avatar.getDrawable() == Alaska.getMainModel().avatars.getDefaultAvatar());
    }

    @Test
    public void aSubscribersCommentAvatarOpensTheInviteScreenForItsAuthor() throws Exception {
        AppStart.mainScreen();
        String uri = ownedChannel("Birds");
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        ChannelPost2 post = posts(uri, 1).get(0);
        annCommented(uri, post.id);
        ChannelUtils.openChannelPost(AppStart.application(), post.id, uri, false);
        ViewChannelPostActivity screen = AppStart.screen(ViewChannelPostActivity.class, shadowOf(AppStart.application()).getNextStartedActivity()).get();
        final ListView comments = (ListView) screen.findViewById(R.id.channel_post_comment_listview);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() == comments.getHeaderViewsCount() + 1;
            }
        });
        View row = comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments);
        row.findViewById(R.id.channel_post_commentor_photo).performClick();
        // The commenter's user URI and name are passed to ChannelInviteToBBM as extras.
        Intent invite = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelInviteToBBM.class.getName(), invite.getComponent().getClassName());
        assertEquals("bbmpim://user/id/7", invite.getStringExtra("userUri"));
        assertEquals("Ann", invite.getStringExtra("userName"));
    }

    /** A channel of another owner's (as the server sends it) the user joined: Report on its post's screen marks that post reported and adds no post. */
    @Test
    public void reportOnAPostsScreenReportsThatPost() throws Exception {
        AppStart.mainScreen();
        String uri = joinedChannel();
        ChannelUtils.openChannelPost(AppStart.application(), posts(uri, 1).get(0).id, uri, false);
        ViewChannelPostActivity screen = AppStart.screen(ViewChannelPostActivity.class, shadowOf(AppStart.application()).getNextStartedActivity()).get();
        // A RoboMenu is filled by the activity's own create and prepare callbacks, so the report
        // item's visibility can be read without a real options menu.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // The report item's visibility is awaited rather than asserted, since the post and channel
        // are loaded asynchronously.
        await(() -> menu.findItem(R.id.menu_report_post).isVisible());
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_report_post));
        await(() -> Alaska.getMainModel().getPost(ChannelUtils.buildPostKey(uri, "p1")).reported);
        // settle, then the count: reporting must leave the channel with its single post, not add
        // one.
        settle();
        assertEquals(1, Alaska.getMainModel().getChannelPosts(uri).size());
    }

    /** From the main screen: a post's screen open while the post is deleted shows it removed, in a joined channel when its owner deletes it (the server's removal) and in the user's channel when the user deletes it from the channel's posts. */
    @Test
    public void aPostsScreenOpenWhileThePostIsDeletedShowsItRemoved() throws Exception {
        AppStart.mainScreen();
        String joined = joinedChannel();
        String postId = posts(joined, 1).get(0).id;
        ViewChannelPostActivity theirs = postScreen(joined, postId);
        // The removal is sent the way the server would send it: a listRemove of the post's channel
        // URI and id on the channelPost list.
        Alaska.getMainModel().send(DataStore.Requests.listRemove(Arrays.asList(new JSONObject().put("channelUri", joined).put("id", postId)), "channelPost"));
        TextView theirsShown = (TextView) theirs.findViewById(R.id.view_channel_removed_overlay_text);
        await(() -> theirs.getString(R.string.post_removed).equals(theirsShown.getText().toString()));

        String uri = ownedChannel("Cats");
        // The post screen is opened before the channel's list, so it is already showing when the
        // post is deleted from that list.
        ViewChannelPostActivity own = postScreen(uri, firstPost(uri));
        ViewOwnedChannelActivity channel = AppStart.screen(ViewOwnedChannelActivity.class, channelIntent(ViewOwnedChannelActivity.class, uri)).get();
        ListView channelPosts = (ListView) channel.findViewById(R.id.channel_post_list);
        await(() -> channelPosts.getAdapter() != null && channelPosts.getAdapter().getCount() == 1);
        // Long-presses the only post row and picks Delete post from the action mode.
        pick(channel, channelPosts, 0, "Delete post");
        TextView ownShown = (TextView) own.findViewById(R.id.view_channel_removed_overlay_text);
        await(() -> own.getString(R.string.post_removed).equals(ownShown.getText().toString()));
    }

    /** The titles of the menu's shown items, in order. */
    static List<String> shown(android.view.Menu menu) {
        // Only visible items count, in menu order, so the menu tests compare exact ordered lists.
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return titles;
    }

    /** Long-presses the row of the list and gives the shown items of the action mode that opens. */
    static List<String> longPressed(Activity screen, ListView list, int position) {
        // With a null title, pick's shown.contains(null) is false because String.valueOf never
        // yields null, so the loop never runs and nothing is picked.
        return pick(screen, list, position, null);
    }

    /** Long-presses the row of the list, picks the item of that title if it is shown and gives the shown items. */
    static List<String> pick(Activity screen, android.widget.AbsListView list, int position, String title) {
        // The clicked view is a fresh row from the adapter; the listener gets the position and the
        // adapter's id for it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // The idle lets the action mode open and fill its bar before the bar is searched.
        ShadowLooper.idleMainLooper();
        // The action mode bar holds the item views among other children, so the loop looks for the
        // ActionMenuView child.
        android.view.ViewGroup bar = (android.view.ViewGroup) screen.findViewById(R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.support.v7.widget.ActionMenuView) {
                android.view.Menu menu = ((android.support.v7.widget.ActionMenuView) bar.getChildAt(i)).getMenu();
                List<String> shown = shown(menu);
                // The guard means a title that is hidden or absent clicks nothing, and a null
                // title never reaches title.equals.
                for (int j = 0; j < menu.size() && shown.contains(title); j++) {
                    if (title.equals(String.valueOf(menu.getItem(j).getTitle()))) {
                        menu.performIdentifierAction(menu.getItem(j).getItemId(), 0);
                    }
                }
                ShadowLooper.idleMainLooper();
                // Returns the items shown when the action mode opened, taken before the pick ran.
                return shown;
            }
        }
        // Reached when the bar has no ActionMenuView child.
        throw new AssertionError("no action mode");
    }

    /** Opens the post's screen as the channel's post list does. */
    static ViewChannelPostActivity postScreen(String uri, String postId) throws Exception {
        ChannelUtils.openChannelPost(AppStart.application(), postId, uri, false);
        ViewChannelPostActivity screen = AppStart.screen(ViewChannelPostActivity.class, shadowOf(AppStart.application()).getNextStartedActivity()).get();
        // The emoticon panel showing is taken as the post having loaded, the same sign the
        // post-screen tests use.
        await(() -> screen.findViewById(R.id.emoticon_input_panelinPost).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The post's comments as listed, a reply row marked "> ", once the list holds count of them. */
    static List<String> commentRows(ViewChannelPostActivity screen, int count) throws Exception {
        ListView comments = (ListView) screen.findViewById(R.id.channel_post_comment_listview);
        // Waits until the list holds exactly count comments beyond its header views.
        await(() -> comments.getAdapter().getCount() == comments.getHeaderViewsCount() + count);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = comments.getHeaderViewsCount(); i < comments.getAdapter().getCount(); i++) {
            // Rows of item view type 1 are reply rows and get the "> " prefix, so the expected
            // lists show nesting as text.
            rows.add((comments.getAdapter().getItemViewType(i) == 1 ? "> " : "") + ((com.welbetia.model.ChannelCommentItem) comments.getItemAtPosition(i)).text);
        }
        return rows;
    }

    /** The id of the post "Hello" that the user writes in the user's channel. */
    static String firstPost(String uri) throws Exception {
        // Posts as the user and waits until the core holds exactly one post, so this is meant for
        // a channel with no posts yet.
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        return posts(uri, 1).get(0).id;
    }

    /** Types the text into the post's comment field and sends it. */
    static void typeComment(ViewChannelPostActivity screen, String text) {
        EditText input = (EditText) screen.findViewById(R.id.message_input_text);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** From the main screen, in the user's channel: Reply is offered on two comments typed and not on a reply; the reply sent to each lists as a reply row right under it, also when the post is opened again. */
    @Test
    public void replyOnTwoCommentsListsEachReplyRightUnderItsComment() throws Exception {
        AppStart.mainScreen();
        String uri = ownedChannel("Birds");
        String postId = firstPost(uri);
        ViewChannelPostActivity screen = postScreen(uri, postId);
        ListView comments = (ListView) screen.findViewById(R.id.channel_post_comment_listview);
        typeComment(screen, "Nice birds");
        commentRows(screen, 1);
        typeComment(screen, "Lovely");
        commentRows(screen, 2);
        // Reply on the first comment (the first position past the headers); the next comment typed
        // is then sent as the reply to it.
        assertTrue(pick(screen, comments, comments.getHeaderViewsCount(), "Reply").contains("Reply"));
        typeComment(screen, "Thanks");
        commentRows(screen, 3);
        // After the reply the rows are Nice birds, > Thanks, Lovely, so Lovely is now at headers +
        // 2.
        assertTrue(pick(screen, comments, comments.getHeaderViewsCount() + 2, "Reply").contains("Reply"));
        typeComment(screen, "Agreed");
        List<String> rows = Arrays.asList("Nice birds", "> Thanks", "Lovely", "> Agreed");
        assertEquals(rows, commentRows(screen, 4));
        // Headers + 1 is the reply row; Copy comment is picked so something is done, and Reply
        // must not be among its items.
        assertFalse(pick(screen, comments, comments.getHeaderViewsCount() + 1, "Copy comment").contains("Reply"));
        screen.finish();
        // Reopening the post must give the same order, so replies are placed from the stored data
        // and not only as they are sent.
        assertEquals(rows, commentRows(postScreen(uri, postId), 4));
    }

    /** From the main screen: in the user's channel Delete on a comment removes it (and counts it off the post) and Block on a subscriber's marks it blocked; in a joined channel Report on a comment marks it reported. */
    @Test
    public void deleteReportAndBlockOnACommentActOnThatComment() throws Exception {
        AppStart.mainScreen();
        String uri = ownedChannel("Birds");
        String postId = firstPost(uri);
        // The seeded comment comes before the typed one, so the typed Nice birds is at headers +
        // 1.
        annCommented(uri, postId);
        ViewChannelPostActivity screen = postScreen(uri, postId);
        ListView comments = (ListView) screen.findViewById(R.id.channel_post_comment_listview);
        typeComment(screen, "Nice birds");
        commentRows(screen, 2);
        TextView count = (TextView) screen.findViewById(R.id.post_comments_count);
        await(() -> "2".equals(count.getText().toString()));
        // Deleting the user's own comment leaves only the seeded one and brings the post's count
        // from 2 to 1.
        pick(screen, comments, comments.getHeaderViewsCount() + 1, "Delete comment");
        assertEquals(Arrays.asList("Lovely"), commentRows(screen, 1));
        await(() -> "1".equals(count.getText().toString()));
        // The block item's title carries the commenter's name; the seeded comment is now the first
        // row past the headers.
        pick(screen, comments, comments.getHeaderViewsCount(), "Block Ann");
        await(() -> ((com.welbetia.model.ChannelCommentItem) comments.getItemAtPosition(comments.getHeaderViewsCount())).blocked);

        // The second half uses the joined channel, where the user is not the owner, for Report.
        String joined = joinedChannel();
        annCommented(joined, "p1");
        ViewChannelPostActivity other = postScreen(joined, posts(joined, 1).get(0).id);
        ListView otherComments = (ListView) other.findViewById(R.id.channel_post_comment_listview);
        commentRows(other, 1);
        pick(other, otherComments, otherComments.getHeaderViewsCount(), "Report comment");
        await(() -> ((com.welbetia.model.ChannelCommentItem) otherComments.getItemAtPosition(otherComments.getHeaderViewsCount())).reported);
    }

    /** From the main screen, in a channel of another owner's the user joined: the post's, a comment's, the channel's and its preview's menus each show their own items once. */
    @Test
    public void eachChannelMenuShowsOnlyItsOwnItemsOnce() throws Exception {
        AppStart.mainScreen();
        String uri = joinedChannel();
        annCommented(uri, "p1");
        ChannelUtils.openChannelPost(AppStart.application(), posts(uri, 1).get(0).id, uri, false);
        ViewChannelPostActivity post = AppStart.screen(ViewChannelPostActivity.class, shadowOf(AppStart.application()).getNextStartedActivity()).get();
        // The post screen's options menu must show exactly these four items, in this order.
        await(() -> shown(shadowOf(post).getOptionsMenu()).equals(Arrays.asList("Copy", "Report post", "Repost", "Share")));
        ListView comments = (ListView) post.findViewById(R.id.channel_post_comment_listview);
        await(() -> comments.getAdapter().getCount() == comments.getHeaderViewsCount() + 1);
        assertEquals(Arrays.asList("Copy comment", "Reply", "Report comment"), longPressed(post, comments, comments.getHeaderViewsCount()));

        ViewSubscribedChannelActivity channel = AppStart.screen(ViewSubscribedChannelActivity.class, channelIntent(ViewSubscribedChannelActivity.class, uri)).get();
        ListView channelPosts = (ListView) channel.findViewById(R.id.channel_post_list);
        await(() -> channelPosts.getAdapter() != null && channelPosts.getAdapter().getCount() == 1);
        // The subscribed channel's menu, awaited because the items depend on the loaded channel.
        await(() -> shown(shadowOf(channel).getOptionsMenu()).equals(Arrays.asList("Invite to channel", "Channel profile", "Channel settings", "Report channel", "Leave channel")));
        assertEquals(Arrays.asList("Copy post", "Repost", "Share post", "Report post"), longPressed(channel, channelPosts, 0));

        PreviewChannelActivity preview = AppStart.screen(PreviewChannelActivity.class, channelIntent(PreviewChannelActivity.class, uri)).get();
        await(() -> shown(shadowOf(preview).getOptionsMenu()).equals(Arrays.asList("Report channel", "Channel profile")));
        ListView previewPosts = (ListView) preview.findViewById(R.id.channel_preview_posts_list);
        await(() -> previewPosts.getAdapter() != null && previewPosts.getAdapter().getCount() == previewPosts.getHeaderViewsCount() + 1);
        // The preview list has header views, so its post is at the header count, not at 0.
        assertEquals(Arrays.asList("Copy post", "Repost", "Report post"), longPressed(preview, previewPosts, previewPosts.getHeaderViewsCount()));
    }

    /** From the main screen, a subscriber of two channels turns "Show channel activity in my updates" off on one: the core holds it for that one only, and the Updates tab leaves that channel's post out until it is turned on again. */
    @Test
    public void aSubscribersChannelSettingsHideTheChannelsActivityInUpdates() throws Exception {
        MainActivity main = AppStart.mainScreen();
        String picture = picture(main.getCacheDir()).getPath();
        for (String name : Arrays.asList("Birds", "Cats")) {
            // FeedAndStatusScreensTest.channelWithPost is given the name; the joins and later
            // reads assume the channel's URI is "channel:" plus that name.
            FeedAndStatusScreensTest.channelWithPost(name, picture);
            ChannelUtils.joinChannel(false, "channel:" + name, null);
        }
        ((com.welbetia.bali.ui.main.MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(2).performClick();
        // The Updates list must show Birds before the setting is turned off, so its later absence
        // means something.
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Birds"));
        includeInUpdates("channel:Birds", false);
        await(() -> Alaska.getMainModel().getChannel("channel:Birds").activitiesHidden);
        // Only the channel whose setting changed is hidden; the other keeps its activity.
        assertFalse(Alaska.getMainModel().getChannel("channel:Cats").activitiesHidden);
        // Birds must be gone from the whole laid-out screen while Cats still shows in the list, so
        // an empty list cannot pass.
        await(() -> !ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Birds")
                && ConversationActivityTest.showsText(main.findViewById(R.id.feeds_list), "Cats"));
        includeInUpdates("channel:Birds", true);
        await(() -> ConversationActivityTest.showsText(ConversationActivityTest.laidOut(main, 480, 2000), "Birds"));
    }

    /** The subscribed channel's settings (from its menu): "Show channel activity in my updates" set, then back. */
    private static void includeInUpdates(String uri, boolean on) throws Exception {
        ViewSubscribedChannelActivity channel = AppStart.screen(ViewSubscribedChannelActivity.class, channelIntent(ViewSubscribedChannelActivity.class, uri)).get();
        await(() -> shown(shadowOf(channel).getOptionsMenu()).contains("Channel settings"));
        shadowOf(channel).clickMenuItem(R.id.menu_channel_settings);
        ChannelSettingsActivity settings = (ChannelSettingsActivity) AppStart.next(channel);
        android.support.v7.widget.SwitchCompat activity = (android.support.v7.widget.SwitchCompat) settings.findViewById(R.id.include_activities_in_updates);
        // Waits until the switch has loaded the stored state, which must be the opposite of the
        // target, so setChecked really changes it.
        await(() -> activity.isChecked() != on);
        activity.setChecked(on);
        // Back leaves the settings screen after the switch is set; the model's flag is awaited by
        // the caller.
        settings.onBackPressed();
    }

    @Test
    public void channelSearchListsTheChannelsFoundAndOpensOne() throws Exception {
        String uri = ownedChannel("Birds of Paradise");
        ownedChannel("Cats");
        // The search term birds should match Birds of Paradise only, not Cats.
        Intent intent = new Intent(AppStart.application(), SearchResultsChannelsActivity.class).putExtra("searchId", "birds");
        final SearchResultsChannelsActivity screen = AppStart.screen(SearchResultsChannelsActivity.class, intent).get();
        final TextView count = (TextView) screen.findViewById(R.id.search_results_number_of_matches);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The count text must equal the plural string for one result, built with quantity
                // 1 and the argument "1".
                return screen.getResources().getQuantityString(R.plurals.search_number_of_results, 1, "1").equals(count.getText().toString());
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.search_results_message_bar).getVisibility());
        ListView results = (ListView) screen.findViewById(R.id.search_results_listView);
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Birds of Paradise", ((TextView) row.findViewById(R.id.search_results_title)).getText().toString());

        results.performItemClick(row, 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        // A channel the user owns opens OwnedChannelLobbyActivity from the results, with its URI
        // as the channel extra.
        assertEquals(OwnedChannelLobbyActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(uri, open.getStringExtra("bbm_channel_uri"));
    }

    /** From the main screen, a commenter's avatar on a joined channel's post shows the commenter under a toolbar with its menu, whose Open chat opens the chat with that user. */
    @Test
    public void inviteToBbmShowsTheUserAndOpensAChatWithThem() throws Exception {
        AppStart.mainScreen();
        String uri = joinedChannel();
        annCommented(uri, "p1");
        ViewChannelPostActivity post = postScreen(uri, posts(uri, 1).get(0).id);
        ListView comments = (ListView) post.findViewById(R.id.channel_post_comment_listview);
        commentRows(post, 1);
        // Clicking the photo on a row built through the adapter starts the invite screen, which
        // AppStart.next opens.
        comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments).findViewById(R.id.channel_post_commentor_photo).performClick();
        ChannelInviteToBBM screen = (ChannelInviteToBBM) AppStart.next(post);
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.channel_invite_to_bbm_user_name)).getText().toString());
        // The chats must have loaded before the menu is read, so Open chat acts on loaded data in
        // this test.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Alaska.getMainModel().getConversations().isPending();
            }
        });

        android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.main_toolbar)).getMenu();
        // Exactly these two visible toolbar items, in this order.
        assertEquals(Arrays.asList("Invite to chat", "Open chat"), shown(menu));
        menu.performIdentifierAction(R.id.channel_openchat, 0);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The opened chat must have the commenter as its only participant.
        await(() -> Arrays.asList("bbmpim://user/id/7").equals(Alaska.getMainModel().getConversation(chat.getStringExtra("conversation_uri")).participants));
    }

    /** Open chat on the invite screen, tapped before the chats are loaded, opens the chat with the user once they are. */
    @Test
    public void inviteToBbmOpensTheChatTappedBeforeTheChatsAreLoaded() throws Exception {
        Intent intent = new Intent(AppStart.application(), ChannelInviteToBBM.class).putExtra("userUri", "bbmpim://user/id/7").putExtra("userName", "Ann");
        ChannelInviteToBBM screen = AppStart.screen(ChannelInviteToBBM.class, intent).get();
        // No main screen is started here, so the chats are still pending when Open chat is tapped.
        assertTrue(Alaska.getMainModel().getConversations().isPending());

        ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.channel_openchat, 0);
        final Intent[] chat = new Intent[1];
        // The assignment inside the poll keeps the intent once one is started; the chat opens only
        // after the chats load.
        await(() -> (chat[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), chat[0].getComponent().getClassName());
        await(() -> Arrays.asList("bbmpim://user/id/7").equals(Alaska.getMainModel().getConversation(chat[0].getStringExtra("conversation_uri")).participants));
    }
}
