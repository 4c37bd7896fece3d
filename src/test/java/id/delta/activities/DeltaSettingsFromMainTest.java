package id.delta.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welbetia.bali.ui.main.MainFragment;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.activities.ConversationActivityTest;
import com.welbetia.ui.activities.InviteScreensTest;
import com.welbetia.ui.activities.MainActivity;
import com.zennonix.ap.ShadowPlatform;
import com.welbetia.model.DataStore;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Future;

/**
 * The mod's settings as the user reaches them: from the main screen's drawer, then a changed
 * setting shows in the chat screen's views, and a restore without a backup is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class DeltaSettingsFromMainTest {

    /** The main screen after a new user's sign-in and setup; then its drawer's Settings. */
    private static SettingsActivity settingsFromMain() throws Exception {
        return settingsFrom(AppStart.mainScreen());
    }

    /** The drawer's Settings of the main screen. */
    private static SettingsActivity settingsFrom(MainActivity main) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_items_list);
        int settingsRow = drawer.getCount() - 1;
        assertEquals(R.string.delta_settings, ((com.welbetia.bali.ui.main.drawer.DrawerListAdapter.DrawerItem) drawer.getItemAtPosition(settingsRow)).titleRes);
        drawer.performItemClick(null, settingsRow, drawer.getItemIdAtPosition(settingsRow));
        assertTrue(main.isFinishing());
        return (SettingsActivity) AppStart.next(main);
    }

    private static PreferenceFragment shown(Activity settings) {
        settings.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        Fragment fragment = settings.getFragmentManager().findFragmentById(R.id.content_frame);
        return (PreferenceFragment) fragment;
    }

    /** Taps the row of the preference with this key in the shown list. */
    private static void tap(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the row of the preference, then the entry at this index of the list it opens. */
    private static void choose(PreferenceFragment fragment, String key, int entry) {
        tap(fragment, key);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, entry, entry);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void themeAndTextSizeChosenInSettingsShowInTheChatList() throws Exception {
        SettingsActivity settings = settingsFromMain();
        choose(shown(settings), "delta_theme_key", 1);
        // a changed theme restarts the settings screen
        assertTrue(settings.isFinishing());
        settings = (SettingsActivity) AppStart.next(settings);
        tap(shown(settings), "delta_text_mod");
        choose(shown(settings), "delta_textsize_key", 3);

        TextView title = (TextView) chatsShown(settings).findViewById(R.id.chat_title);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, title.getResources().getDisplayMetrics()),
                title.getTextSize(), 0.01f);
        // the dark theme's text colour
        assertEquals(title.getResources().getColor(R.color.delta_primerdark), title.getCurrentTextColor());
    }

    /** With a chat: back from the text screen, then from the settings, to the main screen; its screen once the chat shows. */
    private static View chatsShown(SettingsActivity settings) throws Exception {
        Future<String> created = MessageFormatter.createConversation("2A3B4C5D", 0, false, null);
        for (int i = 0; i < 100 && !created.isDone(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        settings.onBackPressed();
        MainActivity main = (MainActivity) AppStart.next(settings);
        View screen = main.getWindow().getDecorView();
        AppStart.await(() -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            return screen.findViewById(R.id.chat_title) != null;
        });
        return screen;
    }

    /** Custom text colours on, the primary one red and the secondary blue: the chat list's title and message take them. */
    @Test
    public void textColoursPickedInSettingsShowInTheChatList() throws Exception {
        SettingsActivity settings = settingsFromMain();
        tap(shown(settings), "delta_text_mod");
        tap(shown(settings), "delta_textcolor_key");
        // the switch makes the screen again, now with the colour rows
        settings = (SettingsActivity) ((org.robolectric.android.controller.ActivityController<?>) org.robolectric.util.ReflectionHelpers.getField(shadowOf(settings), "controller")).get();
        choose(shown(settings), "delta_primertext_key", 3);
        choose(shown(settings), "delta_secondtext_key", 6);
        View chats = chatsShown(settings);
        assertEquals(0xFFF44336, ((TextView) chats.findViewById(R.id.chat_title)).getCurrentTextColor());
        assertEquals(0xFF2196F3, ((TextView) chats.findViewById(R.id.chat_message)).getCurrentTextColor());
    }

    /** Reset, confirmed: two changed mod settings are gone and the app starts again from its launcher to the main screen. */
    @Test
    public void resetClearsTheModSettingsAndRestartsTheApp() throws Exception {
        SettingsActivity settings = settingsFromMain();
        tap(shown(settings), "delta_main_key");
        tap(shown(settings), "delta_filterview_key");
        tap(shown(settings), "delta_contactview_key");
        settings.onBackPressed();
        tap(shown(settings), "delta_reset_key");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(settings).contains("delta_filterview_key"));
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(settings).contains("delta_contactview_key"));
        Activity splash = AppStart.screen(com.welbetia.ui.activities.StartupActivity.class, restarted(settings)).get();
        assertTrue(AppStart.following(splash) instanceof MainActivity);
    }

    /**
     * Launcher icon 1, then 3, then 0, each chosen in the Notifications settings, then Restart: the app
     * starts through the launcher entry it had, and from then on the one chosen is its only one.
     */
    @Test
    public void theLauncherIconChosenInSettingsIsTheAppsOnlyLauncherEntry() throws Exception {
        MainActivity main = AppStart.mainScreen();
        Intent launchers = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(main.getPackageName());
        String startup = com.welbetia.ui.activities.StartupActivity.class.getName();
        for (String[] chosen : new String[][] {{"1", startup + "-Dua"}, {"3", startup + "-Empat"}, {"0", startup}}) {
            SettingsActivity settings = settingsFrom(main);
            tap(shown(settings), "delta_notification_mod");
            choose(shown(settings), "delta_launcher_key", Integer.parseInt(chosen[0]));
            settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.restart));
            Activity splash = AppStart.screen(com.welbetia.ui.activities.StartupActivity.class, restarted(settings)).get();
            java.util.List<android.content.pm.ResolveInfo> entries = main.getPackageManager().queryIntentActivities(launchers, 0);
            assertEquals(1, entries.size());
            assertEquals(chosen[1], entries.get(0).activityInfo.name);
            main = (MainActivity) AppStart.following(splash);
        }
    }

    /** The app was started again from its launcher: the intent it was started with. */
    private static Intent restarted(Activity from) {
        Intent restart = shadowOf(AppStart.application()).getNextStartedActivity();
        assertEquals(AppStart.application().getPackageManager().getLaunchIntentForPackage(from.getPackageName()).getComponent(),
                restart.getComponent());
        return restart;
    }

    @Test
    public void theDarkThemeChosenInSettingsShowsTheChatFilterTabsReadable() throws Exception {
        SettingsActivity settings = settingsFromMain();
        choose(shown(settings), "delta_theme_key", 1);
        settings = (SettingsActivity) AppStart.next(settings);
        settings.onBackPressed();
        MainActivity main = (MainActivity) AppStart.next(settings);
        ShadowLooper.idleMainLooper();
        View tabs = main.findViewById(R.id.tab_layout);
        // the dark theme's background of the chats
        int background = main.getResources().getColor(R.color.delta_bgdarkamoled);
        for (int label : new int[] {R.string.tab_messages, R.string.tab_groups}) {
            java.util.ArrayList<View> found = new java.util.ArrayList<View>();
            tabs.findViewsWithText(found, main.getString(label), View.FIND_VIEWS_WITH_TEXT);
            int color = ((TextView) found.get(0)).getCurrentTextColor();
            assertTrue(main.getString(label) + " " + Integer.toHexString(color), contrast(color, background) >= 4.5);
        }
    }

    /** The contrast ratio of a text colour (its alpha laid over the background) to the background. */
    public static double contrast(int text, int background) {
        float alpha = android.graphics.Color.alpha(text) / 255f;
        double[] luminance = new double[2];
        int[][] colors = {{android.graphics.Color.red(text), android.graphics.Color.green(text), android.graphics.Color.blue(text)},
                {android.graphics.Color.red(background), android.graphics.Color.green(background), android.graphics.Color.blue(background)}};
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int which = 0; which < 2; which++) {
            for (int c = 0; c < 3; c++) {
                double value = (which == 0 ? alpha * colors[0][c] + (1 - alpha) * colors[1][c] : colors[1][c]) / 255;
                luminance[which] += weights[c] * (value <= 0.03928 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4));
            }
        }
        return (Math.max(luminance[0], luminance[1]) + 0.05) / (Math.min(luminance[0], luminance[1]) + 0.05);
    }

    /** The drawer's Settings of the main screen: these rows tapped in turn, then back to the main screen, opened again. */
    private static MainActivity mainAfterTapping(MainActivity main, String... rows) throws Exception {
        SettingsActivity settings = settingsFrom(main);
        for (String row : rows) {
            tap(shown(settings), row);
        }
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        settings.onBackPressed();
        MainActivity again = (MainActivity) AppStart.next(settings);
        ShadowLooper.idleMainLooper();
        return again;
    }

    @Test
    public void hidingTheChatFilterInSettingsHidesTheFilterTabsOfTheChats() throws Exception {
        MainActivity main = mainAfterTapping(AppStart.mainScreen(), "delta_main_key", "delta_filterview_key");
        View filterTabs = main.findViewById(R.id.tab_layout);
        assertEquals(View.GONE, filterTabs.getVisibility());
        assertNotNull(main.findViewById(R.id.chatslist));
    }

    /** The Contacts tab shows each contact in a row; "Contacts as grid" in settings shows each in a cell. */
    @Test
    public void contactsAsGridInSettingsShowsTheContactsTabsContactsInCells() throws Exception {
        MainActivity main = AppStart.mainScreen();
        InviteScreensTest.contact("2J000001", "Gil");
        InviteScreensTest.contact("2J000002", "Hal");
        contactsTabShows(main, R.id.contact_name, "Gil", "Hal");

        contactsTabShows(mainAfterTapping(main, "delta_main_key", "delta_contactview_key"), R.id.contact_name_grid, "Gil", "Hal");
    }

    /** Coloured tabs, then Hide tabs, then both unticked: the main screen opened again each time shows its main tabs and chat filter tabs in the primary colour (an unread count on its badge's circle, no toolbar shadow), hides them, then shows them plain with the shadow. */
    @Test
    public void hideTabsAndColouredTabsInSettingsChangeTheMainScreensTabs() throws Exception {
        MainActivity main = mainAfterTapping(AppStart.mainScreen(), "delta_main_key", "delta_tabcolor_key");
        View mainTabs = tabsShown(main, R.color.delta_primarycolor)[0];
        // the chats tab's title, and the chat filter's chosen title, in white on the colour
        assertEquals(0xFFFFFFFF, ((TextView) mainTabs.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((android.support.design.widget.TabLayout) main.findViewById(R.id.tab_layout)).getTabTextColors()
                .getColorForState(new int[] {android.R.attr.state_selected}, 0));
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_shadow).getVisibility());
        // a contact's unread message: the chats tab's count, readable on its badge's circle
        Alaska.getMainModel().send(DataStore.Requests.listAdd(java.util.Collections.singletonList(new JSONObject().put("conversationUri", "bbmpim://conversation/gil1")
                .put("senderUri", InviteScreensTest.contact("2J000003", "Gil").uri).put("incoming", true).put("content", "hi")), "message"));
        TextView badge = (TextView) mainTabs.findViewById(R.id.badge_count);
        AppStart.await(() -> badge.isShown() && "1".contentEquals(badge.getText()));
        assertTrue(badge instanceof id.delta.ui.tab.NavigationBadge);
        int circle = id.delta.utils.main.Main.setBadgeColor();
        assertEquals(new android.graphics.PorterDuffColorFilter(circle, android.graphics.PorterDuff.Mode.SRC_ATOP), badge.getBackground().getColorFilter());
        assertTrue(contrast(badge.getCurrentTextColor(), circle) >= 4.5);
        main = mainAfterTapping(main, "delta_main_key", "delta_tabview_key");
        for (View tabs : bars(main)) {
            assertEquals(View.GONE, tabs.getVisibility());
        }
        main = mainAfterTapping(main, "delta_main_key", "delta_tabview_key", "delta_tabcolor_key");
        tabsShown(main, R.color.delta_bgputih);
        assertTrue(main.findViewById(R.id.toolbar_shadow).isShown());
    }

    /** The main tabs' bar and the chat filter tabs' strip of the main screen. */
    private static View[] bars(MainActivity main) {
        return new View[] {main.findViewById(R.id.bottom_navigation_item_container), (View) main.findViewById(R.id.tab_layout).getParent()};
    }

    /** Both bars shown, in this colour. */
    private static View[] tabsShown(MainActivity main, int color) {
        for (View tabs : bars(main)) {
            assertTrue(tabs.isShown());
            assertEquals(main.getResources().getColor(color), ((android.graphics.drawable.ColorDrawable) tabs.getBackground()).getColor());
        }
        return bars(main);
    }

    /** Coloured input bubble ticked: a chat opened from the main screen then shows its send field on the outgoing bubble's colour. */
    @Test
    public void colouredInputBubbleInSettingsColoursTheChatsSendField() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 dan = InviteScreensTest.contact("2D000005", "Dan");
        main = mainAfterTapping(main, "delta_message_mod", "delta_colorbubblein_key");
        View field = (View) ConversationActivityTest.chatWith(main, dan).findViewById(R.id.message_input_text).getParent();
        assertEquals(new android.graphics.PorterDuffColorFilter(main.getResources().getColor(R.color.new_chat_bubble_outgoing), android.graphics.PorterDuff.Mode.SRC_IN),
                field.getBackground().getColorFilter());
    }

    /** Opens the main screen's Contacts tab and waits until a view of this id shows each name. */
    private static void contactsTabShows(MainActivity main, int nameId, String... names) throws Exception {
        MainFragment tabs = (MainFragment) main.getSupportFragmentManager().findFragmentByTag("bbm_main_frag");
        tabs.bottomNavigation.getItemView(1).performClick();
        View screen = main.getWindow().getDecorView();
        AppStart.await(() -> {
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 480, 800);
            int shown = 0;
            for (String name : names) {
                java.util.ArrayList<View> found = new java.util.ArrayList<View>();
                screen.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
                for (View view : found) {
                    if (view.getId() == nameId && view.isShown()) {
                        shown++;
                        break;
                    }
                }
            }
            return shown == names.length;
        });
    }

    /** After two crashes (each handed by the host to the handler the app installed), the settings' Report shows the last one's report. */
    @Test
    public void reportInSettingsShowsTheLastCrashReport() throws Exception {
        MainActivity main = AppStart.mainScreen();
        Thread thread = Thread.currentThread();
        for (String crash : new String[] {"first crash", "second crash"}) {
            thread.getUncaughtExceptionHandler().uncaughtException(thread, new IllegalStateException(crash));
            // the problem screen the crash opened
            assertTrue(AppStart.next(main) instanceof ProblemActivity);
        }
        SettingsActivity settings = settingsFrom(main);
        settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.report));
        String shown = ((TextView) AppStart.next(settings).findViewById(R.id.mProblem)).getText().toString();
        assertTrue(shown, shown.contains("IllegalStateException: second crash") && !shown.contains("first crash"));
    }

    @Test
    public void restoringDataWithNoBackupReportsTheMissingFile() throws Exception {
        SettingsActivity settings = settingsFromMain();
        tap(shown(settings), "delta_other_key");
        tap(shown(settings), "delta_restoredata_key");
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        String report = ShadowToast.getTextOfLatestToast();
        assertTrue(report, report.contains("DELTA/" + settings.getPackageName()));
        assertTrue(report, report.contains("No such file"));
        // a restore starts the app again from its launcher
        restarted(settings);
    }
}
