/*
 * Robolectric tests, run with the ShadowPlatform shadow, that start the app's information screens
 * and its link-handling screen, OpenInBbmActivity, then check what they show and which screen or
 * page they start next. Most tests launch a screen through AppStart.screen with the intent the app
 * would send, then read started intents from the Robolectric activity shadow. They wait on
 * asynchronous changes with AppStart.await. Core state is fed in through the main or bbid model,
 * either with setGlobal or by sending list-change requests, before the screens are checked. The
 * helpers opened and followed turn a link into the first intent that names a component, skipping
 * intents that have none.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welbetia.model.DataStore;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The notice, legal, policy and report screens, each started with the intent the app sends, and the
 * links that OpenInBbmActivity opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class InfoScreensTest {

    /**
     * Builds an explicit intent for the given type from the application context and returns the
     * started activity instance.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return AppStart.screen(type, new Intent(AppStart.application(), type)).get();
    }

    /**
     * The cast assumes the view with this id is a TextView; a view of another type throws
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchOverlayAdvancesOnEachTapAndClosesAfterTheLast() {
        FirstLaunchOverlayActivity overlay = start(FirstLaunchOverlayActivity.class);
        ViewFlipper pages = (ViewFlipper) overlay.findViewById(R.id.view_flipper);
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP event at a fixed point is sent, with equal down and event times. Each
        // call counts as one tap.
        overlay.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0));
        // After one tap the flipper shows child 1 and the screen stays open. After the second tap
        // it is finishing, so two pages are expected.
        assertEquals(1, pages.getDisplayedChild());
        assertFalse(overlay.isFinishing());
        overlay.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0));
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void legalRowOpensItsDocument() {
        LegalActivity legal = start(LegalActivity.class);
        ViewGroup rows = (ViewGroup) legal.findViewById(R.id.legal_container);
        // The third child of the row container is clicked.
        rows.getChildAt(2).performClick();
        Intent next = shadowOf(legal).getNextStartedActivity();
        // The address may come as a "browser_url" extra or as the intent's data. If neither is
        // set, String.valueOf(null) gives "null", so the assertion fails instead of throwing.
        String url = next.getStringExtra("browser_url") != null ? next.getStringExtra("browser_url") : String.valueOf(next.getData());
        assertEquals("http://messenger.example/en/legal/tos.html", url);
    }

    @Test
    public void policyChangeShowsTheShopDisabledNotice() {
        // The "shop_disabled" extra set to true selects the shop-disabled title and message
        // strings.
        Intent intent = new Intent(AppStart.application(), PolicyChangeActivity.class).putExtra("shop_disabled", true);
        PolicyChangeActivity notice = AppStart.screen(PolicyChangeActivity.class, intent).get();
        assertEquals(notice.getString(R.string.shop_disabled_title), text(notice, R.id.policy_title));
        assertEquals(notice.getString(R.string.shop_disabled_message), text(notice, R.id.policy_message));
    }

    /**
     * From the main screen, the policies on the own profile: a user with neither a passphrase nor a protected feature
     * that the server settings enforce has no Policies item; once they enforce team chats, a user without a passphrase
     * sees the enforced protected features through it; an admin (the protected state that the core reports changed
     * while its screen was open gave the user a passphrase) every enforced policy, the call policies it can't change on
     * and the ones it can off.
     */
    @Test
    public void protectedPolicyListsTheEnforcedProtectedFeaturesOfAUserAndTheEnforcedPoliciesOfAnAdmin() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // a new process holds no passphrase (an earlier test's stays in the class)
        ReflectionHelpers.setStaticField(com.welbetia.util.PassphraseUtil.class, "passphrase", null);
        try {
            // the Me tab's user row opens the user's own profile
            ViewProfileActivity profile = AppStart.screen(ViewProfileActivity.class, new Intent(main, ViewProfileActivity.class)).get();
            android.view.Menu menu = ((android.support.v7.widget.Toolbar) profile.findViewById(R.id.main_toolbar)).getMenu();
            // With no enforced features and no passphrase, the Policies item starts hidden.
            assertFalse(menu.findItem(R.id.menu_policies).isVisible());
            // The change reaches the menu through the model, so the test polls with await until
            // the item turns visible rather than checking at once.
            Alaska.getMainModel().setGlobal("serverSettings", new org.json.JSONObject().put("teamChat", true));
            AppStart.await(() -> menu.findItem(R.id.menu_policies).isVisible());
            menu.performIdentifierAction(R.id.menu_policies, 0);
            // Expected rows in order: the turned-on header, team chat, the turned-off header,
            // protected voice. AppStart.next(profile) yields the screen that the menu action
            // started.
            assertEquals(java.util.Arrays.asList(main.getString(R.string.features_turned_on), main.getString(R.string.policy_team_chat),
                    main.getString(R.string.features_turned_off), main.getString(R.string.policy_protected_voice)),
                    policyRows(AppStart.next(profile)));
            // ProtectedEnabled is set and the looper idled first, so the settings screen's first
            // started intent is the protected state screen. ProtectedPlusEnabled then arrives
            // while that screen is open.
            Alaska.getMainModel().setGlobal("protectedState", "ProtectedEnabled");
            ShadowLooper.idleMainLooper();
            ProtectedStateActivity state = AppStart.screen(ProtectedStateActivity.class, shadowOf(start(SettingsCategoriesActivity.class)).getNextStartedActivity()).get();
            Alaska.getMainModel().setGlobal("protectedState", "ProtectedPlusEnabled");
            // Waits until the open screen's title switches to the preferred-mode text, showing it
            // reacted to the second state change.
            AppStart.await(() -> state.getString(R.string.protected_preferred_mode_enabled_title).equals(text(state, R.id.protected_title)));
            menu.performIdentifierAction(R.id.menu_policies, 0);
            // The same menu action now lists voice, video and team chat as turned on, and
            // autopassphrase and protected voice as turned off.
            assertEquals(java.util.Arrays.asList(main.getString(R.string.features_turned_on),
                    main.getString(R.string.policy_voice), main.getString(R.string.policy_video), main.getString(R.string.policy_team_chat),
                    main.getString(R.string.features_turned_off),
                    main.getString(R.string.policy_autopassphrase), main.getString(R.string.policy_protected_voice)),
                    policyRows(AppStart.next(profile)));
        } finally {
            // Clearing the static field again keeps the passphrase set during this test from
            // leaking into later tests in the same process.
            ReflectionHelpers.setStaticField(com.welbetia.util.PassphraseUtil.class, "passphrase", null);
        }
    }

    /** A protected user sees the protected policy among the enforced protected features, and its row opens its page. */
    @Test
    public void protectedPolicyListsTheProtectedPolicyOfAProtectedUserAndOpensItsPage() throws Exception {
        AppStart.mainScreen();
        // The local user is marked protected through a list change on the "user" list. The next
        // line waits until PassphraseUtil reports it.
        Alaska.getMainModel().send(DataStore.Requests.listChange(java.util.Collections.singletonList(
                new org.json.JSONObject().put("uri", Alaska.getMainModel().localUri()).put("protected", true)), "user"));
        AppStart.await(() -> com.welbetia.util.PassphraseUtil.isProtected(Alaska.getMainModel().getMyUser()));
        ProtectedPolicyActivity policies = start(ProtectedPolicyActivity.class);
        java.util.List<String> rows = policyRows(policies);
        int row = rows.indexOf(policies.getString(R.string.policy_protected));
        // The protected row must exist and not be at index 0. The row list is the failure message,
        // so a failed run shows what was listed.
        assertTrue(rows.toString(), row > 0);
        ListView list = (ListView) policies.findViewById(R.id.policy_listView);
        // Clicks with a null view, using the row index as both position and id.
        list.performItemClick(null, row, row);
        Intent next = shadowOf(policies).getNextStartedActivity();
        String url = next.getStringExtra("browser_url") != null ? next.getStringExtra("browser_url") : String.valueOf(next.getData());
        assertEquals("http://web.example/enterprise/products/messenger-protected.html", url);
    }

    /** The rows of the policies screen. */
    private static java.util.List<String> policyRows(Activity policies) {
        // Each adapter position gets a fresh view from getView with no view to reuse. Its text
        // comes from R.id.category when the row has that view, otherwise from R.id.entitlement, so
        // header and policy rows both yield a string.
        ListView list = (ListView) policies.findViewById(R.id.policy_listView);
        java.util.List<String> rows = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(row.findViewById(R.id.category) != null ? R.id.category : R.id.entitlement)).getText().toString());
        }
        return rows;
    }

    @Test
    public void aProtectedStateFromTheCoreBringsUpTheProtectedStateScreen() {
        AppStart.application();
        // The application is started first so the main model exists. Idling the looper lets the
        // state change be handled before the settings screen starts.
        Alaska.getMainModel().setGlobal("protectedState", "ProtectedEnabled");
        ShadowLooper.idleMainLooper();
        Activity settings = start(SettingsCategoriesActivity.class);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ProtectedStateActivity.class.getName(), next.getComponent().getClassName());
        ProtectedStateActivity state = AppStart.screen(ProtectedStateActivity.class, next).get();
        assertEquals(state.getString(R.string.protected_mode_enabled_title), text(state, R.id.protected_title));
        assertEquals(state.getString(R.string.protected_mode_enabled_message), text(state, R.id.protected_message));
    }

    @Test
    public void reportProblemFirstRowOpensTheReportForm() {
        ReportProblemActivity report = start(ReportProblemActivity.class);
        // The list is found under the id choose_to_report_title. Clicking position 0 must start
        // the report form, matched only by its class name string.
        ListView rows = (ListView) report.findViewById(R.id.choose_to_report_title);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent next = shadowOf(report).getNextStartedActivity();
        assertEquals("com.welbetia.reports.ui.ComposeReportActivity", next.getComponent().getClassName());
    }

    @Test
    public void openInBbmSendsAConversationLinkOfAnotherSchemeToTheMainScreen() {
        // An open-conversation action carrying an https link instead of the app's own scheme.
        Intent intent = new Intent("bbm.com.intent.action.ACTION_OPEN_CONVERSATION", Uri.parse("https://www.example.com/chat"))
                .setClass(AppStart.application(), OpenInBbmActivity.class);
        OpenInBbmActivity open = AppStart.screen(OpenInBbmActivity.class, intent).get();
        // (the screen first asks for the runtime permissions it lacks)
        java.util.List<String> started = new java.util.ArrayList<String>();
        // Drains every started intent. Intents without a component, such as permission requests,
        // are recorded by their action, and the list must include the main screen.
        for (Intent next; (next = shadowOf(open).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        assertTrue(started.toString(), started.contains(MainActivity.class.getName()));
        assertTrue(open.isFinishing());
    }

    /** A second link handed to the open link screen is the one it follows, not the first again. */
    @Test
    public void aSecondLinkToTheOpenLinkScreenIsTheOneFollowed() throws Exception {
        AppStart.mainScreen();
        // The controller is kept so that newIntent can hand a second link to the same activity
        // instance.
        org.robolectric.android.controller.ActivityController<OpenInBbmActivity> open = AppStart.screen(OpenInBbmActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bbm://shop"), AppStart.application(), OpenInBbmActivity.class));
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda store the intent it polls. Intents without a
        // component are passed over until one with a component arrives.
        AppStart.await(() -> (next[0] = shadowOf(open.get()).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(StoreHomeActivity.class.getName(), next[0].getComponent().getClassName());
        // After the second link, the next screen must be the report screen rather than the store
        // again.
        open.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bbm://support/report"), AppStart.application(), OpenInBbmActivity.class));
        AppStart.await(() -> (next[0] = shadowOf(open.get()).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(ReportProblemActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** A partner app's send-message link that names no app or no receiver brings up the invalid request alert. */
    @Test
    public void aPartnerAppsSendMessageLinkWithoutItsAppOrReceiverShowsTheInvalidRequestAlert() throws Exception {
        AppStart.mainScreen();
        // Each link lacks one of appId and receiverBbmId.
        for (String link : new String[] {"bbmi:///api/sendMessage?receiverBbmId=12&message=hi", "bbmi:///api/sendMessage?appId=app1&message=hi"}) {
            OpenInBbmActivity open = AppStart.screen(OpenInBbmActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link), AppStart.application(), OpenInBbmActivity.class)).get();
            android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            // The link is the assertion message, so a failure names which link broke.
            assertEquals(link, open.getString(R.string.partner_app_invalid_request_dialog), shadowOf(alert).getMessage().toString());
            // Cancelling the alert and idling the looper must leave the screen finishing.
            alert.cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(open.isFinishing());
        }
    }

    /** The screen that a view of this link starts (past the permission requests), as the app hands it to OpenInBbmActivity. */
    private static Intent opened(String link) {
        // Returns the first started intent with a component, or null if none was started. Unlike
        // followed, it does not wait.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link), AppStart.application(), OpenInBbmActivity.class);
        OpenInBbmActivity open = AppStart.screen(OpenInBbmActivity.class, view).get();
        Intent next = shadowOf(open).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(open).getNextStartedActivity();
        }
        return next;
    }

    /** The screen that a view of this link goes on to, once OpenInBbmActivity has what it waits for. */
    private static Intent followed(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link), AppStart.application(), OpenInBbmActivity.class);
        OpenInBbmActivity open = AppStart.screen(OpenInBbmActivity.class, view).get();
        Intent[] next = new Intent[1];
        // Polls with await until an intent with a component appears, then requires the link screen
        // to be finishing.
        AppStart.await(() -> (next[0] = shadowOf(open).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertTrue(open.isFinishing());
        return next[0];
    }

    /**
     * From the main screen, another user's group's link: its invitation opens, from the group's
     * admin, and accepted, the Groups tab shows the group and the groups channel knows the user;
     * the link again, now a member, opens the Groups section.
     */
    @Test
    public void aGroupsLinkOpensItsInvitationAndOnceJoinedTheGroups() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // another user's group, with its admin, as the groups server holds it
        Alaska.getBbidModel().send(DataStore.Requests.listChange(java.util.Collections.singletonList(
                new org.json.JSONObject().put("uri", "hikers-7").put("name", "Hikers")), "group"));
        GroupAdminScreensTest.memberJoins("hikers-7", "user:cam", "Cam", true);
        Alaska.getBbidModel().send(DataStore.Requests.listChange(java.util.Collections.singletonList(
                new org.json.JSONObject().put("uri", "user:cam").put("pins", new org.json.JSONArray().put("2F000009"))), "groupContact"));
        // While the user is not a member, the group link leads to the pending invite screen.
        Intent invite = followed("bbm://group/hikers-7");
        assertEquals(ReceivedPendingGroupInviteActivity.class.getName(), invite.getComponent().getClassName());
        Activity screen = AppStart.screen(ReceivedPendingGroupInviteActivity.class, invite).get();
        AppStart.await(() -> "Cam".equals(((TextView) screen.findViewById(R.id.received_pending_name)).getText().toString()));
        // The pin line is the formatted string resource filled with Cam's pin.
        assertEquals(screen.getString(R.string.received_pending_invite_pin, "2F000009"), ((TextView) screen.findViewById(R.id.received_pending_pin)).getText().toString());
        // After accepting, the test waits until the Groups tab lists the group and the bbid model
        // marks the local user's contact as existing.
        shadowOf(screen).clickMenuItem(R.id.accept_pending_invite);
        InviteScreensTest.groupsTabShows(main, "Hikers");
        AppStart.await(() -> Alaska.getBbidModel().getContact(Alaska.getMainModel().localUri()).exists == com.welbetia.util.TriState.YES);
        // The same link for a member opens the main screen with the Groups section as its
        // "active_section" extra.
        Intent groups = followed("bbm://group/hikers-7");
        assertEquals(MainActivity.class.getName(), groups.getComponent().getClassName());
        assertEquals(R.id.slide_menu_item_main_groups, groups.getIntExtra("active_section", 0));
    }

    @Test
    public void bbmAndBbmiLinksOpenTheirScreensAndAPartnerAppLinkIsStillHandled() throws Exception {
        MainActivity main = AppStart.mainScreen();
        // a link the user taps on a screen goes to the app's link screen
        main.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("bbm://shop")));
        assertEquals(OpenInBbmActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(StoreHomeActivity.class.getName(), opened("bbm://shop").getComponent().getClassName());
        // Pin links in both schemes open InviteActivity with the pin in "extra_user_pin".
        for (String link : new String[] {"bbm://2A3B4C5D", "bbmi://2A3B4C5D"}) {
            Intent invite = opened(link);
            assertEquals(link, InviteActivity.class.getName(), invite.getComponent().getClassName());
            assertEquals("2A3B4C5D", invite.getStringExtra("extra_user_pin"));
        }
        assertEquals(ReportProblemActivity.class.getName(), opened("bbm://support/report").getComponent().getClassName());
        final java.util.List<String> joins = new java.util.ArrayList<String>();
        // The listener records the link of each "groupJoinRequest" arriving as a listAdd event. A
        // group link must yield one carrying "group/hikers-7".
        Alaska.getBbidModel().eventSource.addListener(new com.welbetia.nativeservice.EventListener() {
            public void onEvent(com.welbetia.nativeservice.ServiceMessage message) {
                if ("listAdd".equals(message.type) && "groupJoinRequest".equals(message.data.optString("type"))) {
                    joins.add(message.data.optJSONArray("elements").optJSONObject(0).optString("link"));
                }
            }

            public void onResync() {
            }
        });
        opened("bbm://group/hikers-7");
        AppStart.await(() -> joins.contains("group/hikers-7"));

        // The openConversation API passes its conversationUri parameter on to the main screen as
        // the "conversation_uri" extra.
        Intent chat = opened("bbmi:///api/openConversation?conversationUri=bbmpim://conversation/5");
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bbmpim://conversation/5", chat.getStringExtra("conversation_uri"));
    }
}
