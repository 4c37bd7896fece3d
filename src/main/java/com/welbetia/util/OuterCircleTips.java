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

    /** The tip of the contacts tab. */
    public static void showContactsTabTip(Activity activity, View anchor) {
        showOnce(activity, anchor, "tip_outer_circle_contacts_tab", R.string.tip_outer_circle);
    }
}
