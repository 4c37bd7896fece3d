/*
 * Caches two feed settings from the remote config in static fields: whether avatar updates expand
 * automatically, and which expanded-image variant is active. updateExpandedState must run to load
 * them; until it does, the getters return false and NONE. Each key is read in its own try block,
 * so a RuntimeException while reading one key resets only that setting to its default and leaves
 * the other alone.
 */
package com.welbetia.feeds;

import android.text.TextUtils;

import com.zennonix.app.AppLogger;
import com.welbetia.coreconfig.RemoteConfig;

public final class FeedsConfig {
    public enum ExpandedState {
        EXPANDED("expanded"),
        COLLAPSED("not-expanded"),
        NONE("none");

        /**
         * Holds the same strings the switch below matches, and FeedsRequests sends this value as
         * the variant parameter.
         */
        public final String key;

        ExpandedState(final String key) {this.key = key;}
    }

    private static ExpandedState expandedState = ExpandedState.NONE;

    private static boolean avatarExpandEnabled;

    public static void updateExpandedState(){
        AppLogger.logInfo("FeedsConfig: setExpandedState");

        try {
            avatarExpandEnabled = RemoteConfig.getInstance().getBoolean("enable_feeds_avatar_update_auto_expand");
            AppLogger.logInfo("FeedsConfig: AvatarExpandEnable:" + avatarExpandEnabled);
        } catch (RuntimeException e) {
            AppLogger.logError(e, "Feature Value Error enable_feeds_avatar_update_auto_expand");
            avatarExpandEnabled = false;
        }

        try {
            String value = RemoteConfig.getInstance().getString("bbm_feeds_image_A_B");

            if (TextUtils.isEmpty(value)) {
                AppLogger.logWarning("FeedsConfig: empty KEY_AB_EXPANDED_IMAGE value");
                expandedState = ExpandedState.NONE;
            } else {
                AppLogger.logInfo("FeedsConfig: KEY_AB_EXPANDED_IMAGE value:" + value);
                // Set the state
                switch (value) {
                    case "expanded":
                        expandedState = ExpandedState.EXPANDED;
                        break;
                    case "not-expanded":
                        expandedState = ExpandedState.COLLAPSED;
                        break;
                    case "none":
                    default:
                        expandedState = ExpandedState.NONE;
                }
            }
        } catch (RuntimeException e) {
            AppLogger.logError(e, "Feature Value Error bbm_feeds_image_A_B");
            expandedState = ExpandedState.NONE;
        }

    }

    public static ExpandedState getExpandedState() {
        return expandedState;
    }

    /**
     * True for EXPANDED and COLLAPSED, and false only for NONE.
     */
    public static boolean isExpandable(){
        return expandedState != ExpandedState.NONE;
    }

    public static boolean isAvatarAutoExpand(){
        return avatarExpandEnabled;
    }


}
