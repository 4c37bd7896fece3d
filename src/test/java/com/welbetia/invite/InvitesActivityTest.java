package com.welbetia.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.welbetia.data.DataModel;
import com.welbetia.model.DataStore;
import com.welbetia.ui.activities.InviteScreensTest;
import com.welbetia.ui.activities.MainActivity;
import com.welbetia.ui.activities.SponsoredAdActivity;
import com.zennonix.ap.ShadowPlatform;
import com.welbetia.ui.activities.SentPendingInviteActivity;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class InvitesActivityTest {

    /** The invites screen lists an invitation the user sent, its avatar beside its name; a tap opens it. */
    @Test
    public void listsSentInviteAndOpensIt() throws Exception {
        Alaska app = AppStart.application();
        String id = InviteScreensTest.invite("2D000001").pendingContactId;
        // ChatsFragment's invites entry
        InvitesActivity screen = AppStart.screen(InvitesActivity.class, new Intent(app, InvitesActivity.class)).get();
        ViewGroup grid = (ViewGroup) screen.findViewById(R.id.addContactsList);
        View[] row = new View[1];
        AppStart.await(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.contact_name);
                if (name != null && name.getText().toString().contains("2D000001")) {
                    // the row the adapter bound (the grid wraps it)
                    View bound = name;
                    while (!bound.hasOnClickListeners()) {
                        bound = (View) bound.getParent();
                    }
                    row[0] = bound;
                }
            }
            return row[0] != null;
        });
        assertEquals(View.VISIBLE, grid.getVisibility());
        View avatar = row[0].findViewById(R.id.contact_avatar), name = row[0].findViewById(R.id.contact_name);
        int[] a = new int[2], n = new int[2];
        avatar.getLocationInWindow(a);
        name.getLocationInWindow(n);
        // side by side: the name right of the avatar, within its height
        assertTrue(avatar.getWidth() > 0 && a[0] + avatar.getWidth() <= n[0] && n[1] < a[1] + avatar.getHeight());
        // a device has been up for more than the rows' one-second tap debounce
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        row[0].performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        while (opened.getComponent() == null) {
            // the permission request the screen made at start
            opened = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(SentPendingInviteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("pending_contact_id"));
    }

    /**
     * Allowing the contact upload on the invites screen uploads the address book; the people the
     * PYK service answers with are listed: found friends and people to invite.
     */
    @Test
    public void allowingTheUploadListsThePeopleThePykServiceFound() throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        try (MockWebServer pyk = new MockWebServer()) {
            pyk.enqueue(new MockResponse().setBody("{\"people\":[{\"name\":\"Eve\",\"address\":\"+15550001\",\"regId\":77},"
                    + "{\"name\":\"Fay\",\"address\":\"+15550002\"}]}"));
            System.setProperty("pyk.base_url", pyk.url("/pyk/").toString());
            InvitesActivity screen = AppStart.screen(InvitesActivity.class, new Intent(app, InvitesActivity.class)).get();
            screen.findViewById(R.id.allow_pyk_switch).performClick();
            assertEquals("/pyk/upload", pyk.takeRequest(5, TimeUnit.SECONDS).getPath());
            AppStart.await(() -> Alaska.getPykItems().get().size() == 2);
            // the invites entry again
            ViewGroup grid = (ViewGroup) AppStart.screen(InvitesActivity.class, new Intent(app, InvitesActivity.class)).get()
                    .findViewById(R.id.addContactsList);
            StringBuilder names = new StringBuilder();
            AppStart.await(() -> {
                grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 480, 800);
                names.setLength(0);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.contact_name);
                    names.append(name == null ? "" : name.getText() + ";");
                }
                return names.toString().contains("Fay");
            });
            assertTrue(names.toString(), names.toString().contains("Eve;"));
        } finally {
            System.clearProperty("pyk.base_url");
        }
    }

    /** Invite ads held on the ads channel are listed first on the invites screen; a tap on each opens that ad. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void eachInviteAdRowOpensItsOwnAd() throws Exception {
        InvitesActivity screen = inviteAdsScreen("inv1", "inv2");
        GridView grid = (GridView) screen.findViewById(R.id.addContactsList);
        Map<String, Integer> rows = AppStart.gridRows(grid, R.id.contact_name, Arrays.asList("Hats", "Shoes"));
        for (String[] ad : new String[][] {{"Hats", "inv1"}, {"Shoes", "inv2"}}) {
            int position = rows.get(ad[0]);
            grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getItemIdAtPosition(position));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            while (opened != null && opened.getComponent() == null) {
                // the permission request the screen made at start
                opened = shadowOf(screen).getNextStartedActivity();
            }
            assertEquals(ad[0], SponsoredAdActivity.class.getName(), opened == null ? null : opened.getComponent().getClassName());
            assertEquals(ad[1], opened.getStringExtra("sponsored_ad_id"));
        }
    }

    /** From the main screen, the invites screen: Ignore on each of two invite ads opened from it hides the ad, which leaves the screen. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void ignoreOnAnInviteAdRemovesItFromTheInvitesScreen() throws Exception {
        InvitesActivity screen = inviteAdsScreen("inv3", "inv4");
        GridView grid = (GridView) screen.findViewById(R.id.addContactsList);
        for (String title : new String[] {"Hats", "Shoes"}) {
            int position = AppStart.gridRows(grid, R.id.contact_name, Collections.singletonList(title)).get(title);
            grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getItemIdAtPosition(position));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            while (opened.getComponent() == null) {
                // the permission request the screen made at start
                opened = shadowOf(screen).getNextStartedActivity();
            }
            SponsoredAdActivity ad = AppStart.screen(SponsoredAdActivity.class, opened).get();
            AppStart.await(() -> title.contentEquals(((TextView) ad.findViewById(R.id.toolbar_title)).getText()));
            ad.findViewById(R.id.toolbar_cancel_button).performClick();
            java.util.ArrayList<View> shown = new java.util.ArrayList<View>();
            AppStart.await(() -> {
                shown.clear();
                grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 480, 800);
                grid.findViewsWithText(shown, title, View.FIND_VIEWS_WITH_TEXT);
                return shown.isEmpty();
            });
        }
    }

    /** From the main screen, the invites screen: Block this sponsor on one of two invite ads, confirmed, removes its ad; the other stays. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void blockingTheSponsorOfAnInviteAdRemovesItsAd() throws Exception {
        InvitesActivity screen = inviteAdsScreen("inv5", "inv6");
        GridView grid = (GridView) screen.findViewById(R.id.addContactsList);
        // the selection bar's Block this sponsor, then Block in the dialog
        onAd(screen, "Hats", R.id.actionmode_menu_invites_block_ad);
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> Alaska.getDataModel().getInviteAds().get().size() == 1);
        assertEquals(Collections.singleton("Shoes"), AppStart.gridRows(grid, R.id.contact_name, Collections.singletonList("Shoes")).keySet());
    }

    /** Open on a display invite ad (a long-press on its row) opens its link, and no channel preview. */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void openOnADisplayInviteAdOpensItsLinkOnly() throws Exception {
        InvitesActivity screen = inviteAdsScreen("inv5", "inv6");
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // what the screen started before (its permission request)
        }
        View row = onAd(screen, "Hats", R.id.actionmode_menu_invites_join_ad);
        // the ad's picture beside its text, not across the row
        assertTrue(row.findViewById(R.id.contact_avatar).getWidth() < row.getWidth() / 2);
        java.util.List<String> opened = new java.util.ArrayList<String>();
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            opened.add(started.getData() != null ? started.getData().toString() : started.getComponent().getClassName());
        }
        assertEquals(Collections.singletonList("https://example.com/inv5"), opened);
    }

    /** A long-press on the row of the ad of this title, then this item of the selection bar that slides in; the row. */
    private static View onAd(InvitesActivity screen, String title, int item) throws Exception {
        GridView grid = (GridView) screen.findViewById(R.id.addContactsList);
        int position = AppStart.gridRows(grid, R.id.contact_name, Collections.singletonList(title)).get(title);
        View row = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.getOnItemLongClickListener().onItemLongClick(grid, row, position, grid.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppStart.tapAction(screen, item);
        return row;
    }

    /** From the main screen, with two invite ads (Hats, a display ad with its link, and Shoes, each of its own sponsor) held on the ads channel: the invites screen. */
    private static InvitesActivity inviteAdsScreen(String first, String second) throws Exception {
        MainActivity main = AppStart.mainScreen();
        DataModel ads = Alaska.getDataModel();
        ads.requestManager.client.sendMessage(DataStore.Requests.listAdd(Collections.singletonList(
                new JSONObject().put("name", "adsEnabled").put("value", true)), "global"));
        long expires = System.currentTimeMillis() / 1000 + 86400;
        ads.requestManager.client.sendMessage(DataStore.Requests.listAdd(Arrays.asList(
                new JSONObject().put("id", first).put("placement", "Invite").put("subtype", "Display").put("title", "Hats").put("expiresAt", expires)
                        .put("sponsorId", "hatter").put("canBlockSponsor", true)
                        .put("joinTarget", "https://example.com/" + first).put("payload", new JSONObject().put("interstitialImage", "hats.png")),
                new JSONObject().put("id", second).put("placement", "Invite").put("subtype", "Display").put("title", "Shoes").put("expiresAt", expires)
                        .put("sponsorId", "cobbler").put("canBlockSponsor", true)), "ad"));
        AppStart.await(() -> ads.isAdsEnabled() && ads.getInviteAds().get().size() == 2);
        // ChatsFragment's invites entry
        return AppStart.screen(InvitesActivity.class, new Intent(main, InvitesActivity.class)).get();
    }
}
