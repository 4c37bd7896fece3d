package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The splash routes by the setup state; the main screen shows its tabs and drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class MainScreenTest {

    /** The user has granted what the splash asks, and the core reports this setup state. */
    private static void deviceWithSetupState(String setupState) throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        DataStore store = Alaska.getMainModel();
        store.setGlobal("isUpinEnabled", true);
        store.setGlobal("bbidState", new JSONObject().put("credentials", "Verified"));
        store.setGlobal("setupState", new JSONObject().put("state", setupState));
        store.setGlobal("contactListAccess", true);
        // the setup screens this user has been through already
        Alaska.getPreferences().edit().putBoolean("has_shown_contact_upload", true).putInt("whats_new_version", 7)
                .putBoolean("has_shown_pyk_add", true).putBoolean("has_shown_pyk_invite", true).commit();
    }

    /** Starts the launcher and lets the splash wait out its first-install checks. */
    private static Activity splash() {
        Activity splash = AppStart.launcher();
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        return splash;
    }

    private static MainActivity mainFromStart() throws Exception {
        deviceWithSetupState("Success");
        return (MainActivity) AppStart.next(splash());
    }

    @Test
    public void splashOpensTheMainScreenOnceSetupSucceeded() throws Exception {
        deviceWithSetupState("Success");
        Activity splash = splash();
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromStartup", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashStartsSetupWhileSetupIsUnderWay() throws Exception {
        deviceWithSetupState("Ongoing");
        Activity splash = splash();
        ShadowActivity.IntentForResult setup = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("com.welbetia.setup.LoadingActivity", setup.intent.getComponent().getClassName());
        assertEquals(0, setup.requestCode);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void setupFinishingWithSuccessTakesTheSplashToTheMainScreen() throws Exception {
        deviceWithSetupState("Ongoing");
        Activity splash = splash();
        ShadowActivity.IntentForResult setup = shadowOf(splash).getNextStartedActivityForResult();
        shadowOf(splash).receiveResult(setup.intent, 202, null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWaitsWhileTheCoreHasNotReportedTheSetupState() {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity splash = splash();
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void offlineSplashAsksForANetworkAndGoesOnWhenOneComesBack() throws Exception {
        deviceWithSetupState("Success");
        ConnectivityManager connectivity = (ConnectivityManager) AppStart.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartupActivity splash = (StartupActivity) splash();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppStart.application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theModsSlideMenuSettingPutsTheDrawerOnTheRight() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppStart.application()).edit().putBoolean("delta_slidemenu_key", true).commit();
        MainActivity main = mainFromStart();
        View drawer = main.findViewById(R.id.left_drawer);
        assertEquals(Gravity.END, ((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity);
    }

    @Test
    public void mainScreenShowsChatsFirstSwitchesTabsAndOpensTheDrawer() throws Exception {
        MainActivity main = mainFromStart();
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChatTabsFragment);

        tabs.bottomNavigation.getItemView(1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ContactsFragment);
        assertEquals(1, tabs.bottomNavigation.getCurrentPosition());

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer);
        View left = main.findViewById(R.id.left_drawer);
        assertFalse(drawer.isDrawerOpen(left));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        findNavButton(toolbar).performClick();
        // the drawer slides in as the screen is drawn
        View screen = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(left));
    }

    @Test
    public void openingTheDrawerShowsTheUserInItsHeader() throws Exception {
        deviceWithSetupState("Success");
        DataStore store = Alaska.getMainModel();
        store.setGlobal("localUri", "bbmpim://user/me");
        store.send(DataStore.AppRequestFactory.createListAdd(
                new JSONObject().put("uri", "bbmpim://user/me").put("displayName", "Ann"), "user"));
        AppStart.await(() -> "Ann".equals(store.getMyUser().displayName));
        MainActivity main = (MainActivity) AppStart.next(splash());
        findNavButton((Toolbar) main.findViewById(R.id.main_toolbar)).performClick();
        View screen = main.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        View header = ((com.welbetia.bali.ui.main.drawer.DrawerListAdapter) main.mDrawerList.getAdapter()).headerView;
        assertEquals("Ann", ((android.widget.TextView) header.findViewById(R.id.item_username)).getText().toString());
    }

    @Test
    public void chatsTabButtonStartsANewChatOnMessagesAndAGroupChatOnGroups() throws Exception {
        MainActivity main = mainFromStart();
        View newChat = main.findViewById(R.id.floating_action_button);
        newChat.performClick();
        assertEquals(StartChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        newChat.performClick();
        assertEquals(StartGroupChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meTabOpensTheChatSettings() throws Exception {
        MainActivity main = mainFromStart();
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        tabs.bottomNavigation.getItemView(4).performClick();
        ShadowLooper.idleMainLooper();
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) main.findViewById(R.id.me_tab_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View chats = rowWithText(list, main.getString(R.string.chats));
        chats.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsChatsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static View rowWithText(android.view.ViewGroup list, String text) {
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

    private static View findNavButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.ImageButton) {
                return child;
            }
        }
        throw new AssertionError("no navigation button in the toolbar");
    }
}
