package com.zennonix.app;

import android.content.SharedPreferences;

import com.welbetia.util.BbidUserPropertiesFetcher;

/**
 * The user's app settings, kept in the app's default preferences.
 */
public final class Settings {
    private final SharedPreferences preferences;
    public final BbidUserPropertiesFetcher bbidUserPropertiesFetcher;

    public Settings(SharedPreferences preferences, BbidUserPropertiesFetcher bbidUserPropertiesFetcher) {
        this.preferences = preferences;
        this.bbidUserPropertiesFetcher = bbidUserPropertiesFetcher;
    }

    public void setPreference(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean areNotificationsEnabled() {
        return preferences.getBoolean("notificationsEnabled", true);
    }

    public boolean isNotificationSettingsVisited() {
        return preferences.getBoolean("notificationSettingsVisited", false);
    }

    public boolean isNowPlayingMessageEnabled() {
        return preferences.getBoolean("nowPlayingMessageEnabled", false);
    }

    public boolean isShowLocationEnabled() {
        return preferences.getBoolean("showLocationEnabled", false);
    }

    public void setShowLocationEnabled(boolean enabled) {
        setPreference("showLocationEnabled", enabled);
    }

    /**
     * Whether the server names (FQDN) were fetched once; setup waits for that on a first install.
     */
    public boolean hasFetchedFqdn() {
        return preferences.getBoolean("hasFetchedFqdn", false);
    }

    public void setHasFetchedFqdn() {
        setPreference("hasFetchedFqdn", true);
    }

    public boolean shouldSkipPrivateChatBackOutWarning() {
        return preferences.getBoolean("skipPrivateChatBackOutWarning", false);
    }

    public void skipPrivateChatBackOutWarning() {
        setPreference("skipPrivateChatBackOutWarning", true);
    }

    /**
     * Asks for the user's ID properties again.
     */
    public void requestUserRefresh() {
        bbidUserPropertiesFetcher.refresh();
    }
}
