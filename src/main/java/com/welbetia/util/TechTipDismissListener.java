package com.welbetia.util;

import android.preference.PreferenceManager;
import android.widget.PopupWindow;

import com.zennonix.app.Alaska;

/**
 * Dismissal of the chat's outer-circle tech tip: once dismissed, the tip is not shown again.
 */
public class TechTipDismissListener implements PopupWindow.OnDismissListener {

    @Override
    public void onDismiss() {
        PreferenceManager.getDefaultSharedPreferences(Alaska.getInstance()).edit()
                .putBoolean("has_shown_outer_circle_conversation_tip", true).apply();
    }
}
