package com.welbetia.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.zennonix.app.R;

/**
 * The tips shown once to a new user: how to reach people outside the contacts (by PIN or
 * barcode). Each is shown the first time its screen opens, in a snackbar over anchor.
 */
public final class OuterCircleTips {

    private OuterCircleTips() {
    }

    private static void showOnce(Activity activity, View anchor, String key, int messageId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(key, false) || anchor == null) {
            return;
        }
        prefs.edit().putBoolean(key, true).apply();
        Snackbar.make(anchor, messageId, Snackbar.LENGTH_LONG).show();
    }

    /** The tip of the contact picker. */
    public static void showTips(Activity activity, View anchor) {
        showOnce(activity, anchor, "tip_outer_circle_select_contact", R.string.tip_outer_circle);
    }

    /** The tip of the start chat screen. */
    public static void showTip(Activity activity, View anchor) {
        showOnce(activity, anchor, "tip_outer_circle_start_chat", R.string.tip_outer_circle);
    }

    /**
     * The tip of the contacts tab, as a tip window over anchor that a tap closes; shown once
     * ("has_shown_outer_circle_contacts_tab_tip"). The window is given back so the tab can close
     * it when it goes; null when it was shown before or can't show.
     */
    public static com.welbetia.ui.widget.TechTipView showContactsTabTip(Activity activity, View anchor) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("has_shown_outer_circle_contacts_tab_tip", false) || anchor == null) {
            return null;
        }
        com.welbetia.ui.widget.TechTipView tip = new com.welbetia.ui.widget.TechTipView(activity,
                R.string.tip_outer_circle_title, R.string.tip_outer_circle, R.drawable.tooltip_privacy);
        if (!tip.showAt(anchor)) {
            return null;
        }
        prefs.edit().putBoolean("has_shown_outer_circle_contacts_tab_tip", true).apply();
        return tip;
    }
}
