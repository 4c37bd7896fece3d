/*
 * Opens each settings screen with a plain intent for its class, taps one row, and checks where the
 * change lands: the Settings object, the default shared preferences, the main model, a
 * notification, or the next started activity. The tap helper idles the main looper after each
 * click so posted work has run before the check. Longer flows start from the main screen and go
 * through the categories list, whose rows are reached by adapter position, then take the screen
 * the click opened through AppStart.next. Choices in dialogs are made on ShadowDialog's latest
 * dialog and confirmed through ConversationActivityTest.confirm.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welbetia.ui.views.SettingCompoundButton;
import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screens, each started with the intent the app sends, changing one setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class SettingsScreensTest {

    /**
     * The intent carries no extras, so only screens that need none are started this way.
     */
    private static <T extends Activity> T start(Class<T> type) {
        return AppStart.screen(type, new Intent(AppStart.application(), type)).get();
    }

    private static void tap(Activity activity, int rowId) {
        activity.findViewById(rowId).performClick();
        // Idling the main looper runs what the click posted to the main thread before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    private static boolean pref(String key, boolean otherwise) {
        // otherwise is returned when the key is absent, so passing the opposite of the expected
        // value tells a stored value from a missing one.
        return PreferenceManager.getDefaultSharedPreferences(AppStart.application()).getBoolean(key, otherwise);
    }

    @Test
    public void categoriesOpenTheChosenSettingsScreen() {
        SettingsCategoriesActivity categories = start(SettingsCategoriesActivity.class);
        RecyclerView list = (RecyclerView) categories.findViewById(R.id.setting_categories);
        // Account, General, Chats, ... in declaration order
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Position 2 is Chats; only the started intent's class is checked.
        Intent next = shadowOf(categories).getNextStartedActivity();
        assertEquals(SettingsChatsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void groupsCategoryPicksOneGroupAndOpensItsSettings() {
        SettingsCategoriesActivity categories = start(SettingsCategoriesActivity.class);
        RecyclerView list = (RecyclerView) categories.findViewById(R.id.setting_categories);
        // Position 4 is the groups category; instead of a screen it starts a group picker for a
        // result.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(categories).getNextStartedActivityForResult();
        assertEquals(SelectGroupActivity.class.getName(), picker.intent.getComponent().getClassName());
        // onlyone set to true keeps the picker to a single group.
        assertTrue(picker.intent.getBooleanExtra("com.welbetia.onlyone", false));

        // The picker's result is built by hand: selectedgroupuri holds a list of group uris, here
        // one.
        Intent picked = new Intent().putStringArrayListExtra("com.welbetia.selectedgroupuri",
                new java.util.ArrayList<String>(java.util.Arrays.asList("bbgpim://group/7")));
        // receiveResult delivers it to the categories screen, which opens the chosen group's
        // settings with its uri under groupUri.
        shadowOf(categories).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        Intent next = shadowOf(categories).getNextStartedActivity();
        assertEquals(GroupSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bbgpim://group/7", next.getStringExtra("groupUri"));
    }

    @Test
    public void accountShowLocationSwitchIsStored() {
        SettingsAccountActivity account = start(SettingsAccountActivity.class);
        // Show location starts off; one tap turns it on in Settings.
        assertFalse(Alaska.getSettings().isShowLocationEnabled());
        tap(account, R.id.view_show_location);
        assertTrue(Alaska.getSettings().isShowLocationEnabled());
    }

    @Test
    public void chatsEnterAsNewLineSwitchIsStored() {
        SettingsChatsActivity chats = start(SettingsChatsActivity.class);
        // Enter as new line starts checked.
        assertTrue(((SettingCompoundButton) chats.findViewById(R.id.view_enter_button_as_new_line)).isChecked());
        tap(chats, R.id.view_enter_button_as_new_line);
        // Passing true as the default means a false here was really written by the tap.
        assertFalse(pref("keyboard_enter_as_new_line", true));
    }

    /**
     * From the main screen, two chats written in, then Settings, Chats: history kept, the backup row
     * shows and backs up again; Clear chat history, confirmed, empties both chats.
     */
    @Test
    @Config(shadows = ShadowPlatform.class)
    public void chatHistoryKeptIsBackedUpAndClearedFromTheChats() throws Exception {
        MainActivity main = AppStart.mainScreen();
        java.util.List<String> chats = new java.util.ArrayList<String>();
        // Two chats each get a message, so clearing is checked on more than one conversation.
        for (String pin : new String[] {"2D0000B1", "2D0000B2"}) {
            ConversationActivity chat = ConversationActivityTest.chatWith(main, InviteScreensTest.contact(pin, pin));
            ConversationActivityTest.send(chat, "hi");
            chats.add(chat.getIntent().getStringExtra("conversation_uri"));
        }
        SettingsCategoriesActivity categories = start(SettingsCategoriesActivity.class);
        ((RecyclerView) categories.findViewById(R.id.setting_categories)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // AppStart.next gives the Chats screen the category click started.
        Activity settings = AppStart.next(categories);
        // Turning chat history on asks for confirmation; once it is confirmed, the backup-now
        // button shows.
        tap(settings, R.id.view_chat_history);
        ConversationActivityTest.confirm();
        AppStart.await(() -> settings.findViewById(R.id.settings_backup_chat_history_now_button).isShown());
        tap(settings, R.id.settings_backup_chat_history_now_button);
        // The backup is awaited until the model lists two backups.
        AppStart.await(() -> Alaska.getMainModel().getChatHistoryBackups().get().size() == 2);
        tap(settings, R.id.settings_clear_chat_history_button);
        ConversationActivityTest.confirm();
        // A chat counts as cleared when its message with id "1" no longer exists and its message
        // count is zero.
        for (String uri : chats) {
            AppStart.await(() -> Alaska.getMainModel().getMessage(uri, "1").exists == com.welbetia.util.TriState.NO
                    && Alaska.getMainModel().getConversation(uri).messageCount == 0);
        }
    }

    /** With chat history kept, Settings, Chats opens with its switch on and asks nothing; history stays kept. */
    @Test
    public void chatHistoryKeptOpensOnWithoutAsking() throws Exception {
        AppStart.application();
        // Keep-history is turned on in the model, and that is awaited before the screen opens, so
        // the screen finds it already on.
        Alaska.getMainModel().setKeepChatHistory(true);
        AppStart.await(() -> Alaska.getMainModel().isKeepChatHistoryEnabled());
        SettingsChatsActivity chats = start(SettingsChatsActivity.class);
        assertTrue(((SettingCompoundButton) chats.findViewById(R.id.view_chat_history)).isChecked());
        // No dialog has appeared, unlike the confirmation the previous test answers after turning
        // history on by a tap.
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void contactUploadStaysOffWithoutContactsPermission() {
        SettingsContactsActivity contacts = start(SettingsContactsActivity.class);
        SettingCompoundButton upload = (SettingCompoundButton) contacts.findViewById(R.id.view_allow_contact_upload);
        // No contacts permission is granted here.
        tap(contacts, R.id.view_allow_contact_upload);
        assertFalse(upload.isChecked());
        // Both the switch and the icerberg_upload_allowed preference stay off after the tap.
        assertFalse(pref("icerberg_upload_allowed", false));
    }

    /** With the contacts permissions granted, the device contacts sync switch turns on and is on when the screen opens again. */
    @Test
    public void deviceContactsSyncSwitchTurnsOnAndStaysOn() throws Exception {
        AppStart.mainScreen();
        // Both the read and the write contacts permissions are granted before the sync row is
        // tapped.
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_CONTACTS);
        tap(start(SettingsContactsActivity.class), R.id.view_allow_device_contacts_sync);
        // A second, fresh screen is started, so its checked state comes from what was stored, not
        // from the first screen's view.
        assertTrue(((SettingCompoundButton) start(SettingsContactsActivity.class).findViewById(R.id.view_allow_device_contacts_sync)).isChecked());
    }

    @Test
    public void generalSaveCameraCapturesSwitchIsStored() {
        SettingsGeneralActivity general = start(SettingsGeneralActivity.class);
        // The starting value is read rather than assumed, so the check holds whichever way the
        // switch starts.
        boolean before = Alaska.getSettings().isSaveCameraCaptures();
        tap(general, R.id.save_camera_captures);
        assertEquals(!before, Alaska.getSettings().isSaveCameraCaptures());
    }

    /**
     * From the main screen, Settings, General, its three switches turned: Legal's Terms open in
     * another browser, an invitation asks the security question, a call over mobile data is refused.
     */
    @Test
    public void generalSwitchesReachTheLinksTheInviteAndTheCalls() throws Exception {
        MainActivity main = AppStart.mainScreen();
        com.welbetia.model.Contact2 dan = InviteScreensTest.contact("2D00000A", "Dan");
        SettingsCategoriesActivity categories = start(SettingsCategoriesActivity.class);
        ((RecyclerView) categories.findViewById(R.id.setting_categories)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Position 1 of the categories is General.
        Activity general = AppStart.next(categories);
        // Each of the three rows is tapped once, flipping it from its starting value.
        for (int row : new int[] {R.id.view_open_links_externally, R.id.view_security_question, R.id.view_allow_mobile_calls}) {
            tap(general, row);
        }
        LegalActivity legal = start(LegalActivity.class);
        ((android.view.ViewGroup) legal.findViewById(R.id.legal_container)).getChildAt(2).performClick();
        // Child 2 of the legal container is the Terms row.
        Intent terms = shadowOf(legal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // A null component means an implicit VIEW intent, which the system hands to another app.
        assertEquals(null, terms.getComponent());
        // With the security question switch on, the invite screen shows its security spinner.
        assertEquals(View.VISIBLE, start(InviteActivity.class).findViewById(R.id.invite_security_spinner).getVisibility());
        // the host is on mobile data
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ConversationActivity chat = ConversationActivityTest.chatWith(main, dan);
        // The voice menu is used only after the chat's contact loader holds a contact.
        AppStart.await(() -> chat.contactGetLoader.get().isPresent());
        shadowOf(chat).clickMenuItem(R.id.bbm_voice_menu);
        // The refusal shows as a toast with the calling-over-cell-disabled string.
        assertEquals(chat.getString(R.string.call_error_calling_over_cell_disabled_by_user), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsOpenThePrioritySoundSettings() {
        SettingsNotificationsActivity notifications = start(SettingsNotificationsActivity.class);
        // The priority sounds row opens NotificationSettingsActivity too.
        tap(notifications, R.id.priority_notification_sounds);
        Intent next = shadowOf(notifications).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), next.getComponent().getClassName());
        // EXTRA_HIGH_PRIORITY_SETTINGS set to true picks the priority settings.
        assertTrue(next.getBooleanExtra("com.welbetia.ui.activities.EXTRA_HIGH_PRIORITY_SETTINGS", false));
    }

    /** "Priority sound" chosen for the priority notifications and "App sound" for the others: each reads back as chosen. */
    @Test
    public void prioritySoundAndAppSoundAreReadBackApart() throws Exception {
        Activity main = AppStart.mainScreen();
        // The priority row gets the sound at place 2 and the general row the one at place 1.
        assertEquals(main.getString(R.string.pref_sound_notification_bbm_priority), sound(R.id.priority_notification_sounds, 2));
        assertEquals(main.getString(R.string.pref_sound_notification_bbm), sound(R.id.notification_sounds, 1));
        // Reading the priority row again without a pick (-1) shows the general choice did not
        // overwrite it.
        assertEquals(main.getString(R.string.pref_sound_notification_bbm_priority), sound(R.id.priority_notification_sounds, -1));
    }

    /** Opens this row's notification settings, picks the sound at this place (none if -1), and returns the sound shown when they open again. */
    private static String sound(int row, int pick) {
        SettingsNotificationsActivity notifications = start(SettingsNotificationsActivity.class);
        tap(notifications, row);
        Activity settings = AppStart.next(notifications);
        // A negative pick skips the tone dialog and only reads the row back.
        if (pick >= 0) {
            tap(settings, R.id.settings_tone_notifications);
            android.widget.ListView sounds = ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
            // performItemClick needs a view, so one is built from the adapter for position pick,
            // and pick is also passed as the item id.
            sounds.performItemClick(sounds.getAdapter().getView(pick, null, sounds), pick, pick);
            ConversationActivityTest.confirm();
            ShadowLooper.idleMainLooper();
        }
        // Tapping the row on the same list screen opens a new settings screen, so the summary read
        // is what was stored.
        tap(notifications, row);
        return ((android.widget.TextView) AppStart.next(notifications).findViewById(R.id.settings_tone_notifications).findViewById(R.id.setting_summary)).getText().toString();
    }

    /** Notifications off: the tone settings hide, and a message another user sends posts no notice. */
    @Test
    public void notificationSwitchHidesTheToneSettingsAndStopsMessageNotices() throws Exception {
        // false opens the general notification settings, not the priority ones.
        Intent intent = new Intent(AppStart.application(), NotificationSettingsActivity.class)
                .putExtra("com.welbetia.ui.activities.EXTRA_HIGH_PRIORITY_SETTINGS", false);
        NotificationSettingsActivity settings = AppStart.screen(NotificationSettingsActivity.class, intent).get();
        View container = settings.findViewById(R.id.notification_settings_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        tap(settings, R.id.switch_notifications);
        // Turning notifications off hides the whole tone settings container.
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(Alaska.getSettings().areNotificationsEnabled());
        // what the server delivers: another user's message into a chat that is not open
        String uri = "bbmpim://conversation/quiet1";
        // One message is added through a listAdd request for the message list, marked incoming and
        // sent from another user's uri into a chat that is not open.
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(new org.json.JSONObject()
                .put("conversationUri", uri).put("senderUri", "bbmpim://user/id/71").put("incoming", true).put("content", "hi")), "message"));
        // Waiting until the conversation exists shows the message was taken in before the tray is
        // checked.
        AppStart.await(() -> Alaska.getMainModel().getConversation(uri).exists == com.welbetia.util.TriState.YES);
        // Nothing is posted under id 2, the id messageNotice reads message notices from.
        assertEquals(null, shadowOf((android.app.NotificationManager) settings.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(2));
    }

    /** The keep-a-notification switch, from the main screen, takes the running notice away and back. */
    @Test
    public void stickyNotificationSwitchRemovesAndShowsTheRunningNotice() throws Exception {
        AppStart.mainScreen();
        // The bound BbmService is reached through the application's serviceBinder, and its shadow
        // records the foreground notification.
        com.zennonix.app.BbmService service = AppStart.application().serviceBinder.getService();
        AppStart.await(() -> shadowOf(service).getLastForegroundNotification() != null);
        SettingsNotificationsActivity notifications = start(SettingsNotificationsActivity.class);
        tap(notifications, R.id.view_sticky_notification);
        // One tap removes the foreground notice, and a second tap brings it back.
        AppStart.await(() -> shadowOf(service).getLastForegroundNotification() == null);
        tap(notifications, R.id.view_sticky_notification);
        AppStart.await(() -> shadowOf(service).getLastForegroundNotification() != null);
    }

    /** From the main screen, a message notice vibrates while Vibrate is on; Vibrate turned off and an LED colour picked are kept and reach the next one. */
    @Test
    public void vibrateAndLedColourAreKeptAndReachTheNotifications() throws Exception {
        AppStart.mainScreen();
        // The first notice, made with the default settings, has a non-empty vibrate pattern.
        assertTrue(messageNotice("bbmpim://conversation/buzz1", "hi").vibrate.length > 0);
        Intent intent = new Intent(AppStart.application(), NotificationSettingsActivity.class)
                .putExtra("com.welbetia.ui.activities.EXTRA_HIGH_PRIORITY_SETTINGS", false);
        NotificationSettingsActivity settings = AppStart.screen(NotificationSettingsActivity.class, intent).get();
        // Vibrate is turned off, then the LED row opens a list dialog of colours.
        tap(settings, R.id.view_vibrate_notifications);
        tap(settings, R.id.settings_led_notifications);
        android.widget.ListView colours = ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        // The colour at place 3 is picked, with a view built from the adapter as in sound.
        colours.performItemClick(colours.getAdapter().getView(3, null, colours), 3, 3);
        ShadowLooper.idleMainLooper();

        // A second screen from the same intent shows both choices as read back from storage.
        NotificationSettingsActivity again = AppStart.screen(NotificationSettingsActivity.class, intent).get();
        assertFalse(((SettingCompoundButton) again.findViewById(R.id.view_vibrate_notifications)).isChecked());
        // The LED summary shows entry 3 of pref_led_notifications_colours, the picked colour's
        // name.
        assertEquals(again.getResources().getStringArray(R.array.pref_led_notifications_colours)[3], ((android.widget.TextView) again.findViewById(R.id.settings_led_notifications).findViewById(R.id.setting_summary)).getText().toString());
        // A new conversation uri makes a fresh notice built under the changed settings.
        android.app.Notification notification = messageNotice("bbmpim://conversation/buzz2", "still there?");
        assertEquals(null, notification.vibrate);
        // The notice's colour field is checked against the ARGB value expected for the colour
        // picked at place 3.
        assertEquals(0xff00ff00, notification.color);
    }

    /** The message notice posted once another user's message, as the server delivers it, arrives into a chat that is not open. */
    private static android.app.Notification messageNotice(String uri, String text) throws Exception {
        Alaska.getMainModel().send(com.welbetia.model.DataStore.Requests.listAdd(java.util.Collections.singletonList(new org.json.JSONObject()
                .put("conversationUri", uri).put("senderUri", "bbmpim://user/id/72").put("incoming", true).put("content", text)), "message"));
        org.robolectric.shadows.ShadowNotificationManager tray = shadowOf((android.app.NotificationManager) AppStart.application().getSystemService(android.content.Context.NOTIFICATION_SERVICE));
        // The await requires both a notice under id 2 and this message's text in it, so a notice
        // left from an earlier message is not taken for the new one.
        AppStart.await(() -> tray.getNotification(2) != null && String.valueOf(tray.getNotification(2).extras.get(android.app.Notification.EXTRA_TEXT)).contains(text));
        return tray.getNotification(2);
    }

    @Test
    public void prioritySwitchIsKeptApartFromTheGeneralOne() {
        Intent intent = new Intent(AppStart.application(), NotificationSettingsActivity.class)
                .putExtra("com.welbetia.ui.activities.EXTRA_HIGH_PRIORITY_SETTINGS", true);
        NotificationSettingsActivity settings = AppStart.screen(NotificationSettingsActivity.class, intent).get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notifications_description).getVisibility());
        // The priority view shows its description and hides the detailed settings container.
        assertEquals(View.GONE, settings.findViewById(R.id.notification_settings_container).getVisibility());
        tap(settings, R.id.switch_notifications);
        assertTrue(Alaska.getSettings().isPriorityNotificationsEnabled());
        // Tapping the switch turns priority notices on while general notifications stay on.
        assertTrue(Alaska.getSettings().areNotificationsEnabled());
    }
}
