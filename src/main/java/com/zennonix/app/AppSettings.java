package com.zennonix.app;

import android.content.SharedPreferences;
import android.os.Build;

import com.welbetia.async.Preconditions;
import com.welbetia.model.observers.core.BaseObservable;
import com.welbetia.util.ObservableValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.welbetia.util.BbidUserPropertiesFetcher;

/**
 * The user's app settings (notifications, setup progress, chat and privacy choices), kept in the
 * app's default preferences. A setting never written reads as its default.
 */
public class AppSettings extends BaseObservable {
    /**
     * The app's own notification tones are not part of this build: the app sound plays the
     * system's default notification sound, the priority sound its default ringtone.
     */
    public static final String BBM_SOUND_URI = "content://settings/system/notification_sound";
    public static final String BBM_PRIORITY_SOUND_URI = "content://settings/system/ringtone";

    private final SharedPreferences preferences;
    public final BbidUserPropertiesFetcher bbidUserPropertiesFetcher;

    /**
     * Tells the tasks that read a setting that a setting was written.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    notifyObservers();
                }
            };

    public AppSettings(SharedPreferences preferences, BbidUserPropertiesFetcher bbidUserPropertiesFetcher) {
        this.preferences = preferences;
        this.bbidUserPropertiesFetcher = bbidUserPropertiesFetcher;
        preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public void setPreference(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores a boolean, number or text value under the key; other values are stored as text.
     */
    public void setValue(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    // Notifications

    public boolean areNotificationsEnabled() {
        return preferences.getBoolean("notifications_enabled", true);
    }

    public boolean isNotificationSettingsVisited() {
        return preferences.getBoolean("notificationSettingsVisited", false);
    }

    /**
     * The notification sound's uri; the system's default notification sound until one is chosen.
     */
    public String getNotificationSound() {
        return preferences.getString("notification_sound_uri", "content://settings/system/notification_sound");
    }

    public boolean isHighPriority() {
        return preferences.getBoolean("highPriority", false);
    }

    public boolean isVibrateEnabled() {
        return preferences.getBoolean("notification_vibrate_enabled", true);
    }

    /**
     * The LED colour as BbmNotificationManager numbers them (0 red, 1 white, 2 yellow, 3 green,
     * 4 cyan, ...).
     */
    public int getLedColor() {
        return preferences.getInt("notification_led_colour", 0);
    }

    public boolean isNewInviteSet() {
        return preferences.getBoolean("hasNewInvite", false);
    }

    // Account and privacy

    public boolean isNowPlayingMessageEnabled() {
        return preferences.getBoolean("nowPlayingMessageEnabled", false);
    }

    public boolean isShowLocationEnabled() {
        return preferences.getBoolean("showLocationEnabled", false);
    }

    public void setShowLocationEnabled(boolean enabled) {
        setPreference("showLocationEnabled", enabled);
    }

    public boolean isSecurityQuestionEnabled() {
        return preferences.getBoolean("security_question_invite", false);
    }

    public void setSecurityQuestionEnabled(boolean enabled) {
        setPreference("security_question_invite", enabled);
    }

    // Chats

    public boolean shouldSkipPrivateChatBackOutWarning() {
        return preferences.getBoolean("skipPrivateChatBackOutWarning", false);
    }

    public void skipPrivateChatBackOutWarning() {
        setPreference("skipPrivateChatBackOutWarning", true);
    }

    public boolean isMobileCallsAllowed() {
        return preferences.getBoolean("allow_mobile_calls", true);
    }

    public void setMobileCallsAllowed(boolean allowed) {
        setPreference("allow_mobile_calls", allowed);
    }

    public boolean isOpenLinksExternally() {
        return preferences.getBoolean("open_links_externally", false);
    }

    public void setOpenLinksExternally(boolean external) {
        setPreference("open_links_externally", external);
    }

    public boolean isSaveCameraCaptures() {
        return preferences.getBoolean("saveCameraCaptures", false);
    }

    public void setSaveCameraCaptures(boolean save) {
        setPreference("saveCameraCaptures", save);
    }

    // Setup

    /**
     * Whether the server names (FQDN) were fetched once; setup waits for that on a first install.
     */
    public boolean hasFetchedFqdn() {
        // setup waits on this one: its task runs again once the names are marked fetched
        Preconditions.onGetterCalled(this);
        return preferences.getBoolean("hasFetchedFqdn", false);
    }

    public void setHasFetchedFqdn() {
        setPreference("hasFetchedFqdn", true);
    }

    /**
     * The version of the what's-new screen last shown ("whats_new_version", as setup writes it);
     * 0 before any.
     */
    public int getWhatsNewVersion() {
        return preferences.getInt("whats_new_version", 0);
    }

    public boolean isWhatsNewSkipped() {
        return preferences.getBoolean("whatsNewSkipped", false);
    }

    /**
     * Whether the contact access prompt was answered ("has_shown_contact_upload", as setup writes
     * it).
     */
    public boolean isContactAccessPromptDone() {
        return preferences.getBoolean("has_shown_contact_upload", false);
    }

    public boolean isFindFriendsEnabled() {
        return preferences.getBoolean("findFriendsEnabled", true);
    }

    public boolean isFindFriendsDone() {
        return preferences.getBoolean("findFriendsDone", false);
    }

    public boolean isContactsUploaded() {
        return preferences.getBoolean("contactsUploaded", false);
    }

    public boolean hasContactsPermission() {
        return preferences.getBoolean("contactsPermission", false);
    }

    // People you know (PYK)

    public boolean isPykEnabled() {
        return preferences.getBoolean("pykEnabled", true);
    }

    /**
     * Whether the user allowed the contact upload PYK needs (the same key Alaska writes).
     */
    public boolean isPykAllowed() {
        return preferences.getBoolean("icerberg_upload_allowed", false);
    }

    public boolean hasShownPykAdd() {
        return preferences.getBoolean("has_shown_pyk_add", false);
    }

    public boolean hasShownPykInvite() {
        return preferences.getBoolean("has_shown_pyk_invite", false);
    }

    /**
     * Asks for the user's ID properties again.
     */
    public void requestUserRefresh() {
        bbidUserPropertiesFetcher.refresh();
    }

    // Read by the rest of the app through Alaska.getSettings()

    /**
     * A boolean setting as an observable value, its default when never written.
     */
    public ObservableValue<Boolean> getSetting(String key, boolean defaultValue) {
        Preconditions.onGetterCalled(this);
        return new ObservableValue<>(preferences.getBoolean(key, defaultValue));
    }

    public boolean isHeadsUpEnabled() {
        return preferences.getBoolean("notification_heads_up_enabled", true);
    }

    public boolean isPriorityNotificationsEnabled() {
        return preferences.getBoolean("priority_notifications_enabled", false);
    }

    public boolean isPriorityHeadsUpEnabled() {
        return preferences.getBoolean("priority_notification_heads_up_enabled", true);
    }

    public boolean isOngoingNotificationEnabled() {
        return preferences.getBoolean("sticky_notification", true);
    }

    public String getPrioritySoundUri() {
        return preferences.getString("priority_notification_sound_uri", getNotificationSound());
    }

    public int getPriorityLedColour() {
        return preferences.getInt("priority_notification_led_colour", getLedColor());
    }

    /**
     * Setup is complete once the core reports its setup state as "Success".
     */
    public boolean isSetupComplete() {
        return "Success".equals(Alaska.getMainModel().getGlobal("setupState").getJson().optString("state"));
    }

    public boolean isFirstInstall() {
        return Alaska.isFirstInstall();
    }

    /**
     * Set by Alaska when the installed version changed: the core's configuration is to be wiped.
     */
    public boolean isConfigResetPending() {
        return preferences.getBoolean("need_to_wipe_cfg", false);
    }

    public void clearConfigResetPending() {
        setPreference("need_to_wipe_cfg", false);
    }

    public void acceptTerms() {
        setPreference("termsAccepted", true);
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean("loggedIn", false);
    }

    public void markLoggedIn() {
        setPreference("loggedIn", true);
    }

    public void markLoginSkipped() {
        setPreference("loginSkipped", true);
    }

    public boolean hasShownTutorial() {
        return preferences.getBoolean("tutorialShown", false);
    }

    public void markTutorialShown() {
        setPreference("tutorialShown", true);
    }

    public boolean isInstallRecorded() {
        return preferences.getBoolean("installRecorded", false);
    }

    public void recordInstall() {
        setPreference("installRecorded", true);
    }

    public boolean isAttributionInstallDone() {
        return preferences.getBoolean("attributionInstallDone", false);
    }

    public void markAttributionInstallDone() {
        setPreference("attributionInstallDone", true);
    }

    public boolean isAttributionRegistrationSent() {
        return preferences.getBoolean("attributionRegistrationSent", false);
    }

    public void setAttributionRegistrationSent() {
        setPreference("attributionRegistrationSent", true);
    }

    public boolean isContactUploadEnabled() {
        return preferences.getBoolean("contactUploadEnabled", true);
    }

    public boolean isPhoneContactsEnabled() {
        return preferences.getBoolean("phoneContactsEnabled", true);
    }

    public long getLastTestTime() {
        return preferences.getLong("lastNetworkTestTime", 0L);
    }

    public void setLastTestTime(long time) {
        preferences.edit().putLong("lastNetworkTestTime", time).apply();
    }

    public String getServicesPath() {
        return preferences.getString("servicesPath", "");
    }

    public void setServicesPath(String path) {
        preferences.edit().putString("servicesPath", path).apply();
    }

    public String getServicesDetails() {
        return preferences.getString("servicesDetails", "");
    }

    public void setServicesDetails(String details) {
        preferences.edit().putString("servicesDetails", details).apply();
    }

    public Set<String> getFeaturedChannelIds() {
        return new HashSet<>(preferences.getStringSet("featuredChannelIds", Collections.<String>emptySet()));
    }

    public void setFeaturedChannelIds(Set<String> ids) {
        preferences.edit().putStringSet("featuredChannelIds", new HashSet<>(ids)).apply();
    }

    public long getFeaturedChannelsPosition() {
        return preferences.getLong("featuredChannelsPosition", 0L);
    }

    public void setFeaturedChannelsPosition(long position) {
        preferences.edit().putLong("featuredChannelsPosition", position).apply();
    }

    public long getFeaturedChannelsRefreshTime() {
        return preferences.getLong("featuredChannelsRefreshTime", 0L);
    }

    public void setFeaturedChannelsRefreshTime(long time) {
        preferences.edit().putLong("featuredChannelsRefreshTime", time).apply();
    }

    public Set<String> getPrepositionedAdIds() {
        return new HashSet<>(preferences.getStringSet("prepositionedAdIds", Collections.<String>emptySet()));
    }

    public void setPrepositionedAdIds(Set<String> ids) {
        preferences.edit().putStringSet("prepositionedAdIds", new HashSet<>(ids)).apply();
    }

    public boolean isPriorityVibrateEnabled() {
        return preferences.getBoolean("priority_notification_vibrate_enabled", true);
    }

    /**
     * Whether the user's date of birth was already sent to the service.
     */
    public boolean hasDateOfBirth() {
        return preferences.getBoolean("dateOfBirthSubmitted", false);
    }

    public void submitDateOfBirth() {
        setPreference("dateOfBirthSubmitted", true);
    }

    /**
     * Whether the user lets ads be tracked for attribution; off until the user allows it.
     */
    public boolean isAdTrackingEnabled() {
        return preferences.getBoolean("adTrackingEnabled", false);
    }

    /**
     * The link to the system's notification settings is hidden before Android 8, which has no
     * per-app notification channels.
     */
    public static boolean isOsNotificationLinkHidden() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * Whether Enter may insert a new line in the chat input: the chat setting, on until the user
     * turns it off.
     */
    public boolean isAccountEligible() {
        return preferences.getBoolean("keyboard_enter_as_new_line", true);
    }

    /**
     * Marks the account as deleted on this device (the user deleted it from the settings).
     */
    public void setAccountDeleted(boolean deleted) {
        setPreference("accountDeleted", deleted);
    }

    /**
     * Whether the user is new to the app on this device: true from the first install until a
     * version change has been recorded (read when the tracker describes the visitor).
     */
    public boolean newUser = Alaska.isFirstInstall();

    /**
     * Whether videos sent to the user's group chats are downloaded without asking; off until the
     * user turns it on.
     */
    public boolean isAutoDownloadEnabled() {
        return preferences.getBoolean("autoDownloadEnabled", false);
    }
}
