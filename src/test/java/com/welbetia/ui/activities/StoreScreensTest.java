/*
 * Robolectric tests that drive the store's screens and check what they show and start. Each test
 * fills the answers map before it opens a screen, and the MockWebServer's dispatcher serves those
 * bodies for paths under /goods/api/v1/, which store.base_url points the app at. Screens are built
 * through AppStart.screen and then waited on with await until a condition holds. The started and
 * open helpers consume the queue of intents an activity started, so a test can walk from screen to
 * screen the way the system would. setUp and tearDown give each test a fresh server, a reset
 * PlayPurchases state and a cleared base URL.
 */
package com.welbetia.ui.activities;

import static com.zennonix.app.AppStart.await;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PlayPurchases;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.network.ConfigEntries;
import com.welbetia.store.PaymentController;
import com.welbetia.store.billing.util.IabHelper;
import com.welbetia.store.billing.util.Inventory;
import com.welbetia.ui.StickerPicker;
import com.welbetia.ui.fragments.StoreFragment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's screens from the program's start. The store's web service is a MockWebServer on this
 * machine, which the setting store.base_url points at; the billing stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class StoreScreensTest {
    /**
     * A new server for each test: started in setUp, shut down in tearDown, and the source of the
     * base URL the app is given.
     */
    private MockWebServer server;
    /**
     * Maps a path relative to /goods/api/v1/ (with or without its query) to a JSON body. Tests
     * fill it before the screen under test asks. A path with no entry is answered 404, and several
     * tests rely on that: an unknown pack, a missing background picture, an icon outside images/.
     */
    private final Map<String, String> answers = new HashMap<>();
    /** The store's pictures (under images/), each a small PNG. */
    private byte[] picture;

    /**
     * The order matters. The picture bytes exist before the dispatcher can serve them, and the
     * base URL is read only after start, so it carries the port the server bound.
     */
    @Before
    public void setUp() throws Exception {
        // An 8x8 ARGB bitmap compressed to PNG at quality 100. The same bytes answer every images/
        // request, so image views receive a picture they can decode.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        picture = png.toByteArray();
        server = new MockWebServer();
        // Each request is answered on its own, from the picture bytes or from answers. Nothing
        // here holds per-request state.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // For example, "/goods/api/v1/sticker_packs/p5" becomes "sticker_packs/p5". A path
                // not under the prefix keeps its leading "/", so it matches neither images/ nor
                // any key and is answered 404.
                String asked = request.getPath().replaceFirst("^/goods/api/v1/", "");
                // Any name under images/ gets the same PNG, whether it is "s1.png", "p9.png" or
                // "quiz.png".
                if (asked.startsWith("images/")) {
                    return new MockResponse().setBody(new okio.Buffer().write(picture));
                }
                // an answer for the path with its query, else for the path
                String body = answers.containsKey(asked) ? answers.get(asked) : answers.get(asked.replaceFirst("\\?.*$", ""));
                // Examples of the lookup: "app_links?collectionId=top_apps" is a key as it stands.
                // "sticker_packs?category=animals" has no key, so its query is cut and
                // "sticker_packs" is used. "nobg.png" has neither and gets 404.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // The server must be running before url() below is read for the base URL.
        server.start();
        // The trailing slash lets the app append relative paths such as "subscriptions/sub1"
        // directly under the prefix.
        System.setProperty("store.base_url", server.url("/goods/api/v1/").toString());
        // Two tests call PlayPurchases.own, and the others expect nothing owned, so this runs
        // before every test.
        PlayPurchases.clear();
        // Granted on the application's shadow before any screen of the test is started.
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Clears the property so the next test's server, on its own port, sets the base URL afresh,
     * then stops this test's server.
     */
    @After
    public void tearDown() throws Exception {
        System.clearProperty("store.base_url");
        server.shutdown();
    }

    /** The intent of the given screen that this activity started (other starts are passed over). */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // Each getNextStartedActivity call removes one intent from the queue. Intents passed over
        // here are gone, so a later call for the same type sees only starts made after this one.
        // Implicit intents, which have no component, are skipped.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // Reached when the queue empties without a match, so the test fails with the screen type
        // and the activity named.
        throw new AssertionError(type.getSimpleName() + " was not started from " + from);
    }

    /** Starts the screen of that type that this activity started, as the system would. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // Chains screens: for example, open(open(opened, StoreHomeActivity.class),
        // AppDetailsActivity.class) goes from a link screen through the store home to the details
        // screen.
        return AppStart.screen(type, started(from, type)).get();
    }

    /** The store home as the profile's subscriptions area opens it. */
    private StoreHomeActivity storeHome() {
        // The invoke source travels as the enum's ordinal, an int, not as its name. The collection
        // id picks the subscriptions collection.
        Intent intent = new Intent(Alaska.getInstance().getApplicationContext(), StoreHomeActivity.class);
        intent.putExtra("storeInvokeSource", ConfigEntries.InvokeSource.ViewProfile.ordinal());
        intent.putExtra("collection_id", "bbm_subscriptions");
        return AppStart.screen(StoreHomeActivity.class, intent).get();
    }

    /**
     * Two answers. The list has one entry, sub1, and its details carry sku "sku.gold", which
     * appDetailsShowASubscription… marks as owned through PlayPurchases.own.
     */
    private void serveSubscription() {
        answers.put("subscriptions", "{\"subscriptions\":[{\"id\":\"sub1\",\"name\":\"Gold\",\"type\":\"SUB\"}]}");
        answers.put("subscriptions/sub1", "{\"name\":\"Gold\",\"description\":\"All the gold\",\"sku\":\"sku.gold\",\"price\":\"1\"}");
    }

    @Test
    public void storeHomeOpensTheSubscriptionCollectionItWasAskedFor() {
        // Only the store home's own start is checked here, so no answers are needed.
        StoreHomeActivity home = storeHome();

        // The home forwards to a content screen that carries the SUBSCRIPTION type and the
        // collection id it was given.
        Intent next = started(home, StoreContentActivity.class);
        assertEquals(StoreFragment.ContentType.SUBSCRIPTION, next.getSerializableExtra("type"));
        assertEquals("bbm_subscriptions", next.getStringExtra("collectionId"));
        assertTrue(home.findViewById(R.id.services_recycler_view).isShown());
    }

    @Test
    public void storeContentListsTheSubscriptionsTheStoreServes() throws Exception {
        // Served before the screens open, because the content screen asks for the list as it
        // starts.
        serveSubscription();
        final Activity content = open(storeHome(), StoreContentActivity.class);
        final RecyclerView list = (RecyclerView) content.findViewById(R.id.app_list);
        // Waits until the served list has arrived in the adapter: one subscription, one item.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        // getRequestCount counts every request received so far, so the loop takes exactly those
        // and never blocks on takeRequest. The whole list is the assertion message if
        // "subscriptions" is missing.
        java.util.List<String> asked = new java.util.ArrayList<>();
        for (int i = server.getRequestCount(); i > 0; i--) {
            asked.add(server.takeRequest().getPath());
        }
        assertTrue(asked.toString(), asked.contains("/goods/api/v1/subscriptions"));
    }

    @Test
    public void appDetailsRefuseTheSubscriptionWhileUnpaid() throws Exception {
        serveSubscription();
        final Activity content = open(storeHome(), StoreContentActivity.class);
        final RecyclerView list = (RecyclerView) content.findViewById(R.id.app_list);
        // The list is measured unspecified and laid out at 480x800 on every poll, because only a
        // layout pass creates child views. A count in the adapter alone would leave nothing to
        // click.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                return list.getChildCount() == 1;
            }
        });
        // Clicking the only row starts the details screen, which open then builds from that
        // intent.
        list.getChildAt(0).performClick();
        AppDetailsActivity details = open(content, AppDetailsActivity.class);
        final TextView name = (TextView) details.findViewById(R.id.app_details_name);
        // Waits for the details to arrive, shown by the name "Gold" from "subscriptions/sub1".
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Gold".contentEquals(name.getText());
            }
        });
        Button action = (Button) details.findViewById(R.id.app_details_action);
        assertEquals("Subscribe", action.getText().toString());

        // A click while billing holds no purchase for "sku.gold".
        action.performClick();

        // After the refused purchase, the button keeps its label, the close control stays enabled,
        // and billing records no purchase.
        assertEquals("Subscribe", action.getText().toString());
        assertTrue(details.findViewById(R.id.store_close).isEnabled());
        assertTrue(InAppBillingService.getPurchases().isEmpty());
    }

    /**
     * A pack the store sells at a price is listed by billing at that price, as a pack's details screen asks
     * for it; buying it asks billing, which leaves it unbought. (The details screen asks only for a pack whose
     * licence code passes the app's licence check; no such code is made here.)
     */
    @Test
    public void aPackOnSaleIsListedAtTheStoresPriceAndBuyingItLeavesItUnbought() throws Exception {
        // p5 is PAID at "$0.99". p6 has no price. Each has its own details answer with a SKU.
        answers.put("sticker_packs", "{\"stickerpacks\":[{\"id\":\"p5\",\"name\":\"Foxes\",\"price\":\"$0.99\",\"priceType\":\"PAID\"},{\"id\":\"p6\",\"name\":\"Owls\"}]}");
        answers.put("sticker_packs/p5", "{\"id\":\"p5\",\"name\":\"Foxes\",\"sku\":\"sku.p5\",\"stickers\":[]}");
        answers.put("sticker_packs/p6", "{\"id\":\"p6\",\"name\":\"Owls\",\"sku\":\"sku.p6\",\"stickers\":[]}");
        AppStart.mainScreen();
        // The details screen of p5 is opened, and its activity serves as the host for the purchase
        // launched below.
        Activity activity = AppStart.screen(StickerDetailsActivity.class, StickerDetailsActivity.newIntent(
                Alaska.getInstance().getApplicationContext(), "p5", false, 0, ConfigEntries.ViewSourceKind.Store)).get();
        final Inventory[] listed = new Inventory[2];
        // The assertions run right after these calls, so both callbacks must have run by the time
        // queryInventory returns. Otherwise listed would still hold null and the next line would
        // throw.
        PaymentController.queryInventory("sku.p5", (result, inventory, subscriptions) -> listed[0] = inventory);
        PaymentController.queryInventory("sku.p6", (result, inventory, subscriptions) -> listed[1] = inventory);
        // p5's SKU is listed at the store's price. p6, served without a price, has no SKU details
        // at all.
        assertEquals("$0.99", listed[0].getSkuDetails("sku.p5").price);
        assertFalse(listed[1].hasDetails("sku.p6"));
        final int[] response = {0};
        // Launching the purchase ends with USER_CANCELED in the callback, and no purchase is
        // added.
        PaymentController.launchInAppPurchase(activity, (code, recorded, purchase) -> response[0] = code, "sku.p5", "$0.99", "inapp");
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, response[0]);
        assertTrue(InAppBillingService.getPurchases().isEmpty());
    }

    @Test
    public void subscriptionConfirmationWithoutASubscriptionOffersSubscribeAndOpensNoPurchase() {
        // Only an app id and a name are given. No subscription is served or owned.
        Intent intent = new Intent(Alaska.getInstance().getApplicationContext(), AppSubscriptionConfirmationActivity.class);
        intent.putExtra("app_id", "no_ads");
        intent.putExtra("app_name", "No Ads");
        AppSubscriptionConfirmationActivity confirmation = AppStart.screen(AppSubscriptionConfirmationActivity.class, intent).get();

        assertEquals("No Ads", ((TextView) confirmation.findViewById(R.id.app_title)).getText().toString());
        Button buy = (Button) confirmation.findViewById(R.id.app_buy);
        assertEquals("Subscribe", buy.getText().toString());
        // Clicking Subscribe finishes the confirmation. The loop drains every intent it started
        // and checks that none names AppDetailsActivity. An implicit intent compares as null and
        // passes.
        buy.performClick();

        assertTrue(confirmation.isFinishing());
        for (Intent i; (i = shadowOf(confirmation).getNextStartedActivity()) != null; ) {
            assertFalse(AppDetailsActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()));
        }
    }

    /** The confirmation's two lines read as what they do: the update link opens the subscription's details to buy it, Learn more links to the terms. */
    @Test
    public void subscriptionConfirmationsUpdateLinkOpensTheDetailsToBuyAndLearnMoreLinksToTheTerms() throws Exception {
        AppStart.mainScreen();
        // Unlike the test above, this one starts from the main screen and gives no app name.
        Intent intent = new Intent(Alaska.getInstance().getApplicationContext(), AppSubscriptionConfirmationActivity.class).putExtra("app_id", "no_ads");
        AppSubscriptionConfirmationActivity confirmation = AppStart.screen(AppSubscriptionConfirmationActivity.class, intent).get();
        // laidOut and withText come from ConversationActivityTest. The screen is laid out first so
        // that views can be found by their text and clicked.
        View screen = ConversationActivityTest.laidOut(confirmation);
        TextView learnMore = (TextView) ConversationActivityTest.withText(screen, "Learn more");
        // The first URLSpan on "Learn more" holds the terms link. With no span, link[0] fails the
        // test with an index error.
        android.text.style.URLSpan[] link = ((android.text.Spanned) learnMore.getText()).getSpans(0, learnMore.length(), android.text.style.URLSpan.class);
        assertEquals("http://messenger.example/en/legal/tos.html", link[0].getURL());
        // The update line starts the details screen for the same app id, with gotoPurchase set so
        // it goes straight to buying.
        ConversationActivityTest.withText(screen, "Update subscription").performClick();
        Intent details = started(confirmation, AppDetailsActivity.class);
        assertEquals("no_ads", details.getStringExtra("app_id"));
        assertTrue(details.getBooleanExtra("gotoPurchase", false));
    }

    /**
     * From the own profile's custom PIN prompt to the store's custom PIN item: unpaid, the user is not
     * entitled; once its subscription is bought, the user is, the prompt opens the custom PIN screen,
     * and its Confirm sets the PIN typed as the user's.
     */
    @Test
    public void aCustomPinSubscriptionBoughtEntitlesTheUserWhoseConfirmSetsThePin() throws Exception {
        // Only the custom PIN's details are served, under its own id, and the price and SKU here
        // are what billing is asked about.
        answers.put("subscriptions/custom_pin", "{\"name\":\"Custom PIN\",\"sku\":\"sku.pin\",\"price\":\"1\"}");
        MainActivity main = AppStart.mainScreen();
        ViewProfileActivity profile = AppStart.screen(ViewProfileActivity.class, new Intent(main, ViewProfileActivity.class)).get();
        ProfileScreensTest.customPinPrompt(profile).performClick();
        Intent[] link = new Intent[1];
        // Each poll consumes one started intent. Any start that is not ACTION_VIEW is dropped, and
        // link[0] keeps the shop link once it is found.
        await(() -> (link[0] = shadowOf(profile).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(link[0].getAction()));
        // the system hands the shop link to the app
        Activity opened = AppStart.screen(OpenInBbmActivity.class, new Intent(link[0]).setClass(main, OpenInBbmActivity.class)).get();
        // The link screen starts the store home, which in turn starts the details screen. Each
        // open consumes the matching start from the screen before it.
        AppDetailsActivity details = open(open(opened, StoreHomeActivity.class), AppDetailsActivity.class);
        Button action = (Button) details.findViewById(R.id.app_details_action);
        // the details are in (the button shows its action)
        await(() -> action.isShown() && "Subscribe".contentEquals(action.getText()) && action.isEnabled());
        // The first click comes before any purchase is owned, so the entitlement stays
        // NOT_ENTITLED.
        action.performClick();
        assertEquals(DataStore.Entitlement.NOT_ENTITLED, Alaska.getMainModel().getCustomPinEntitlement());
        // paid on Google Play
        PlayPurchases.own("sku.pin");
        // The second click comes after "sku.pin" is owned. The entitlement changes asynchronously,
        // so it is awaited rather than asserted.
        action.performClick();
        await(() -> Alaska.getMainModel().getCustomPinEntitlement() == DataStore.Entitlement.ENTITLED);

        // The same prompt, now entitled, starts the custom PIN screen instead of a shop link.
        ProfileScreensTest.customPinPrompt(profile).performClick();
        CustomPinSubscriptionActivity pin = open(profile, CustomPinSubscriptionActivity.class);
        ((android.widget.EditText) pin.findViewById(R.id.custom_pin_edit_text)).setText("birdie51");
        // The screen is laid out so that Confirm has a width. A zero-width button would mean it is
        // not really shown.
        View confirm = ConversationActivityTest.withText(ConversationActivityTest.laidOut(pin), "Confirm");
        assertTrue(confirm.isEnabled() && confirm.getWidth() > 0);
        confirm.performClick();
        // CustomPinTest.confirm runs after the click, and the PIN is then awaited both in the
        // model and on the profile's PIN text.
        CustomPinTest.confirm(pin);
        await(() -> "birdie51".equals(Alaska.getMainModel().getMyUser().vanityPin));
        TextView shown = (TextView) profile.findViewById(R.id.pin_textview);
        await(() -> shown.isShown() && "birdie51".contentEquals(shown.getText()));
    }

    /** A sticker of a pack that lists only its imageUrl, tapped in the pack's grid, shows large with its close mark, which closes it; no close mark shows before. */
    @Test
    public void aStickersLargePreviewClosesByItsCloseMark() throws Exception {
        // The sticker lists a thumbnailUrl and an imageUrl. Both are under images/, so both are
        // served the PNG.
        String image = server.url("/goods/api/v1/images/").toString();
        answers.put("sticker_packs/p7", "{\"id\":\"p7\",\"name\":\"Owls\",\"sku\":\"sku.p7\",\"license\":\"FREE\",\"artist\":{\"name\":\"Ann\"},"
                + "\"stickers\":[{\"id\":\"s1\",\"thumbnailUrl\":\"" + image + "s1t.png\",\"imageUrl\":\"" + image + "s1.png\"}]}");
        Intent intent = StickerDetailsActivity.newIntent(Alaska.getInstance().getApplicationContext(), "p7", false, 0, ConfigEntries.ViewSourceKind.Store);
        StickerDetailsActivity details = AppStart.screen(StickerDetailsActivity.class, intent).get();
        ViewGroup grid = (ViewGroup) details.findViewById(R.id.stickerpack_grid);
        // Waits until the pack's single sticker is in the grid.
        await(() -> grid.getChildCount() == 1);
        View preview = details.findViewById(R.id.sticker_detail_image);
        View close = details.findViewById(R.id.sticker_detail_close);
        // Before the tap, the close mark is not shown.
        assertFalse(close.isShown());
        grid.getChildAt(0).performClick();
        // The activity is laid out again after the tap, so the close mark's width reflects the
        // shown preview.
        ConversationActivityTest.laidOut(details);
        assertTrue(preview.isShown() && close.isShown() && close.getWidth() > 0);
        // Clicking the close mark hides the preview.
        close.performClick();
        assertFalse(preview.isShown());
    }

    /** A pack whose background picture the store can't serve still shows its stickers. */
    @Test
    public void stickerDetailsShowTheStickersWhenTheBackgroundFailsToLoad() throws Exception {
        String image = server.url("/goods/api/v1/images/").toString();
        // The backgroundImageUrl points at "nobg.png", which is outside images/ and has no answer,
        // so it gets 404 while the sticker pictures load.
        answers.put("sticker_packs/p9", "{\"id\":\"p9\",\"name\":\"Owls\",\"sku\":\"sku.p9\",\"license\":\"FREE\",\"artist\":{\"name\":\"Ann\"},"
                + "\"backgroundImageUrl\":\"" + server.url("/goods/api/v1/nobg.png") + "\","
                + "\"stickers\":[{\"id\":\"s1\",\"thumbnailUrl\":\"" + image + "s1t.png\",\"imageUrl\":\"" + image + "s1.png\"}]}");
        Intent intent = StickerDetailsActivity.newIntent(Alaska.getInstance().getApplicationContext(), "p9", false, 0, ConfigEntries.ViewSourceKind.Store);
        ViewGroup grid = (ViewGroup) AppStart.screen(StickerDetailsActivity.class, intent).get().findViewById(R.id.stickerpack_grid);
        // Passing means the grid still gets its one sticker despite the failed background.
        await(() -> grid.getChildCount() == 1);
    }

    @Test
    public void stickerDetailsShowThePackAndRefuseToSellItWithoutAValidLicence() throws Exception {
        // The license is empty, unlike the "FREE" of packs the other tests can take.
        answers.put("sticker_packs/p1", "{\"id\":\"p1\",\"name\":\"Cats\",\"sku\":\"sku.p1\",\"license\":\"\",\"artist\":{\"name\":\"Ann\"},\"stickers\":[]}");
        Intent intent = StickerDetailsActivity.newIntent(Alaska.getInstance().getApplicationContext(), "p1", false, 0, ConfigEntries.ViewSourceKind.Store);
        StickerDetailsActivity details = AppStart.screen(StickerDetailsActivity.class, intent).get();
        final TextView title = (TextView) details.findViewById(R.id.stickerpack_title);
        // Waits for the served title before checking the buy button, so the check sees the pack as
        // loaded.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Cats".contentEquals(title.getText());
            }
        });
        Button buy = (Button) details.findViewById(R.id.stickerpack_buy);
        assertFalse(buy.isEnabled());

        // With close disabled, back does not finish the screen. Once close is enabled again, the
        // same back press does.
        details.setCloseEnabled(false);
        details.onBackPressed();
        assertFalse(details.isFinishing());
        details.setCloseEnabled(true);
        details.onBackPressed();
        assertTrue(details.isFinishing());
    }

    @Test
    public void stickerCategoryDetailsListTheCategorysPacksUnderItsName() throws Exception {
        // Served without a query, so the category request "sticker_packs?category=…" falls back to
        // this body.
        answers.put("sticker_packs", "{\"stickerpacks\":[{\"id\":\"p1\",\"name\":\"Cats\"}]}");
        Activity from = AppStart.launcher();
        StickerCategoryDetailsActivity category = AppStart.screen(StickerCategoryDetailsActivity.class,
                StickerCategoryDetailsActivity.newIntent(from, "animals", "Animals")).get();

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) category.findViewById(R.id.main_toolbar);
        // The title is read from the support action bar when there is one, otherwise from the
        // toolbar.
        assertEquals("Animals", String.valueOf(category.getSupportActionBar() != null ? category.getSupportActionBar().getTitle() : toolbar.getTitle()));
        final RecyclerView list = (RecyclerView) category.findViewById(R.id.sticker_packs_grid_view);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        // takeRequest returns the first recorded request, so the category listing must be the
        // screen's first request for this to pass.
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getPath(), request.getPath().contains("category=animals"));
    }

    /** The category's packs are listed again when its list's view is made anew (the fragment kept). */
    @Test
    public void stickerCategoryDetailsListThePacksAgainWhenTheListIsShownAnew() throws Exception {
        // One pack is served, so the list counts 1 before and after the view is recreated.
        answers.put("sticker_packs", "{\"stickerpacks\":[{\"id\":\"p1\",\"name\":\"Cats\"}]}");
        StickerCategoryDetailsActivity category = AppStart.screen(StickerCategoryDetailsActivity.class,
                StickerCategoryDetailsActivity.newIntent(AppStart.launcher(), "animals", "Animals")).get();
        await(() -> ((RecyclerView) category.findViewById(R.id.sticker_packs_grid_view)).getAdapter().getItemCount() == 1);
        android.support.v4.app.Fragment fragment = category.getSupportFragmentManager().findFragmentById(R.id.category_sticker_packs_container);
        // Detaching and then attaching, each committed at once, destroys the fragment's view and
        // makes it anew while the fragment itself is kept. idleMainLooper runs any work that was
        // posted to refill the list.
        category.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        category.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertEquals(1, ((RecyclerView) category.findViewById(R.id.sticker_packs_grid_view)).getAdapter().getItemCount());
    }

    /** From the main screen, the free packs of these ids ("Dogs <id>", each sold under a SKU that is not its id, two stickers) taken in the store in turn. */
    private void takeFreePacks(String... ids) throws Exception {
        String image = server.url("/goods/api/v1/images/").toString();
        // The listing is comma-separated. The first entry gets no comma because the builder is
        // still empty. For ("p9","p8") it becomes {"id":"p9",…},{"id":"p8",…}.
        StringBuilder listing = new StringBuilder();
        for (String id : ids) {
            listing.append(listing.length() == 0 ? "" : ",").append("{\"id\":\"" + id + "\",\"name\":\"Dogs " + id + "\"}");
            // Each pack answer has sku "sku.<id>", a FREE license, a description "Good dogs <id>",
            // an icon and two stickers "<id>s1" and "<id>s2", all under images/.
            answers.put("sticker_packs/" + id, "{\"id\":\"" + id + "\",\"name\":\"Dogs " + id + "\",\"description\":\"Good dogs " + id + "\",\"imageUrl\":\"" + image + id + ".png\","
                    + "\"sku\":\"sku." + id + "\",\"license\":\"FREE\",\"artist\":{\"name\":\"Ann\"},"
                    + "\"stickers\":[{\"id\":\"" + id + "s1\",\"imageUrl\":\"" + image + id + "s1.png\"},{\"id\":\"" + id + "s2\",\"imageUrl\":\"" + image + id + "s2.png\"}]}");
        }
        // Put after the loop, once the listing holds every id.
        answers.put("sticker_packs", "{\"stickerpacks\":[" + listing + "]}");
        AppStart.mainScreen();
        // Packs are taken one at a time, in the order given. Each wait ends only when the model
        // lists the pack as purchased, so the next pack is taken strictly later.
        for (String id : ids) {
            Intent intent = StickerDetailsActivity.newIntent(Alaska.getInstance().getApplicationContext(), id, false, 0, ConfigEntries.ViewSourceKind.Store);
            StickerDetailsActivity details = AppStart.screen(StickerDetailsActivity.class, intent).get();
            final Button buy = (Button) details.findViewById(R.id.stickerpack_buy);
            // The button must be enabled and read "Free" before it is clicked. After the click,
            // "Installed" shows, and then the pack is in the model.
            await(() -> buy.isEnabled() && "Free".contentEquals(buy.getText()));
            buy.performClick();
            await(() -> "Installed".contentEquals(buy.getText()));
            await(() -> Alaska.getMainModel().getPurchasedPacks().get().stream().anyMatch(pack -> id.equals(pack.packId)));
        }
        // Free packs are taken without any billing purchase.
        assertTrue(InAppBillingService.getPurchases().isEmpty());
    }

    /**
     * A free pack taken in the store, told to the contacts, is the user's update on the user's profile;
     * it is the chat's sticker picker's page; a sticker tapped there is sent, its bubble shows its
     * picture, and a tap on the bubble opens its pack. The picker offers the store's other two packs too,
     * a tap on one opening its details.
     */
    @Test
    public void aFreeStickerPackTakenShowsItsStickersInTheChatsPickerAndIsToldToTheContacts() throws Exception {
        // Taking the pack ends with a "Tell your contacts?" dialog, and its positive button is
        // clicked.
        takeFreePacks("p9");
        // "Tell your contacts?": OK
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ViewProfileActivity profile = AppStart.screen(ViewProfileActivity.class, new Intent(Alaska.getInstance(), ViewProfileActivity.class)).get();
        android.widget.ListView updates = (android.widget.ListView) profile.findViewById(R.id.feeds_list);
        // The profile's update list should then hold exactly the one update about p9.
        await(() -> updates.getAdapter().getCount() == 1);
        View update = updates.getAdapter().getView(0, null, updates);
        assertTrue(((TextView) update.findViewById(R.id.profile_update_message)).getText().toString().contains("I got the sticker pack p9"));
        // The listing is replaced after the taking, so the picker also sees p7 and p8, which the
        // user does not own.
        answers.put("sticker_packs", "{\"stickerpacks\":[{\"id\":\"p9\",\"name\":\"Dogs p9\"},{\"id\":\"p7\",\"name\":\"Owls\"},{\"id\":\"p8\",\"name\":\"Foxes\"}]}");
        Intent open = new Intent(Alaska.getInstance(), ConversationActivity.class).putExtra("conversation_uri", "bbmpim://conversation/dogs");
        ConversationActivity chat = AppStart.screen(ConversationActivity.class, open).get();
        chat.findViewById(R.id.emoticon_button).performClick();
        final View screen = chat.getWindow().getDecorView();
        final ViewGroup pages = (ViewGroup) chat.findViewById(R.id.emoticon_sticker_viewpager);
        // Screens are not laid out unless asked, so the decor view is measured at exactly 320x470
        // on each poll. The picker's page exists only once the pack's two stickers are in.
        await(() -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 320, 470);
            return pages.getChildCount() == 1 && ((StickerPicker) pages.getChildAt(0)).getCount() == 2;
        });
        StickerPicker picker = (StickerPicker) pages.getChildAt(0);
        // Tapping the first sticker sends it. The message list is then polled, again with a layout
        // pass each time, until the bubble's image has a drawable.
        picker.performItemClick(picker.getChildAt(0), 0, 0);
        final RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_messages);
        final android.widget.ImageView[] sticker = new android.widget.ImageView[1];
        await(() -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 320, 470);
            sticker[0] = list.getChildCount() == 1 ? (android.widget.ImageView) list.getChildAt(0).findViewById(R.id.message_sticker) : null;
            return sticker[0] != null && sticker[0].getDrawable() != null;
        });
        sticker[0].performClick();
        // the details open once the sticker's pack is looked up; starts asked for before (the main screen's permission request) are passed over
        final Intent[] details = new Intent[1];
        // The bubble's click starts the details only after the pack is looked up. Earlier starts
        // are consumed and skipped until a StickerDetailsActivity intent appears.
        await(() -> (details[0] = shadowOf(chat).getNextStartedActivity()) != null && details[0].getComponent() != null
                && StickerDetailsActivity.class.getName().equals(details[0].getComponent().getClassName()));
        assertEquals("p9", details[0].getStringExtra("pack_id"));
        // the tabs: p9's page, the two packs not owned, the settings
        RecyclerView tabs = (RecyclerView) chat.findViewById(R.id.page_indicator_scroller);
        // Four tabs. Index 2 is the second unowned pack in listing order (p7, then p8), so its
        // click opens p8's details.
        await(() -> ConversationActivityTest.laidOut(chat) != null && tabs.getChildCount() == 4);
        tabs.getChildAt(2).performClick();
        assertEquals("p8", started(chat, StickerDetailsActivity.class).getStringExtra("pack_id"));
    }

    /**
     * Free packs taken in the store are listed in sticker settings, the later taken first, each with the
     * store's description of it and its icon; the pack unchecked there is hidden.
     */
    @Test
    public void stickerPacksTakenAreListedInStickerSettingsAndOneUncheckedIsHidden() throws Exception {
        // p9 is taken first and p8 second. The list puts the later pack first, so row 0 is p8 and
        // row 1 is p9.
        takeFreePacks("p9", "p8");
        StickerSettingsActivity settings = AppStart.screen(StickerSettingsActivity.class,
                new Intent(Alaska.getInstance().getApplicationContext(), StickerSettingsActivity.class)).get();
        final RecyclerView list = (RecyclerView) settings.findViewById(R.id.stickerpack_list);
        // Each poll lays out the list and waits until both rows exist and both icons have loaded.
        await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 2 && ((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.stickerpack_icon)).getDrawable() != null
                    && ((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.stickerpack_icon)).getDrawable() != null;
        });
        assertEquals("Good dogs p8", ((TextView) list.getChildAt(0).findViewById(R.id.stickerpack_description)).getText().toString());
        assertEquals("Good dogs p9", ((TextView) list.getChildAt(1).findViewById(R.id.stickerpack_description)).getText().toString());

        // Unchecks row 0, p8. The hidden flag is awaited in the model, and p9 must stay shown.
        list.getChildAt(0).findViewById(R.id.stickerpack_visible_button).performClick();

        await(() -> Alaska.getMainModel().getStickerPacks().get().stream().anyMatch(pack -> "p8".equals(pack.packId) && pack.hidden));
        assertFalse(Alaska.getMainModel().getStickerPacks().get().stream().anyMatch(pack -> "p9".equals(pack.packId) && pack.hidden));

        // p9's handle shows; dragged by it above p8 and let go: the new order is kept
        android.widget.ImageView handle = (android.widget.ImageView) list.getChildAt(1).findViewById(R.id.drag_handle);
        assertTrue(handle.getDrawable() != null && handle.getWidth() > 0);
        // The drag starts at the vertical middle of p9's handle, inside the list's coordinates.
        float y = list.getChildAt(1).getTop() + handle.getHeight() / 2f;
        // Five events spaced 10 ms apart: DOWN at y, MOVE at y-30, y-60 and y-90, UP at y-120. All
        // sit at the handle's horizontal middle, which moves p9 above p8.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 4 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 10, action, handle.getWidth() / 2f, y - i * 30, 0));
        }
        // The kept order is read from the model as p9's order becoming 2.
        await(() -> Alaska.getMainModel().getStickerPacks().get().stream().anyMatch(pack -> "p9".equals(pack.packId) && pack.order == 2));
    }

    /**
     * In sticker settings, taps quicker than the core's answers: a pack unchecked and checked again
     * stays shown; the pack dragged above the other and then unchecked is the one hidden.
     */
    @Test
    public void aPackUncheckedAndCheckedAgainStaysShownAndADraggedPackUncheckedIsTheOneHidden() throws Exception {
        takeFreePacks("p9", "p8");
        StickerSettingsActivity settings = AppStart.screen(StickerSettingsActivity.class,
                new Intent(Alaska.getInstance().getApplicationContext(), StickerSettingsActivity.class)).get();
        final RecyclerView list = (RecyclerView) settings.findViewById(R.id.stickerpack_list);
        await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 2;
        });
        // Two clicks in a row on p8's button, with no wait between them, so the second comes
        // before the core has answered the first.
        View p8 = list.getChildAt(0).findViewById(R.id.stickerpack_visible_button);
        p8.performClick();
        p8.performClick();
        // Waits for the list to settle with both rows before dragging.
        await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            return list.getChildCount() == 2;
        });

        // p9's row view is taken before the drag. The later click goes to this same view, wherever
        // the drag has moved it.
        View p9 = list.getChildAt(1);
        View handle = p9.findViewById(R.id.drag_handle);
        float y = p9.getTop() + handle.getHeight() / 2f;
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 4 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 10, action, handle.getWidth() / 2f, y - i * 30, 0));
        }
        // After the drag, p9 is unchecked. The model must then hide p9 and leave p8 shown.
        p9.findViewById(R.id.stickerpack_visible_button).performClick();

        await(() -> Alaska.getMainModel().getStickerPacks().get().stream().anyMatch(pack -> "p9".equals(pack.packId) && pack.hidden));
        assertFalse(Alaska.getMainModel().getStickerPacks().get().stream().anyMatch(pack -> "p8".equals(pack.packId) && pack.hidden));
    }

    /** From the main screen, the Discover tab lists the services the store serves, one whose icon is downloaded first too. */
    @Test
    public void discoverTabListsTheServicesTheStoreServes() throws Exception {
        // Two goods. The sticker shop's icon is under icons/, which has no answer and gets 404.
        // The quiz's icon is under images/ and gets the PNG.
        answers.put("virtualgoods", "{\"id\":\"bbm_services\",\"newContentTs\":\"0\",\"updatedContentTs\":\"0\",\"virtualGoods\":[{\"id\":\"stickerpacks\",\"iconUrl\":\""
                + server.url("/goods/api/v1/icons/stickers.png") + "\",\"listIconUrl\":\"\",\"type\":\"STK\",\"name\":\"Sticker Shop\"},{\"id\":\"quiz\",\"iconUrl\":\""
                + server.url("/goods/api/v1/images/quiz.png") + "\",\"listIconUrl\":\"\",\"type\":\"WEB\",\"name\":\"Quiz\",\"invocationUrl\":\"https://quiz.example/\"}]}");
        MainActivity main = AppStart.mainScreen();
        ((com.welbetia.bali.ui.main.MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(3).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.services_recycler_view);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // Items keep the order in which the store served them.
        assertEquals("Sticker Shop", ((com.welbetia.ui.adapters.ServicesAdapter) list.getAdapter()).getItem(0).webApp.name);
        assertEquals("Quiz", ((com.welbetia.ui.adapters.ServicesAdapter) list.getAdapter()).getItem(1).webApp.name);
    }

    /** A user whose PIN the remote configuration's wallet whitelist does not list sees no wallet on the Discover tab. */
    @Test
    public void discoverTabShowsNoWalletToAUserTheWhitelistDoesNotList() throws Exception {
        // PlentyTrackerTest.remoteValues gives the remote values map, and a whitelist of two PINs
        // is put into it.
        Map<String, String> remote = com.welbetia.analytics2.PlentyTrackerTest.remoteValues();
        remote.put("bbm_dana_wallet_whitelist_pins", "2X000001,2X000002");
        try {
            MainActivity main = AppStart.mainScreen();
            ((com.welbetia.bali.ui.main.MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag")).bottomNavigation.getItemView(3).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            // The app bar is GONE on the Discover tab for this user.
            assertEquals(View.GONE, main.findViewById(R.id.appbar).getVisibility());
        } finally {
            // Removed in finally, so the whitelist does not reach other tests even if the
            // assertion fails.
            remote.remove("bbm_dana_wallet_whitelist_pins");
        }
    }

    /** The store home opened on an app collection by its id, as a store link opens it, lists the collection's apps. */
    @Test
    public void storeHomeOpensAnAppCollectionListingItsApps() throws Exception {
        // The key carries the query, so the dispatcher matches it exactly.
        answers.put("app_links?collectionId=top_apps", "{\"appLinks\":[{\"id\":\"a1\",\"name\":\"Maps\",\"type\":\"APP\"}]}");
        AppStart.mainScreen();
        Intent intent = new Intent(Alaska.getInstance().getApplicationContext(), StoreHomeActivity.class)
                .putExtra("storeInvokeSource", ConfigEntries.StoreInvokeSource.IntentFilter.ordinal()).putExtra("collection_id", "top_apps");
        // The store home forwards to a content screen, and its app list is awaited to hold the one
        // served app.
        final RecyclerView apps = (RecyclerView) open(AppStart.screen(StoreHomeActivity.class, intent).get(), StoreContentActivity.class).findViewById(R.id.app_list);
        await(() -> apps.getAdapter().getItemCount() == 1);
    }

    @Test
    public void appDetailsShowASubscriptionTheBillingServiceHoldsAsSubscribed() throws Exception {
        serveSubscription();
        // "sku.gold" is owned before any screen opens, so the details read it as subscribed when
        // they load.
        PlayPurchases.own("sku.gold");
        Intent intent = new Intent(Alaska.getInstance().getApplicationContext(), StoreHomeActivity.class);
        // Only an app id is given, and the store home goes straight to that app's details.
        intent.putExtra("app_id", "sub1");
        AppDetailsActivity details = open(AppStart.screen(StoreHomeActivity.class, intent).get(), AppDetailsActivity.class);
        final Button action = (Button) details.findViewById(R.id.app_details_action);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Subscribed".contentEquals(action.getText());
            }
        });
        // A held subscription shows "Subscribed" on a disabled button.
        assertFalse(action.isEnabled());
    }

    @Test
    public void stickerDetailsOfAPackTheStoreDoesNotKnowClose() throws Exception {
        // "gone" has no answer, so the details request gets 404.
        Intent intent = StickerDetailsActivity.newIntent(Alaska.getInstance().getApplicationContext(), "gone", false, 0, ConfigEntries.ViewSourceKind.Store);
        final StickerDetailsActivity details = AppStart.screen(StickerDetailsActivity.class, intent).get();
        // The screen finishes by itself and shows the invalid-pack toast.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return details.isFinishing();
            }
        });
        assertEquals(details.getString(R.string.sticker_store_invalid_pack_id), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
