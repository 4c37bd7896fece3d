package com.welbetia.ui.activities;

import android.app.Activity;

import com.welbetia.ui.actions.ChannelJoinHandler;
import com.welbetia.util.UiUtils;

/**
 * Join handler for a single channel request.
 */
final class ConversationActivity$2$1$2 extends ChannelJoinHandler {
    final /* synthetic */ ConversationActivity$2$1 parent;

    ConversationActivity$2$1$2(ConversationActivity$2$1 conversationActivity$2$1, Activity activity, String str) {
        super(activity, str, true);
        this.parent = conversationActivity$2$1;
    }

    @Override
    public final void onComplete() {
    }

    @Override
    public final void showMessage(int i) {
        // Toasts through the application context; the text is resolved from the activity's
        // resources.
        UiUtils.showToast(this.parent.parent.activity.getApplicationContext(), this.parent.parent.activity.getString(i), 0);
    }
}
