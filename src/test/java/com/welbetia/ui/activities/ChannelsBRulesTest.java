/*
 * Checks single rules of the channel and feed screens, one test each, by starting the activity
 * under Robolectric, acting on its views or menu and reading back what the screen or main model
 * shows. Shared helpers from ChannelScreensBTest seed the core (ownedChannel, coreHolds, posts)
 * and wait for asynchronous updates (await polls a condition, settle lets pending work finish).
 * Before every test the READ_PHONE_STATE permission is granted to the application. The rules cover
 * refused input, skipped duplicates or rows, the state of switches and menu items, and the results
 * screens return.
 */
package com.welbetia.ui.activities;

import static com.welbetia.ui.activities.ChannelScreensBTest.await;
import static com.welbetia.ui.activities.ChannelScreensBTest.coreHolds;
import static com.welbetia.ui.activities.ChannelScreensBTest.ownedChannel;
import static com.welbetia.ui.activities.ChannelScreensBTest.posts;
import static com.welbetia.ui.activities.ChannelScreensBTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.model.ChannelPost2;
import com.welbetia.util.ChannelUtils;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The rules the channel and feed screens rest on: what they refuse, skip or mark.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsBRulesTest {

    @Before
    public void phoneStateGranted() {
        // The shadow application grants this permission so no screen stops at a permission
        // request.
        shadowOf(AppStart.application()).grantPermissions("android.permission.READ_PHONE_STATE");
    }

    @Test
    public void aPrivateChannelIsNeverSearchable() {
        NewChannelActivity screen = AppStart.screen(NewChannelActivity.class, new Intent(AppStart.application(), NewChannelActivity.class)).get();
        SwitchCompat privateChannel = (SwitchCompat) screen.findViewById(R.id.private_channel_switch);
        SwitchCompat search = (SwitchCompat) screen.findViewById(R.id.channel_search_switch);
        search.setChecked(true);

        // Turning the channel private unchecks and disables the search switch; turning it public
        // again enables it and restores the earlier checked state, so the choice made before
        // survives the round trip.
        privateChannel.setChecked(true);
        assertFalse(search.isChecked());
        assertFalse(search.isEnabled());

        privateChannel.setChecked(false);
        assertTrue(search.isEnabled());
        assertTrue(search.isChecked());
    }

    @Test
    public void aCommentHoldingAPinIsNotSent() throws Exception {
        final String uri = ownedChannel("Birds");
        ChannelUtils.joinChannel(false, uri, null);
        ChannelUtils.addChannelPost("Hello", "First post", "", uri, "");
        ChannelPost2 post = posts(uri, 1).get(0);
        ChannelUtils.openChannelPost(AppStart.application(), post.id, uri, false);
        final ViewChannelPostActivity screen = AppStart.screen(ViewChannelPostActivity.class,
                shadowOf(AppStart.application()).getNextStartedActivity()).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The emoticon panel turning visible is used as the sign that the post screen is
                // ready for input.
                return screen.findViewById(R.id.emoticon_input_panelinPost).getVisibility() == View.VISIBLE;
            }
        });

        EditText input = (EditText) screen.findViewById(R.id.message_input_text);
        // The text holds what the test treats as a pin; sending it must leave the text in the
        // field and add no comment.
        input.setText("join me at C0a1b2c3d");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        settle();
        assertEquals("join me at C0a1b2c3d", input.getText().toString());
        ListView comments = (ListView) screen.findViewById(R.id.channel_post_comment_listview);
        // The list's adapter counts header rows too, so equal counts mean the list holds no
        // comment rows at all.
        assertEquals(comments.getHeaderViewsCount(), comments.getAdapter().getCount());
    }

    @Test
    public void aSingleLikerOpensThatContactInsteadOfAList() {
        Intent intent = new Intent(AppStart.application(), FeedsLikesContactDetailActivity.class)
                .putExtra("bbm.com.feedLikeUserList", new String[] {"bbmpim://user/id/1"});
        FeedsLikesContactDetailActivity screen = AppStart.screen(FeedsLikesContactDetailActivity.class, intent).get();
        assertTrue(screen.isFinishing());
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bbmpim://user/id/1", profile.getStringExtra("user_uri"));
    }

    @Test
    public void shareToFeedRefusesAnAppTheCoreDoesNotKnow() throws Exception {
        // The appId "app2" is one the core does not hold, so the screen shows an error dialog
        // instead of the share form.
        Intent intent = new Intent(AppStart.application(), ShareToFeedActivity.class).putExtra("message", "hello").putExtra("appId", "app2");
        final ShareToFeedActivity screen = AppStart.screen(ShareToFeedActivity.class, intent).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(View.GONE, screen.findViewById(R.id.pa_loading_container).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.pa_share_content_container).getVisibility());

        ShadowDialog.getLatestDialog().cancel();
        // Idling the main looper lets the dialog's cancel handling run, which finishes the screen.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStatusAlreadyListedIsNotAddedAgain() throws Exception {
        final UpdateStatusActivity screen = AppStart.screen(UpdateStatusActivity.class, new Intent(AppStart.application(), UpdateStatusActivity.class)).get();
        final ListView statuses = (ListView) screen.findViewById(R.id.change_status_list);
        // The three entries are a new status, the same text in upper case, and the built-in busy
        // status; each is added through the add dialog.
        for (String status : new String[] {"Gone fishing", "GONE FISHING", screen.getString(R.string.main_status_busy)}) {
            screen.findViewById(R.id.add_button).performClick();
            ShadowLooper.idleMainLooper();
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.dialog_input_value)).setText(status);
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // After the first entry the count is already 1, so this wait ends at once on later
            // rounds; the settle below lets any late add finish before the count is checked.
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return statuses.getAdapter().getCount() == 1;
                }
            });
        }
        settle();
        // One row left means neither the upper-case copy nor the built-in busy text was added.
        assertEquals(1, statuses.getAdapter().getCount());
    }

    @Test
    public void aHiddenItemWithoutLikesGetsNoLikesRow() throws Exception {
        // s1 is visible with one like; s2 is hidden and has no likes, though a like record l1
        // still points at it.
        coreHolds("sharedPhoto",
                new JSONObject().put("id", "s1").put("type", "PersonalMessage").put("name", "Gone fishing").put("likeCount", 1),
                new JSONObject().put("id", "s2").put("type", "PersonalMessage").put("name", "Old").put("visible", false).put("likeCount", 0));
        coreHolds("feedLike",
                new JSONObject().put("id", "l1").put("photoId", "s2").put("userId", "u1").put("visible", true),
                new JSONObject().put("id", "l2").put("photoId", "s1").put("userId", "u1").put("visible", true));
        FeedsLikesNotificationActivity screen = AppStart.screen(FeedsLikesNotificationActivity.class,
                new Intent(AppStart.application(), FeedsLikesNotificationActivity.class)).get();
        final RecyclerView likes = (RecyclerView) screen.findViewById(R.id.liked_feeds_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Only s1 gets a likes row, so the list settles at one child whose text names
                // "Gone fishing".
                return likes.getChildCount() == 1;
            }
        });
        assertTrue(((TextView) likes.getChildAt(0).findViewById(R.id.liked_feeds_content)).getText().toString().contains("Gone fishing"));
    }

    @Test
    public void previewOfAChannelTheCoreDoesNotKnowSaysSo() throws Exception {
        final PreviewChannelActivity screen = AppStart.screen(PreviewChannelActivity.class,
                new Intent(AppStart.application(), PreviewChannelActivity.class).putExtra("bbm_channel_uri", "channel:unknown")).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(R.id.profile_overlay).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(screen.getString(R.string.channel_doesnt_exist),
                ((TextView) screen.findViewById(R.id.profile_overlay_message)).getText().toString());
    }

    @Test
    public void aCategoryWithSubcategoriesIsSavedOnlyWithOneOfThem() throws Exception {
        coreHolds("channelCategory", new JSONObject().put("id", 2).put("name", "Sports"));
        coreHolds("channelSubcategory", new JSONObject().put("id", 21).put("categoryId", 2).put("name", "Football"),
                new JSONObject().put("id", 22).put("categoryId", 2).put("name", "Tennis"));
        // Category and subcategory start at -1, meaning nothing is chosen yet.
        Intent intent = new Intent(AppStart.application(), NewChannelCategoryActivity.class).putExtra("subcategory", -1).putExtra("category", -1);
        final NewChannelCategoryActivity screen = AppStart.screen(NewChannelCategoryActivity.class, intent).get();
        final ListView categories = (ListView) screen.findViewById(R.id.channels_category_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return categories.getAdapter().getCount() == 1;
            }
        });
        // The category is tapped only when its list is visible; otherwise the subcategory list is
        // expected to be on screen already.
        if (categories.getVisibility() == View.VISIBLE) {
            categories.performItemClick(categories.getAdapter().getView(0, null, categories), 0, 2);
        }
        final ListView subcategories = (ListView) screen.findViewById(R.id.channels_subcategory_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return subcategories.getAdapter() != null && subcategories.getAdapter().getCount() == 2;
            }
        });
        final View save = screen.findViewById(R.id.toolbar_done_button);
        // Choosing a category that has subcategories is not enough to save, so the done button
        // stays disabled until a subcategory is picked.
        assertFalse(save.isEnabled());

        subcategories.performItemClick(subcategories.getAdapter().getView(1, null, subcategories), 1, 22);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return save.isEnabled();
            }
        });
        save.performClick();
        // The test expects result code 700 and extras of 0 and 1, which match the clicked list
        // positions rather than the ids 2 and 22.
        assertEquals(700, shadowOf(screen).getResultCode());
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("category", -1));
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("subcategory", -1));
    }

    @Test
    public void aSearchThatFindsNothingCountsNoResults() throws Exception {
        ownedChannel("Birds");
        // The only channel is named "Birds", so searching "zebra" matches nothing.
        final SearchResultsChannelsActivity screen = AppStart.screen(SearchResultsChannelsActivity.class,
                new Intent(AppStart.application(), SearchResultsChannelsActivity.class).putExtra("searchId", "zebra")).get();
        final TextView count = (TextView) screen.findViewById(R.id.search_results_number_of_matches);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The header must show the plural text for zero, formatted with "0", rather than
                // stay blank.
                return screen.getResources().getQuantityString(R.plurals.search_number_of_results, 0, "0").equals(count.getText().toString());
            }
        });
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_results_count_header).getVisibility());
    }

    @Test
    public void theOwnerDeletesTheChannelFromTheLobbyOnceConfirmed() throws Exception {
        final String uri = ownedChannel("Birds");
        OwnedChannelLobbyActivity screen = AppStart.screen(OwnedChannelLobbyActivity.class,
                new Intent(AppStart.application(), OwnedChannelLobbyActivity.class).putExtra("bbm_channel_uri", uri)).get();
        // The channel still exists until the owner confirms, so deletion waits on the dialog's
        // positive button.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_delete_channel));
        assertEquals(com.welbetia.util.TriState.YES, Alaska.getMainModel().getChannel(uri).exists);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The channel's exists flag moves from YES to NO after the confirmation.
                return Alaska.getMainModel().getChannel(uri).exists == com.welbetia.util.TriState.NO;
            }
        });
    }

    @Test
    public void aPostAddedFromTheOwnedChannelShowsAsUploading() throws Exception {
        String uri = ownedChannel("Birds");
        ViewOwnedChannelActivity screen = AppStart.screen(ViewOwnedChannelActivity.class,
                new Intent(AppStart.application(), ViewOwnedChannelActivity.class).putExtra("bbm_channel_uri", uri)).get();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_channel_add_post));
        // Adding a post starts AddChannelPostActivity for a result, passing the channel URI and
        // the owned-channel request code as the initiator.
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AddChannelPostActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(uri, add.getStringExtra("channelURI"));
        assertEquals(AddChannelPostActivity.ownedChannelRequestCode, add.getIntExtra("initiator", -1));

        // Returning uploadedResultCode from that screen shows the uploading label and progress bar
        // on the channel screen.
        shadowOf(screen).receiveResult(add, ViewOwnedChannelActivity.uploadedResultCode, new Intent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.channel_post_uploading).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.channel_post_progress_bar).getVisibility());
    }

    @Test
    public void aReportedChannelOffersToRemoveTheReport() throws Exception {
        final String uri = ownedChannel("Birds");
        ChannelUtils.joinChannel(false, uri, null);
        final ViewSubscribedChannelActivity screen = AppStart.screen(ViewSubscribedChannelActivity.class,
                new Intent(AppStart.application(), ViewSubscribedChannelActivity.class).putExtra("bbm_channel_uri", uri)).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The report item becomes visible once the channel has loaded, so the test waits
                // for it before checking the other items.
                return shadowOf(screen).getOptionsMenu().findItem(R.id.menu_report_channel).isVisible();
            }
        });
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_remove_report_channel).isVisible());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_leave_channel).isVisible());

        shadowOf(screen).clickMenuItem(R.id.menu_report_channel);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).getOptionsMenu().findItem(R.id.menu_remove_report_channel).isVisible();
            }
        });
        // After reporting, the menu swaps the report item for remove-report, and the channel in
        // the main model is marked reported.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.menu_report_channel).isVisible());
        assertTrue(Alaska.getMainModel().getChannel(uri).reported);
    }
}
