/*
 * Handles the quick share location item. After logging the tap, it either shows a toast or
 * requests a location and closes the lower input panel.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.zennonix.app.R;
import com.zennonix.app.AppLogger;
import com.welbetia.util.UiUtils;

final class SendLocationClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    SendLocationClickListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logGestureEvent("quickshare attach location clicked", ConversationActivity.class);
        // When isContactObservable holds true, the tap only shows the toast and the panel stays
        // open.
        if (this.activity.isContactObservable.get()) {
            UiUtils.showToast(this.activity, this.activity.getString(R.string.outer_circle_add_to_bbm_contacts_for_feature_toast));
            return;
        }
        this.activity.requestLocation();
        this.activity.inputPanel.closeLowerPanel();
    }
}
