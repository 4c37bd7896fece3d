/*
 * When run, shows the privacy and control tech tip as a popup over the activity's decor view. The
 * popup is stored in the activity's popup field, so each run replaces that field with a new view.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.R;
import com.welbetia.ui.widget.TechTipView;

final class PrivacyTutorialRunnable implements Runnable {
    final ConversationActivity activity;

    PrivacyTutorialRunnable(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void run() {
        this.activity.popup = new TechTipView(this.activity, R.string.privacy_and_control_tech_tip_title, R.string.privacy_and_control_tech_tip_body, R.drawable.privacy_control);
        this.activity.popup.showAt(this.activity.getWindow().getDecorView());
    }
}
